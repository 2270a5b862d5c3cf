package app.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import attrs.AttrResolver;

/**
 * Utilities for reading theme colours and producing alpha-blended variants.
 */
public class ThemeColors {

  /**
   * Scales the alpha channel of a colour by {@code ratio / 255}, returning the
   * modified colour as a packed ARGB int.
   *
   * @param color the base colour
   * @param ratio alpha ratio in [0, 255]
   * @return colour with scaled alpha
   */
  public static int alphaBlend(int color, int ratio) {
    // Integer division truncates: alpha 255 with ratio 128 gives 32640/255 = 128, and alpha 100
    // with ratio 3 gives 300/255 = 1.
    return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * ratio) / 255);
  }

  /**
   * The fallback is used only when the attribute cannot be resolved; a resolved value of 0 is
   * returned unchanged.
   */
  public static int getThemeColor(Context context, int attr, int fallback) {
    Integer resolved = resolveAttrColor(context, attr);
    return resolved != null ? resolved : fallback;
  }

  public static int getStyleColor(Context context, int id, String entryName) {
    return resolveTypedColor(context, AttrResolver.resolveOrThrow(context, id, entryName));
  }

  public static int getViewColor(View view, int attr) {
    return resolveTypedColor(view.getContext(), AttrResolver.resolveOrThrowForView(view, attr));
  }

  public static int getViewThemeColor(View view, int attr, int fallback) {
    return getThemeColor(view.getContext(), attr, fallback);
  }

  public static Integer resolveAttrColor(Context context, int attr) {
    TypedValue typedValue = AttrResolver.resolve(context, attr);
    if (typedValue == null) return null;
    return resolveTypedColor(context, typedValue);
  }

  public static ColorStateList getThemeColorStateList(Context context, int attr) {
    TypedValue typedValue = AttrResolver.resolve(context, attr);
    if (typedValue == null) return null;
    // A resource reference wins over inline data. Inline data of 0 yields null rather than a
    // transparent list.
    if (typedValue.resourceId != 0) {
      return ContextCompat.getColorStateList(context, typedValue.resourceId);
    }
    return typedValue.data != 0 ? ColorStateList.valueOf(typedValue.data) : null;
  }

  /**
   * @return true when the packed ARGB colour's perceived luminance is above
   * the 50% threshold, false for 0x00000000 (transparent black)
   */
  public static boolean isLightColor(int color) {
    // Zero is rejected up front, so fully transparent black never counts as light.
    return color != 0 && ColorUtils.calculateLuminance(color) > 0.5;
  }

  public static int blendColors(int color1, int color2) {
    // compositeColors takes the foreground first, so color2 is drawn over color1.
    return ColorUtils.compositeColors(color2, color1);
  }

  public static int blendWithAlpha(int color1, int color2, float alpha) {
    // Scales color2's own alpha: alpha 200 at 0.5 rounds to 100.
    int adjusted = ColorUtils.setAlphaComponent(color2, Math.round(Color.alpha(color2) * alpha));
    return blendColors(color1, adjusted);
  }

  public static int blendViewColors(View view, int from, int to, float alpha) {
    return blendWithAlpha(getViewColor(view, from), getViewColor(view, to), alpha);
  }

  private static int resolveTypedColor(Context context, TypedValue typedValue) {
    // A non-zero resourceId points at a colour resource; otherwise data holds the packed colour
    // itself.
    return typedValue.resourceId != 0
        ? ContextCompat.getColor(context, typedValue.resourceId)
        : typedValue.data;
  }
}
