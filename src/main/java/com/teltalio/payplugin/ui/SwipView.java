/*
 * Holds only a nested listener type that adds nothing to BaseUiListener.
 */
package com.teltalio.payplugin.ui;

/** The swipe screen's listener type, taken by SwipeBaseUI's constructors without a flow id. */
public interface SwipView {
	interface SwipViewInterface extends BaseUiListener {
	}
}
