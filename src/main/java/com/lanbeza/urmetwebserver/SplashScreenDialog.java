/*
 * Shows a full-screen splash dialog that cannot be cancelled, kept as one static instance.
 * showSplash builds it from the given activity on first use and shows it; hideSplash only hides
 * it, so a later show reuses the same dialog, while destroy dismisses it and clears the instance
 * so the next show builds a new one. The instance stays bound to the context it was first built
 * with until destroy runs.
 */
package com.lanbeza.urmetwebserver;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

public class SplashScreenDialog extends AlertDialog {
    private static SplashScreenDialog instance;
    
    private SplashScreenDialog(Context context) {
        super(context);
        setCancelable(false);

        View content = View.inflate(context, R.layout.dialog_splash_screen, getListView());
        setView(content);
        // A null background leaves only the inflated content drawn, spread over the whole window.
        getWindow().setBackgroundDrawable(null);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    private static SplashScreenDialog getInstance(Context context) {
        if (instance == null) instance = new SplashScreenDialog(context);
        return instance;
    }
    
    public static void showSplash(Activity a) {
        // A missing or finishing activity is skipped; exceptions from showing are printed, not
        // thrown.
        if (a != null && !a.isFinishing()) {
            try {
                SplashScreenDialog splash = SplashScreenDialog.getInstance(a);
                splash.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static void hideSplash(Activity a) {
        try {
            // If no instance exists yet, one is built from a just to be hidden.
            SplashScreenDialog splash = SplashScreenDialog.getInstance(a);
            splash.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void destroy() {
        if (instance != null) instance.dismiss();
        instance =  null;
    }
}
