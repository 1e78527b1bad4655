package com.mivorio.dev378700.app440170;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate sets the screen's layout and, when the screen asks for it,
 * makes the layout's R.id.toolbar the action bar. The other members are the hooks the screens
 * fill in: this app has no parent screen, no custom window colour, no colour swatch source, no
 * delayed ads and sends no analytics, so the base itself does not call them.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int titleId) {
        // AppCompat passes the activity title on to the support action bar.
        setTitle(titleId);
    }

    /**
     * The screens' onCreateOptionsMenu ends here once their own items are in. The flag would add
     * the base's own items; the base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded late; the screens load theirs in their override.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * bgColor -1 means no background colour; controlColor is the colour for the controls.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int controlColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Tells whether one of a screen's parent classes (getParentClassNamesArray) is an activity
     * this app declares.
     */
    static class ParentChecker {

        /**
         * flavor names the theme family the parent has to share; this app has only one
         * ("material"), so every declared parent shares it.
         */
        boolean isReachable(MivorioActivity activity, String flavor) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return false;
        }
    }
}
