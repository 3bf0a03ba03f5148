/*
 * How a screen asks its host to leave; PayActivity finishes on onBack.
 */
package com.teltalio.payplugin.ui;

public interface BaseUiListener {
	void onBack();
}
