/*
 * How a view reports its outcome; the result's type depends on the view, such as the PIN String
 * from InputPasswd or the signature Bitmap from Sign.
 */
package com.teltalio.payplugin.ui;

public interface BaseViewListener {
	void onError(Object result);

	void onCompelete(Object result);

	void onCancel(Object result);
}
