/*
 * Shows the slip bitmap in a scroll view and, in the same init, starts uploading it; the host's
 * answer reaches the view listener as onCompelete or onError on the main thread.
 */
package com.teltalio.payplugin.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.teltalio.payplugin.PayManager;

/** Shows the drawn sales slip and uploads it to the pay host. */
public class TicketView extends BaseView {
	private Bitmap ticket;
	private String orderId;
	private String cardNumber;

	public TicketView(Context context) {
		super(context);
	}

	public void setTicketBitmap(Bitmap ticket) {
		this.ticket = ticket;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@Override
	public void init() {
		ScrollView scroll = new ScrollView(getContext());
		ImageView iv = new ImageView(getContext());
		// Keeps the bitmap's aspect ratio when the view sizes to it.
		iv.setAdjustViewBounds(true);
		iv.setImageBitmap(ticket);
		scroll.addView(iv);
		addView(scroll);
		// The upload starts as soon as the view is built, so the bitmap, order id, card number,
		// url and account must be set before init, and mListener before the answer comes back.
		PayManager.onUploadTicket(url, orderId, cardNumber, userAccount, ticket,
				new PayManager.PayListener<Object>() {

					@Override
					public void onSuccess(Object result) {
						mListener.onCompelete(result);
					}

					@Override
					public void onError(String msg) {
						mListener.onError(msg);
					}
				});
	}
}
