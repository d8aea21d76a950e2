/*
 * Holds one overflow menu entry as title, description, tag and image string, all set once in the
 * constructor and only read back through getters.
 */
package com.bravimex.apps.library;

/**
 * An entry of a native list item's overflow menu; choosing it reports its tag.
 */
public class NativeListItemOverflow {

    private String title;
    private String description;
    private String tag;
    private String image;

    public NativeListItemOverflow(String title, String description, String tag, String image) {
        this.title = title;
        this.description = description;
        this.tag = tag;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    public String getImage() {
        return image;
    }
}
