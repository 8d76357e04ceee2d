/*
 * Base for activity-bound tasks that adds account checks and binding refresh to result delivery.
 * notifyFinished passes results through untouched when there is no listener, the task is finished,
 * or the activity is gone or finishing. Otherwise it may rewrite status 0 to 28 or 16 to 31, and
 * for tasks that require binding it turns a first 25 into a refresh request that calls back into
 * onResult. onResult then resubmits a retry copy built by copyForRetry, hands the failure to the
 * activity, or delivers the final status. The state field records progress through initial run,
 * refresh, retry copy and finished.
 */
package com.ixreto.app.task.base;

import android.app.Activity;

import com.ixreto.account.async.AsyncTaskBase;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.account.AccountSettings;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;
import com.ixreto.msa.v3.application.gui.view.setup.SetupActivity;
import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;
import com.ixreto.msa.v3.application.presentation.views.activities.UpdateAccountActivity;
import com.ixreto.msa.v3.service.client.RefreshBindingClient;

import java.lang.ref.WeakReference;

public abstract class BaseActivityTask<Progress, Result> extends AsyncTaskBase<Progress, Result> implements RefreshBindingClient.RefreshBindingCallback {
    /**
     * A task built with a non-empty id starts in ERetryTask and so never enters ERefreshBinding;
     * EFinished makes later results pass straight through.
     */
    private enum TaskState { EInitialTask, ERefreshBinding, ERetryTask, EFinished }
    /**
     * Weak so the task does not keep the activity alive; getActivity returns null once it is
     * collected or if none was given.
     */
    protected WeakReference<Activity> activityRef;
    private TaskState state = TaskState.EInitialTask;
    private RefreshBindingClient refreshClient = null;
    /**
     * Saved by notifyFinished so that onResult can deliver or resubmit with the same callback
     * after the refresh.
     */
    private TaskCallback        callback;


    //-----------------------------------------------------------------------------
    protected BaseActivityTask( Activity activity) {
      super();
      if( null != activity) activityRef = new WeakReference<Activity>( activity);
    }  // BaseActivityTask


    //-----------------------------------------------------------------------------
    protected BaseActivityTask( Activity activity, String taskId) {
      super( taskId);
      if( null != activity) activityRef = new WeakReference<Activity>( activity);
      if( null != taskId && 0 < taskId.length())                 // a task id marks a retried task
        state = TaskState.ERetryTask;
    } // BaseActivityTask


    //-----------------------------------------------------------------------------
    protected Activity getActivity() {
      WeakReference<Activity> ref = activityRef;
      if( null != ref)
        return ref.get();
      return null;
    }  // getActivity


    //-----------------------------------------------------------------------------
    @Override
    public void notifyFinished( int result, Result resultData, TaskCallback<Progress, Result> callback) {
      // Stored before any early return, because the refresh path needs it later in onResult.
      this.callback = callback;
      final Activity activity = getActivity();

        // Pass-through case: no status rewriting, no refresh and no state change.
        if( null == listener             || TaskState.EFinished == state
                                            || null == activity || activity.isFinishing()) {
        super.notifyFinished( result, resultData, callback);
        return;
      }
      AuthRegistry reg = AuthRegistry.getInstance();
      if( 0 == result) {
        //  an account whose settings do not allow the end user scope is reported as unsupported
          Entity entity = reg.getAccount();
          if( null != entity && null != entity.getKey() && 0 < entity.getKey().length()) {
            // Settings are looked up by the lowercased account key; a missing entry leaves the
            // result unchanged.
            AccountSettings settings = ( AccountSettings)reg.getAccountSettings().get( entity.getKey().toLowerCase());
            if( null != settings) {
              ManagedAppConfig config = ManagedAppConfig.getInstance( activity);
              if( !settings.isEnabled( config.getEndUserScope())) {
                // SetupActivity is exempt, so setup still receives success.
                if( !( activity instanceof SetupActivity))
                  result = 28;
              }
            }
          }
      }
      //  *********************************************
      if( !isBindingRequired()) {
        super.notifyFinished( result, resultData, callback);
        return;
      }
      //  *********************************************
      if( 25 == result && TaskState.EInitialTask == state) {
        logger.error("BINDING EXPIRED for " + getInstanceId(), logTag);
        state = TaskState.ERefreshBinding;
        refreshClient = TaskManager.getInstance().getMessengerWrapper();
        if( null != refreshClient) {
          refreshClient.addCallback( this);
          refreshClient.refreshBinding( reg.getAccount(), true);
        }
        else {
          logger.error("Cannot renew binding for " + getInstanceId() + " as RefreshBindingClient is null", logTag);
          // Without a client the expiry is reported as 24 and the state stays ERefreshBinding.
          super.notifyFinished( 24, resultData, callback);
        }
        return;
      }
      else if( 16 == result) {
        // Example: status 16 on a single-attempt task while registration is in progress under a
        // token session is delivered as 31; otherwise 16 is delivered unchanged.
        if( MainActivity.isRegistrationInProgress()
            && AuthRegistry.getInstance().getSession() instanceof TokenSession && 1 == getMaxAttempts())
          result = 31;
        super.notifyFinished( result, resultData, callback);
        return;
      }

      // A cancelled task that reaches this point delivers nothing.
      if( !isCancelled()) {
        state = TaskState.EFinished;
        refreshClient = null;
        super.notifyFinished( result, resultData, callback);
      }
    }  // deliverResult


    //-----------------------------------------------------------------------------
    public boolean shouldRetry() {
      // Always false here; subclasses may override it.
      return false;
    }


    //-----------------------------------------------------------------------------
    public abstract boolean isBindingRequired();


    //-----------------------------------------------------------------------------
    public abstract BaseActivityTask<Progress, Result> copyForRetry();


    //-----------------------------------------------------------------------------
    @Override
    public void onResult( int status, Entity data) {
      logger.debug( "onBindingRefreshFinished  for task: " + getInstanceId() + " : " + status, logTag);

      final Activity activity             = getActivity();
      final AuthRegistry reg              = AuthRegistry.getInstance();

      // With no usable activity the refresh status is delivered directly, without any state change
      // or retry.
      if( null == activity || activity.isFinishing()) {
        super.notifyFinished( status, null, callback);
        return;
      }

      // Ends the task without delivering anything; an ApiActivity is asked to start a new
      // authentication. Clearing listener makes any later deliverResult pass straight through.
      if( 26 == status) {
        state = TaskState.EFinished;
        refreshClient = null;
        listener = null;
        if( activity instanceof ApiActivity) {
          ApiActivity api = ( ApiActivity)activity;
          api.handleSpecialError( "actionDoNewAuth", false);
        }
      }
      else {
        if( 0 == status && null != data) {
          // The refreshed entity is cast to MailAccount and stored as a non-primary session.
          MailAccount account = ( MailAccount)data;
          account.setPrimary( false);
          reg.putSession( account);
        }


          Activity activity2 = getActivity();
          // The activity is checked again because the session update above runs in between.
          if( TaskState.EFinished != state && null != activity2 && !activity2.isFinishing()) {

            if( 0 == status) {
              // binding was renewed: replace this task by a retry copy
              TaskManager.getInstance().cancelTask( getInstanceId());
              TaskManager.getInstance().submitTask( copyForRetry(), callback);
            }
            else if( 12 == status) {
              state = TaskState.EFinished;
              refreshClient = null;
              listener = null;
              if( activity2 instanceof ApiActivity) {
                if( activity2 instanceof MainActivity || activity2 instanceof SetupActivity || activity2 instanceof UpdateAccountActivity) {
                  this.status = 12;
                  super.notifyFinished( status, null, callback);
                }
                else {
                  ApiActivity api = ( ApiActivity)activity2;
                  api.handleSpecialError( "actionInValidCredential", false);
                }
              }
            }
            else {
              // Any other refresh status ends the task and is delivered with null data.
              state = TaskState.EFinished;
              refreshClient = null;
              super.notifyFinished( status, null, callback);
            }
          }
        }
      }  // onResult


    //-----------------------------------------------------------------------------
    @Override
    protected void abort( String event) {
      super.abort( event);
      // Also cancels the network queue entry for the same event.
      NetworkTaskQueue.cancelTask( event);
    }

}  // class BaseActivityTask
