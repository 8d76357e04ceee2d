/*
 * Wraps a PopupMenu so that only one such menu is up at a time and clicks that land right after it
 * opens are dropped. showMenu registers with a SecureActivity for configuration changes, inflates
 * menuResId and calls show. show sets a static flag shared by every instance, and onDismiss clears
 * it and unregisters from the SecureActivity. onConfigurationChanged dismisses the menu on a
 * landscape or portrait change, which runs onDismiss. Item clicks reach the caller's
 * OnMenuItemClickListener only 400 ms or more after the last show.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.ixreto.msa.v3.application.presentation.views.activities.SecureActivity;

public class DebouncedPopupMenu extends PopupMenu implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener, SecureActivity.ConfigurationListener {

    /**
     * Static, so while any instance is showing, show on another instance does nothing until that
     * one is dismissed.
     */
    private static boolean menuShowing = false;
    private DebouncedPopupMenu.OnMenuItemClickListener itemListener;
    private long lastShowTime = 0;
    private int menuResId;
    private Activity activity;

    public DebouncedPopupMenu(Activity activity, View anchor, int menuResId, DebouncedPopupMenu.OnMenuItemClickListener listener) {
        super(activity, anchor);

        this.activity = activity;
        this.menuResId = menuResId;
        this.itemListener = listener;
        setOnMenuItemClickListener(this);
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        menuShowing = false;
        if(activity instanceof SecureActivity) {
            ((SecureActivity) activity).removeConfigurationListener(this);
        }
    }

    @Override
    public void show() {

        if(!menuShowing) {

            lastShowTime = System.currentTimeMillis();
            menuShowing = true;
            super.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int INTERVAL = 400; // MILLISECONDS
        // Example: shown at 1000 ms, a click at 1300 ms is 300 < 400 and is ignored, while a click
        // at 1450 ms is passed on.
        if(System.currentTimeMillis() - lastShowTime < INTERVAL) {
            return false;
        }

        if (itemListener != null) {
            return itemListener.onItemSelected(item);
        }

        return false;
    }

    /**
     * Items exist only after showMenu has inflated menuResId; before that, or for an unknown id,
     * this does nothing (as does setItemVisible).
     */
    public void setItemEnabled(int resId, boolean enabled) {
        Menu menu = getMenu();
        if(menu!=null) {
            MenuItem item = menu.findItem(resId);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
    }

    public void setItemVisible(int resId, boolean visible) {

        Menu menu = getMenu();
        if(menu!=null) {
            MenuItem menuItem = menu.findItem(resId);
            if(menuItem!=null) {
                menuItem.setVisible(visible);
            }
        }
    }

    public void showMenu() {
        if(activity==null || activity.isFinishing()) return;

        if(activity instanceof SecureActivity) {
            ((SecureActivity) activity).addConfigurationListener(this);
        }
        // The dismiss listener clears the flag and the configuration listener however the menu
        // closes, including the dismiss calls from onConfigurationChanged.
        setOnDismissListener(this);
        inflate(menuResId);
        show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Only landscape and portrait changes call dismiss(); square and undefined do nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                dismiss();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                dismiss();
                break;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            default:
                break;
        }
    }

    public interface OnMenuItemClickListener {
        boolean onItemSelected(MenuItem item);
    }
}
