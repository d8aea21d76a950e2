// Stand-in for the maker's high score library (not served here): scores and achievements kept on the device; Google Play Games sign-in is never available.
package com.bravimex.apps.hslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ApeAppsHighScores {
    public interface onPlayGamesStatusChangeListener {
        void onPlayGamesStatusChanged(Boolean status);
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private onPlayGamesStatusChangeListener playListener;
    private String accountName;

    public ApeAppsHighScores(Activity activity, String platform, String appVersion, String scoresId, String googlePlayGameId, boolean isTv) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("ape_highscores", Context.MODE_PRIVATE);
    }

    public void setPlayGamesListener(onPlayGamesStatusChangeListener listener) {
        this.playListener = listener;
    }

    public boolean getGplaySignIn() {
        return false;
    }

    public void gplaySignIn() {
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "Google Play Games is not available.", Toast.LENGTH_LONG).show();
            reportSignedOut();
        });
    }

    public void gPlaySignOut() {
        activity.runOnUiThread(this::reportSignedOut);
    }

    private void reportSignedOut() {
        if (playListener != null)
            playListener.onPlayGamesStatusChanged(false);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /** The logged in account name used for scores, or null when logged out. */
    public void setApeAppsAccountIdLogged(String username) {
        this.accountName = username;
    }

    public void submitScore(String id, String score, String message) {
        addScore(id, score, null);
    }

    public void submitAccountScore(String id, String score, String username) {
        addScore(id, score, username);
    }

    private synchronized void addScore(String id, String score, String name) {
        if (score == null)
            return;
        if (name == null || name.isEmpty())
            name = accountName == null || accountName.isEmpty() ? "Player" : accountName;
        JSONArray board = board(id);
        board.put(new JSONArray().put(score).put(name));
        prefs.edit().putString("hs_" + id, board.toString()).apply();
    }

    private JSONArray board(String id) {
        try {
            return new JSONArray(prefs.getString("hs_" + id, "[]"));
        } catch (JSONException ex) {
            return new JSONArray();
        }
    }

    /** Lists the board's scores, highest first. */
    public void viewHighScores(String id) {
        JSONArray board = board(id);
        ArrayList<String[]> rows = new ArrayList<>();
        for (int i = 0; i < board.length(); i++) {
            JSONArray row = board.optJSONArray(i);
            if (row != null)
                rows.add(new String[]{row.optString(0), row.optString(1)});
        }
        Collections.sort(rows, (a, b) -> Double.compare(number(b[0]), number(a[0])));
        String[] lines = new String[rows.size()];
        for (int i = 0; i < lines.length; i++)
            lines[i] = (i + 1) + ". " + rows.get(i)[0] + " - " + rows.get(i)[1];
        showList("High Scores: " + id, lines, "No scores yet.");
    }

    private static double number(String score) {
        try {
            return Double.parseDouble(score.trim());
        } catch (NumberFormatException ex) {
            return Double.NEGATIVE_INFINITY;
        }
    }

    public synchronized void submitAchievement(String id, int steps) {
        prefs.edit().putInt("ach_" + id, prefs.getInt("ach_" + id, 0) + steps).apply();
    }

    public void submitAccountAchievement(String id, int steps, String username) {
        submitAchievement(id, steps);
    }

    public void viewAchievements() {
        ArrayList<String> lines = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs.getAll()).entrySet()) {
            if (e.getKey().startsWith("ach_"))
                lines.add(e.getKey().substring(4) + ": " + e.getValue());
        }
        showList("Achievements", lines.toArray(new String[0]), "No achievements yet.");
    }

    private void showList(final String title, final String[] lines, final String empty) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title)
                    .setPositiveButton(android.R.string.ok, null);
            if (lines.length == 0)
                b.setMessage(empty);
            else
                b.setItems(lines, null);
            b.show();
        });
    }
}
