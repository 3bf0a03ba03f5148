/*
 * Fills in the recharge steps of SwipeBaseUI. Once the PIN is in, it sends the card data to the
 * pay host's /pay path; an approval is stored as the order and its IC response is handed on, while
 * a refusal shows the message and goes back to card reading. When the deal completes, it prints on
 * the reader if that model has a printer and by the default route otherwise, building the slip
 * from the stored order.
 */
package com.teltalio.payplugin.ui.pay;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.view.ViewGroup;

import com.teltalio.device.Device;
import com.teltalio.device.define.PrintContent;
import com.teltalio.device.define.PrintItemType;
import com.teltalio.payplugin.PayManager;
import com.teltalio.payplugin.ui.BaseUiListener;
import com.teltalio.payplugin.ui.SwipeBaseUI;

/** The card deal that recharges the account: sends the deal to the pay host, then the slip. */
public class AccountRecharge extends SwipeBaseUI {

	public AccountRecharge(Context context, String url, ViewGroup contentView,
			BaseUiListener listener, String userAccount, String amount, String customerName,
			String deviceModel, String ksn, String dealName, String flowId) {
		super(context, url, contentView, listener, userAccount, amount, customerName,
				deviceModel, ksn, dealName, flowId);
	}

	/** Sends the deal; a refusal shows the host's message and offers the card again. */
	@Override
	protected void onInputPasswdCompelete() {
		showProgress("正在交易请稍后...");
		Map<String, String> form = new HashMap<String, String>();
		// A null value, such as an ICData entry the bundle lacks, is left out of the body by
		// PayManager.post.
		form.put("userAccount", userAccount);
		form.put("cardNumber", cardNumber);
		form.put("track", track);
		form.put("icData", params.getString("ICData"));
		form.put("amount", amount);
		form.put("flowId", flowId);
		form.put("SN", ksn);
		form.put("passwd", passwd);
		PayManager.onDeal(url, form, new PayManager.PayListener<AccountRechargeOrder>() {

			@Override
			public void onSuccess(AccountRechargeOrder result) {
				cancelProgress();
				// The order is stored before doDealResponse so that getPrintContent can read it
				// later.
				order = result;
				doDealResponse(true, result.icResponse);
			}

			@Override
			public void onError(String msg) {
				cancelProgress();
				showErrorMsg(msg);
				// After a refusal the flow goes back to reading the card.
				onReSwipCard();
			}
		});
	}

	@Override
	protected void onDealCompelete(boolean isNeedAuth, Device mDevice) {
		// The choice follows the printer flag of the reader model.
		if (deviceSupportPrint()) {
			onPrintByDevice();
		} else {
			onPrintUseDefault();
		}
	}

	@Override
	protected PrintContent getPrintContent() {
		// Built once from the approved order and cached, so repeated calls return the same object;
		// the cast needs order to hold the AccountRechargeOrder that onSuccess stored.
		if (mPrintContent == null) {
			AccountRechargeOrder o = (AccountRechargeOrder) order;
			mPrintContent = new PrintContent();
			mPrintContent.updatePrintItem(PrintItemType.MERCHANTNAME, o.PrintName);
			mPrintContent.updatePrintItem(PrintItemType.CARDNUMBER, o.cardNumber);
			mPrintContent.updatePrintItem(PrintItemType.DEALTYPE, o.dealType);
			mPrintContent.updatePrintItem(PrintItemType.FLOWID, o.flowId);
			mPrintContent.updatePrintItem(PrintItemType.DEALTIME, o.createTime);
			mPrintContent.updatePrintItem(PrintItemType.AMOUNT, o.money);
			// SIGNAREA is not filled in here.
			mPrintContent.updatePrintItem(PrintItemType.REFERENCENUMBER, o.referenceNumber);
		}
		return mPrintContent;
	}
}
