/*
 * Base activity that every screen extends. onCreate lays out the screen through the subclass's
 * setContentView(). If the subclass enables a toolbar and the layout has one, onCreate installs it
 * as the action bar, with the up arrow set from isParentReachable(). It then posts a stored
 * Runnable to the window's decor view, so onDelayedAdLoad runs after start-up, and onDestroy
 * removes that same Runnable. ParentChecker answers whether a class named by
 * getParentClassNamesArray() is another activity declared in the app, and keeps one answer per
 * navigation style.
 */
package com.ixlerel.dev5967.app614126;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. A screen supplies its layout through setContentView(), which
 * onCreate calls, and says through the hooks below whether it has a toolbar and a parent screen.
 * With a toolbar, R.id.toolbar of the layout becomes the support action bar, with the up arrow
 * when the parent screen is reachable. Ads load once the first frame is drawn (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Kept in a field because removeCallbacks matches by Runnable instance; a new Runnable in
     * onDestroy would not cancel the one posted in onCreate.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** True when the up arrow may lead to a parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens this one may return to, for ParentChecker. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Read only in onCreate. When false, no toolbar is installed, so getSupportActionBar() may
     * return null and setToolbarTitle falls back to the window title.
     */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen that shows one item of a list screen. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Called with colours picked for the toolbar: the swatch for the areas beside it and the
     * toolbar's own colour; -1 for either means keep the theme's.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which can only find R.id.toolbar once the layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is allowed; the screen then gets no support toolbar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Posting to the decor view defers the ad load until its message queue reaches it, after
        // the current start-up work.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops the ad load if the screen is destroyed before the posted Runnable ran.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the title in the toolbar, or in the window title without a toolbar. */
    protected void setToolbarTitle(int titleResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Runs once the screen's first frame is drawn, so ads do not slow down its start. Screens add
     * their own ad slots after calling super.
     */
    public void onDelayedAdLoad() {
        AdManager.refresh();
    }

    /**
     * Ends a screen's own onCreateOptionsMenu(Menu) once its items are inflated. The flag asks for
     * this base's own items, of which this app has none; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent screen to go up to: one of the classes named by its
     * getParentClassNamesArray() that is another activity declared by this app. The answer is
     * kept per navigation style, as a screen keeps its checker for its lifetime.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only the first call for a style asks the package manager. Later calls return the
            // stored answer, false included, whatever activity is passed.
            Boolean reachable = answers.get(navigationStyle);
            if (reachable == null) {
                reachable = false;
                if (activity instanceof AndromoActivity) {
                    final PackageManager packageManager = activity.getPackageManager();
                    for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                        // A screen that names itself is skipped; it cannot be its own parent.
                        if (className.equals(activity.getClass().getName())) {
                            continue;
                        }
                        try {
                            // getActivityInfo throws NameNotFoundException for a class not
                            // declared as an activity of this app, so reaching the next line means
                            // a parent exists. For example, names {Self, Missing, Home} give true
                            // through Home.
                            packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                            reachable = true;
                            break;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
                answers.put(navigationStyle, reachable);
            }
            return reachable;
        }
    }
}
