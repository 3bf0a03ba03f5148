/*
 * Asks whether to print again: the positive button calls againPrintConfrim, the negative
 * againPrintCancel. setListener and setContent must come before the dialog is created, since
 * onCreateDialog reads both.
 */
package com.teltalio.payplugin.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AgainPrintDialog extends DialogFragment {

	public interface AgainPrintListener {
		void againPrintConfrim();

		void againPrintCancel();
	}

	private AgainPrintListener listener;
	private String content;

	public void setListener(AgainPrintListener listener) {
		this.listener = listener;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setMessage(content)
				.setPositiveButton("重新打印", (d, which) -> listener.againPrintConfrim())
				.setNegativeButton("取消", (d, which) -> listener.againPrintCancel()).create();
	}
}
