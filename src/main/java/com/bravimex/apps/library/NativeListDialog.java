/*
 * Shows a list of NativeListItems in a themed alert dialog with an optional cancel button. Each
 * row is inflated from native_list_item and filled by itemView. A row's overflow button opens a
 * popup, and a choice there is wrapped as a new NativeListItem. Every way out (row click, overflow
 * choice, cancel button or cancelling) goes through report, whose flag lets the listener fire at
 * most once per dialog instance.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A titled list of NativeListItems. A choice reports the item (an overflow choice a NativeListItem
 * carrying the overflow's tag); the cancel button or cancelling reports null. Reports once.
 */
public class NativeListDialog extends DialogFragment {

    public interface onDialogOptionSelectedListener {
        void onDialogOptionSelected(NativeListItem item);
    }

    private onDialogOptionSelectedListener optionSelected;
    /**
     * Starts empty, so a dialog shown without setList has no rows.
     */
    private ArrayList<NativeListItem> items = new ArrayList<NativeListItem>();
    /**
     * Set by the first report, so any later way out is ignored.
     */
    private boolean reported = false;

    /**
     * isTv is not used: every caller passes false.
     */
    public static NativeListDialog newInstance(String title, String cancelText, boolean dark, String themeColor, boolean isTv) {
        NativeListDialog f = new NativeListDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("cancel", cancelText);
        args.putBoolean("dark", dark);
        args.putString("theme", themeColor);
        f.setArguments(args);
        return f;
    }

    public void setList(ArrayList<NativeListItem> list) {
        if (list != null) {
            // The list is kept by reference, not copied. Set it before the dialog is created,
            // because the adapter keeps the list it was given then.
            items = list;
        }
    }

    public void setOnDialogOptionSelectedListener(onDialogOptionSelectedListener listener) {
        optionSelected = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = NativeDialogFragment.builder(getActivity(), args.getBoolean("dark"), args.getString("title"), args.getString("theme"));
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // the alert dialog dismisses itself after an item click
        builder.setAdapter(new ArrayAdapter<NativeListItem>(builder.getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return itemView(inflater.inflate(R.layout.native_list_item, parent, false), getItem(position));
            }
        }, (dialog, which) -> report(items.get(which)));
        if (args.getString("cancel") != null) {
            // Without a cancel text there is no cancel button, and only cancelling the dialog
            // reports null.
            builder.setNegativeButton(args.getString("cancel"), (dialog, which) -> report(null));
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling sends null unless a choice was already reported.
        report(null);
    }

    private void report(NativeListItem item) {
        if (!reported) {
            reported = true;
            if (optionSelected != null) {
                optionSelected.onDialogOptionSelected(item);
            }
        }
    }

    private View itemView(View v, final NativeListItem item) {
        ImageView iv = v.findViewById(R.id.nli_image);
        // A drawable id of 0 means none; the image URL is the fallback, and with neither the image
        // is hidden.
        if (item.getDrawable() != 0) {
            iv.setImageResource(item.getDrawable());
        } else if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
            NativeDialogFragment.showImage(iv, item.getImageUrl());
        } else {
            iv.setVisibility(View.GONE);
        }
        // showText only fills and reveals views whose text is not null; a null leaves the view as
        // the layout has it.
        showText(v, R.id.nli_title, item.getTitle());
        showText(v, R.id.nli_op1, item.getOp1());
        showText(v, R.id.nli_text, item.getText());
        TextView label = showText(v, R.id.nli_label, item.getLabel());
        try {
            label.setTextColor(Color.parseColor(item.getLabelColor()));
        } catch (Exception ignored) {
            // no label colour: the theme's text colour stays
        }
        // A negative percent means no progress bar.
        if (item.getProgressPercent() >= 0) {
            ProgressBar pb = v.findViewById(R.id.nli_progress);
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(item.getProgressPercent());
        }
        // getOverflowItems must not return null; an empty list leaves the overflow button hidden.
        if (!item.getOverflowItems().isEmpty()) {
            View overflow = v.findViewById(R.id.nli_overflow);
            overflow.setVisibility(View.VISIBLE);
            overflow.setOnClickListener(view -> showOverflow(view, item.getOverflowItems()));
        }
        return v;
    }

    private TextView showText(View v, int id, String text) {
        TextView tv = v.findViewById(id);
        if (text != null) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
        return tv;
    }

    private void showOverflow(View anchor, final ArrayList<NativeListItemOverflow> overflow) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < overflow.size(); i++) {
            // The item id is the index into overflow, which the click handler uses to find the
            // entry again.
            menu.getMenu().add(0, i, i, overflow.get(i).getTitle());
        }
        menu.setOnMenuItemClickListener(menuItem -> {
            NativeListItemOverflow o = overflow.get(menuItem.getItemId());
            // The reported item is built from the entry's image, title, description and tag, not
            // from the row it belongs to.
            report(new NativeListItem(o.getImage(), o.getTitle(), null, o.getDescription(), null, null, null, o.getTag()));
            // A popup choice is not a dialog item click, so the dialog has to be dismissed here.
            dismiss();
            return true;
        });
        menu.show();
    }
}
