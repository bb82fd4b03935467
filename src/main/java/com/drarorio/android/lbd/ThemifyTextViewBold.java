/*
 * Same as ThemifyTextView, but it requests Typeface.BOLD on the loaded font. When that single font
 * file has no bold style of its own, setTypeface fakes bold strokes instead. The font asset is
 * read anew in each constructor, once per view.
 */
package com.drarorio.android.lbd;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ThemifyTextViewBold extends AppCompatTextView {

    public ThemifyTextViewBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf, Typeface.BOLD);
    }

    public ThemifyTextViewBold(Context context) {
        super(context, null);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf, Typeface.BOLD);
    }
}
