/*
 * Abstract base for the app's screens: subclasses supply the layout, the toolbar switch, the
 * parent class names and the colour hook, and this class calls them in a fixed order. onCreate
 * calls the subclass's setContentView() first, because the toolbar is then found by id in that
 * layout. onPostCreate runs after the subclass's own onCreate has finished, so the views it built
 * exist when onToolbarSwatchReady colours them. ParentChecker decides whether Up is shown by
 * asking the package manager about each parent name.
 */
package com.velvalin.ringtonessamsung;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the screens. Its onCreate lays the screen out through the screen's setContentView()
 * and makes the layout's toolbar the action bar, with Up only when a parent screen is reachable.
 * Once the screen is built, onToolbarSwatchReady gets the toolbar's colour and the colour of the
 * text on it, so the screen colours its controls to match.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether a screen's parent screen is one of this app's. */
    public static class ParentChecker {
        /** True when one of the screen's parent class names is an activity of this app. */
        public boolean isReachable(final AndromoActivity activity, final String design) {
            // Tries each name in order and returns true at the first one that resolves; an empty
            // array gives false.
            for (final String name : activity.getParentClassNamesArray()) {
                try {
                    // The ComponentName pairs the name with this app's package, so only activities
                    // declared by this app resolve, and any other name throws
                    // NameNotFoundException.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app: not reachable.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must come before the toolbar lookup below, since findViewById only finds the toolbar
        // once the layout is set.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
            // The Up arrow is enabled only when one of the parent names resolves, as
            // isParentReachable decides.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        // A result of 0 means the theme has no toolbar_theme, and then -1 is passed as the
        // foreground colour.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1);
    }

    protected void setToolbarTitle(final int title) {
        this.setTitle(title);
    }

    /** Ends a screen's onCreateOptionsMenu once it has inflated its menu; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(final MenuInflater menuInflater, final Menu menu, final boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the screen's layout, which holds a Toolbar with id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** -1 for either colour means none: the screen then takes it from its theme. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
