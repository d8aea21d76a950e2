/*
 * Turns each NavbarItem into a navbar_item row view, reusing the recycled view when the list
 * offers one. The constructor settles once whether text and tinted icons are drawn white or black.
 * getView then fills the icon, text, background colour, divider, ad marker and meter for the item
 * at the given position.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per NavbarItem, in list order, so a clicked position is also the index into the list.
 */
public class NavbarAdapter extends ArrayAdapter<NavbarItem> {

    private boolean lightForeground;

    /**
     * Dark mode gives a white foreground unless forceDarkForeground is set; forceLightForeground
     * gives a white foreground in any mode.
     */
    public NavbarAdapter(Context context, ArrayList<NavbarItem> items, boolean dark, boolean forceDarkForeground, boolean forceLightForeground) {
        super(context, 0, items);
        // Worked cases: dark with no forcing gives white, and dark with forceDarkForeground gives
        // black. forceLightForeground wins even when forceDarkForeground is also set.
        lightForeground = forceLightForeground || (dark && !forceDarkForeground);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps every setting of its previous row. So each step below sets a value
        // in both cases, with the colour filter set or cleared and views shown or gone, rather
        // than only when needed.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.navbar_item, parent, false);
        NavbarItem item = getItem(position);
        int foreground = lightForeground ? Color.WHITE : Color.BLACK;

        ImageView icon = view.findViewById(R.id.nbi_icon);
        icon.setImageResource(item.getDrawable());
        // Named icons are plain black glyphs and follow the foreground; resource icons (logos) keep their colours.
        if (item.getIcon() != null && lightForeground) {
            icon.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
        } else {
            icon.clearColorFilter();
        }

        TextView text = view.findViewById(R.id.nbi_text);
        text.setText(item.getText());
        text.setTextColor(foreground);

        // Starts transparent so that a row with no colour, or with one that fails parsing, does
        // not keep a recycled row's background.
        int background = Color.TRANSPARENT;
        if (item.getColor() != null) {
            try {
                background = Color.parseColor(item.getColor());
            } catch (IllegalArgumentException e) {
                // an unreadable colour leaves the row plain
            }
        }
        view.findViewById(R.id.nbi_row).setBackgroundColor(background);

        view.findViewById(R.id.nbi_divider).setVisibility(item.getIsDivider() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.nbi_ad).setVisibility(item.getIsAd() ? View.VISIBLE : View.GONE);

        ProgressBar meter = view.findViewById(R.id.nbi_meter);
        meter.setVisibility(item.getUsesMeter() ? View.VISIBLE : View.GONE);
        meter.setProgress(item.getMeterPercent());

        return view;
    }
}
