/*
 * Builds a themed alert dialog with an info line and a message box. Its send button posts the
 * trimmed message to the market on a background thread and closes the dialog at once. All settings
 * travel in the arguments Bundle: newInstance sets id, platform, un and dark, and the optional
 * kind, app, title and info override the defaults used here. The created listener runs after the
 * views are found, which is when setFeedbackInfoText starts to work.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user write a message that is posted to the market (f=feedback). FanmailHelper reuses
 * it with the arguments "kind", "app", "title" and "info" set.
 */
public class FeedbackDialog extends DialogFragment {

    public interface onDialogCreatedListener {
        void onDialogCreated();
    }

    /**
     * Not kept in the arguments; it only fires if set before onCreateDialog runs.
     */
    private onDialogCreatedListener dialogCreatedListener;
    private TextView tvInfo;

    public static FeedbackDialog newInstance(String apeMarketId, String platform, String username, boolean dark) {
        FeedbackDialog dialog = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putString("id", apeMarketId);
        args.putString("platform", platform);
        // A null username is stored as is and later becomes the value of the un pair.
        args.putString("un", username);
        args.putBoolean("dark", dark);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnDialogCreatedListener(onDialogCreatedListener listener) {
        dialogCreatedListener = listener;
    }

    /** Works from onDialogCreated on, once the dialog's views exist. */
    public void setFeedbackInfoText(String text) {
        if (tvInfo != null) {
            tvInfo.setText(text);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Activity activity = requireActivity();
        // The title is passed as null so the shared builder adds no coloured title bar; the plain
        // title is set with setTitle further down.
        AlertDialog.Builder builder = NativeDialogFragment.builder(activity, args.getBoolean("dark"), null, null);
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.feedback_dialog, null);

        tvInfo = view.findViewById(R.id.fb_info);
        tvInfo.setText(args.getString("info", "Let me know what you think, and what you would like to see next!"));
        final EditText etMessage = view.findViewById(R.id.fb_message);

        view.findViewById(R.id.fb_send).setOnClickListener(v -> {
            String message = etMessage.getText().toString().trim();
            // A message of only whitespace counts as empty: the field shows an error and the
            // dialog stays open.
            if (message.length() == 0) {
                etMessage.setError("Please write a message first.");
                return;
            }
            final List<Pair> pairs = new ArrayList<>();
            pairs.add(new Pair("f", "feedback"));
            pairs.add(new Pair("id", args.getString("id")));
            pairs.add(new Pair("platform", args.getString("platform")));
            pairs.add(new Pair("un", args.getString("un")));
            pairs.add(new Pair("message", message));
            // Unless FanmailHelper has set kind and app, these default to "feedback" and this
            // app's own name.
            pairs.add(new Pair("kind", args.getString("kind", "feedback")));
            pairs.add(new Pair("app", args.getString("app", activity.getString(R.string.app_name))));
            // The dialog closes at once; the user learns the outcome from a toast when the market replies.
            new Thread(() -> {
                // The network post runs off the UI thread; only the toast is sent back to it.
                final String reply = ApeMarketStatLogger.post(ApeMarketStatLogger.MARKET_API, pairs);
                // Only a reply of exactly "1" counts as sent; any other reply, null included, gets
                // the failure text.
                activity.runOnUiThread(() -> Toast.makeText(activity.getApplicationContext(), "1".equals(reply) ? "Thank you!  Your message was sent." : "Your message could not be sent.  Please try again later.", Toast.LENGTH_LONG).show());
            }).start();
            // The send button is a plain view, not a dialog button, so the dialog has to be
            // dismissed here.
            dismiss();
        });

        Dialog dialog = builder.setTitle(args.getString("title", "Send Feedback")).setView(view).setNegativeButton("Cancel", null).create();
        // Runs before create but after tvInfo is set, so the listener can already call
        // setFeedbackInfoText.
        if (dialogCreatedListener != null) {
            dialogCreatedListener.onDialogCreated();
        }
        return dialog;
    }
}
