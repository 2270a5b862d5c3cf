package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.u_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.o_2;

import p3.b_2;
import p3.j_2;
import p3.k_2;

public class MaterialCheckBox extends u_2 {
    private static final int DEFAULT_STYLE = j_2.q;
    private static final int[][] TINT_STATES = new int[][] {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    private ColorStateList themeTintList;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.K);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(m4.a_2.c(context, attrs, defStyleAttr, DEFAULT_STYLE),
              attrs, defStyleAttr);
        Context context2 = getContext();
        TypedArray a = o_2.i(context2,
                                     attrs,
                                     k_2.m3,
                                     defStyleAttr,
                                     DEFAULT_STYLE);
        if (a.hasValue(k_2.n3)) {
            c_2.d(this, f4.c_2.a(context2, a, k_2.n3));
        }
        useMaterialThemeColors = a.getBoolean(k_2.o3, false);
        a.recycle();
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (themeTintList == null) {
            int controlActivated = y3.a_2.d(this,
                                                                       b_2.e);
            int colorOnSurface = y3.a_2.d(this,
                                                                     b_2.h);
            int colorSurface = y3.a_2.d(this,
                                                                   b_2.l);
            int[] colorStates = new int[TINT_STATES.length];
            colorStates[0] = y3.a_2.j(colorSurface,
                                                                   controlActivated,
                                                                   1f);
            colorStates[1] = y3.a_2.j(colorSurface,
                                                                   colorOnSurface,
                                                                   0.54f);
            colorStates[2] = y3.a_2.j(colorSurface,
                                                                   colorOnSurface,
                                                                   0.38f);
            colorStates[3] = y3.a_2.j(colorSurface,
                                                                   colorOnSurface,
                                                                   0.38f);
            themeTintList = new ColorStateList(TINT_STATES, colorStates);
        }
        return themeTintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && c_2.b(this)
                == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            c_2.d(this, getMaterialThemeColorsTintList());
        } else {
            c_2.d(this, null);
        }
    }
}
