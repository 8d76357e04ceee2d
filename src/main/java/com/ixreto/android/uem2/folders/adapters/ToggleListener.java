/*
 * Callback receiving a boolean toggled state through onChanged.
 */
package com.ixreto.android.uem2.folders.adapters;

public interface ToggleListener {

  public void onChanged(boolean toggled);
}
