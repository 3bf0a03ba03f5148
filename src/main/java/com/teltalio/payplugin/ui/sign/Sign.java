/*
 * Collects a signature: a touch-driven view appends strokes to one Path and redraws it, and OK
 * renders the whole pad, white background included, into a Bitmap for the listener. A pad that was
 * never drawn on gets an error message instead.
 */
package com.teltalio.payplugin.ui.sign;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.teltalio.payplugin.ui.BaseView;

/** The cardholder's signature pad: OK gives the drawn Bitmap, cancel leaves. */
public class Sign extends BaseView {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean signed;

	public Sign(Context context) {
		super(context);
	}

	@Override
	public void init() {
		addText("请持卡人在下方签名");
		// Stroke style draws the path as lines instead of filling the areas it encloses.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		final View pad = new View(getContext()) {

			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawPath(path, paint);
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				// Each press starts a new subpath, so strokes add up without joining; every other
				// action extends the current one.
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					path.moveTo(e.getX(), e.getY());
				} else {
					path.lineTo(e.getX(), e.getY());
					// Any event after the press, its release included, marks the pad signed, so
					// even a single tap counts.
					signed = true;
				}
				// Requests a redraw so onDraw shows the updated path.
				invalidate();
				// Returning true keeps the gesture's later move and up events coming to this view.
				return true;
			}
		};
		pad.setBackgroundColor(Color.WHITE);
		// Weight 1 gives the pad all the height left between the prompt and the buttons.
		addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addButton("确定", v -> {
			if (!signed) {
				mListener.onError("请先签名");
				return;
			}
			// The bitmap matches the pad's laid-out size, and draw renders its background and path
			// into it.
			Bitmap b = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(),
					Bitmap.Config.ARGB_8888);
			pad.draw(new Canvas(b));
			mListener.onCompelete(b);
		});
		addButton("取消", v -> mListener.onCancel(null));
	}
}
