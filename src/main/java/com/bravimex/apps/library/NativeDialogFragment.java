/*
 * Builds alert dialogs for scripted callers. newInstance stores title, message, dark and theme in
 * the arguments, and onCreateDialog inflates the body and finds the icon, slider and button views.
 * Buttons given to addButton are kept in a list, so ones added early still appear once the view is
 * built. setIcon and setSlider touch views directly, so they only work once those views exist,
 * from onDialogCreated on. The static builder and showImage are shared with the other dialogs in
 * this package.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * A dialog with a title, message, optional icon and slider, and buttons that report their tag.
 * The caller dismisses it when a button was clicked.
 */
public class NativeDialogFragment extends DialogFragment {

    public interface onDialogButtonClickedListener {
        void onDialogButtonClicked(String sender);
    }

    public interface onDialogSliderListener {
        void onDialogSlider(int value);
    }

    public interface onDialogCreatedListener {
        void onDialogCreated();
    }

    private onDialogButtonClickedListener buttonListener;
    /**
     * Receives the slider value already shifted back up by min.
     */
    private onDialogSliderListener sliderListener;
    private onDialogCreatedListener createdListener;

    // buttons as {text, colorHex, tag}, kept so those added before the view exists are shown too
    private ArrayList<String[]> buttons = new ArrayList<String[]>();

    /**
     * These view fields stay null until onCreateDialog runs.
     */
    private LinearLayout llButtons;
    private ImageView ivIcon;
    private SeekBar sbSlider;
    private TextView tvSlider;

    public static NativeDialogFragment newInstance(String title, String message, boolean dark, String themeColor) {
        NativeDialogFragment f = new NativeDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("dark", dark);
        args.putString("theme", themeColor);
        f.setArguments(args);
        return f;
    }

    public void setOnDialogButtonClickedListener(onDialogButtonClickedListener listener) {
        buttonListener = listener;
    }

    public void setOnDialogSliderListener(onDialogSliderListener listener) {
        sliderListener = listener;
    }

    public void setOnDialogCreatedListener(onDialogCreatedListener listener) {
        createdListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = builder(getActivity(), args.getBoolean("dark"), args.getString("title"), args.getString("theme"));
        View v = LayoutInflater.from(builder.getContext()).inflate(R.layout.native_dialog, null);
        TextView tvMessage = v.findViewById(R.id.nd_message);
        tvMessage.setText(args.getString("message"));
        // A null message hides the message view.
        tvMessage.setVisibility(args.getString("message") == null ? View.GONE : View.VISIBLE);
        ivIcon = v.findViewById(R.id.nd_icon);
        sbSlider = v.findViewById(R.id.nd_slider);
        tvSlider = v.findViewById(R.id.nd_slider_text);
        llButtons = v.findViewById(R.id.nd_buttons);
        // Shows buttons that were added before the view existed; from here on, addButton shows new
        // ones itself.
        for (String[] b : buttons) {
            showButton(b);
        }
        builder.setView(v);
        if (createdListener != null) {
            // Called after the views are found but before create, so setIcon, setSlider and
            // updateSliderText already work from the listener.
            createdListener.onDialogCreated();
        }
        return builder.create();
    }

    /**
     * Adds a button; a click reports the tag. colorHex may be null for the default text colour.
     */
    public void addButton(String text, String colorHex, String tag) {
        String[] b = new String[]{text, colorHex, tag};
        buttons.add(b);
        // Before onCreateDialog the button is only stored, and the loop there shows it.
        if (llButtons != null) {
            showButton(b);
        }
    }

    private void showButton(final String[] b) {
        Button button = new Button(llButtons.getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(b[0]);
        if (b[1] != null) {
            try {
                // A colour that fails to parse is ignored, and the style's text colour stays.
                button.setTextColor(Color.parseColor(b[1]));
            } catch (Exception ignored) {
            }
        }
        button.setOnClickListener(view -> {
            if (buttonListener != null) {
                // Clicking does not close the dialog; only the tag goes to the listener, if one is
                // set.
                buttonListener.onDialogButtonClicked(b[2]);
            }
        });
        llButtons.addView(button);
    }

    /**
     * Shows an icon: an http(s) or data: image, or a file under assets/html5/app/.
     */
    public void setIcon(String imageFile) {
        // ivIcon is null before onCreateDialog, so this has to wait until the views exist.
        ivIcon.setVisibility(View.VISIBLE);
        showImage(ivIcon, imageFile.startsWith("http") || imageFile.startsWith("data:") ? imageFile : "assets://html5/app/" + imageFile);
    }

    /**
     * Shows a slider from min to max; "left" as maxOrientation puts the max value on the left.
     */
    public void setSlider(final int min, int max, int current, String maxOrientation) {
        sbSlider.setVisibility(View.VISIBLE);
        tvSlider.setVisibility(View.VISIBLE);
        // The bar runs from 0 to max-min, and min is added back on every report. E.g. min 10, max
        // 50 and current 60 are clamped to 50, giving progress 40 on a bar of 40.
        sbSlider.setMax(max - min);
        sbSlider.setProgress(Math.max(min, Math.min(max, current)) - min);
        if ("left".equalsIgnoreCase(maxOrientation)) {
            // Mirroring the bar moves its maximum to the left without changing the values it
            // reports.
            sbSlider.setScaleX(-1);
        }
        sbSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (sliderListener != null) {
                    sliderListener.onDialogSlider(progress + min);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // report the starting value so the caller knows it before any move
        if (sliderListener != null) {
            sliderListener.onDialogSlider(sbSlider.getProgress() + min);
        }
    }

    public void updateSliderText(String text) {
        if (tvSlider != null) {
            // Does nothing before the views exist.
            tvSlider.setText(text);
        }
    }

    /**
     * A dark or light alert dialog builder whose title (when given) sits on a bar of the theme colour.
     */
    static AlertDialog.Builder builder(Context context, boolean dark, String title, String themeColor) {
        // The dark flag picks the AppCompat dark or light alert theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, dark ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert);
        if (title != null) {
            TextView tv = new TextView(builder.getContext());
            // 16dp converted to pixels, e.g. 32 at density 2.0.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            tv.setTextSize(20);
            tv.setText(title);
            try {
                // A null, "0" or malformed themeColor makes parseColor throw before either colour
                // is set.
                tv.setBackgroundColor(Color.parseColor(themeColor));
                tv.setTextColor(Color.parseColor(ThemeSetter.getForeground(themeColor)));
            } catch (Exception ignored) {
                // no usable theme colour: the dialog theme's colours stay
            }
            builder.setCustomTitle(tv);
        }
        return builder;
    }

    /**
     * Shows a data: image directly, anything else (http, assets://, file://) through the image loader.
     */
    static void showImage(ImageView iv, String uri) {
        if (uri.startsWith("data:")) {
            try {
                // Decodes everything after the first comma, which is the base64 payload of a data:
                // Uri.
                byte[] b = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not an image, which leaves the
                // view without a bitmap.
                iv.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
            } catch (Exception ignored) {
                // not base64: no image
            }
        } else {
            // Every other scheme is left to the image loader, which loads asynchronously.
            ImageLoader.getInstance().displayImage(uri, iv);
        }
    }
}
