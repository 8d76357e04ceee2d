/*
 * Base activity that logs its main lifecycle callbacks under a tag taken from the runtime class
 * name, and gives subclasses shared helpers. On a fresh create it measures the screen density and
 * stores a screen mode in the shared DeviceInfo instance. A recreated activity skips that step and
 * only logs its saved state. Every create ends by requesting the user's orientation preference.
 * Subclasses can override the empty hooks and the screen-id and auth-required defaults.
 * restartToLauncher clears the TaskManager messenger and replaces the whole task with
 * LauncherActivity.
 */
package com.ixreto.msa.gui.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ixreto.account.async.TaskManager;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.application.presentation.LauncherActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;

public class BaseActivity extends AppCompatActivity
{
    /**
     * getClass() resolves to the concrete subclass, so each subclass logs under its own tag.
     */
    private final String logTag = LogManager.stripPackage(getClass().getName());
    private Logger logger = LogManager.getLogger();

    /**
     * These hooks are empty and this class never calls them, so a subclass decides when they run
     * and what they do.
     */
    public void onAfterLayout() { }
    public void onBeforeLayout() { }
    public void onFirstResume() { }

    @Override
    public void onBackPressed()
    {
        // If the default back handling throws IllegalStateException, the activity is closed with
        // supportFinishAfterTransition so the exception does not escape.
        try
        {
            super.onBackPressed();
        }
        catch(IllegalStateException e)
        {
            supportFinishAfterTransition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The density is measured only on a fresh start; after recreation the screen mode in
        // DeviceInfo is not recomputed.
        if(null == savedInstanceState)
        {
            logger.debug("Activity Lifecycle: onCreate(): savedInstanceState == null", logTag);
            int screenDensity = DeviceInfo.getInstance().getScreenDensity(BaseActivity.this);
            DeviceInfo.getInstance().setScreenMode(screenDensity);
        }
        else
        {
            logger.debug("Activity Lifecycle: onCreate(): savedInstanceState: " + savedInstanceState.toString(), logTag);
        }

        // This runs on every create, including recreation, so each new instance requests the
        // orientation again.
        lockPortrait();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        logger.debug("Activity Lifecycle: onDestroy()", logTag);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        logger.debug("Activity Lifecycle: onPause()", logTag);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logger.debug("Activity Lifecycle: onResume()", logTag);
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        logger.debug("Activity Lifecycle: onResumeFragments()", logTag);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        logger.debug("Activity Lifecycle: onStart()", logTag);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        logger.debug("Activity Lifecycle: onStop()", logTag);
    }

    public void hideKeyboard()
    {
        // getCurrentFocus() is null when no view has focus; there is then no window token, so the
        // keyboard call is skipped.
        if (getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Restart the app
     */
    public void restartToLauncher()
    {
        // Skipped once the activity is finishing, so a repeated call after finishAffinity does not
        // start the launcher again.
        if(!isFinishing())
        {
            TaskManager.getInstance().clearMessenger();

            Intent i = new Intent(BaseActivity.this, LauncherActivity.class);
            // NEW_TASK together with CLEAR_TASK starts LauncherActivity in a fresh task and
            // removes the activities already in it; finishAffinity then finishes this activity as
            // well.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);
            finishAffinity();
        }
    }

    /**
     * Lets the display follow the user's orientation preference.
     */
    public void lockPortrait()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Returns the String id of the screen; empty by default.
     *
     * @return a String id of a screen.
     */
    public String getScreenId()
    {
        return "";
    }

    /**
     * Returns if the screen requires authentication; false by default.
     */
    public boolean isAuthRequired()
    {
        return false;
    }
}
