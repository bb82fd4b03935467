/*
 * Button that draws its text with the font loaded from the asset fonts/themify.ttf. The three
 * constructors cover inflation from XML with or without a default style attribute and creation in
 * code, and each one loads the asset again for every instance.
 */
package com.drarorio.android.lbd;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ThemifyButton extends AppCompatButton {

    public ThemifyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }

    public ThemifyButton(Context context) {
        super(context, null);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/themify.ttf");
        setTypeface(tf);
    }
}
