/*
 * Builds an alert dialog whose three sliders hold the red, green and blue channels of one colour.
 * Swatch clicks and the starting preset go through setColor, which moves the sliders. Every slider
 * change calls showColor, which reads the sliders back through getColor and repaints the preview.
 * The sliders are the only store of the colour, so the OK button just reports getColor's string to
 * the listener, if one is set.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Picks a colour from preset swatches or red/green/blue sliders; OK reports it as "#RRGGBB".
 */
public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Receives the chosen colour only when OK is pressed; cancelling reports nothing.
     */
    public interface onColorSelectedListener {
        void onColorSelected(String color);
    }

    private static final String[] PRESETS = {"#F44336", "#E91E63", "#9C27B0", "#3F51B5", "#2196F3", "#009688",
            "#4CAF50", "#FFEB3B", "#FF9800", "#795548", "#9E9E9E", "#000000"};

    private onColorSelectedListener colorSelected;
    /**
     * Red, green and blue in that order; setColor and getColor both rely on indexes 0, 1 and 2
     * meaning those channels.
     */
    private SeekBar[] bars = new SeekBar[3];
    private TextView preview;

    public ColorPickerDialogFragment() {
    }

    public void setOnColorSelectedListener(onColorSelectedListener listener) {
        colorSelected = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);
        // preview has to be found before setColor runs further down, because every slider change
        // repaints it.
        preview = v.findViewById(R.id.cp_preview);
        SeekBar.OnSeekBarChangeListener changed = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        int[] ids = {R.id.cp_red, R.id.cp_green, R.id.cp_blue};
        for (int i = 0; i < 3; i++) {
            bars[i] = v.findViewById(ids[i]);
            // One listener serves all three bars; it ignores which bar moved and repaints from all
            // three.
            bars[i].setOnSeekBarChangeListener(changed);
        }
        LinearLayout swatches = v.findViewById(R.id.cp_swatches);
        for (String hex : PRESETS) {
            final int c = Color.parseColor(hex);
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(view -> setColor(c));
            // Width 0 with weight 1 gives each swatch an equal share of the row, so each of the
            // twelve presets gets one twelfth.
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Starts on the fifth preset; this also runs showColor, so the preview is filled before
        // the dialog appears.
        setColor(Color.parseColor(PRESETS[4]));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.color_picker_title)
                .setView(v)
                .setPositiveButton(R.string.dialog_ok_option, (dialog, which) -> {
                    if (colorSelected != null) {
                        colorSelected.onColorSelected(getColor());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    private void setColor(int c) {
        bars[0].setProgress(Color.red(c));
        bars[1].setProgress(Color.green(c));
        bars[2].setProgress(Color.blue(c));
        // setProgress fires onProgressChanged only when a value changes, so this call still
        // repaints when the sliders already hold the colour.
        showColor();
    }

    private String getColor() {
        // Each channel becomes two uppercase hex digits when its progress is in 0..255, e.g.
        // sliders at 255, 128 and 0 give "#FF8000".
        return String.format("#%02X%02X%02X", bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }

    private void showColor() {
        int c = Color.parseColor(getColor());
        preview.setBackgroundColor(c);
        // The label's text colour is whatever ThemeSetter.getForeground returns for the same hex
        // string.
        preview.setTextColor(Color.parseColor(ThemeSetter.getForeground(getColor())));
        preview.setText(getColor());
    }
}
