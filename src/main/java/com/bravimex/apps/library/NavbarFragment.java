/*
 * Builds and drives a navigation drawer list. initNavbar stores the host's settings and creates an
 * account helper. rebuildBottomCommands then merges caller-supplied primary and supplemental items
 * with fixed entries into bottomCommands and hands that list to a NavbarAdapter on the lv_items
 * ListView. Adding or clearing commands, or changing category, premium or sponsor settings,
 * rebuilds the list at once. Clicks are routed by item tag: some tags open dialogs here and the
 * rest go to the host through onItemSelectedListener.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class NavbarFragment extends Fragment {


    /**
     * Lets the host learn of login state changes; it is called only after this fragment has
     * updated its own login button for the new state.
     */
    public interface onApeAppsLoginStatusChange {
        void onApeAppsLoginStatusChanged(boolean state);
    }


    /**
     * Receives each clicked item whose tag is not handled inside this fragment, plus a synthetic
     * premium item when the account helper requests premium.
     */
    public interface onItemSelectedListener {
        void onItemSelected(NavbarItem item);
    }


    /**
     * These views are looked up in initNavbar and stay null until it has run.
     */
    private LinearLayout llSocialArea;
    private TextView apeAppsLoginText;
    private LinearLayout llApeAppsLoginButtonHolder;
    private ImageView apeAppsLoginIcon;

    /**
     * Created in initNavbar; while it is null, the About entry is left out of the list and the
     * aboutapp branch of the click handler is skipped.
     */
    private ApeAppsAccountHelper accountHelper;


    /**
     * Display flags read by rebuildBottomCommands; a change to any of them shows only after the
     * next rebuild.
     */
    private boolean premiumVisibility = true;
    private boolean sponsorVisibility = true;
    private String appDescription = null;
    private boolean isTvDevice = false;
    private boolean forceDarkForeground = false;
    private boolean forceLightForeground = false;

    private String premiumCustomText = null;
    private String categoryText = null;
    private String categoryIcon = null;

    private boolean hideCategoryList = false;
    private boolean darkMode = false;

    /**
     * Set by setNavbarFeatureImage; until then the feature image stays hidden whatever the screen
     * height.
     */
    private boolean navbarFeatureSet = false;
    private ApeAppsPromotion promotion;

    /**
     * topCommands and supplementalCommands hold the caller's items; bottomCommands is the full
     * list rebuilt from them plus the fixed entries, and its indexes are the ListView positions.
     */
    private ArrayList<NavbarItem> topCommands;
    private ArrayList<NavbarItem> supplementalCommands;
    private ArrayList<NavbarItem> bottomCommands;

    private onItemSelectedListener navItemSelected;

    private AdapterView.OnItemClickListener navItemClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // With no host listener set, clicks do nothing at all, including the dialogs handled
            // here.
            if (navItemSelected == null) {


                return;


            }

            // position indexes bottomCommands, the same list the adapter was built from, so both
            // must be replaced together as rebuildBottomCommands does.
            NavbarItem item = bottomCommands.get(position);


            // The aboutapp entry is only added when accountHelper exists, and this check keeps the
            // handler in step with that.
            if (accountHelper != null && "aboutapp".equals(item.getTag())) {

                accountHelper.showAboutMenu(darkMode, isTvDevice, promotion.getAppVersion(), appDescription, promotion.getPlatform());


            } else if ("feedback".equals(item.getTag())) {


                // The username stays null when there is no account helper or no login, so the
                // dialog is built without one.
                String username = null;


                if (accountHelper != null) {

                    if (accountHelper.getIsAccountLoggedIn()) {


                        username = accountHelper.getAccountUsername();


                    }

                }


                final FeedbackDialog fbd = FeedbackDialog.newInstance(promotion.getApeMarketId(), promotion.getPlatform(), username, darkMode);

                // The info text is applied once the dialog reports it has been created, not right
                // after newInstance.
                fbd.setOnDialogCreatedListener(new FeedbackDialog.onDialogCreatedListener() {


                    @Override
                    public void onDialogCreated() {

                        fbd.setFeedbackInfoText("I am always looking for ways to expand and improve " + promotion.getAppName() + ".  Updates are made based on user suggestions, so please let me know what updates you want to see!");

                    }

                });


                fbd.show(getFragmentManager(), "feedbackdialog");


            } else if ("categoriesmenu".equals(item.getTag())) {


                // Same four-character rule as rebuildBottomCommands: a shorter or null category
                // text opens the helper with null text, matching the Latest Updates entry.
                if (categoryText != null && categoryText.trim().length() >= 4) {

                    new ApeCategoryHelper(getActivity(), categoryText, promotion.getPlatform(), promotion.getApeMarketId(), true, darkMode);

                } else {

                    new ApeCategoryHelper(getActivity(), null, promotion.getPlatform(), promotion.getApeMarketId(), true, darkMode);

                }


            } else {


                // Every other tag, such as primary, supplemental, share, sponsor, premium and
                // donation items, is passed to the host.
                navItemSelected.onItemSelected(item);


            }


        }

    };


    /**
     * Set by setOnApeAppsLoginStatusListener and may stay null, in which case only the button is
     * updated.
     */
    private onApeAppsLoginStatusChange apeAppsPublicLoginListener = null;


    /**
     * Keeps the login button in step with the account: a login shows the profile picture and
     * username, a logout restores the sign-in text and default icon, and the host is told
     * afterwards.
     */
    private ApeAppsAccountHelper.onLoginStatusChange apeAppsLoginListener = new ApeAppsAccountHelper.onLoginStatusChange() {

        @Override
        public void onLoginStatusChanged(boolean state) {

            if (state) {

                llApeAppsLoginButtonHolder.setVisibility(View.VISIBLE);

                accountHelper.addProfilePicToImageview(apeAppsLoginIcon, true);

                apeAppsLoginText.setText(accountHelper.getAccountUsername());

            } else {

                apeAppsLoginText.setText("Sign in");

                apeAppsLoginIcon.setImageResource(R.drawable.ape_apps_128);

            }

            if (apeAppsPublicLoginListener != null) {

                apeAppsPublicLoginListener.onApeAppsLoginStatusChanged(state);

            }

        }

    };


    /**
     * Turns a premium request from the account helper into the same kind of item the list's
     * premium entry would deliver.
     */
    private ApeAppsAccountHelper.onPremiumRequestedListener onPremiumRequested = new ApeAppsAccountHelper.onPremiumRequestedListener() {
        @Override
        public void onPremiumRequested() {


            if (navItemSelected == null) {

                return;

            }

            // Uses the same default text as the list's premium entry, so the host sees identical
            // text and tag either way.
            String premiumText = premiumCustomText != null? premiumCustomText : "Remove Advertising";

            NavbarItem item = new NavbarItem(premiumText, "premium", null, "premium");

            navItemSelected.onItemSelected(item);

        }
    };



    /**
     * Builds the full list in a fixed order: primary items, supplemental items, Share App (not on
     * TV), Sponsor, Send Feedback, About (with an account helper), the category entry (unless
     * hidden), then premium or donation. For example, two primary items, no supplemental ones, a
     * phone, every option on and no category text give eight rows, with Share App as the divider
     * after the primary pair.
     */
    private void rebuildBottomCommands() {


        bottomCommands = new ArrayList<>();


        // Null lists are replaced with empty ones so the loops and size checks below work before
        // any command has been added.
        if (topCommands == null) {


            topCommands = new ArrayList<>();


        }

        if (supplementalCommands == null) {


            supplementalCommands = new ArrayList<>();


        }


        for (NavbarItem n : topCommands) {


            bottomCommands.add(n);


        }

        boolean first = true;

        for (NavbarItem n : supplementalCommands) {

            // Only the first supplemental item can be a divider, and only when primary items sit
            // above it; the flag is written on the caller's own item, so it is recomputed on every
            // rebuild.
            n.setIsDivider(first && topCommands.size() > 0);

            first = false;


            bottomCommands.add(n);


        }


        if (!isTvDevice) {


            NavbarItem shareApp = new NavbarItem("Share App", "share", null, "shareapp");


            // Share App takes the divider role when primary items exist but no supplemental item
            // already did.
            if (topCommands.size() > 0 && supplementalCommands.size() == 0) {


                shareApp.setIsDivider(true);


            }

            bottomCommands.add(shareApp);


        }


        if (sponsorVisibility) {


            bottomCommands.add(new NavbarItem("Sponsor", "sponsor", null, "sponsor"));


        }


        bottomCommands.add(new NavbarItem("Send Feedback", "feedback", null, "feedback"));


        // promotion is read here, so it must be set whenever accountHelper is, as initNavbar does.
        if (accountHelper != null) {


            bottomCommands.add(new NavbarItem("About " + promotion.getAppName(), "info", null, "aboutapp"));


        }


        if (!hideCategoryList) {


            // Category text under four trimmed characters falls back to a generic entry, and an
            // icon under four characters falls back to the built-in drawable.
            if (categoryText != null && categoryText.trim().length() >= 4) {

                if (categoryIcon != null && categoryIcon.trim().length() >= 4) {

                    bottomCommands.add(new NavbarItem(categoryText, categoryIcon, null, "categoriesmenu"));

                } else {

                    bottomCommands.add(new NavbarItem(categoryText, R.drawable.am, null, "categoriesmenu"));

                }

            } else {

                bottomCommands.add(new NavbarItem("Latest Updates", R.drawable.am, null, "categoriesmenu"));

            }


        }


        // When premium is hidden, a donation entry is offered instead, except on TV and on
        // platform "2", and the social area is hidden.
        if (premiumVisibility) {


            String premiumText = premiumCustomText == null ? "Remove Advertising" : premiumCustomText;


            bottomCommands.add(new NavbarItem(premiumText, "premium", null, "premium"));


        } else {


            if (!isTvDevice && !promotion.getPlatform().contentEquals("2")) {


                bottomCommands.add(new NavbarItem("Make a Donation", "shop", null, "donation"));


            }


            llSocialArea.setVisibility(View.GONE);


        }




        // Before the view exists the list is still rebuilt but not shown; it is attached at the
        // first rebuild after the view is created.
        if (getView() != null) {

            ((ListView) getView().findViewById(R.id.lv_items)).setAdapter(new NavbarAdapter(getContext(), bottomCommands, darkMode, forceDarkForeground, forceLightForeground));
            ((ListView) getView().findViewById(R.id.lv_items)).setOnItemClickListener(navItemClicked);

            getView().findViewById(R.id.lv_items).setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // Only on TV devices does the selector change: a translucent grey highlight
                    // while the list has focus, transparent otherwise.
                    if (isTvDevice) {
                        if (hasFocus) {

                            ColorDrawable colorDrawable = new ColorDrawable();

                            colorDrawable.setColor(Color.parseColor("#99666666"));


                            ((ListView) view).setSelector(colorDrawable);


                        } else {

                            ((ListView) view).setSelector(android.R.color.transparent);


                        }
                    }
                }

            });

        }
    }

    /**
     * Takes a height in dp; the image shows only when one has been set and the height exceeds 420,
     * so 640 dp shows it and 360 dp hides it. It dereferences getView(), so the view must exist.
     */
    private void setFeatureImageVisibilityForHeight(float height) {

            Log.d("NavbarFragment", "HEIGHT IS " + height);
            if (navbarFeatureSet) {
                if (height > 420) {
                    getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
                }
            } else {
                getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);
            }
    }

    /**
     * Publicly use this to add commands to the navbar near the top
     */

    public void addPrimaryCommand(NavbarItem command) {


        // topCommands is null until initNavbar or clearPrimaryCommands runs, so one of them must
        // come first.
        topCommands.add(command);

        rebuildBottomCommands();

    }

    /**
     * Add to the bottom
     */
    public void addSupplementalCommand(NavbarItem command) {

        // Unlike addPrimaryCommand, this creates its list on demand.
        if (supplementalCommands == null) {

            resetSupplementalCommands();

        }

        supplementalCommands.add(command);

        rebuildBottomCommands();

    }


    /**
     * Supplemental items are kept; only the primary ones are dropped.
     */
    public void clearPrimaryCommands() {


        topCommands = new ArrayList<>();


        rebuildBottomCommands();


    }


    public ApeAppsAccountHelper getApeAppsAccountHelper() {

        return accountHelper;

    }



    /**
     * Hides unconditionally; a later orientationDidChange can show the image again if one is set
     * and the screen is tall enough.
     */
    public void hideNavbarFeatureImage() {


        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.GONE);


    }


    /**
     * Needs the fragment's view, since it looks views up with getView(), so call it after
     * onCreateView. It discards commands added earlier and overwrites any description set before
     * it.
     */
    public void initNavbar(boolean isTvDevice, String appDescription, ApeAppsPromotion promotion, boolean hideCategoryList, boolean darkMode) {




        this.isTvDevice = isTvDevice;

        this.hideCategoryList = hideCategoryList;

        this.darkMode = darkMode;

        if (isTvDevice) {


            // TV devices always use dark mode; the account helper below and every later rebuild
            // see the forced value.
            this.darkMode = true;


        }




        this.promotion = promotion;


        accountHelper = new ApeAppsAccountHelper(getActivity(), this.promotion.getAppName(), this.promotion.getApeMarketId(), this.promotion.getApeAppsApiKey(), this.isTvDevice, this.darkMode);


        accountHelper.setOnLoginStatusListener(apeAppsLoginListener);
        accountHelper.setOnPremiumRequestedListener(onPremiumRequested);


        this.appDescription = this.promotion.getAppName() + " v" + this.promotion.getAppVersion() + " for Android.";


        // Both command lists start empty before the first rebuild, replacing anything added
        // earlier.
        resetSupplementalCommands();


        topCommands = new ArrayList<>();


        rebuildBottomCommands();


        llSocialArea = getView().findViewById(R.id.navbar_social_area);


        llApeAppsLoginButtonHolder = getView().findViewById(R.id.llApeAppsLoginButtonHolder);

        apeAppsLoginText = getView().findViewById(R.id.tvApeAppsLoginText);

        apeAppsLoginIcon = getView().findViewById(R.id.ivApeAppsLoginIcon);


        TextView tvFindUs = getView().findViewById(R.id.tvFindUsNavbar);


        // The find-us label is shown only on platform "2".
        if (!promotion.getPlatform().contentEquals("2")) {


            tvFindUs.setVisibility(View.GONE);


        }


        if (isTvDevice || darkMode) {


            tvFindUs.setTextColor(Color.WHITE);


        } else {


            tvFindUs.setTextColor(Color.BLACK);


        }








        // Each social button opens its address in a browser through a view intent.
        getView().findViewById(R.id.navbar_social_area_facebook).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledev"));

                startActivity(browserIntent);


            }

        });



        getView().findViewById(R.id.navbar_social_area_twitter).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampledev"));

                startActivity(browserIntent);


            }

        });


        getView().findViewById(R.id.navbar_social_area_youtube).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/sampledev"));

                startActivity(browserIntent);


            }

        });


        getView().findViewById(R.id.navbar_social_area_hangar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID"));

                startActivity(browserIntent);


            }

        });


        // On TV the social area is hidden regardless of premium settings.
        if (isTvDevice) {


            llSocialArea.setVisibility(View.GONE);


        }



        if (this.darkMode) {

            apeAppsLoginText.setTextColor(Color.WHITE);

            // On TV, where focus moves by remote, the login button gets a faint white background
            // while focused.
            if (this.isTvDevice) {


                llApeAppsLoginButtonHolder.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        if (hasFocus) {


                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.argb(40, 255, 255, 255));


                        } else {


                            llApeAppsLoginButtonHolder.setBackgroundColor(Color.TRANSPARENT);


                        }

                    }

                });


            }


        }

        // An API key of "0" means no account support, so the login button is hidden.

        if (this.promotion.getApeAppsApiKey().contentEquals("0")) {

            llApeAppsLoginButtonHolder.setVisibility(View.GONE);

        } else {


            // Chooses at click time between account options and the login dialog, based on the
            // current login state.
            llApeAppsLoginButtonHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (accountHelper.getIsAccountLoggedIn()) {

                        accountHelper.showAccountOptionsDialog(darkMode, isTvDevice);


                    } else {


                        accountHelper.presentLoginDialog();


                    }

                }

            });


        }






        // Applies the height rule to the feature image once setup is done.
        orientationDidChange();


    }

    /**
     * Empty override; results delivered to this fragment are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the list content appears only once initNavbar triggers a
        // rebuild.
        return inflater.inflate(R.layout.navbar, container, false);
    }

    /**
     * Converts the screen height from pixels to dp by dividing by density, e.g. 1920 px at density
     * 3 gives 640 dp, then applies the 420 dp rule; the height is read fresh on each call.
     */
    public void orientationDidChange() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float heightPx = metrics.heightPixels;
        float heightDp = heightPx / metrics.density;
        setFeatureImageVisibilityForHeight(heightDp);

    }

    /**
     * Does not rebuild, so the list on screen keeps the old supplemental items until the next
     * rebuild.
     */
    public void resetSupplementalCommands() {

        supplementalCommands = new ArrayList<>();


    }

    /**
     * initNavbar overwrites this value, so it only takes effect when set afterwards.
     */
    public void setAppDescription(String description) {
        appDescription = description;
    }

    /**
     * Text is kept only when more than four characters remain after trimming, e.g. "Games" is kept
     * while "Apps" clears both text and icon; the icon follows the same rule and can be dropped
     * alone.
     */
    public void setCategoryText(String text, String icon) {


        if (text == null || text.trim().length() <= 4) {

            categoryText = null;
            categoryIcon = null;

        } else {

            categoryText = text.trim();

            if (icon == null || icon.trim().length() <= 4) {
                categoryIcon = null;
            } else {
                categoryIcon = icon.trim();
            }

        }


        rebuildBottomCommands();


    }

    /**
     * Read only when the adapter is built, so it takes effect at the next rebuild, as does the
     * light variant below.
     */
    public void setForceDarkForeground(boolean forceDarkForeground) {

        this.forceDarkForeground = forceDarkForeground;

    }


    public void setForceLightForeground(boolean forceLightForeground) {

        this.forceLightForeground = forceLightForeground;

    }



    public void setNavItemSelected(NavbarFragment.onItemSelectedListener navItemSelected) {
        this.navItemSelected = navItemSelected;
    }

    /**
     * Shows the image, marks it set, then re-applies the height rule, which may hide it again on a
     * short screen.
     */
    public void setNavbarFeatureImage(int resourceId) {


        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.iv_nav_feature)).setImageResource(resourceId);
        navbarFeatureSet = true;
        orientationDidChange();


    }

    public void setOnApeAppsLoginStatusListener(onApeAppsLoginStatusChange listener) {

        apeAppsPublicLoginListener = listener;

    }

    /**
     * An empty string restores the default premium text; a null argument throws
     * NullPointerException, since length() is called on it.
     */
    public void setPremiumText(String premiumText){

        premiumCustomText = premiumText.length() == 0 ? null : premiumText;
        rebuildBottomCommands();

    }

    /**
     * Hiding premium also hides the social area and may add a donation entry at the rebuild.
     */
    public void setPremiumVisibility(boolean visibility) {
        premiumVisibility = visibility;
        rebuildBottomCommands();
    }

    public void setSponsorVisibility(boolean visibility) {
        sponsorVisibility = visibility;
        rebuildBottomCommands();
    }

    /**
     * Does nothing until a feature image has been set, and does not check the screen height.
     */
    public void showNavbarFeatureImage() {


        if (!navbarFeatureSet) {


            return;


        }

        getView().findViewById(R.id.iv_nav_feature).setVisibility(View.VISIBLE);


    }

}
