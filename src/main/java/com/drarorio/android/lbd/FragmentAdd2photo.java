/*
 * Shows a fully expanded bottom sheet that takes a photo with the device camera and lays a picture
 * loaded from a link over it, sized relative to the photo. onCreateView reads the picture link,
 * header texts and scale from the arguments into fields, which onViewCreated and onActivityResult
 * use later. Once the view exists, onViewCreated styles the background and header, then either
 * starts the camera at once or asks for the camera permission through MainActivity. The capture
 * result comes back to onActivityResult, which shows the photo, widens the overlay and loads the
 * picture into it. The view model shared with MainActivity supplies the layout config, progress
 * bar and image loader.
 */
package com.drarorio.android.lbd;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

/**
 * Bottom sheet that takes a photo with the camera and shows it with the picture from "interface"
 * laid over it, "scale" times the photo's width. The camera permission is asked with request code
 * 1; MainActivity answers by calling openCamera() or by setting permissionDenied.
 */
public class FragmentAdd2photo extends BottomSheetDialogFragment {

    /**
     * Request code of the capture activity; onActivityResult drops results that carry any other
     * code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Taken from MainActivity's ViewModel store when the fragment is constructed, so the activity
     * instance must already exist at that point.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    private GlobalMethods globalMethods = new GlobalMethods();
    private String interfaceLink;
    private String headerTitle;
    private String headerTextButtonRight;
    /**
     * Width of the overlay as a multiple of the photo view's width; stays 1 unless the arguments
     * carry a non-empty "scale".
     */
    private float scale;
    private ImageView photoImage;
    private ImageView interfaceImage;
    private TextView permissionHint;
    /**
     * Set by MainActivity when the camera permission was refused. The hint shows when the
     * fragment resumes after the permission dialog.
     */
    public boolean permissionDenied = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Expands the sheet to full height as soon as it shows; requireNonNull throws if the
        // dialog has no design_bottom_sheet view.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(Objects.requireNonNull(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These defaults hold only without an arguments bundle; with a bundle, each string field
        // takes whatever getString returns for its key.
        interfaceLink = "";
        headerTitle = "";
        headerTextButtonRight = "";
        scale = 1;
        if (getArguments() != null) {
            interfaceLink = getArguments().getString("interface");
            headerTitle = getArguments().getString("header_title");
            headerTextButtonRight = getArguments().getString("header_textbutton_right");
            // A missing or empty scale keeps the picture as wide as the photo.
            String scaleString = getArguments().getString("scale");
            if (scaleString != null && !scaleString.equals("")) {
                // For example "0.5" halves the overlay's width; a non-numeric string makes
                // parseFloat throw NumberFormatException.
                scale = Float.parseFloat(scaleString);
            }
        }
        return inflater.inflate(R.layout.fragment_add2photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        if (getView() != null) {
            // substring(0, 7) keeps "#" and six hex digits, so "#336699ff" is parsed as "#336699";
            // a non-empty value shorter than seven characters makes substring throw.
            if (!globalViewModel.getJsonLayoutConfig().optString("background_color").equals(""))
                getView().setBackgroundColor(Color.parseColor(globalViewModel.getJsonLayoutConfig().optString("background_color").substring(0, 7)));

            globalMethods.setHeaderTitleAndButton (headerTitle,headerTextButtonRight);

            photoImage = getView().findViewById(R.id.photoImage);
            interfaceImage = getView().findViewById(R.id.interfaceImage);
            permissionHint = getView().findViewById(R.id.permissionHint);

            // With the permission already held, the camera opens straight away; otherwise
            // MainActivity handles the answer later.
            if (MainActivity.getMainActivityInstance().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            else {
                Log.v("CAMERA", "Permission is revoked");
                // The answer reaches MainActivity.onRequestPermissionsResult (request code 1).
                ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{Manifest.permission.CAMERA}, ScanActivity.PERMISSION_REQUEST_CAMERA);
            }

            // Hidden in both branches, without waiting for a photo.
            globalViewModel.getProgressBar().setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // permissionHint is assigned in onViewCreated, which runs before onResume.
        if (permissionDenied) {
            permissionHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-private so MainActivity can call it once the permission is granted; the result comes
     * back to this fragment's onActivityResult under REQUEST_IMAGE_CAPTURE.
     */
    void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and unrelated request codes leave the views as they are.
        if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != Activity.RESULT_OK) {
            return;
        }
        // The camera returns a small preview of the photo in the extra "data".
        Bitmap photo = (Bitmap) Objects.requireNonNull(data.getExtras()).get("data");
        photoImage.setImageBitmap(photo);

        // The width is read from photoImage at this moment: scale 0.5 with an 800 px wide photo
        // view gives a 400 px overlay. requestLayout makes the changed LayoutParams take effect.
        interfaceImage.getLayoutParams().width = (int) (scale * photoImage.getWidth());
        interfaceImage.requestLayout();
        // Loaded after the resize, so the picture is drawn into the new width.
        globalViewModel.getImageLoader().displayImage(interfaceLink, interfaceImage, globalViewModel.getDisplayImageOptions());
    }
}
