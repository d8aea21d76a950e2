/*
 * Holds the data for one row of a native list dialog. The image comes either from a drawable
 * resource id or, through the second constructor, from an image uri with the id left at 0. Each
 * row also carries title and text fields, a tag, an optional progress percent and a growable list
 * of overflow entries. The getters return the fields as stored, and getText, getLabel and
 * getLabelColor expose op1b, op1c and op1d.
 */
package com.bravimex.apps.library;

import java.util.ArrayList;

/**
 * A row of a NativeListDialog: image (drawable id, or an image uri when the id is 0), title,
 * op1 (a short line under the title), op1b (text), op1c (a label) in colour op1d ("#RRGGBB").
 */
public class NativeListItem {

    private int drawable;
    private String imageUrl;
    private String title;
    private String op1;
    private String op1b;
    private String op1c;
    private String op1d;
    private String tag;

    // -1 means no progress bar
    private int progressPercent = -1;

    /**
     * Created empty with each item and grown only through addOverflowItem. getOverflowItems hands
     * out this same list, so a caller that adds to the returned list changes the item.
     */
    private ArrayList<NativeListItemOverflow> overflowItems = new ArrayList<NativeListItemOverflow>();

    /**
     * The seventh argument is null at every call site and is not shown.
     */
    public NativeListItem(int drawable, String title, String op1, String op1b, String op1c, String op1d, Object unused, String tag) {
        this.drawable = drawable;
        this.title = title;
        this.op1 = op1;
        this.op1b = op1b;
        this.op1c = op1c;
        this.op1d = op1d;
        this.tag = tag;
    }

    public NativeListItem(String imageUrl, String title, String op1, String op1b, String op1c, String op1d, Object unused, String tag) {
        // Delegates with drawable 0 so every other field is set in one place. imageUrl is assigned
        // afterwards because the delegated constructor leaves it null.
        this(0, title, op1, op1b, op1c, op1d, unused, tag);
        this.imageUrl = imageUrl;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getOp1() {
        return op1;
    }

    public String getText() {
        return op1b;
    }

    public String getLabel() {
        return op1c;
    }

    public String getLabelColor() {
        return op1d;
    }

    public String getTag() {
        return tag;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    /**
     * Stored as given, with no clamping, so a caller that wants to hide the bar again must pass
     * -1.
     */
    public void setProgressPercent(int percent) {
        this.progressPercent = percent;
    }

    public ArrayList<NativeListItemOverflow> getOverflowItems() {
        return overflowItems;
    }

    public void addOverflowItem(NativeListItemOverflow item) {
        overflowItems.add(item);
    }
}
