/*
 * TextView counterpart of ThemifyButton: every constructor replaces the typeface with the one from
 * fonts/themify.ttf, so glyphs come from that font instead of the theme's. The code-only
 * constructor passes null attributes, leaving all XML styling at its defaults.
 */
package com.drarorio.android.lbd;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ThemifyTextView extends AppCompatTextView {

    public ThemifyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyTextView(Context context) {
        super(context, null);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }
}
