/*
 * Replacement for the AppRater library (no registry here serves it), written from its one caller:
 * show() counts launches and, once both the launches and the days since the first launch reach
 * their thresholds, asks the user to rate the app in its store.
 */
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final String PREFS = "apprater";
    private final Context context;
    private int daysBeforePrompt;
    private int launchesBeforePrompt;
    private String title, message, buttonNow, buttonLater, buttonNever;

    public AppRater(Context context) {
        this.context = context;
    }

    public void setDaysBeforePrompt(int days) {
        daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        launchesBeforePrompt = launches;
    }

    public void setPhrases(String title, String message, String buttonNow, String buttonLater, String buttonNever) {
        this.title = title;
        this.message = message;
        this.buttonNow = buttonNow;
        this.buttonLater = buttonLater;
        this.buttonNever = buttonNever;
    }

    public void show() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontShowAgain", false)) return;
        long now = System.currentTimeMillis();
        int launches = prefs.getInt("launchCount", 0) + 1;
        long firstLaunch = prefs.getLong("firstLaunch", now);
        prefs.edit().putInt("launchCount", launches).putLong("firstLaunch", firstLaunch).commit();
        if (launches < launchesBeforePrompt || now - firstLaunch < daysBeforePrompt * 24L * 60 * 60 * 1000) return;

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        prefs.edit().putBoolean("dontShowAgain", true).commit();
                    }
                })
                .setNeutralButton(buttonLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove("launchCount").remove("firstLaunch").commit();
                    }
                })
                .setNegativeButton(buttonNever, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontShowAgain", true).commit();
                    }
                })
                .show();
    }
}
