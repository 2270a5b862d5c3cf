/*
 * Extends AppCompatCheckBox so its box can take tint colors from the Material theme. The
 * constructor wraps the context with MaterialThemeOverlay, applies any explicit buttonTint and
 * records useMaterialThemeColors. onAttachedToWindow applies the theme tint only when no tint is
 * set, so an explicit buttonTint wins. That tint list is built from theme colors on first use and
 * cached in themeTintList.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialCheckBox extends AppCompatCheckBox {
    private static final int DEFAULT_STYLE = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
    /**
     * Each row pairs with the colorStates entry of the same index; a minus sign means the state
     * must be absent, so the four rows cover every enabled and checked combination.
     */
    private static final int[][] TINT_STATES = new int[][] {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // The overlay must wrap the context before it reaches the superclass, because a View keeps
        // the context it was constructed with.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEFAULT_STYLE),
              attrs, defStyleAttr);
        // getContext() returns the wrapped context, so the attributes and colors below resolve
        // against the overlay theme.
        Context context2 = getContext();
        TypedArray a = ThemeEnforcement.obtainStyledAttributes(context2,
                                     attrs,
                                     R.styleable.MaterialCheckBox,
                                     defStyleAttr,
                                     DEFAULT_STYLE);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context2, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        // Only the flag is stored here; the tint is applied later in onAttachedToWindow, after any
        // buttonTint above.
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and reused, so theme colors are read only on first use.
        if (themeTintList == null) {
            int controlActivated = MaterialColors.getColor(this,
                                                                       R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this,
                                                                     R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this,
                                                                   R.attr.colorSurface);
            int[] colorStates = new int[TINT_STATES.length];
            // layer draws the second color over colorSurface at the given alpha: full
            // colorControlActivated when enabled and checked, and colorOnSurface at 0.54 when
            // enabled and unchecked.
            colorStates[0] = MaterialColors.layer(colorSurface,
                                                                   controlActivated,
                                                                   1f);
            colorStates[1] = MaterialColors.layer(colorSurface,
                                                                   colorOnSurface,
                                                                   0.54f);
            // Both disabled rows use colorOnSurface at 0.38, so a disabled box is tinted the same
            // whether it is checked or not.
            colorStates[2] = MaterialColors.layer(colorSurface,
                                                                   colorOnSurface,
                                                                   0.38f);
            colorStates[3] = MaterialColors.layer(colorSurface,
                                                                   colorOnSurface,
                                                                   0.38f);
            themeTintList = new ColorStateList(TINT_STATES, colorStates);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null tint list means no buttonTint is set, so the theme colors apply; any existing
        // tint is left alone.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this)
                == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Null removes the tint, but themeTintList stays cached for a later call with true.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }
}
