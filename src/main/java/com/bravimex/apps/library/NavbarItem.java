/*
 * Holds the data for one row of the navigation list: its text, icon, the tag that click handling
 * dispatches on, and display flags for dividers, ads and a progress meter.
 */
package com.bravimex.apps.library;

public class NavbarItem {


    private String text;
    private int drawable;

    private String icon;


    private String color;
    private String tag;

    private boolean isDivider = false;
    private boolean isAd = false;

    private boolean useMeter = false;

    private int meterPercent = 0;


    /**
     * Uses a drawable resource directly, leaving the icon name null.
     */
    public NavbarItem(String text, int id, String color, String tag) {

        this.text = text;
        this.icon = null;
        this.color = color;
        this.tag = tag;
        this.drawable = id;

    }


    /**
     * Resolves the drawable from the icon name through IconSetter and keeps the name as well.
     */
    public NavbarItem(String text, String icon, String color, String tag) {


        this.text = text;

        this.icon = icon;

        this.color = color;

        this.tag = tag;

        this.drawable = IconSetter.GetIconResource(icon);


    }

    public String getColor() {


        return color;


    }

    public int getDrawable() {

        return drawable;

    }

    public String getIcon() {


        return icon;


    }


    public boolean getIsAd() {

        return isAd;

    }


    public boolean getIsDivider() {

        return isDivider;

    }

    public int getMeterPercent() {
        return meterPercent;
    }

    public String getTag() {


        return tag;


    }

    public String getText() {


        return text;


    }


    public boolean getUsesMeter() {
        return useMeter;
    }


    public void setIsAd(boolean isAd) {

        this.isAd = isAd;

    }

    public void setIsDivider(boolean isDivider) {

        this.isDivider = isDivider;

    }

    /**
     * A positive percent turns the meter on; setting zero or less later does not turn it back off.
     */
    public void setMeterPercent(int meterPercent) {
        this.meterPercent = meterPercent;

        if (meterPercent > 0) {
            this.useMeter = true;
        }
    }
}
