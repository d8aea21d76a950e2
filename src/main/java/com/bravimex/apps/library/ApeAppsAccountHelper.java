/*
 * Keeps an account session for an Android activity. It restores two session tokens (sida, sidb)
 * from private preferences and checks them against the account API on a background task, then
 * caches the returned profile fields in memory. Login dialog results come back through onLogin,
 * which stores fresh tokens and verifies again; logOut clears both memory and preferences.
 * Registered listeners hear about login changes and premium requests. Cloud file calls wrap a
 * method code, name and content as Base64 JSON, POST them with the tokens on a worker thread and
 * hand a CloudResult to a callback.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeAppsAccountHelper {
    /**
     * These codes go into the "m" field of the request JSON built by CloudRequest; the public
     * cloud methods pick one each.
     */
    public static final String CLOUD_METHOD_FOLDERS = "f";
    public static final String CLOUD_METHOD_SAVE = "s";
    public static final String CLOUD_METHOD_OPEN = "o";
    public static final String CLOUD_METHOD_LISTING = "l";
    public static final String CLOUD_METHOD_DELETE = "d";

    /**
     * Supplies system services, the fragment manager for dialogs, preferences and the context for
     * browser intents.
     */
    private FragmentActivity activity;
    /**
     * Stays null when the constructor returns early on an apiKey of "0". getIsAccountPremium loads
     * it lazily; other users assume the constructor has set it.
     */
    private SharedPreferences app_preferences;

    /**
     * "0" marks a missing session token. The tokens go out as s1/s2 in API calls and as a/b in
     * cloud calls.
     */
    private String sida = "0";
    private String sidb = "0";
    private String apeMarketId;
    private String apiKey;
    private String appName;

    private boolean isTvDevice;

    /**
     * Becomes true only after a verification response parses in onPostExecute. Every profile
     * getter and cloud call checks it first.
     */
    private boolean isLoggedIn = false;

    /**
     * Filled from the server keys un, em, bd, pre, pp, dt and bl, and set back to null by logOut.
     * Several of them use "0" to mean no value.
     */
    private String loggedUsername;
    private String loggedEmail;
    private String loggedBirthday;
    private String loggedPremium;
    private String loggedProfilePic;
    private String loggedDefaultTheme;
    private String loggedSpamBlacklist;

    private boolean darkTheme;

    /**
     * Receives the login dialog outcome. On success it stores the new tokens and starts
     * verification; on failure it clears the remembered username, so a later failed verification
     * signs out instead of prompting again.
     */
    private ApeAppsLoginDialog.onLoginListener onLogin = new ApeAppsLoginDialog.onLoginListener() {
        @Override
        public void onDialogOptionSelected(DialogFragment dialog, boolean loginSuccess, String newSida, String newSidb, String un, String pw, String alreadyUN) {
            dialog.dismiss();
            // Stays false until verifyLogin's response arrives, so the profile getters return null
            // in between.
            isLoggedIn = false;

            if (loginSuccess) {
                sida = newSida;
                sidb = newSidb;

                SharedPreferences.Editor editor = app_preferences.edit();
                editor.putString("sida", sida);
                editor.putString("sidb", sidb);
                editor.putString("aasun", un);
                // The password argument is not kept; "0" is written instead. onPostExecute later
                // passes this stored value to the dialog as its preset password.
                editor.putString("aaspw", "0");
                editor.apply();

                // Login takes effect only asynchronously, when GetLoginVerification succeeds and
                // notifies the listener.
                verifyLogin();
            } else {

                sida = "0";
                sidb = "0";

                SharedPreferences.Editor editor = app_preferences.edit();
                // Writing "0" to aasun makes the next failed verification call logOut rather than
                // reopen the dialog.
                editor.putString("aaap", "0");
                editor.putString("aasun", "0");
                editor.putString("aaspw", "0");
                editor.apply();
            }
        }
    };

    /*
    Internal Utilities
     */
    private boolean haveNetworkConnection() {
        // Returns true as soon as any Wi-Fi, mobile or Ethernet entry reports connected. Type
        // names are compared without regard to case, and other network types are ignored.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        boolean haveConnectedEthernet = false;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            Log.d("NETWORK TYPE", ni.getTypeName());
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
            if (ni.getTypeName().equalsIgnoreCase("Ethernet"))
                if (ni.isConnected())
                    haveConnectedEthernet = true;
        }
        return haveConnectedWifi || haveConnectedMobile || haveConnectedEthernet;
    }
    /**
     * Posts a verification request off the main thread. onPostExecute then runs on the UI thread
     * and either fills the profile, reopens the login dialog or signs out.
     */
    private class GetLoginVerification extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl;

        public GetLoginVerification(String url) {
            apiUrl = url;
        }

        /**
         * Only the first list passed to execute is used, and only the first line of the response
         * is read. Any exception turns the result into "fail".
         */
        protected String doInBackground(List<Pair>... pairs) {
            String jsonResult;

            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The request body is whatever ApeMarketStatLogger.getQuery builds from the pair
                // list, written as UTF-8.
                writer.write(ApeMarketStatLogger.getQuery(pairs[0]));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                jsonResult = in.readLine();
                in.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                jsonResult = "fail";
            }

            return jsonResult;
        }

        protected void onPostExecute(String result) {
            JSONObject loginInfo;

            // The server's "-1" is treated the same as a transport failure. A remembered username
            // reopens the prefilled dialog; the default "0" signs out and notifies the listener
            // with false.
            if (result.contentEquals("fail") || result.contentEquals("-1")) {
                String username = app_preferences.getString("aasun", "0");
                String password = app_preferences.getString("aaspw", "0");

                if (username.contentEquals("0")) {
                    logOut();
                } else {
                    ApeAppsLoginDialog apeAppsLoginDialog = ApeAppsLoginDialog.newInstance(appName, apeMarketId, apiKey, darkTheme, username, password);

                    apeAppsLoginDialog.setOnLoginListener(onLogin);
                    // show runs inside try because a fragment transaction can throw once the
                    // activity has saved its state; such a failure is only printed.
                    try {
                        apeAppsLoginDialog.show(activity.getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {

                try {
                    // Expects a JSON array whose first object carries every profile key. A missing
                    // key throws, and the catch then calls logOut, which resets the isLoggedIn
                    // flag set just below.
                    JSONArray jsonArray = new JSONArray(result);

                    loginInfo = jsonArray.getJSONObject(0);

                    isLoggedIn = true;
                    loggedUsername = loginInfo.getString("un");
                    loggedEmail = loginInfo.getString("em");
                    loggedBirthday = loginInfo.getString("bd");
                    loggedPremium = loginInfo.getString("pre");
                    loggedProfilePic = loginInfo.getString("pp");
                    loggedDefaultTheme = loginInfo.getString("dt");
                    loggedSpamBlacklist = loginInfo.getString("bl");

                    SharedPreferences.Editor editor = app_preferences.edit();
                    // The premium flag is saved as aaap so getIsAccountPremium can answer from
                    // preferences before the next verification finishes.
                    editor.putString("aaap", loggedPremium);
                    editor.apply();

                    notifyLoggedIn(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    logOut();
                }



            }
        }
    }

    /**
     * A TV device always gets the dark theme. With an apiKey of "0" the constructor stops before
     * loading preferences, so logOut and presentLoginDialog also return early on that key.
     */
    public ApeAppsAccountHelper(FragmentActivity activity, String appName, String apeMarketId, String apiKey, boolean isTvDevice, boolean darkTheme) {
        this.activity = activity;
        this.darkTheme = darkTheme;
        this.isTvDevice = isTvDevice;

        if (isTvDevice)
            this.darkTheme = true;

        this.apeMarketId = apeMarketId;
        this.apiKey = apiKey;
        this.appName = appName;

        if (apiKey.contentEquals("0"))
            return;

        if (app_preferences == null) {
            // The field starts null on every new instance, so this branch always runs here.
            app_preferences = this.activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
        }

        sida = app_preferences.getString("sida", "0");
        sidb = app_preferences.getString("sidb", "0");

        // Verification starts only when both stored tokens differ from "0". Otherwise the helper
        // stays logged out and no listener is called.
        if (sida.contentEquals("0") || sidb.contentEquals("0")) {

        } else {
            verifyLogin();
        }
    }

    /**
     * Builds the verification request: function code "1", both tokens, the API key under two
     * names, a return marker and the market id. It then starts GetLoginVerification, which must be
     * executed from the UI thread.
     */
    private void verifyLogin() {
        List<Pair> optionsPair = new ArrayList<Pair>();

        optionsPair.add(new Pair("f", "1")); //this is the function
        optionsPair.add(new Pair("s1", sida)); //this is session data a
        optionsPair.add(new Pair("s2", sidb)); //this is session data b
        optionsPair.add(new Pair("ak", apiKey)); //this is your api key
        optionsPair.add(new Pair("apikey", apiKey));
        optionsPair.add(new Pair("returl", "app"));
        optionsPair.add(new Pair("am", apeMarketId));

        new GetLoginVerification("https://accounts.sampleorg.example/api.php").execute(optionsPair);
    }

    /**
     * Opens the login dialog with no preset username or password; the result arrives through
     * onLogin.
     */
    public void presentLoginDialog() {
        if (apiKey.contentEquals("0"))
            return;

        ApeAppsLoginDialog apeAppsLoginDialog = ApeAppsLoginDialog.newInstance(appName, apeMarketId, apiKey, darkTheme, null, null);
        apeAppsLoginDialog.setOnLoginListener(onLogin);
        apeAppsLoginDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /*
        External access
     */
    public String getSidA() {
        // Returns the raw tokens whether or not verification has succeeded, and "0" when there is
        // no session.
        return sida;
    }
    public String getSidB() {
        return sidb;
    }
    public String getSidC() {
        // The third credential is the API key, matching the "c" key in
        // getLoginCredentialsDataJson.
        return apiKey;
    }

    //Retrieve some simple info from the account
    public String getAccountUsername() {
        // The profile getters return null while logged out, including the time between login and
        // the server's answer.
        if (!isLoggedIn)
            return null;

        return loggedUsername;
    }
    public String getAccountEmail() {
        if (!isLoggedIn)
            return null;

        return loggedEmail;
    }
    public Date getAccountBirthday() {
        if (!isLoggedIn)
            return null;

        try {
            // Expects the yyyy-MM-dd form. For example, "1990-04-12" parses to midnight of that
            // day in the device's time zone, and any unparseable text gives null.
            return new SimpleDateFormat("yyyy-MM-dd").parse(loggedBirthday);
        } catch (Exception e) {
            return null;
        }
    }
    public String getAccountBirthdayRaw() {
        if (!isLoggedIn)
            return null;

        return loggedBirthday;
    }
    public String getAccountDefaultTheme() {
        // A stored "0" means the account has no default theme, so callers get null instead.
        if (!isLoggedIn || loggedDefaultTheme.contentEquals("0"))
            return null;

        return loggedDefaultTheme;
    }
    public boolean getAccountBlacklisted() {
        // Any value other than "0" counts as blacklisted, for example "1".
        if (!isLoggedIn || loggedSpamBlacklist.contentEquals("0"))
            return false;

        return true;
    }
    public String getProfilePicUrl() {
        if (!isLoggedIn)
            return null;

        // "0" means no picture. Any other value is appended to the fixed images address.
        if (loggedProfilePic.contentEquals("0"))
            return null;

        return "https://accounts.sampleorg.example/images/" + loggedProfilePic;
    }

    /**
     * Does nothing while logged out and leaves the view as it was. A "0" picture shows the bundled
     * no_avatar drawable instead of loading from the network.
     */
    public void addProfilePicToImageview(ImageView imageView, boolean rounded) {
        if (!isLoggedIn)
            return;

        if (loggedProfilePic.contentEquals("0")) {
            imageView.setImageResource(R.drawable.no_avatar);
        } else {
            DisplayImageOptions options;

            if (rounded) {

                // Rounds corners with a 48-pixel radius and allows disk caching. The shared
                // ImageLoader must already be configured by the host app before displayImage is
                // called.
                options = new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(48))
                        .cacheOnDisc(true)
                        .build();

                ImageLoader.getInstance().displayImage(getProfilePicUrl(), imageView, options);

            } else {
                ImageLoader.getInstance().displayImage(getProfilePicUrl(), imageView);
            }
        }
    }

    public String getRawProfilePic() {
        if (!isLoggedIn)
            return null;

        return loggedProfilePic;
    }

    public boolean getIsAccountLoggedIn() {
        return isLoggedIn;
    }

    /**
     * While logged in, only a premium value of exactly "1" counts. Otherwise it falls back to the
     * aaap flag saved by the last good verification; for example, a stored "1" gives true before
     * any network answer. Mode 0 is MODE_PRIVATE.
     */
    public boolean getIsAccountPremium() {
        if (isLoggedIn) {
            if (loggedPremium.contentEquals("1")) {
                return true;
            } else {
                return false;
            }
        } else {

            if (app_preferences == null) {
                if (activity == null)
                    return false;
                app_preferences = activity.getSharedPreferences("aaah_prefs", 0);
            }

            if (app_preferences == null)
                return false;


            String aaap = app_preferences.getString("aaap", "0");

            if (aaap.contentEquals("1")) {
                return true;
            } else {
                return false;
            }

        }
    }

    /*
        Manual Login Functions
     */

    //alert about a premium upgrade via Google Play
    public void alertGplayPremiumUpgrade(boolean setPremium) {
        // The three alert methods differ only in the platform code passed along. Nothing is sent
        // while logged out.
        if (isLoggedIn) {
            notifyPlatformPremiumChange("2", setPremium);
        }
    }

    //alert about a premium upgrade via Paypal
    public void alertPaypalPremiumUpgrade(boolean setPremium) {
        if (isLoggedIn) {
            notifyPlatformPremiumChange("1", setPremium);
        }
    }

    //alert about a premium upgrade via Amazon IAP
    public void alertAmazonPremiumUpgrade(boolean setPremium) {
        if (isLoggedIn) {
            notifyPlatformPremiumChange("3", setPremium);
        }
    }

    public void setOnLoginStatusListener(onLoginStatusChange listener) {
        this.loginListener = listener;
    }

    /**
     * Called with true after a successful verification and with false from logOut. It does nothing
     * when no listener is set.
     */
    private void notifyLoggedIn(boolean status) {
        if (loginListener != null) {
            loginListener.onLoginStatusChanged(status);
        }
    }
    /**
     * Turns the boolean into "1" or "0" and sends function "4" with the session tokens.
     * dumbSendApiPost only logs the server's reply, so callers never learn the outcome.
     */
    private void notifyPlatformPremiumChange(String platform, boolean status) {
        String newStatusText;

        if (status) {
            newStatusText = "1";
        } else {
            newStatusText = "0";
        }

        Log.d("ApeAppsAccount", "PreNot For " +   platform + ":" +  newStatusText);

        if (isLoggedIn) {
            List<Pair> toSend = new ArrayList<Pair>();

            toSend.add(new Pair("f", "4"));
            toSend.add(new Pair("s1", sida));
            toSend.add(new Pair("s2", sidb));
            toSend.add(new Pair("ak", apiKey));
            toSend.add(new Pair("apikey", apiKey));
            toSend.add(new Pair("am", apeMarketId));
            toSend.add(new Pair("lp", platform));
            toSend.add(new Pair("ls", newStatusText));
            dumbSendApiPost(toSend, "https://accounts.sampleorg.example/api.php");
        }
    }

    //return the session credentials for this account to your app
    public String getLoginCredentialsDataJson() {
        // Returns {"a":sida,"b":sidb,"c":apiKey} while logged in. It returns null when logged out
        // or if JSON building fails.
        String toReturn = null;

        if (isLoggedIn) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject();

                jsonObject.put("a", sida);
                jsonObject.put("b", sidb);
                jsonObject.put("c", apiKey);

                toReturn = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

    //return the profile data for this account as json if logged in, otherwise null
    public String getProfileDataJson() {
        // Uses the same short keys as the verification response, so the output mirrors what the
        // server sent.
        String toReturn = null;

        if (isLoggedIn) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject();

                jsonObject.put("bd", loggedBirthday);
                jsonObject.put("bl", loggedSpamBlacklist);
                jsonObject.put("dt", loggedDefaultTheme);
                jsonObject.put("em", loggedEmail);
                jsonObject.put("pp", loggedProfilePic);
                jsonObject.put("pre", loggedPremium);
                jsonObject.put("un", loggedUsername);

                toReturn = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

    /**
     * With an apiKey of "0", app_preferences was never loaded, so this early return also keeps the
     * editor call below from running on null. Otherwise it clears memory, then preferences, then
     * notifies false, even if already logged out.
     */
    public void logOut() {
        if (apiKey.contentEquals("0"))
            return;

        sida = "0";
        sidb = "0";
        isLoggedIn = false;
        loggedUsername = null;
        loggedEmail = null;
        loggedBirthday = null;
        loggedPremium = null;
        loggedProfilePic = null;
        loggedDefaultTheme = null;
        loggedSpamBlacklist = null;

        SharedPreferences.Editor editor = app_preferences.edit();
        editor.putString("aaap", "0");
        editor.putString("sida", "0");
        editor.putString("sidb", "0");
        editor.putString("aasun", "0");
        editor.putString("aaspw", "0");
        editor.apply();

        notifyLoggedIn(false);
    }

    /*
        Manual Login Dialog UI
     */
    private NativeListDialog.onDialogOptionSelectedListener accountSettingOptionSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem listItem) {
            if (listItem == null || listItem.getTag() == null)
                return;

            if (listItem.getTag().contentEquals("signout")) {
                logOut();
            }
            if (listItem.getTag().contentEquals("manage")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.sampleorg.example"));
                activity.startActivity(openURL);
            }
            if (listItem.getTag().contentEquals("premium")) {
                if (getIsAccountPremium()) {
                    //you are already premium
                    return;
                } else {
                    if (premiumRequested != null)
                        premiumRequested.onPremiumRequested();
                }
            }
        }
    };

    /*
        Dialogs / Interfaces
     */

    //Upgrade requested
    public interface onPremiumRequestedListener {
        public void onPremiumRequested();
    }

    /**
     * While this is null, taps on the premium item do nothing.
     */
    private onPremiumRequestedListener premiumRequested = null;

    public void setOnPremiumRequestedListener(onPremiumRequestedListener listener) {
        premiumRequested = listener;
    }

    //login status change
    public interface onLoginStatusChange {
        public void onLoginStatusChanged(boolean isLoggedIn);
    }

    private onLoginStatusChange loginListener = null;

    /**
     * Shown only while logged in. The isTvDevice parameter, not the field, decides whether the
     * manage item appears and whether the dark theme is forced. Tags on the items must match those
     * checked in accountSettingOptionSelected.
     */
    public void showAccountOptionsDialog(boolean isDarkTheme, boolean isTvDevice) {
        if (!isLoggedIn)
            return;

        String theme = loggedDefaultTheme;

        // The theme cannot be null here because login fills it, so only the "0" case needs
        // handling.
        if (loggedDefaultTheme.contentEquals("0"))
            theme = null;

        boolean useDarkTheme = isDarkTheme;

        if (isTvDevice)
            useDarkTheme = true;

        NativeListDialog aboutDialog = NativeListDialog.newInstance(loggedUsername, "Dismiss", useDarkTheme, theme, false);

        ArrayList<NativeListItem> soItems = new ArrayList<NativeListItem>();
        String soMessage = "You are currently signed in to " + appName + " as " + loggedUsername + ".";
        // Falls back to the bundled avatar when getProfilePicUrl returns null for a "0" picture.
        if (getProfilePicUrl() == null)
            soItems.add(new NativeListItem(R.drawable.no_avatar, "Sign Out", null, soMessage, null, null, null, "signout"));
        else
            soItems.add(new NativeListItem(getProfilePicUrl(), "Sign Out", null, soMessage, null, null, null, "signout"));

        String nliTitle = "Not Premium";
        String nliColor = "#F44336";
        String nliMessage = "You are using the free version of " + appName + ".  Upgrade to get more features and remove advertising!";

        // Defaults describe a free account in red "#F44336"; a premium account switches the label
        // to green "#4CAF50" and changes the message.
        if (getIsAccountPremium()) {
            nliTitle = "Premium";
            nliColor = "#4CAF50";
            nliMessage = "You are using the premium version of " + appName + "!  Thank you for your support!";
        }

        soItems.add(new NativeListItem(R.drawable.ind_upgrade, "Premium Upgrade", null, nliMessage, nliTitle, nliColor, null, "premium"));

        if (!isTvDevice)
            soItems.add(new NativeListItem(R.drawable.ind_export, "Manage Account", null, "Manage your Sample Org account settings.  You will be sent to the account management portal.", "https://accounts.sampleorg.example", "#2196F3", null, "manage"));

        aboutDialog.setList(soItems);
        aboutDialog.setOnDialogOptionSelectedListener(accountSettingOptionSelected);
        aboutDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Fetches a token on a new thread to build the header image address. On any failure it passes
     * "" instead. Both paths hand off to the UI thread, so finishAboutDisplay runs exactly once,
     * on the main thread.
     */
    public void showAboutMenu(final boolean isDarkTheme, final boolean isTvDevice, final String noWarrantyStatement, final String apeMarketWebId, final String deviceID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String profileImageUrl;

                ArrayList<String> data = new ArrayList<String>();

                try {
                    URL url = new URL("https://tokens.sampleorg.example/api.php?f=3&un=sampledev");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // 1 * 60000 ms gives a one-minute connect timeout; no read timeout is set.
                    urlConnection.setConnectTimeout(1 * 60000);

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String jsonString = in.readLine();

                    JSONArray jsonArray = new JSONArray(jsonString);
                    JSONObject jsonData = jsonArray.getJSONObject(0);

                    // The image address is the fixed prefix followed by the "token" field of the
                    // first array element.
                    profileImageUrl = "https://tokens.sampleorg.example/gettoken.php?s=72&f=37&p=" + jsonData.getString("token");

                    in.close();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishAboutDisplay(isDarkTheme, isTvDevice, profileImageUrl, noWarrantyStatement, apeMarketWebId, deviceID);
                        }
                    });
                } catch (Exception e) {
                    Log.d("Avatar Fetch Error", e.toString());

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishAboutDisplay(isDarkTheme, isTvDevice, "", noWarrantyStatement, apeMarketWebId, deviceID);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Can run while logged out, when loggedDefaultTheme is null, so null is checked along with
     * "0".
     */
    private void finishAboutDisplay(boolean isDarkTheme, boolean isTvDevice, String bossImageUrl, String noWarrantyStatement, String apeMarketWebId, String deviceID) {
        String theme = loggedDefaultTheme;

        if (loggedDefaultTheme == null || loggedDefaultTheme.contentEquals("0"))
            theme = null;

        boolean useDarkTheme = isDarkTheme;

        if (isTvDevice)
            useDarkTheme = true;

        AboutHelper.showAboutMenu(activity, appName, noWarrantyStatement, apeMarketWebId, apeAboutItemSelected, useDarkTheme, theme, bossImageUrl, isTvDevice, deviceID);
    }

    /**
     * Uses the isTvDevice field from the constructor, so every tap is ignored on TV. Otherwise
     * each known tag opens its page in a browser.
     */
    private NativeListDialog.onDialogOptionSelectedListener apeAboutItemSelected = new NativeListDialog.onDialogOptionSelectedListener() {
        @Override
        public void onDialogOptionSelected(NativeListItem listItem) {
            if (listItem == null)
                return;

            if (isTvDevice)
                return;

            if (listItem.getTag().contentEquals("about")) {
                // The app name is lowercased and every space becomes a hyphen, so "My Cool App"
                // becomes the path segment "my-cool-app".
                String aboutUrl = "http://apps.sampleorg.example/" + appName.toLowerCase().replace(" ", "-") + "/";
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("developer")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampleorg.example/profile.php?u=sampledev"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("support")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampleorg.example/viewpage.php?p=4"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("apetwit")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleorg"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("devtwit")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampledev"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("youtube")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/sampleorg"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("donate")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampleorg.example/donation/"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("patreon")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/sampleorg"));
                activity.startActivity(openURL);
            }

            if (listItem.getTag().contentEquals("hangar")) {
                Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID"));
                activity.startActivity(openURL);
            }
        }
    };

    /*
        CLOUD STORAGE FUNCTIONS
     */
    public interface onCloudRequestCompleteListener {
        public void onCloudRequestComplete(CloudResult result);
    }

    /**
     * result is "success" or "fail". On failure, data holds the reason text; on success, it holds
     * the server's string payload. dataArray is filled only for array payloads such as listings
     * and is null for failures.
     */
    public class CloudResult {
        private String result;
        private String data;
        private Long time;
        private String[] dataArray;

        public CloudResult(String result, String data, Long time, String[] dataArray) {
            this.result = result;
            this.data = data;
            this.time = time;
            this.dataArray = dataArray;
        }

        public boolean cloudSuccess() {
            // Only the exact text "success" counts.
            if (result.contentEquals("success"))
                return true;
            else
                return false;
        }

        public String getRawResult() {
            return data;
        }

        /**
         * Treats data as Base64 of UTF-8 text. Input that is not valid Base64 gives null, and
         * empty data gives an empty string.
         */
        public String getResultDecoded() {
            try {
                byte[] encodeByte = Base64.decode(data, Base64.NO_WRAP);
                return new String(encodeByte, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public String[] getResultAsStringArray() {
            return dataArray;
        }

        public long getResultFileTime() {
            return time;
        }

        /**
         * First parses the Base64-decoded data as a JSON object and then, if that throws, the raw
         * data. It returns null when neither is an object.
         */
        private JSONObject getFileResultJson() {
            try {
                String resultDecoded = getResultDecoded();
                return new JSONObject(resultDecoded);
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    return new JSONObject(data);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }


            }
        }

        /**
         * Reads the "c" field and Base64-decodes it, reversing how CloudRequest encodes content
         * before sending.
         */
        public String getResultFileContent() {
            JSONObject fileResult = getFileResultJson();

            if (fileResult == null)
                return null;

            try {
                byte[] encodeByte = Base64.decode(fileResult.getString("c"), Base64.NO_WRAP);
                return new String(encodeByte, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * A null filename becomes "". Content is Base64-encoded from UTF-8 and also becomes "" when
     * null. The {m,n,c} JSON is then Base64-encoded again as a whole, so "hi" travels as "aGk="
     * inside an encoded envelope.
     */
    private class CloudRequest {
        private String method = null;
        private String filename = null;
        private String content = null;

        public CloudRequest(String method, String filename, String content) {
            this.method = method;
            this.filename = filename;

            if (this.filename == null)
                this.filename = "";

            if (content == null) {
                this.content = "";
            } else {
                try {
                    this.content = new String(Base64.encode(content.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.content = "";
                }
            }

        }

        public String getMethod() {
            return this.method;
        }

        public String getFilename() {
            return this.filename;
        }

        public String getContent() {
            return this.content;
        }

        public String getJSONRepresentation() {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("m", method);
                jsonObject.put("n", filename);
                jsonObject.put("c", content);

                return jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // An empty object is still encoded and sent, so a failed build reaches the server
                // rather than failing here.
                return "{}";
            }
        }

        public String getEncodedJson() {
            try {
                String jsonString = getJSONRepresentation();

                return new String(Base64.encode(jsonString.getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }
    }
    /**
     * Failures found here call the callback at once on the caller's thread, while network results
     * arrive later on a worker thread. A null appNameOverride falls back to the constructor's
     * appName.
     */
    private void sendCloudRequest(final CloudRequest cloudRequest, final onCloudRequestCompleteListener callback, final String appNameOverride) {
        if (!getIsAccountLoggedIn()) {
            sendFailureCallback(callback, "You are not logged in!");
            return;
        }

        String encodedRequest = cloudRequest.getEncodedJson();
        if (encodedRequest == null) {
            sendFailureCallback(callback, "Error parsing request!");
            return;
        }

        String overrideOrDefaultName = appNameOverride;

        if (appNameOverride == null)
            overrideOrDefaultName = appName;

        List<Pair> optionsPair = new ArrayList<Pair>();
        optionsPair.add(new Pair("newaccount", "1")); //new account system flag
        optionsPair.add(new Pair("a", sida)); //this is session data a
        optionsPair.add(new Pair("b", sidb)); //this is session data b
        optionsPair.add(new Pair("c", apiKey)); //this is your api key
        optionsPair.add(new Pair("m", apeMarketId)); //package id
        optionsPair.add(new Pair("n", overrideOrDefaultName)); //app name overwrite
        optionsPair.add(new Pair("r", encodedRequest)); //base64 encoded csr request json

        asyncCloudRequestForResult(optionsPair, callback);
    }


    /**
     * Timestamps the failure with the current time in milliseconds and leaves dataArray null. The
     * callback may be null, in which case nothing happens.
     */
    private void sendFailureCallback(onCloudRequestCompleteListener callback, String failReason) {
        CloudResult failResult = new CloudResult("fail", failReason, new Date().getTime(), null);

        if (callback != null) {
            callback.onCloudRequestComplete(failResult);
        }
    }

    /**
     * Expects an object with result, data and time, where data is either a string or an array of
     * strings. A non-success result passes on the server's "reason". A callback that throws here
     * is caught and then called again with the parse-failure result.
     */
    private void parseCloudResponse(String response, onCloudRequestCompleteListener callback) {
        if (response == null) {
            sendFailureCallback(callback, "Bad response from cloud server!");
        } else {
            Log.d("CloudResponse", response);

            try {
                JSONObject jsonResponse = new JSONObject(response);
                String result = jsonResponse.getString("result");

                if (result.contentEquals("success")) {
                    String data = "";
                    // String results keep the empty array and array results keep the empty data
                    // string, so neither field is null on success.
                    String[] dataArray = new String[0];
                    Long time;

                    Object dataResponse = jsonResponse.get("data");
                    if (dataResponse instanceof JSONArray) {
                        Log.d("CloudResponse", "array result");

                        JSONArray arrayResponse = jsonResponse.getJSONArray("data");
                        dataArray = new String[arrayResponse.length()];

                        for (int i = 0; i < arrayResponse.length(); i++) {
                            dataArray[i] = arrayResponse.getString(i);
                        }
                    } else {
                        data = jsonResponse.getString("data");
                    }

                    // time is required even on success; if it is missing, the catch turns the
                    // whole response into a failure.
                    time = jsonResponse.getLong("time");

                    CloudResult cloudResult = new CloudResult(result, data, time, dataArray);

                    Log.d("CloudResponse", "a" + result);
                    Log.d("CloudResponse", "b" + data);
                    Log.d("CloudResponse", "c" + cloudResult.getRawResult());
                    Log.d("CloudResponse", "d" + cloudResult.getResultDecoded());
                    Log.d("CloudResponse", "e" + dataArray.length);
                    Log.d("CloudResponse", "f" + dataArray.toString());

                    if (callback != null) {
                        Log.d("CloudResponse", "calling it back");
                        callback.onCloudRequestComplete(cloudResult);
                    }
                } else {
                    String failReason = jsonResponse.getString("reason");
                    sendFailureCallback(callback, failReason);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendFailureCallback(callback, "Could not parse cloud response!");
            }
        }
    }

    /**
     * Fire-and-forget POST on a new thread. The reply's first line is only logged, and errors are
     * only printed.
     */
    private static void dumbSendApiPost(final List<Pair> dataList, final String apiUrl) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("AccountHelper", "SENDING IAP REQUEST");

                    URL url = new URL(apiUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(dataList));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();


                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String jsonString = in.readLine();
                    Log.d("AccountHelper", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Without a connection, failure is reported synchronously on the calling thread. Otherwise the
     * POST runs on a new thread with an 8000 ms connect timeout, and parseCloudResponse, with the
     * callback it calls, runs on that thread.
     */
    private void asyncCloudRequestForResult(final List<Pair> dataList, final onCloudRequestCompleteListener callback) {
        //check network connection
        if (!haveNetworkConnection()) {
            parseCloudResponse(null, callback);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;

                try {
                    URL url = new URL("https://cloud.sampleorg.example:2728");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(ApeMarketStatLogger.getQuery(dataList));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    response = in.readLine();
                    in.close();
                    conn.disconnect();
                    parseCloudResponse(response, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    parseCloudResponse(null, callback);
                }
            }
        });
        thread.start();
    }

    /**
     * Creates an empty file for each listed name that is missing under localPersist. A null or
     * empty listing, which includes every failure result, writes nothing.
     */
    private void finishCloudListingSync(File localPersist, String[] listing) {
        if (listing == null || listing.length == 0)
            return;

        //only empty placeholder files are written for the listed filenames missing here, never their contents


        for (String fileName : listing) {
            File placeholderFile = new File(localPersist + "/" + fileName);

            try {
                // Comparing canonical paths with a trailing separator skips names that resolve
                // outside the folder. For example, "../x" lands in the parent and is skipped, and
                // a sibling folder whose name merely starts with the same text does not match.
                String basePath = localPersist.getCanonicalPath() + File.separator;
                if (!placeholderFile.getCanonicalPath().startsWith(basePath))
                    continue;

                // Existing local files are left untouched, so a listing never overwrites content.
                if (placeholderFile.exists())
                    continue;

                placeholderFile.createNewFile();

                FileOutputStream fout = new FileOutputStream(placeholderFile);
                fout.write("".getBytes());
                fout.flush();
                fout.close();

            } catch (Exception e) {
                e.printStackTrace();
                // The log tag is the app's own name string resource.
                Log.e(activity.getString(R.string.app_name), "Placeholder save error!");
            }


        }
    }

    /*
        Public CLOUD Functions
     */

    //get a listing of all file on the cloud
    public void getCloudFileListing(onCloudRequestCompleteListener cloudResultCallback, String appName) {
        // The appName parameter hides the field. Passing null makes sendCloudRequest use the
        // constructor's name instead.
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_LISTING, null, null), cloudResultCallback, appName);
    }

    //delete a file from the cloud
    public void deleteFileFromCloud(String name, onCloudRequestCompleteListener cloudResultCallback, String appName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_DELETE, name, null), cloudResultCallback, appName);
    }

    //save a file to the cloud - pass a filename and string data to save to the cloud
    public void saveFileToCloud(String name, String content, onCloudRequestCompleteListener cloudResultCallback, String appName) {
        // Null content is sent as an empty string; other content is Base64-encoded by
        // CloudRequest.
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_SAVE, name, content), cloudResultCallback, appName);
    }

    //retrieve a file from the cloud - includes contents and save time
    public void openFileFromCloud(String name, onCloudRequestCompleteListener cloudResultCallback, String appName) {
        sendCloudRequest(new CloudRequest(CLOUD_METHOD_OPEN, name, null), cloudResultCallback, appName);
    }

    /**
     * Always uses the default app name. The callback receives both success and failure results,
     * and failures carry a null array, so finishCloudListingSync returns without writing.
     */
    public void syncCloudListing(final File localPersist) {
        if (localPersist == null) {
            Log.d("Cloud Listing", "NULL LOCAL FOLDER!!!");
            return;
        }

        Log.d("Cloud Listing", "LETS SYNC THIS");

        sendCloudRequest(new CloudRequest(CLOUD_METHOD_LISTING, null, null), new onCloudRequestCompleteListener() {
            @Override
            public void onCloudRequestComplete(CloudResult result) {
                // On failure the raw result is the reason text, so this logs the error message.
                Log.d("Cloud Listing", result.getRawResult());
                finishCloudListingSync(localPersist, result.getResultAsStringArray());
            }
        }, null);
    }
}
