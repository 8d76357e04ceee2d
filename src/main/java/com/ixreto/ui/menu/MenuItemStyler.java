/*
 * Styles toolbar menu items: one method tints and enables or disables an item's icon, the other
 * only sets its visibility.
 */
package com.ixreto.ui.menu;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.ixreto.R;

public class MenuItemStyler {


    public static void applyMenuItemState(Resources res, MenuItem menuItem, boolean enabled) {
        // Null arguments leave the item unchanged.
        if (res == null || menuItem == null) {
            return;
        }
        // Every styled item is pinned to the toolbar, enabled or not. The item must have an icon,
        // since getIcon's result is tinted without a null check.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable icon = menuItem.getIcon();
        if (enabled) {
// regular
            icon.setColorFilter(res.getColor(R.color.toolbar_item_def),
                    PorterDuff.Mode.MULTIPLY);
        } else {
// disabled
            icon.setColorFilter(res.getColor(R.color.toolbar_item_disabled),
                    PorterDuff.Mode.MULTIPLY);
        }
        menuItem.setIcon(icon);
        menuItem.setEnabled(enabled);
    }

    public static void applyMenuItemVisibility(Resources res, MenuItem menuItem, boolean visible) {
        // Null arguments leave the item's visibility unchanged.
        if (res == null || menuItem == null) {
            return;
        }
        menuItem.setVisible(visible);
    }
}
