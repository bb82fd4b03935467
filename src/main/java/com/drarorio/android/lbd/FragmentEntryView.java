/*
 * Shows a bottom sheet that opens fully expanded, with a background picture, a primary picture and
 * up to four buttons styled from the shared layout configuration. onCreateView reads the image
 * sources and header texts from the fragment arguments before inflating, and onViewCreated uses
 * them once the view exists. Colors, border and corner radius come from the layout JSON in the
 * activity-scoped GlobalViewModel. Captions and click handlers come from entries in the content
 * config array whose "type" names one of the four buttons. When styling and filling are done, the
 * shared progress bar is hidden.
 */
package com.drarorio.android.lbd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import org.json.JSONException;

public class FragmentEntryView extends BottomSheetDialogFragment {

    /**
     * Scoped to the main activity, so every fragment built this way shares one config, image
     * loader and progress bar; because it runs at construction,
     * MainActivity.getMainActivityInstance() must already return the activity when the fragment is
     * instantiated.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private String headerTitle;
    private String headerTextButtonRight;
    private String picture;
    private String picture_primary;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On show, the sheet is switched to STATE_EXPANDED so it opens at full height instead of
        // its collapsed peek height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the Material library's own sheet container id;
                // requireNonNull turns a missing container into a NullPointerException when the
                // dialog shows.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required: requireNonNull throws if the fragment was created without a
        // Bundle, while a missing key just yields null, which is passed on to the image loader or
        // header as is.
        picture = Objects.requireNonNull(getArguments()).getString("picture");
        picture_primary = Objects.requireNonNull(getArguments()).getString("picture_primary");
        headerTitle = Objects.requireNonNull(getArguments()).getString("header_title");
        headerTextButtonRight = Objects.requireNonNull(getArguments()).getString("header_textbutton_right");

        return inflater.inflate(R.layout.fragment_entry_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            // optString gives "" for an absent key, so without background_color the layout's own
            // background stays; substring(0, 7) keeps "#RRGGBB" and drops any alpha pair, e.g.
            // "#1A2B3C80" becomes "#1A2B3C", and a value shorter than seven characters throws.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals(""))
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));

            // Pushes this sheet's title and right-hand button text to the shared header.
            globalMethods.setHeaderTitleAndButton (headerTitle,headerTextButtonRight);

            ImageView backgroundImage = view.findViewById(R.id.backgroundImage);
            // The image loader fetches and sets both pictures itself with the shared display
            // options, so the pictures may appear after this method returns.
            globalViewModel.getImageLoader().displayImage(picture, backgroundImage, globalViewModel.getDisplayImageOptions());
            ImageView primaryImage = view.findViewById(R.id.primaryImage);
            globalViewModel.getImageLoader().displayImage(picture_primary, primaryImage, globalViewModel.getDisplayImageOptions());

            Button button1 = view.findViewById(R.id.button1);
            Button button2 = view.findViewById(R.id.button2);
            Button button3 = view.findViewById(R.id.button3);
            Button button4 = view.findViewById(R.id.button4);

            // Each button background in the layout must be a GradientDrawable, otherwise the cast
            // throws ClassCastException; the colour, border and radius edits below act on these
            // drawable objects.
            GradientDrawable myGradientDrawable1 = (GradientDrawable)button1.getBackground();
            GradientDrawable myGradientDrawable2 = (GradientDrawable)button2.getBackground();
            GradientDrawable myGradientDrawable3 = (GradientDrawable)button3.getBackground();
            GradientDrawable myGradientDrawable4 = (GradientDrawable)button4.getBackground();

            // Unlike background_color there is no empty check here, so the layout config must hold
            // button_background_color as at least "#RRGGBB"; again only the first seven characters
            // are used, so the colour is set fully opaque and any alpha is applied separately
            // below.
            myGradientDrawable1.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            myGradientDrawable2.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            myGradientDrawable3.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));
            myGradientDrawable4.setColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color").substring(0, 7)));

            // Border width is the configured size times 3, in pixels, e.g. "2" gives a 6 px
            // stroke; whenever button_line_size is set, button_line_color must also be a colour
            // string, and a non-integer size makes Integer.parseInt throw NumberFormatException.
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_size").equals("")) {
                myGradientDrawable1.setStroke(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                myGradientDrawable2.setStroke(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                myGradientDrawable3.setStroke(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
                myGradientDrawable4.setStroke(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_size")) * 3, Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_line_color").substring(0, 7)));
            }
            // Corner radius is likewise the configured value times 3, e.g. "5" gives 15 px
            // corners.
            if (!globalViewModel.getJsonLayoutConfig().optString("button_line_radius").equals("")) {
                myGradientDrawable1.setCornerRadius(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                myGradientDrawable2.setCornerRadius(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                myGradientDrawable3.setCornerRadius(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
                myGradientDrawable4.setCornerRadius(Integer.parseInt(globalViewModel.getJsonLayoutConfig().optString("button_line_radius")) * 3);
            }
            // Runs only for colour strings longer than "#RRGGBB", that is, ones carrying a
            // trailing alpha pair.
            if (globalViewModel.getJsonLayoutConfig().optString("button_background_color").length() > 7) {
                // "#RRGGBBAA" parsed as "#AARRGGBB" puts the trailing alpha byte into the blue channel
                int alpha = Color.blue(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("button_background_color")));
                // Example: "#FF000080" read as AARRGGBB has blue 0x80, so each drawable gets alpha
                // 128 of 255, about half transparent.
                myGradientDrawable1.setAlpha(alpha);
                myGradientDrawable2.setAlpha(alpha);
                myGradientDrawable3.setAlpha(alpha);
                myGradientDrawable4.setAlpha(alpha);
            }

            // Asks each button to update its drawable state after its background drawable was
            // changed.
            button1.refreshDrawableState();
            button2.refreshDrawableState();
            button3.refreshDrawableState();
            button4.refreshDrawableState();
            // The CSS style string is applied after the JSON-driven drawable styling, with the
            // same string for all four buttons.
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button1, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button2, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button3, getContext());
            globalMethods.setCSS(globalViewModel.getCssButtonStyleString(), button4, getContext());

            // Each entry whose type is "button1" to "button4" shows that button and gives it a
            // caption and a click action; other types are ignored. If two entries name the same
            // button, the later one wins, and a button named by no entry keeps the visibility set
            // in the layout.
            for (int i = 0; i < globalViewModel.getJsonContentConfigArray().length(); i++) {
                try {

                    // getJSONObject throws JSONException for a non-object element; the catch is
                    // inside the loop, so one bad entry is skipped and the rest are still
                    // processed.
                    switch (globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("type")) {

                        case "button1":
                            button1.setVisibility(View.VISIBLE);
                            button1.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            // The click listener is built from the whole entry object, so any
                            // field the shared handler reads must be present in that entry.
                            button1.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;

                        case "button2":
                            button2.setVisibility(View.VISIBLE);
                            button2.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button2.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;

                        case "button3":
                            button3.setVisibility(View.VISIBLE);
                            button3.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button3.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;

                        case "button4":
                            button4.setVisibility(View.VISIBLE);
                            button4.setText(globalViewModel.getJsonContentConfigArray().getJSONObject(i).optString("name"));
                            button4.setOnClickListener(globalMethods.getOnClickListener(globalViewModel.getJsonContentConfigArray().getJSONObject(i)));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when the view exists; the progress bar then stops even if no entry
            // matched a button.
            globalViewModel.getProgressBar().setVisibility(View.GONE);
        }
    }
}
