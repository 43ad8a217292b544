/*
 * Draws a fixed title string above the inherited button text, or vertically centered when that
 * text is empty. The constructor sets up titlePainter from styled attributes. onSizeChanged then
 * works out the text sizes and the baselines of title and text from the view height, and onDraw
 * picks a title baseline by whether text is shown. setPlayerIdx stores the text color used for
 * every state, which is applied at the next size change.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

/**
 * Widget designed as a sync button that draws a title above its text.
 * The title is drawn on every state (pressed, selected or not).
 */
public class TitleButton extends CrossButton {

	TextPaint titlePainter = new TextPaint();
	float paddingTitleTopWithoutText;
	float paddingTitleTop;
	String title;
	int colorIndex;

	public TitleButton(Context context) {
		this(context, null);
	}

	public TitleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDrawColoredPlayerBackground = false;
		float density = context.getResources().getDisplayMetrics().density;
		titlePainter.density = density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleButton, defStyle, 0);

		// Attributes are read from the TitleButton styleable; the size falls back to 15
		// pixels and the color to white.
		title = a.getString(R.styleable.TitleButton_titleText);
		float textSize = a.getDimensionPixelSize(R.styleable.TitleButton_titleSize, 15);
		int typefaceStyle = a.getInt(R.styleable.TitleButton_titleStyle, Typeface.NORMAL);
		String family = a.getString(R.styleable.TitleButton_titleFont);
		titlePainter.setTextSize(textSize);
		titlePainter.setTypeface(family != null ? Typeface.create(family, typefaceStyle)
				: Typeface.defaultFromStyle(typefaceStyle));
		int textColor = a.getColor(R.styleable.TitleButton_titleColor, Color.WHITE);

		titlePainter.setColor(textColor);
		titlePainter.setTextAlign(Paint.Align.CENTER);
		titlePainter.setAntiAlias(true);
		final Paint.FontMetricsInt fm = titlePainter.getFontMetricsInt();
		// Ascent is negative, so the baseline sits one ascent below the top padding and the glyph
		// tops start at the padding; onSizeChanged replaces this value.
		paddingTitleTop = (paddingTop - fm.ascent);
		a.recycle();
	}

	@Override
	protected void computeTextSize(int height) {
		//text sizes are set in onSizeChanged instead
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		String textToDisplay = getTextToDisplay();
		if (textToDisplay != null && !textToDisplay.isEmpty()) {
			canvas.drawText(title, getWidth() / 2, paddingTitleTop, titlePainter);
		} else {
			canvas.drawText(title, getWidth() / 2, paddingTitleTopWithoutText, titlePainter);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		stateTextColors = new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_selected}, new int[]{}},
				new int[]{colorIndex, colorIndex, colorIndex});
		currentTextColor = stateTextColors.getColorForState(getDrawableState(), colorIndex);
		textPainter.setColor(currentTextColor);
		final int centerY = h >> 1;
		// A negative textRatio makes the text fill what is left under the title: with h=100,
		// paddingTitleTop=30, title descent 4 and paddingBottom 6, the text size is 100-34-6=60.
		if (textRatio < 0) {
			Paint.FontMetricsInt fm2 = titlePainter.getFontMetricsInt();
			float textSize = h - (paddingTitleTop + fm2.descent) - paddingBottom;
			textPainter.setTextSize(textSize);
			Paint.FontMetricsInt fm1 = textPainter.getFontMetricsInt();
			topTextToDisplay = paddingTitleTop - fm1.ascent;
			// Subtracting half the negative ascent drops the baseline below center, roughly
			// centering the title glyphs when no text is shown.
			paddingTitleTopWithoutText = centerY - fm2.ascent / 2;
		} else {
			// Otherwise title and text share the size h*textRatio around the center, split by
			// marginTextSync: with h=100 and a margin of 8, the title baseline is at 46 and the
			// text's ascent starts at 54.
			float textSize = h * textRatio;
			float titleToText = getResources().getDimension(R.dimen.marginTextSync);
			titlePainter.setTextSize(textSize);
			textPainter.setTextSize(textSize);
			final Paint.FontMetricsInt fm2 = titlePainter.getFontMetricsInt();
			final Paint.FontMetricsInt fm1 = textPainter.getFontMetricsInt();

			topTextToDisplay = (centerY - fm1.ascent) + titleToText / 2;
			paddingTitleTop = centerY - titleToText / 2;
			paddingTitleTopWithoutText = centerY - fm2.ascent / 2;
		}
	}

	@Override
	public void setPlayerIdx(int playerIdx) {
		super.setPlayerIdx(playerIdx);
		colorIndex = ThemeUtils.getPlayerColor(playerIdx);
	}
}
