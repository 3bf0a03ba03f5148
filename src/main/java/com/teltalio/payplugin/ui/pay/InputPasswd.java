/*
 * Shows the customer, amount and card number above a numeric password field; OK hands on the typed
 * text, even when empty, and cancel hands on null.
 */
package com.teltalio.payplugin.ui.pay;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.teltalio.payplugin.ui.BaseView;

/** The PIN typed on the phone: OK hands it on, cancel leaves. */
public class InputPasswd extends BaseView {
	private String cardNumber;

	public InputPasswd(Context context) {
		super(context);
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public void init() {
		addCustomerAndAmount();
		addText("卡号: " + cardNumber);
		final EditText etPasswd = new EditText(getContext());
		// Numeric password input brings up a number pad and masks the digits.
		etPasswd.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		etPasswd.setHint("请输入银行卡密码");
		addView(etPasswd);
		// The text is read at tap time, so whatever is typed then is what goes on.
		addButton("确定", v -> mListener.onCompelete(etPasswd.getText().toString()));
		addButton("取消", v -> mListener.onCancel(null));
	}
}
