/*
 * Builds the screen in code: a header with the deal name above a FrameLayout that the payment UI
 * fills. The deal's parameters come as intent extras and go unchanged into AccountRecharge, which
 * then drives the whole payment inside that frame. A back from the UI finishes the activity, and
 * onDestroy passes to the UI first.
 */
package com.teltalio.payplugin.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltalio.payplugin.ui.pay.AccountRecharge;
import com.teltalio.util.PermissionManager;

/**
 * The start: takes the deal from its intent extras (url, userAccount, amount, customerName,
 * deviceModel, ksn, dealName, flowId) and shows AccountRecharge below a header.
 */
public class PayActivity extends FragmentActivity implements BaseUiListener {
	SwipeBaseUI ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView tvHeaderCenter = new TextView(this);
		// The tag lets other code find the header with findViewWithTag.
		tvHeaderCenter.setTag("tvHeaderCenter");
		tvHeaderCenter.setText(i.getStringExtra("dealName"));
		root.addView(tvHeaderCenter);
		FrameLayout content = new FrameLayout(this);
		// Height 0 with weight 1 lets the frame take all the space the header leaves.
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0, 1));
		setContentView(root);
		// Asks for external storage write access before the payment starts.
		PermissionManager.verifyStoragePermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
		ui = new AccountRecharge(this, i.getStringExtra("url"), content, this,
				i.getStringExtra("userAccount"), i.getStringExtra("amount"),
				i.getStringExtra("customerName"), i.getStringExtra("deviceModel"),
				i.getStringExtra("ksn"), i.getStringExtra("dealName"), i.getStringExtra("flowId"));
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, so the UI cleans up while the activity is still alive.
		ui.onDestroy();
		super.onDestroy();
	}
}
