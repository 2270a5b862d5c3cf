/*
 * A text view that applies the app's regular asset font when it is inflated, plus a static helper
 * that builds text with its first word in the bold asset font and the rest in the regular one.
 */
package com.valrezo.iSyncr;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import app.settings.StyledTypefaceSpan;

public class CustomTextView extends TextView {
  public CustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ISyncrApp.applyRegularFont(context, this);
  }

  /**
   * The first word ends before the first space, and that space goes into the regular span: "Hello
   * world" gives bold over 0..5 and regular over 5..11. A one-word text is all bold. If the bold
   * font can't be loaded, no span is set and plain text comes back.
   */
  public static Spannable styleFirstWord(Context context, String text) {
    Spannable spannable = new SpannableString(text);
    if (text.contains(" ")) {
      String firstWord = text.substring(0, text.indexOf(" "));
      if (ISyncrApp.getBoldTypeface(context) != null) {
        spannable.setSpan(new StyledTypefaceSpan("sans-serif", ISyncrApp.getBoldTypeface(context)), 0, firstWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyledTypefaceSpan("sans-serif", ISyncrApp.getRegularTypeface(context)), firstWord.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    } else {
      if (ISyncrApp.getBoldTypeface(context) != null) {
        spannable.setSpan(new StyledTypefaceSpan("sans-serif", ISyncrApp.getBoldTypeface(context)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return spannable;
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }
}
