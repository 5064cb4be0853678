/*
 * Keeps a one-line title within the view's width by lowering its text size. The size set at
 * construction is kept as the ceiling. onLayout calls fitText when the bounds change or after a()
 * has asked for it. fitText measures the text with a copy of the view's paint and steps down one
 * pixel at a time, to no less than 8 px.
 */
package org.calretra.gunship;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The menu title: a TextView whose text shrinks until it fits on one line within the view's width
 * less its padding. The size from the layout is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

	/** The smallest text size, in pixels, that fitting goes down to. */
	private static final float MIN_TEXT_SIZE = 8.0f;

	/** The text size from the layout. */
	private float maxTextSize;

	/** Set by a(); the next layout fits the text again. */
	private boolean needsResize = false;

	public AutoResizeTextView(Context context) {
		super(context);
		// Read after the super constructor has applied the layout's attributes, so this is the
		// layout's size; fitting never changes maxTextSize later.
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	/**
	 * Asks for the text to be fitted again, e.g. after a new typeface. The view may have no width
	 * yet, so the fitting waits for the next layout.
	 */
	void a() {
		needsResize = true;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Steps the size down from maxTextSize until the text's width is within width. With no width
	 * yet it leaves the size as it is and keeps the request for a later layout.
	 */
	private void fitText(int width) {
		if (width <= 0) {
			return;
		}
		CharSequence text = getText();
		// A copy is measured, so trial sizes never reach the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Each step is 1 px, so from 24 px the loop runs at most 16 times. Text still too wide at
		// 8 px is left at 8 px.
		while (size > MIN_TEXT_SIZE && paint.measureText(text, 0, text.length()) > width) {
			size = Math.max(MIN_TEXT_SIZE, size - 1.0f);
			paint.setTextSize(size);
		}
		needsResize = false;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
