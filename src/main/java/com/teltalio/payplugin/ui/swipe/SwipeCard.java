/*
 * Shows the customer and amount, then two lines the swipe flow updates: the card and reader line
 * and a status message. init must run before the update methods, which write to the text views it
 * creates, and setBaseUI before the mode dialog, which sends the chosen index to
 * SwipeBaseUI.selectMode.
 */
package com.teltalio.payplugin.ui.swipe;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.teltalio.payplugin.ui.BaseView;
import com.teltalio.payplugin.ui.SwipeBaseUI;

/** The swipe view: the customer, the amount, the card or reader and the reader's messages. */
public class SwipeCard extends BaseView {
	private SwipeBaseUI baseUI;
	private TextView tvCard;
	private TextView tvMessage;

	public SwipeCard(Context context) {
		super(context);
	}

	public void setBaseUI(SwipeBaseUI baseUI) {
		this.baseUI = baseUI;
	}

	@Override
	public void init() {
		addCustomerAndAmount();
		tvCard = addText("");
		tvMessage = addText("");
	}

	public void setSwipeMessge(String msg) {
		tvMessage.setText(msg);
	}

	public void putSucess(String cardNumber, String sn) {
		// A null card number shows the SN alone: (null, "A1") gives "SN: A1", while ("123", "A1")
		// gives "卡号: 123  SN: A1".
		tvCard.setText((cardNumber == null ? "" : "卡号: " + cardNumber + "  ") + "SN: " + sn);
	}

	/** Asks how to read the card: 0 IC chip, 1 magnetic stripe. */
	public void showSelectModeDialog() {
		new AlertDialog.Builder(getContext()).setTitle("请选择读卡方式")
				.setItems(new String[] { "IC卡", "磁条卡" }, (d, which) -> baseUI.selectMode(which))
				.show();
	}
}
