/*
 * A title asking for entry on the reader, over a text view of dots. onCreateDialog hands the
 * PinPad argument, or null when there are no arguments, to onInit; the cancel button reports
 * onCancel. notifyPasswordChanged needs the dialog to have been created first.
 */
package com.teltalio.payplugin.view;

import java.util.Arrays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.teltalio.device.define.PinPad;

/** Shows a dot for each digit typed on the reader's keypad; argument "PinPad". */
public class PasswdShowDialog extends DialogFragment {

	public interface Listener {
		void onInit(PinPad m);

		void onCancel();
	}

	private Listener listener;
	private TextView tvPasswd;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void notifyPasswordChanged(int pinLen) {
		// One dot per digit: 4 gives four dots, and 0 clears the text.
		char[] dots = new char[pinLen];
		Arrays.fill(dots, '●');
		tvPasswd.setText(new String(dots));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		tvPasswd = new TextView(getActivity());
		tvPasswd.setTextSize(24);
		listener.onInit(getArguments() == null ? null
				: (PinPad) getArguments().getSerializable("PinPad"));
		return new AlertDialog.Builder(getActivity()).setTitle("请在设备键盘上输入密码")
				.setView(tvPasswd).setNegativeButton("取消", (d, which) -> listener.onCancel())
				.create();
	}
}
