/*
 * Supplies the shared steps every screen runs: onCreate sets the layout through the subclass, then
 * installs the toolbar and Up, onPostCreate reports the theme's primary color, and Up selections
 * go through onOptionsItemSelected. Subclasses override the defaults to turn on parents, detail
 * mode or analytics names.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar as the action bar, and Up to the
 * first class of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        // No parents by default, so neither Up shows nor the home item leads anywhere.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called when the content banner may be loaded again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hands the toolbar's background and text colors to the screen once its views exist; -1 is
     * no color.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar can be found.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // Up shows only when the screen both allows it and names at least one parent.
            boolean up = isParentReachable() && getParentClassNamesArray().length > 0;
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // The primary color counts only when the attribute resolves to a color value; a reference
        // or missing attribute reports -1.
        boolean hasColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        // The text color is always reported as -1.
        onToolbarSwatchReady(hasColor ? value.data : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        // The action bar is null when the toolbar was not installed, and the title is then only
        // the window's.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    /**
     * Finishes the screen's options menu; the screens have inflated their own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // Home with a parent opens the first parent, clearing the screens above it, and finishes
        // this one; this runs even when isParentReachable is false.
        if (item.getItemId() == android.R.id.home && parents.length > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, parents[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
