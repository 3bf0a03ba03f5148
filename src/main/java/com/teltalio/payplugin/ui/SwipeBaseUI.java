/*
 * Drives a card payment screen through a card-reader controller. It starts the controller with the
 * account's working key and IC parameters, picks a reader, shows progress on the swipe view and
 * collects the PIN. It then hands off to subclass hooks for the deal, the signature, the ticket
 * and receipt printing. Every reader event comes to one listener whose switch moves the UI between
 * the swipe, PIN entry, signature and ticket views held in currentView. The swipe-complete event
 * fills cardNumber, track, params and IsICCard for later steps. Subclasses implement the two
 * abstract hooks, call doDealResponse after the server reply, and must set order before the
 * ticket, signature and IVR steps read it.
 */
package com.teltalio.payplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltalio.device.CardType;
import com.teltalio.device.DealType;
import com.teltalio.device.Device;
import com.teltalio.device.define.DeviceState;
import com.teltalio.device.define.PinPad;
import com.teltalio.device.define.PrintContent;
import com.teltalio.device.define.PrintException;
import com.teltalio.device.define.PrintItemType;
import com.teltalio.device.define.ReceiptType;
import com.teltalio.devicecontroll.DeviceControllListener;
import com.teltalio.devicecontroll.DeviceController;
import com.teltalio.model.ICAID;
import com.teltalio.model.ICCA;
import com.teltalio.model.ICParams;
import com.teltalio.model.WorkingKey;
import com.teltalio.pay.http.PayException;
import com.teltalio.payplugin.PayManager;
import com.teltalio.payplugin.R;
import com.teltalio.payplugin.ui.pay.AccountRechargeOrder;
import com.teltalio.payplugin.ui.pay.InputPasswd;
import com.teltalio.payplugin.ui.sign.Sign;
import com.teltalio.payplugin.ui.swipe.SwipeCard;
import com.teltalio.payplugin.view.AgainPrintDialog;
import com.teltalio.payplugin.view.DeviceListView;
import com.teltalio.payplugin.view.PasswdShowDialog;
import com.teltalio.util.BMapUtil;
import com.teltalio.util.FileServer;
import com.teltalio.util.LogUtil;
import com.teltalio.util.StringUtil;
import com.teltalio.util.TicketUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SwipeBaseUI extends BaseUI implements AgainPrintDialog.AgainPrintListener,
		PasswdShowDialog.Listener {

	/**
	 * Log tag for every LogUtil call in this class.
	 */
	private final String TAG = "SwipeBaseUI";
	protected String url;
	protected String userAccount;
	protected String amount;
	protected String flowId;
	protected String cardNumber;
	protected String track;
	protected String passwd;
	protected String ksn;
	protected PrintContent mPrintContent;
	/**
	 * Filled by subclasses; its orderId goes to the ticket view and the saved IVR data, and
	 * DrawTicket casts it to AccountRechargeOrder.
	 */
	protected Order order;
	protected String customerName;
	/**
	 * Set from the swipe result; it decides whether doDealResponse writes the server reply back to
	 * the card or completes at once.
	 */
	protected boolean IsICCard = false;
	/**
	 * Numeric copy of amount, passed as text to readData in selectMode; stays 0 when amount is
	 * empty.
	 */
	private double money = 0;
	private Sign mSignView;
	private TicketView mTicketView;
	private String dealName;
	private TicketUtil tu;
	/**
	 * Reader saved for this account as JSON; when set, selectDevice picks it without asking the
	 * user.
	 */
	Device localBindDevice = null;
	protected Bundle params;
	private List<Device> devices;
	private String deviceModel;
	private DeviceController mDeviceController;

	public SwipeBaseUI(Context context, ViewGroup contentView, BaseUiListener listener) {
		super(context, contentView, listener);
	}

	public SwipeBaseUI(Context context, ViewGroup contentView, SwipView.SwipViewInterface listener) {
		super(context, contentView, listener);
	}

	/**
	 * Unlike the SwipViewInterface overload below, this one also stores flowId and loads the saved
	 * reader, so only screens built here auto-select a bound device.
	 */
	public SwipeBaseUI(Context context, String url, ViewGroup contentView,
			BaseUiListener listener, String userAccount, String amount,
			String CustomerName, String deviceModel, String KSN,
			String DealName, String flowId) {
		this(context, contentView, listener);
		this.customerName = CustomerName;
		this.dealName = DealName;
		this.url = url;
		this.amount = amount;
		this.userAccount = userAccount;
		this.flowId = flowId;
		if (!StringUtil.isEmpty(this.amount)) {
			// Parsed only when non-empty, so an empty amount leaves money at 0.
			this.money = Double.parseDouble(this.amount);
		}
		this.ksn = KSN;
		this.mPrintContent = null;
		this.deviceModel = deviceModel;
		mDeviceController = new DeviceController(context);
		mDeviceController.setListener(mDeviceControllListener);
		WorkingKey wk = null;
		SharedPreferences sp = mContext.getSharedPreferences("BINDEQUIPMENT",
				Context.MODE_PRIVATE);
		// Key is the account plus "_Device"; an empty string means no reader is bound for this
		// account.
		final String strBingEquipment = sp.getString(userAccount + "_Device", "");
		Gson gson = new Gson();
		localBindDevice = gson.fromJson(strBingEquipment, Device.class); // 绑定的蓝牙设备
		try {
			// A failure here leaves wk null, and init below still runs with a null key.
			wk = FileServer.getInstance(mContext).getWorkingKeyModel(
					userAccount);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			String aidsStrs = FileServer.getInstance(mContext).getICAID();
			String casStrs = FileServer.getInstance(mContext).getICCA();
			ICParams params = null;
			List<ICAID> aids = null;
			List<ICCA> cas = null;
			if (!StringUtil.isEmpty(aidsStrs)) {
				aids = ICAID.ICAID(aidsStrs);
			}
			if (!StringUtil.isEmpty(casStrs)) {
				cas = ICCA.ICCA(casStrs);
			}
			boolean used = FileServer.getInstance(mContext).ICConfigIsUsed();
			// IC parameters are passed only when both the CA and AID lists parsed to non-empty
			// lists; otherwise init gets null params.
			if (cas != null && aids != null && cas.size() > 0
					&& aids.size() > 0) {
				params = new ICParams(cas, aids, used);
			}
			mDeviceController.init(deviceModel, wk, params, DealName);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the user sees the reader model with the message and the screen goes back,
			// yet the swipe view is still added below.
			showErrorMsg("初始设备出错!" + e.getMessage() + " ," + deviceModel);
			doBack();
		}

		// The swipe view becomes currentView, which most event branches test before they update
		// the UI.
		addView(getSwipeCard());
	}

	public SwipeBaseUI(Context context, String url, ViewGroup contentView,
			SwipView.SwipViewInterface listener, String userAccount, String amount,
			String CustomerName, String deviceModel, String KSN,
			String DealName) {
		// Same setup as the other full constructor, but without flowId or the saved reader, so
		// localBindDevice stays null and selectDevice always opens the list dialog.
		this(context, contentView, listener);
		this.customerName = CustomerName;
		this.dealName = DealName;
		this.url = url;
		this.amount = amount;
		this.userAccount = userAccount;
		if (!StringUtil.isEmpty(this.amount)) {
			this.money = Double.parseDouble(this.amount);
		}
		this.ksn = KSN;
		this.mPrintContent = null;
		this.deviceModel = deviceModel;
		mDeviceController = new DeviceController(context);
		mDeviceController.setListener(mDeviceControllListener);
		WorkingKey wk = null;
		try {
			wk = FileServer.getInstance(mContext).getWorkingKeyModel(
					userAccount);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			String aidsStrs = FileServer.getInstance(mContext).getICAID();
			String casStrs = FileServer.getInstance(mContext).getICCA();
			ICParams params = null;
			List<ICAID> aids = null;
			List<ICCA> cas = null;
			if (!StringUtil.isEmpty(aidsStrs)) {
				aids = ICAID.ICAID(aidsStrs);
			}
			if (!StringUtil.isEmpty(casStrs)) {
				cas = ICCA.ICCA(casStrs);
			}
			boolean used = FileServer.getInstance(mContext).ICConfigIsUsed();
			if (cas != null && aids != null && cas.size() > 0
					&& aids.size() > 0) {
				params = new ICParams(cas, aids, used);
			}
			mDeviceController.init(deviceModel, wk, params, DealName);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorMsg("初始设备出错!" + e.getMessage() + " ," + deviceModel);
			doBack();
		}

		addView(getSwipeCard());
	}

	/**
	 * Runs after a connect and again from onReSwipCard. It persists the working key and, while the
	 * swipe view is shown, either offers a card-type choice or starts reading at once.
	 */
	private void connectSucess(String msg) {
		putSwipeProgress(msg);
		// Save
		FileServer.getInstance(mContext).saveWorkingKey(
				FileServer.getInstance(mContext).getWorkingKeyModel(
						userAccount), userAccount);
		// Reading the serial and marking the swipe view only happen while it is current; otherwise
		// only the key is saved.
		if (currentView instanceof SwipeCard) {
			mDeviceController.getDeviceSN();
			((SwipeCard) currentView).putSucess(cardNumber, ksn);
		}
		if (currentView instanceof SwipeCard) {
			// A true result means the reader lets the user choose the card type, so reading waits
			// for selectMode from the dialog.
			boolean canSelectCardType = mDeviceController.selectCardType();
			if (canSelectCardType) {
				cancelProgress();
				if (currentView instanceof SwipeCard) {
					((SwipeCard) currentView).showSelectModeDialog();
				}
			} else {
				// An empty amount reads as a Query deal; any other amount reads a normal deal for
				// that amount.
				if (StringUtil.isEmpty(amount)) {
					mDeviceController.readData(amount, DealType.Query);
				} else {
					mDeviceController.readData(amount);
				}
			}
		}
	}

	/**
	 * Handles the SELECT_DEVICE event; a null or empty map does nothing, so no dialog opens.
	 */
	private void selectDevice(Map<String, Device> ds) {
		if (ds != null && ds.size() > 0) {
			devices = new ArrayList<Device>();
			for (Device device : ds.values()) {
				// Readers whose name contains "-LE" are left out of the list.
				if (!device.name.contains("-LE")) {
					devices.add(device);
				}
			}

			// 有绑定设备，自动选择到已绑定的设备
			if (localBindDevice != null && localBindDevice.id != null
					&& localBindDevice.id.length() > 0) {
				for(int i=0;i<devices.size();i++){
					Device d1 = devices.get(i);
					// With a binding, only the reader with the same id is accepted; if it is
					// absent the user is told to turn it on and no list is shown.
					if(d1.id.equals(localBindDevice.id)){
						mDeviceController.selectDevice(d1);
						// Kept so onDealCompelete receives the reader used for the deal.
						mDevice = d1;
						return;
					}
				}
				showErrorMsg("请开启绑定的蓝牙设备");
			} else { // 无绑定设备，手动选择
				showDeviceDialog();
			}
		}
	}

	private void dismissSelectDeviceDialog() {
		if (dialog != null && dialog.isVisible()) {
			dialog.dismiss();
		}
	}

	/**
	 * Reused while still attached to its fragment manager; replaced by a new instance once it has
	 * been removed.
	 */
	private DeviceListView dialog = null;

	/**
	 * Opens the reader list or, if it is already showing, refreshes it with the latest filtered
	 * devices.
	 */
	private void showDeviceDialog() {
		cancelProgress();
		if (dialog == null) {
			dialog = new DeviceListView();
			dialog.setListener(mDeviceListViewListener);
			dialog.setDevices(devices);
			// The dialog is shown only when the context is a FragmentActivity; otherwise it is
			// built but never shown.
			if (mContext instanceof FragmentActivity) {
				dialog.show(((FragmentActivity) mContext)
						.getSupportFragmentManager(), "DeviceList");
			}
		} else {
			if (dialog.isAdded()) {
				dialog.setDevices(devices);
				dialog.notifyDataSetChanged();
			} else {
				dialog = new DeviceListView();
				dialog.setListener(mDeviceListViewListener);
				dialog.setDevices(devices);
				if (mContext instanceof FragmentActivity) {
					if (mContext != null) {
						dialog.show(((FragmentActivity) mContext)
								.getSupportFragmentManager(), "DeviceList");
					}
				}
			}
		}
	}

	private DeviceListView.DeviceListViewListener mDeviceListViewListener = new DeviceListView.DeviceListViewListener() {

		@Override
		public void select(Device d) {
			// Choosing a reader closes the list, remembers it and asks the controller to connect
			// to it.
			dialog.dismiss();
			mDevice = d;
			mDeviceController.selectDevice(d);
		}

		@Override
		public void cancel() {
			dialog.dismiss();
			// Cancelling the list leaves the payment screen.
			doBack();
		}
	};

	/**
	 * Shows the reader error on the swipe view when present and closes any open reader list.
	 */
	private void onDeviceError(String result) {
		cancelProgress();
		if (currentView instanceof SwipeCard) {
			((SwipeCard) currentView).setSwipeMessge(result);
		}
		dismissSelectDeviceDialog();
	}

	/**
	 * Single entry point for reader events; each state maps to a UI change or to the next step of
	 * the payment.
	 */
	private DeviceControllListener mDeviceControllListener = new DeviceControllListener() {

		@Override
		public void onResponse(DeviceState state, Object result) {
			LogUtil.log(TAG, state + " ---state--- " + result);
			switch (state) {
			case DETECTING_DEVICE:
				putSwipeProgress("正在搜索设备...");
				break;
			case DETECTING_END:
				cancelProgress();
				// The message depends on the list built by the last SELECT_DEVICE event; it stays
				// null if none came.
				if (devices != null && devices.size() > 0) {
					putSwipeProgress("设备已经搜索完毕");
				} else {
					putSwipeProgress("设备搜索完毕,当前没有设备");
				}
				break;
			case CONNECTING:
				if (result != null && !StringUtil.isEmpty(result.toString())) {
					putSwipeProgress(result.toString());
				} else {
					putSwipeProgress("已经发现设备.正在连接...");
				}
				break;
			case CONNECT_SUCCESS:
				String msg = "设备连接成功，请刷卡或者插入卡片";
				if (result != null && !StringUtil.isEmpty(result.toString())) {
					msg = result.toString();
				}
				connectSucess(msg);
				break;
			case CONNECT_ERROR:
				if (currentView instanceof SwipeCard) {
					String msgError = mContext.getResources().getString(
							R.string.swipcard_msg_4);
					if (result != null && !StringUtil.isEmpty(result.toString())) {
						msgError = result.toString();
					}
					((SwipeCard) currentView).setSwipeMessge(msgError);
				}
				break;
			case SELECT_DEVICE:
				if (result != null) {
					// The controller is expected to send a map of readers keyed by string here.
					selectDevice((Map<String, Device>) result);
				}
				break;
			case DECODING_ERROR:
				if (currentView instanceof SwipeCard) {
					putSwipeProgress("交易数据解析出错");
				}
				break;
			case DISCONNECT:
				if (currentView instanceof SwipeCard) {
					putSwipeProgress("设备未连接");
				}
				break;
			case READING:
				if (currentView instanceof SwipeCard) {
					if (result != null && !StringUtil.isEmpty(result.toString())) {
						putSwipeProgress(result.toString());
					} else {
						putSwipeProgress("正在读取交易数据...");
					}
				}
				break;

			case SHOW:
				if (currentView instanceof SwipeCard) {
					if (result != null && !StringUtil.isEmpty(result.toString())) {
						putSwipeProgress(result.toString());
					}
				}
				break;
			case COMPELETED:
				if (result != null) {
					LogUtil.log(TAG, result.toString());
					// The result Bundle carries the card data read by swipeSucess.
					swipeSucess((Bundle) result);
				} else {
					if (currentView instanceof SwipeCard) {
						((SwipeCard) currentView).setSwipeMessge("返回的银行卡数据为空");
						cancelProgress();
					}
				}
				break;
			case START_INPUTPWD:
				startInputPasswd(result);
				break;
			case INPUTPWD_ERROR:
				hidePasswordShowDialog();
				// A null result gets a default text because onDeviceError calls toString on it.
				if (result == null) {
					result = "等待用户输入密码失败";
				}
				onDeviceError(result.toString());
				break;
			case INPUTPWD_COMPELETE:
			case ENCRPTPIN_SUCESS:
				hidePasswordShowDialog();
				// Both PIN-done events carry the PIN block; result must be non-null here.
				// Device-side encryption started in getInputPasswd ends in this branch.
				passwd = result.toString();
				onInputPasswdCompelete();
				break;
			case ERROR:
				if (result == null) {
					result = "操作失败";
				}
				onDeviceError(result.toString());
				break;
			case SECOND_ISSUERAUTH_COMPELETED:
				cancelProgress();
				String tc = null;
				String ivr = null;
				String atc = null;
				String scriptResult = null;
				String tsi = null;
				if (result != null) {
					Bundle b = (Bundle) result;
					tc = b.getString("TC");
					atc = b.getString("ATC");
					ivr = b.getString("IVR");
					tsi = b.getString("TSI");
					scriptResult = b.getString("ScriptResult");
					LogUtil.log(TAG, "TC:" + tc + ",ATC:" + atc
							+ ",ScriptResult:" + scriptResult + ",IVR:" + ivr
							+ ",TSI:" + tsi);
					boolean isAuthError = false;
					// Only an IVR of exactly "30" counts as an auth error; a null or other IVR
					// leaves it false.
					if (!StringUtil.isEmpty(ivr) && ivr.equals("30")) {
						isAuthError = true;
					}

					if (isAuthError) { // IVR为30时，将TC和脚本结果记录到本地
						Map<String, String> params = new HashMap<String, String>();
						boolean isHaveTC = false;
						boolean isHaveScript = false;
						if (tc != null && tc.length() > 0) {
							isHaveTC = true;
						}
						if (scriptResult != null && scriptResult.length() > 0) {
							isHaveScript = true;
						}
						params.put("haveTc", isHaveTC ? "1" : "0");
						params.put("tcValue", tc);
						// The order id is stored only beside a TC or script result that is
						// present, so order must be set by this point.
						params.put("tcOrderId", isHaveTC ? order.orderId : "");
						params.put("haveScript", isHaveScript ? "1" : "0");
						params.put("scriptResult", scriptResult);
						params.put("scOrderId", isHaveScript ? order.orderId
								: "");
						params.put("ivr", ivr);
						params.put("tsi", tsi);
						FileServer.getInstance(mContext).onSaveLastDealData(
								params);
					}

					// Called whether or not data was saved; isAuthError goes in as the isNeedAuth
					// argument.
					onDealCompelete(isAuthError, mDevice);
				} else {
					// With no result Bundle the deal is completed as needing auth.
					onDealCompelete(true, mDevice);
				}
				break;
			case INPUTPWD_ING:
				int pinlen = 0;
				if (result != null) {
					// The event carries the number of PIN digits typed so far, used to redraw the
					// masked PIN.
					pinlen = (Integer) result;
				}
				notifyPasswordChange(pinlen);
				break;
			case START_PRINT:
				// Marks printing as busy so close does nothing until PRINT_COMPELETE or a
				// cancelled reprint.
				printEnd = false;
				break;
			case PRINT_ERROR:
				String msgPe = "打印小票失败";
				if (result != null && result instanceof PrintException) {
					PrintException pe = (PrintException) result;
					msgPe = pe.msg;
				}
				showAgainPrintDialog(msgPe);
				break;
			case PRINT_COMPELETE:
				printEnd = true;
				// If the ticket upload has already finished, close now leaves the screen;
				// otherwise the upload callback will close it.
				close();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Releases the reader before the base class tears down.
		if (mDeviceController != null) {
			mDeviceController.onDestory();
		}
		dialog = null;
		super.onDestroy();
	}

	private AgainPrintDialog againPrintDialog;

	/**
	 * Builds a new dialog on every print error; its confirm and cancel come back through
	 * againPrintConfrim and againPrintCancel.
	 */
	private void showAgainPrintDialog(String content) {
		againPrintDialog = new AgainPrintDialog();
		if (content != null) {
			againPrintDialog.setContent(content);
		} else {
			againPrintDialog.setContent("打印小票失败");
		}
		againPrintDialog.setListener(this);
		if (!againPrintDialog.isAdded()) {
			againPrintDialog.show(
					((FragmentActivity) mContext).getSupportFragmentManager(),
					"dialog");
		}
	}

	@Override
	public void againPrintConfrim() {
		// Retries with the same print content, which onPrintByDevice fetches again.
		onPrintByDevice();
	}

	@Override
	public void againPrintCancel() {
		// Giving up on the reprint counts as print finished, so close can leave the screen.
		printEnd = true;
		close();
	}

	/**
	 * New swipe view showing customer and amount; it calls back into this class, for example
	 * selectMode.
	 */
	protected BaseView getSwipeCard() {
		SwipeCard mSwipeCard = new SwipeCard(mContext);
		mSwipeCard.setCustomerName(customerName);
		mSwipeCard.setAmount(amount);
		mSwipeCard.setBaseUI(this);
		mSwipeCard.init();
		return mSwipeCard;
	}

	/**
	 * The device asks for a PIN; a PIN dialog appears only when the controller says PIN input must
	 * be shown here, with the reader's PinPad when one is sent.
	 */
	private void startInputPasswd(Object result) {
		cancelProgress();
		if (currentView instanceof SwipeCard) {
			putSwipeProgress("请输入银行卡密码");
		}
		if (mDeviceController.needShowPinInput()) {
			if (result != null && result instanceof PinPad) {
				showPasswordShowDialog((PinPad) result);
			} else {
				showPasswordShowDialog(null);
			}
		}
	}

	/**
	 * Safe to call before any PIN dialog exists; the count is then dropped.
	 */
	private void notifyPasswordChange(int pinLen) {
		if (passwdShowDialog != null) {
			passwdShowDialog.notifyPasswordChanged(pinLen);
		}
	}

	private void hidePasswordShowDialog() {
		if (passwdShowDialog != null) {
			passwdShowDialog.dismiss();
		}
	}

	private PasswdShowDialog passwdShowDialog = null;

	/**
	 * Creates the dialog on first use and recreates it once detached; if it is still attached, the
	 * call does nothing and the new PinPad is ignored.
	 */
	private void showPasswordShowDialog(PinPad m) {
		cancelProgress();
		if (passwdShowDialog == null) {
			passwdShowDialog = new PasswdShowDialog();
			passwdShowDialog.setListener(this);
			if (m != null) {
				Bundle data = new Bundle();
				data.putSerializable("PinPad", m);
				passwdShowDialog.setArguments(data);
			}
			if (mContext instanceof FragmentActivity) {
				passwdShowDialog.show(((FragmentActivity) mContext)
						.getSupportFragmentManager(), "PasswdShow");
			}
		} else {
			if (!passwdShowDialog.isAdded()) {
				passwdShowDialog = new PasswdShowDialog();
				passwdShowDialog.setListener(this);
				if (m != null) {
					Bundle data = new Bundle();
					data.putSerializable("PinPad", m);
					passwdShowDialog.setArguments(data);
				}
				if (mContext instanceof FragmentActivity) {
					passwdShowDialog.show(((FragmentActivity) mContext)
							.getSupportFragmentManager(), "PasswdShow");
				}
			}
		}
	}

	/**
	 * On-screen PIN entry used when the reader does not take the PIN itself; the result goes to
	 * onInputPasswdCompelete.
	 */
	private BaseView getInputPasswd() {
		InputPasswd mInputPasswd = new InputPasswd(mContext);
		mInputPasswd.setBaseViewListener(new BaseViewListener() {

			@Override
			public void onError(Object result) {
				showErrorMsg(result.toString());

			}

			@Override
			public void onCompelete(Object result) {
				// A null result becomes an empty PIN, which skips encryption and goes straight to
				// onInputPasswdCompelete.
				passwd = result == null ? "" : result.toString();

				putSwipeProgress("正在交易请稍后...");

				if (!StringUtil.isEmpty(passwd)) {
					// A true result means the reader encrypts the PIN and will send
					// ENCRPTPIN_SUCESS, whose branch finishes the step, so this path stops here.
					if (mDeviceController.onEncrptPin(passwd)) {
						// 由设备加密Pin
						return;
					}

					try {
						// Fallback: the PIN is encrypted in software for this account, and a
						// failure stops the step with a re-sign-in hint.
						passwd = PayManager.onEncrptData(mContext,
								userAccount, passwd);
					} catch (PayException e) {
						e.printStackTrace();
						showErrorMsg("密码键盘加密失败，请重新签到");
						cancelProgress();
						return;
					}
				}

				onInputPasswdCompelete();
			}

			@Override
			public void onCancel(Object result) {
				removeView();
			}
		});
		mInputPasswd.setCustomerName(customerName);
		mInputPasswd.setAmount(amount);
		mInputPasswd.setCardNumber(cardNumber);
		mInputPasswd.init();
		return mInputPasswd;
	}

	/**
	 * Called with the reader used; isNeedAuth is true for magnetic cards, when no
	 * second-authorisation data came back, or when IVR was "30".
	 */
	protected abstract void onDealCompelete(boolean isNeedAuth, Device mDevice);

	/**
	 * Called once passwd holds the encrypted PIN, or an empty string when none was typed.
	 */
	protected abstract void onInputPasswdCompelete();

	private int selectMode = 0;

	/**
	 * Called from the swipe view's card-type dialog. Mode 0 reads an IC card and any other value a
	 * magnetic card; amount "12.5" is sent as "12.5", and "10" as "10.0" from the double.
	 */
	public void selectMode(int mode) {
		putSwipeProgress("设备初始成功已连接，请刷卡或者插入IC卡！");
		selectMode = mode;
		if (selectMode != 0) {
			mDeviceController.readData("" + money, CardType.MagCard);
		} else {
			mDeviceController.readData("" + money, CardType.ICCard);
		}
	}

	/**
	 * Stores the card data, marks the working key and IC certificates as used, then replaces the
	 * swipe view. It always returns true.
	 */
	private boolean swipeSucess(Bundle b) {
		params = b;
		// The KSN is added to the Bundle so later steps and subclasses read it with the card data.
		params.putString("SN", ksn);
		IsICCard = params.getBoolean("IsICCard");
		track = params.getString("Track");
		cardNumber = params.getString("CardNumber");
		// 使用工作密钥
		FileServer.getInstance(mContext).usedWorkingKey(userAccount);
		// 将IC公钥证书标记为已使用
		FileServer.getInstance(mContext).usedICPublicCertificates();
		LogUtil.log(TAG, "cardNumber:" + cardNumber);
		putSwipeProgress("刷卡成功");
		if (currentView instanceof SwipeCard) {
			((SwipeCard) currentView).putSucess(cardNumber, ksn);
		}

		removeView();

		// A false result from getPin means the reader will not collect the PIN, so the on-screen
		// entry is shown instead.
		if (!mDeviceController.getPin()) {
			addView(getInputPasswd());
		}
		return true;
	}

	/**
	 * Messages go to the swipe view while it is current and to the progress dialog once another
	 * view has replaced it.
	 */
	private void putSwipeProgress(String msg) {
		if (currentView instanceof SwipeCard) {
			((SwipeCard) currentView).setSwipeMessge(msg);
		} else {
			showProgress(msg);
		}
	}

	/**
	 * Subclasses call this with the server reply. IC cards get it written back to the card and
	 * finish later through SECOND_ISSUERAUTH_COMPELETED; magnetic cards complete at once with
	 * isNeedAuth true.
	 */
	protected void doDealResponse(boolean flag, String response) {
		if (IsICCard) { // IC卡交易
			LogUtil.log(TAG, "交易返回的认证信息:" + response);
			LogUtil.log(TAG, "flag:" + flag);
			putSwipeProgress("正在回写卡片交易结果，请勿拔掉卡片和设备");
			mDeviceController.doPosResult(flag, response);
		} else {
			onDealCompelete(true, mDevice);
		}
	}

	/**
	 * Default has no receipt; subclasses that print or use the signature flow must return content,
	 * since the signature callback updates it.
	 */
	protected PrintContent getPrintContent() {
		return null;
	}

	protected boolean deviceSupportPrint() {
		return mDeviceController.supportPrint();
	}

	private Device mDevice;

	/**
	 * Nothing happens when the reader cannot print; otherwise the content is loaded first, then
	 * all receipt copies are printed.
	 */
	protected void onPrintByDevice() {
		if (this.deviceSupportPrint()) {
			// 更新小票内容
			mDeviceController.onPutPrintBuff(getPrintContent());
			mDeviceController.onPrint(ReceiptType.ALL);
			printEnd = false;
		}
	}

	/**
	 * True while no device print is running; close checks it so the screen does not leave
	 * mid-print.
	 */
	private boolean printEnd = true;

	/**
	 * Replaces the current view with the signature pad and retitles the header found by tag on the
	 * content view's parent.
	 */
	protected void onPrintUseDefault() {
		removeView();
		addView(getSignView());

		TextView tvHeaderCenter = (TextView) ((View) getContentView()
				.getParent()).findViewWithTag("tvHeaderCenter");
		tvHeaderCenter.setText("电子签名");
	}

	private BaseView getSignView() {
		mSignView = new Sign(mContext);
		mSignView.setBaseViewListener(new BaseViewListener() {

			@Override
			public void onError(Object result) {
				showErrorMsg(result.toString());

			}

			@Override
			public void onCompelete(Object result) {
				Bitmap b = (Bitmap) result;
				// The rotated signature is both drawn on the on-screen ticket and stored as the
				// SIGNAREA item for device printing.
				b = BMapUtil.roateBitmapWH(b);
				Bitmap bm = DrawTicket(b);
				removeView();
				addView(getTicketView(bm));
				// 更新电子签名
				getPrintContent()
						.updatePrintItem(PrintItemType.SIGNAREA, b);
				onPrintByDevice();
			}

			@Override
			public void onCancel(Object result) {
				doBack();
			}
		});
		mSignView.setUrl(url);
		mSignView.setUserAccount(userAccount);
		mSignView.init();
		return mSignView;
	}

	protected void upladTicketSucess() {
		close();
	}

	/**
	 * Synchronized because it is reached from both print events and upload callbacks; it leaves
	 * the screen only when no print is pending.
	 */
	private synchronized void close() {
		if (printEnd) {
			doBack();
		}
	}

	/**
	 * Ticket view that uploads the drawn receipt for the order; a finished upload goes through
	 * close, so a running print delays leaving.
	 */
	private BaseView getTicketView(final Bitmap bm) {
		mTicketView = new TicketView(mContext);
		mTicketView.setBaseViewListener(new BaseViewListener() {

			@Override
			public void onError(Object result) {
				showErrorMsg(result.toString());
			}

			@Override
			public void onCompelete(Object result) {
				LogUtil.log(TAG, "小票上传成功-----------------------");
				upladTicketSucess();

			}

			@Override
			public void onCancel(Object result) {
				doBack();
			}
		});
		mTicketView.setUrl(url);
		mTicketView.setUserAccount(userAccount);
		mTicketView.setTicketBitmap(bm);
		mTicketView.setOrderId(order.orderId);
		mTicketView.setCardNumber(cardNumber);
		mTicketView.init();
		return mTicketView;
	}

	/**
	 * 获取屏幕宽度
	 */
	@SuppressWarnings("deprecation")
	private static int getScreenWidth(Context context) {
		WindowManager m = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		return d.getWidth();
	}

	/**
	 * Draws the receipt from order. Sizes scale from a 320-pixel base on first use: at 720 pixels,
	 * text is 14*720/320 = 31 and title 63 with integer division.
	 */
	private Bitmap DrawTicket(Bitmap bm) {
		int pWidth = getScreenWidth(mContext);
		int textsize = 14;
		int titlesize = 28;
		// The helper and its sizes are made once; later calls clear and redraw, so pWidth then
		// comes from getScreenWidth while sizes keep their first values.
		if (tu == null) {

			pWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			LogUtil.log("with", "宽度：" + pWidth);
			textsize = (textsize * pWidth / 320);
			titlesize = (titlesize * pWidth / 320);
			tu = new TicketUtil(pWidth, textsize);
			Log.i(TAG, "" + pWidth);
		} else {
			tu.clear();
		}
		// The order must be an AccountRechargeOrder here, or this cast throws.
		AccountRechargeOrder ao = (AccountRechargeOrder) order;
		tu.drawSpace();
		tu.drawSpace();
		tu.drawTitle("银联签购单", titlesize);
		tu.drawText("商户名称:  " + ao.PrintName);
		tu.drawText("商户编号:  " + ao.customerNumber);
		tu.drawText("终端编号:  " + ao.terminalNumber);
		tu.drawText("会员号    :  " + ao.customerID);
		tu.drawLine();
		tu.drawText("银行卡号:  " + ao.cardNumber);
		tu.drawText("交易类型:  " + ao.dealType);
		tu.drawText("流水号    :  " + ao.flowId);
		tu.drawText("收单机号:  " + ao.singleInstitution);
		tu.drawText("发卡机号:  " + ao.issueCardInstitution);
		tu.drawText("交易时间:  " + ao.createTime);
		tu.drawText("交易金额:  (RMB) " + ao.money);
		// Points lines are printed only for orders with a member id.
		if (!TextUtils.isEmpty(ao.memberId)) {
			tu.drawText("使用现金积分:  " + ao.useCash);
			tu.drawText("获取现金积分:  " + ao.gainCash);
			tu.drawText("使用购物积分:  " + ao.useShop);
			tu.drawText("获取购物积分:  " + ao.gainShop);
		}
		tu.drawText("批次号    :  " + ao.batchNumber);
		tu.drawText("授权号    :  " + ao.grantNumber);
		tu.drawText("参考号    :  " + ao.referenceNumber);
		tu.drawText("持卡人签名:  ");
		tu.drawLine();
		// The signature is drawn with pWidth / 5 as its argument, 144 at 720 pixels.
		tu.drawBitmap(bm, pWidth / 5);
		tu.drawLine();
		tu.drawText("本人确认以上交易, 同意将其计入本卡账户。");
		tu.drawText("");
		tu.drawText("本人同意对商家账户进行充值, 用于支付本终端服务内容。");
		return tu.getBitmap();
	}

	/**
	 * Puts a fresh swipe view back and repeats the post-connect steps without reconnecting.
	 */
	protected void onReSwipCard() {
		removeView();
		addView(getSwipeCard());
		connectSucess("设备连接成功，请刷卡或者插入卡片");
	}

	@Override
	public void onInit(PinPad m) {
		// The PIN dialog reports its pad layout so the controller can use it.
		mDeviceController.setPinPad(m);
	}

	@Override
	public void onCancel() {
		// Cancelling PIN entry ends the whole transaction, not just the dialog.
		showErrorMsg("取消交易");
		finish();
	}

}
