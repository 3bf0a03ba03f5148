/*
 * Views are built in init, after their setters: customerName and amount are read once when
 * addCustomerAndAmount makes their text, so later setter calls do not reach the screen.
 */
package com.teltalio.payplugin.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A view of a screen, built in init; it reports to its BaseViewListener. */
public abstract class BaseView extends LinearLayout {
	protected BaseViewListener mListener;
	protected String customerName;
	protected String amount;
	protected String url;
	protected String userAccount;

	public BaseView(Context context) {
		super(context);
		// Vertical orientation stacks the helpers' views top to bottom in the order they are
		// added.
		setOrientation(VERTICAL);
	}

	public abstract void init();

	public void setBaseViewListener(BaseViewListener listener) {
		mListener = listener;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	protected void addCustomerAndAmount() {
		addText("客户名称: " + customerName);
		addText("金额: " + amount);
	}

	/**
	 * Returns the TextView so a caller can change its text later, as SwipeCard does.
	 */
	protected TextView addText(String text) {
		TextView tv = new TextView(getContext());
		tv.setText(text);
		addView(tv);
		return tv;
	}

	/**
	 * The button is appended below the views already added.
	 */
	protected void addButton(String text, OnClickListener l) {
		Button b = new Button(getContext());
		b.setText(text);
		b.setOnClickListener(l);
		addView(b);
	}
}
