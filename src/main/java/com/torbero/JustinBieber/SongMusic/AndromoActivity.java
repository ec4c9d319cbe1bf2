/*
 * Gives the app's screens one start-up sequence: the subclass sets its layout, the toolbar in that
 * layout becomes the support action bar, and after creation the toolbar's colours go to
 * onToolbarSwatchReady. Subclasses steer this through the boolean hooks isToolbarEnabled and
 * isParentReachable. ParentChecker reads getParentClassNamesArray to decide whether there is a
 * screen to go up to.
 */
package com.torbero.JustinBieber.SongMusic;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the app's screens: content view, toolbar with title and up button, toolbar colours. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the layout of the screen. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or findViewById below finds no toolbar and the action bar
        // set-up is skipped.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The up arrow appears only when a subclass overrides isParentReachable to return
            // true; onOptionsItemSelected applies the same test.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The subclass has built its views by now, so it gets the toolbar colours here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // A plain colour background gives its colour directly; any other drawable, or none,
            // falls back to ThemeAttributes.getColor for colorPrimary.
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
                    : ThemeAttributes.getColor(this, R.attr.colorPrimary);
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute (resource id 0) the accent is reported as -1.
            int accent = themeId != 0 ? ThemeAttributes.getAccentColor(ThemeAttributes.getThemeAttributes(this, themeId)) : -1;
            // A background colour of 0 is passed on as -1, the hook's value for none.
            onToolbarSwatchReady(backgroundColor != 0 ? backgroundColor : -1, accent);
        }
    }

    /** Shows titleId in the toolbar (the support action bar follows the activity title). */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the toolbar's background and accent colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int background, int accent) {
    }

    /** Completes the options menu that the subclass inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        // The inflater and inflateDefault are not used; the result is the platform's own
        // onCreateOptionsMenu for menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen and returns to whatever started it; it does not open a
        // parent class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for ads loaded after the screen is shown; the base loads none. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names (relative to the package) of the screens that can be this one's parent. */
    public String[] getParentClassNamesArray() {
        // An empty array makes ParentChecker.isReachable return false.
        return new String[0];
    }

    /** Tells whether an activity has a parent screen to go up to. */
    public static class ParentChecker {
        /**
         * True when the activity was started from another screen (it is not the task root) and a
         * parent class other than its own is named; style names the app's layout family.
         */
        public boolean isReachable(Activity activity, String style) {
            // A task root has nothing beneath it to return to, and only AndromoActivity subclasses
            // supply parent names.
            if (activity.isTaskRoot() || !(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Example: in package p, activity p.Home with names {"Home", "List"} skips "Home"
                // because it is its own class, then returns true at "List".
                if (!activity.getClass().getName().equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
