/*
 * Sign-in dialog that posts the typed user name and password, with the app's api key and market
 * id, to the account server and reads two session ids from the JSON reply. Every input sits in the
 * arguments bundle, so it survives recreation. The sign-in button disables itself, posts on a
 * worker thread and comes back to the UI thread through onReply. The result goes to the
 * onLoginListener, success or not, and that listener decides whether to dismiss; without a
 * listener, the dialog closes only on success.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs in to a Sample Org account (accounts api f=2) and hands the session ids to the listener.
 */
public class ApeAppsLoginDialog extends DialogFragment {

    public interface onLoginListener {
        /**
         * newSida and newSidb are null on failure, and this dialog always passes alreadyUN as
         * null.
         */
        void onDialogOptionSelected(DialogFragment dialog, boolean loginSuccess, String newSida, String newSidb, String un, String pw, String alreadyUN);
    }

    /**
     * A plain field, not kept in the arguments, so a recreated fragment has no listener until it
     * is set again; onReply then only dismisses on success.
     */
    private onLoginListener loginListener;

    /** A username or password of null or "0" (nothing saved) leaves its field empty. */
    public static ApeAppsLoginDialog newInstance(String appName, String apeMarketId, String apiKey, boolean dark, String username, String password) {
        ApeAppsLoginDialog dialog = new ApeAppsLoginDialog();
        Bundle args = new Bundle();
        args.putString("app", appName);
        args.putString("am", apeMarketId);
        args.putString("ak", apiKey);
        args.putBoolean("dark", dark);
        args.putString("un", username);
        args.putString("pw", password);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnLoginListener(onLoginListener listener) {
        loginListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Activity activity = requireActivity();
        AlertDialog.Builder builder = NativeDialogFragment.builder(activity, args.getBoolean("dark"), null, null);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.login_dialog, null);

        ((TextView) view.findViewById(R.id.login_info)).setText("Sign in to " + args.getString("app") + " with your Sample Org account.");
        final EditText etUsername = view.findViewById(R.id.login_username);
        final EditText etPassword = view.findViewById(R.id.login_password);
        prefill(etUsername, args.getString("un"));
        prefill(etPassword, args.getString("pw"));

        view.findViewById(R.id.login_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.login_signin).setOnClickListener(button -> {
            // The user name is trimmed, but the password is sent exactly as typed.
            final String un = etUsername.getText().toString().trim();
            final String pw = etPassword.getText().toString();
            if (un.length() == 0 || pw.length() == 0) {
                (un.length() == 0 ? etUsername : etPassword).setError("Please fill in your user name and password.");
                return;
            }
            // Disabled so a second tap cannot start a second request; onReply enables it again.
            button.setEnabled(false);
            final List<Pair> pairs = new ArrayList<>();
            pairs.add(new Pair("f", "2"));
            pairs.add(new Pair("un", un));
            pairs.add(new Pair("pw", pw));
            pairs.add(new Pair("ak", args.getString("ak")));
            pairs.add(new Pair("am", args.getString("am")));
            new Thread(() -> {
                final String reply = ApeMarketStatLogger.post("https://accounts.sampleorg.example/api.php", pairs);
                // post blocks, so it runs off the UI thread. The activity captured earlier is used
                // to return, and onReply checks isAdded in case the dialog was closed meanwhile.
                activity.runOnUiThread(() -> onReply(button, reply, un, pw));
            }).start();
        });

        return builder.setTitle("Sign in").setView(view).create();
    }

    private static void prefill(EditText field, String saved) {
        if (saved != null && !saved.contentEquals("0")) {
            field.setText(saved);
        }
    }

    private void onReply(View button, String reply, String un, String pw) {
        button.setEnabled(true);
        // Cancelled while waiting: nothing to report.
        if (!isAdded()) {
            return;
        }
        String sida = null;
        String sidb = null;
        try {
            // Success needs a JSON object with both s1 and s2. Any other reply, including null
            // from a failed post, throws here and leaves both ids null.
            JSONObject sessions = new JSONObject(reply);
            sida = sessions.getString("s1");
            sidb = sessions.getString("s2");
        } catch (Exception e) {
            // "-1" (refused) or no reply
        }
        boolean success = sida != null && sidb != null;
        if (!success) {
            // A null reply means the server could not be reached; any other reply without the
            // session ids is reported as refused credentials.
            Toast.makeText(getActivity(), reply == null ? "Unable to reach the Sample Org account server." : "Sign in failed.  Please check your user name and password.", Toast.LENGTH_LONG).show();
        }
        if (loginListener != null) {
            loginListener.onDialogOptionSelected(this, success, sida, sidb, un, pw, null);
        } else if (success) {
            dismiss();
        }
    }
}
