/*
 * Offers the user camera or gallery through a native list dialog, starts the matching intent for a
 * result, and later turns the returned intent into a Bitmap. The two methods meet only through the
 * caller, which must pass the activity's result for requestCode on to getImageFromResult.
 */
package com.bravimex.webapp.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lets the user take a photo or pick one from the gallery, and reads the result.
 */
public class ImagePicker {

    /**
     * Shows a list of sources (camera, gallery) and starts the chosen one for requestCode.
     * Launcher shares (sharedResHelper) are not offered as sources. Safe to call from any thread.
     */
    public static void pickImageSourceUsingNativeList(final Activity activity, AALSharedResHelper sharedResHelper, final int requestCode) {
        // Building and showing the dialog are posted to the UI thread, where fragment transactions
        // have to run.
        activity.runOnUiThread(() -> {
            ArrayList<NativeListItem> items = new ArrayList<NativeListItem>();
            items.add(new NativeListItem(android.R.drawable.ic_menu_camera, activity.getString(R.string.image_picker_camera), null, null, null, null, null, "camera"));
            items.add(new NativeListItem(android.R.drawable.ic_menu_gallery, activity.getString(R.string.image_picker_gallery), null, null, null, null, null, "gallery"));
            // Only a WebAppActivity can ask for the dark dialog. Any other activity gets the light
            // one.
            boolean dark = activity instanceof WebAppActivity && ((WebAppActivity) activity).getThemeDark();
            NativeListDialog nd = NativeListDialog.newInstance(activity.getString(R.string.image_picker_title), activity.getString(R.string.dialog_cancel), dark, null, false);
            nd.setList(items);
            nd.setOnDialogOptionSelectedListener(item -> {
                // A null item is treated as no choice, so nothing is launched.
                if (item == null) {
                    return;
                }
                // Any tag other than "camera" opens the content picker for images of any type.
                Intent intent = item.getTag().contentEquals("camera") ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    // Wrapped because no installed app may handle the intent. Such a failure is
                    // only logged.
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception ex) {
                    Log.d("ImagePicker", ex.toString());
                }
            });
            // The activity must be a FragmentActivity for this cast to succeed.
            nd.show(((FragmentActivity) activity).getSupportFragmentManager(), "imagepicker");
        });
    }

    /**
     * The picked image (from the result's Uri) or the camera's thumbnail ("data" extra); null on
     * cancel or failure.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        try {
            // A camera capture with no output uri returns no data uri, only a small bitmap in the
            // "data" extra, so that path returns the extra directly.
            if (data.getData() == null) {
                return data.getParcelableExtra("data");
            }
            InputStream in = context.getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data it cannot decode, which the caller sees the same
            // way as a cancel.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception ex) {
            Log.d("ImagePicker", ex.toString());
            return null;
        }
    }
}
