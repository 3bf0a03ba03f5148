/*
 * Base of the plug-in's screens: it holds the context and the content container, swaps in one
 * BaseView at a time, and wraps a reusable progress dialog, toast errors and the leave actions.
 * doBack hands control to the BaseUiListener, while finish closes the hosting Activity directly.
 */
package com.teltalio.payplugin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

/** A screen of the plug-in: shows one BaseView at a time in the content view. */
public abstract class BaseUI {
	protected Context mContext;
	protected BaseView currentView;
	private final ViewGroup contentView;
	private final BaseUiListener listener;
	private ProgressDialog progress;

	public BaseUI(Context context, ViewGroup contentView, BaseUiListener listener) {
		this.mContext = context;
		this.contentView = contentView;
		this.listener = listener;
	}

	protected ViewGroup getContentView() {
		return contentView;
	}

	protected void addView(BaseView view) {
		// Clears the container first, so at most one view is shown and currentView names it.
		contentView.removeAllViews();
		contentView.addView(view);
		currentView = view;
	}

	protected void removeView() {
		contentView.removeView(currentView);
		currentView = null;
	}

	protected void showProgress(String msg) {
		// One dialog is made lazily and reused, so repeated calls only change its message.
		if (progress == null) {
			progress = new ProgressDialog(mContext);
		}
		progress.setMessage(msg);
		progress.show();
	}

	protected void cancelProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	protected void showErrorMsg(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	protected void doBack() {
		listener.onBack();
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	protected void finish() {
		((Activity) mContext).finish();
	}

	protected void onDestroy() {
		// Dismisses a showing progress dialog so it does not outlive the screen.
		cancelProgress();
	}
}
