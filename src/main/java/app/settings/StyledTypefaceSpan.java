/*
 * Renders text in a fixed Typeface. When the paint's current style asks for bold or italic and the
 * new typeface lacks it, that style is faked on the paint.
 */
package app.settings;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public StyledTypefaceSpan(String entry, Typeface typeface) {
		super(entry);
		this.typeface = typeface;
	}

	private static void applyTypeface(final Paint paint, final Typeface typeface) {
		final Typeface oldStyle = paint.getTypeface();
		int tf = oldStyle == null ? 0 : oldStyle.getStyle();
		// Keeps the styles the paint had that the new typeface lacks. For example, a bold paint
		// (1) given a normal typeface (0) gives 1 & ~0 = 1, so bold is faked.
		int fake = tf & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(final TextPaint textPaint) {
		applyTypeface(textPaint, typeface);
	}

	@Override
	public void updateMeasureState(final TextPaint textPaint) {
		applyTypeface(textPaint, typeface);
	}
}
