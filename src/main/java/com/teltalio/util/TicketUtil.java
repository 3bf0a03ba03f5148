/*
 * Renders wrapped text, rules and scaled images into one reusable ARGB bitmap, top to bottom.
 * Every draw method paints at the shared cursor y and then moves it down by the height it used.
 * clear repaints the bitmap white and puts the cursor back at the top, and getBitmap crops the
 * used rows into a new bitmap.
 */
package com.teltalio.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Draws a sales slip line by line, top down, on a white bitmap of the given width. */
public class TicketUtil {
	private final int width;
	private final int textSize;
	private final Bitmap bitmap;
	private final Canvas canvas;
	private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	/**
	 * Top of the next row in pixels; only clear sets it back to zero.
	 */
	private int y;

	public TicketUtil(int width, int textSize) {
		this.width = width;
		this.textSize = textSize;
		// Height is fixed at six times the width, e.g. 384 wide gives 2304 rows; anything drawn
		// below that is clipped.
		bitmap = Bitmap.createBitmap(width, width * 6, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		clear();
	}

	public void clear() {
		bitmap.eraseColor(Color.WHITE);
		y = 0;
	}

	public void drawSpace() {
		y += textSize;
	}

	public void drawTitle(String title, int size) {
		draw(title, size, Layout.Alignment.ALIGN_CENTER);
	}

	public void drawText(String text) {
		draw(text, textSize, Layout.Alignment.ALIGN_NORMAL);
	}

	/** Wraps the text at the slip's width. */
	@SuppressWarnings("deprecation")
	private void draw(String text, int size, Layout.Alignment align) {
		paint.setTextSize(size);
		// Line spacing multiplier 1, extra 0, no font padding, so getHeight is the exact wrapped
		// height.
		StaticLayout l = new StaticLayout(text, paint, width, align, 1, 0, false);
		// Translating inside save/restore paints the layout at y and leaves the canvas
		// untransformed for the next call.
		canvas.save();
		canvas.translate(0, y);
		l.draw(canvas);
		canvas.restore();
		y += l.getHeight();
	}

	public void drawLine() {
		// The rule sits mid-band: with textSize 24 at y 100 it is drawn at 112, then y becomes
		// 124.
		canvas.drawLine(0, y + textSize / 2, width, y + textSize / 2, paint);
		y += textSize;
	}

	/** Draws bm scaled to the width less margin on each side. */
	public void drawBitmap(Bitmap bm, int margin) {
		int w = width - 2 * margin;
		// Keeps the aspect ratio by multiplying before dividing, e.g. width 384, margin 32 gives w
		// 320, and a 200x100 image gets h 100*320/200 = 160.
		int h = bm.getHeight() * w / bm.getWidth();
		canvas.drawBitmap(bm, null, new Rect(margin, y, margin + w, y + h), null);
		y += h;
	}

	public Bitmap getBitmap() {
		// Bitmap.createBitmap throws for a height of zero, so call this only after something has
		// moved y down.
		return Bitmap.createBitmap(bitmap, 0, 0, width, y);
	}
}
