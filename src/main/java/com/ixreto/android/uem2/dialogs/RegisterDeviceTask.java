/*
 * Registers the device with the remote API and, on success, asks the binding client to update the
 * registration time. doInBackground builds the request from device and app configuration and calls
 * registerDevice. Only on status 0 does it attach a RegisterDeviceCallback to bindingClient and
 * start the update. When status ends non-zero, onPostExecute releases the callback and runs the
 * base post-execute; when it ends zero, the listener hears the outcome only when
 * RegisterDeviceCallback.onResult fires. copyForRetry rebuilds the task with the same account,
 * messenger and instance id.
 */
package com.ixreto.android.uem2.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Messenger;

import com.ixreto.android.uem2.service.response.RegisterDeviceResponse;
import com.ixreto.account.async.TaskCallback2;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.api.service.RemoteApi;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.msa.v3.service.client.UpdateRegistrationTimeClient;

import java.util.Map;

public final class RegisterDeviceTask extends BaseActivityTask<Void, Entity> {
   private final CredentialSession account;
   private final Messenger replyMessenger;
   /**
    * Client for the registration time update; each constructor creates it from the messenger, and
    * release drops it.
    */
   private UpdateRegistrationTimeClient bindingClient;

   /**
    * Listener registered with bindingClient in step 2; kept so release can detach it.
    */
   private RegisterDeviceCallback callback8;


   /*******************************************************************************
    **
    **      R e g i s t e r D e v i c e C a l l b a c k
    **
    *******************************************************************************
    */
   private class RegisterDeviceCallback implements UpdateRegistrationTimeClient.UpdateRegistrationTimeListener {
      /**
       * All three references are cleared on the first result, so the callback holds nothing after
       * it has handled one.
       */
      private RegisterDeviceTask task;
      private UpdateRegistrationTimeClient client;
      private TaskCallback2< Void, Entity> listener;


      //-----------------------------------------------------------------------------
      public void onResult( int status, Entity data) {
         // Detaches first so the client keeps no reference to this callback.
         if( null != client) {
            client.removeListener( this);
            client = null;
         }
         // A cancelled task or a missing listener swallows the result.
         if( task.isCancelled() || null == listener) {
            task = null;
            listener = null;
            return;
         }

         // The fields are cleared before the listener runs, so the callback holds no references
         // while the listener executes.
         TaskCallback2<Void,Entity> tmpListener = listener;
         task      = null;
         listener  = null;
         tmpListener.onResult( status, data);
      }  // onResult


      //-----------------------------------------------------------------------------
      private RegisterDeviceCallback( RegisterDeviceTask task, UpdateRegistrationTimeClient client, TaskCallback2< Void, Entity> listener) {
         super();
         this.task   = task;
         this.client = client;
         this.listener = listener;
      }  // RegisterDeviceCallback

   }  // class RegisterDeviceCallback

   /*******************************************************************************
    **
    **      E N D   C L A S S   R e g i s t e r D e v i c e C a l l b a c k
    **
    *******************************************************************************
    */


   //-----------------------------------------------------------------------------
   public RegisterDeviceTask(  final Activity activity, final Messenger replyMessenger) {
     super( activity);
     // The account is read from the store when the task is built; with a null account
     // doInBackground does nothing.
     this.account       = store.getAccount();
     this.replyMessenger = replyMessenger;
     bindingClient       = new UpdateRegistrationTimeClient( replyMessenger);
  }  // RegisterDeviceTask

    /**
     * Builds the registration payload from the DeviceInfo singleton and the managed app
     * configuration; productCode is the configured app name and productInfo is the fixed string
     * "Android". It is static, so it needs only a context.
     */
    public static RegisterDeviceResponse buildRegisterRequest(Context context) {
        RegisterDeviceResponse request = new RegisterDeviceResponse();
        request.bitness = DeviceInfo.getInstance().getHardware();
      request.deviceId      = DeviceInfo.getInstance().getDeviceId( context);
      request.language      = DeviceInfo.getInstance().getLanguage2();
      request.manufacturer  = DeviceInfo.getInstance().getManufacturer();
      request.model         = DeviceInfo.getInstance().getModel();
      request.platformInfo  = DeviceInfo.getInstance().getOsVersion();
      ManagedAppConfig config = ManagedAppConfig.getInstance(context);
      request.productCode     = config.getAppName();
      request.productInfo     = "Android";
      request.softwareVersion = DeviceInfo.getInstance().getAppVersion( context);
      return request;
   }  // buildRegisterRequest


   //-----------------------------------------------------------------------------
   @Override
   protected void release() {
      // Detaches the step 2 listener so the binding client stops calling back into this task; does
      // nothing once bindingClient is null.
      if( null != bindingClient) {
         if( null != callback8)
            bindingClient.removeListener( callback8);
         bindingClient = null;
      }
      callback8 = null;
    }


   //-----------------------------------------------------------------------------
  @Override
  public Entity getAccount() {       return account;  }


  //-----------------------------------------------------------------------------
    @Override
    public String getTaskName() { return "RegisterDeviceTask"; }


    //-----------------------------------------------------------------------------
    @Override
    public int getPriority() { return 0; }


    //-----------------------------------------------------------------------------
    @Override
    public int getMaxAttempts() { return 1; }


    //-----------------------------------------------------------------------------
    @Override
    public boolean isBindingRequired() { return true; }


    //-----------------------------------------------------------------------------
    @Override
    public Map<String, Boolean> getRequiredDatabases() { return null; }


  //-----------------------------------------------------------------------------
  @Override
  public BaseActivityTask<Void, Entity> copyForRetry() {
      // Passing the instance id puts the copy in the base class's retry state, so a binding expiry
      // on the copy is delivered instead of refreshed again.
      return new RegisterDeviceTask( getActivity(), account, replyMessenger, getInstanceId());
  }


  //-----------------------------------------------------------------------------
  @Override
  protected Entity doInBackground( final Object ... params) {
    final CredentialSession session = account;
    if( !isCancelled() && null != session) {
      // ********************************
      // step 1: execute the registration
      final RegisterDeviceResponse request = buildRegisterRequest( getActivity());
      RemoteApi hdl = new RemoteApi();
      // Step 2 runs only when this status is zero; a non-zero status here skips step 2 and is
      // delivered in onPostExecute.
      status = hdl.registerDevice( getActivity(), session, request, getInstanceId());


      // ********************************
      // step 2: schedule the renew
      if( 0 == status && !isCancelled() && null != session) {
        // The callback captures the current listener so that the result of the update can be
        // forwarded to it later.
        callback8 = new RegisterDeviceCallback( this, bindingClient, listener);
        bindingClient.addListener( callback8);
        // The returned status decides onPostExecute: zero leaves delivery to the callback,
        // non-zero ends the task there.
        status = bindingClient.updateRegistrationTime( session);
      }
    }

    // The Result value is always null here; any Entity reaches the listener only through the
    // callback.
    return null;
  }  // doInBackground


  //-----------------------------------------------------------------------------
  @Override
  protected void onPostExecute( Entity data) {
    // Example: if updateRegistrationTime returns non-zero, release removes the listener just added
    // so no late callback fires, then the base post-execute runs with null data.
    if( 0 != status) {
      release();
      super.onPostExecute( null);
    }
    // On success the reference is dropped without detaching; the callback removes itself from the
    // client when its result arrives.
    callback8 = null;
  }  // onPostExecute


  //-----------------------------------------------------------------------------
  private RegisterDeviceTask( Activity activity, CredentialSession account, Messenger messenger, String taskId) {
      // taskId goes to the base constructor, where a non-empty id marks the task as a retry.
      super( activity, taskId);
      this.account = account;
      this.replyMessenger = messenger;
    bindingClient       = new UpdateRegistrationTimeClient( messenger);
  }  // RegisterDeviceTask

}  // RegisterDeviceTask
