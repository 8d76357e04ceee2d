/*
 * Drives managed-sender work for one screen as TaskManager tasks: loading a sender list per
 * EManagedSenderType, adding senders through one batched request, removing a sender and running an
 * address task for a query. attach must come first, because every task is built from the cached
 * activity and every result goes to the cached ManagedSenderCallback. Adding senders follows
 * createRequest, then any number of addSenders, then submitRequest, which consumes the request.
 * Each callback clears the task id it owns before forwarding the result code, and release cancels
 * whatever ids are still held.
 */
package com.ixreto.core.app.domain.ui.interactor.launcher;

import android.app.Activity;

import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.trustedsender.task.AddTrustedSenderTask;
import com.ixreto.trustedsender.task.RemoveTrustedSenderTask;
import com.ixreto.trustedsender.task.RetrieveManagedSenderListTask;
import com.ixreto.api.onhold2.OnHoldBulkReleaseTask;
import com.ixreto.i.c.a.a.a.a.callbacks.ManagedSenderCallback;
import com.ixreto.msa.v3.common.json.sender.EManagedSenderType;
import com.ixreto.msa.v3.common.json.sender.JSONAddManagedSenderRequest;
import com.ixreto.msa.v3.common.json.sender.JSONManagedSenderResponse;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagedSenderManager {
     /**
      * Set by attach and used as the context of every task this class submits.
      */
     private Activity activity;

     private ManagedSenderCallback listener;

     /**
      * The batch being built; null until createRequest and again after submitRequest or release,
      * and addSenders dereferences it without a check.
      */
     private JSONAddManagedSenderRequest request;

     /**
      * Ids of the latest task of each kind, kept so release can cancel them; a second call of the
      * same kind overwrites the earlier id.
      */
     private String pendingSubmitId;
     private String pendingFetchId;
     private String pendingRemoveId;
     private String pendingCreateId;

     /**
      * Holds at most one list-loading task id per sender type; an entry leaves when its task
      * finishes, is replaced or is cancelled.
      */
     private final Map<EManagedSenderType, String> typeTaskIds = new EnumMap<>(EManagedSenderType.class);

     public void addSenders(JSONAddManagedSenderRequest.EManagementScope scope,
                            Set<String> senders,
                            EManagedSenderType type) {
          // Null or empty sets are ignored, so no empty set is added to the request.
          if(senders == null || senders.isEmpty()){
               return;
          }

          request.addManagedSenderSet(scope, senders, type);
     }

     public void loadSenders(EManagedSenderType type) {

          // Cancelling any earlier load for the same type first keeps at most one tracked task per
          // type.
          String pendingId = typeTaskIds.get(type);
          if(pendingId != null && pendingId.length() > 0) {
               TaskManager.getInstance().cancelTask(pendingId);
               typeTaskIds.remove(type);
          }

          // This check comes after the cancel, so a call on a finishing activity still stops the
          // previous load but starts no new one.
          if(activity == null || activity.isFinishing()) {
               return;
          }

          RetrieveManagedSenderListTask task = new RetrieveManagedSenderListTask(activity, type);
          String taskId = TaskManager.getInstance().submitTask(task, new SenderTypeCallback(type));
          typeTaskIds.put(type, taskId);
     }

     public void removeSender(String senderEmail) {
          if(senderEmail == null || senderEmail.isEmpty()){
               return;
          }

          // Unlike loadSenders, the activity is not checked here, so attach has to have been
          // called.
          RemoveTrustedSenderTask task = new RemoveTrustedSenderTask(activity,
                                                                     senderEmail);

          pendingRemoveId = TaskManager.getInstance().submitTask(task, new RemoveCallback());
     }

     public void createRequest() {
          request = new JSONAddManagedSenderRequest();
     }

     public void cancelTypeTasks() {
          final Collection<String> values = typeTaskIds.values();

          for(String taskId : values) {
               if(taskId != null && taskId.length() > 0) {
                    TaskManager.getInstance().cancelTask(taskId);
               }
          }

          typeTaskIds.clear();
     }

     public void submitRequest() {
          if(request == null) {
               return;
          }

          // The request goes to the task and the field is cleared at once, so a second
          // submitRequest without a new createRequest does nothing.
          final OnHoldBulkReleaseTask executable = new OnHoldBulkReleaseTask(activity, null, request);
          request = null;

          pendingSubmitId = TaskManager.getInstance().submitTask(executable, new SubmitCallback());
     }

     public void fetchManagedSenders(String searchQuery) {
          // A null or empty query starts no task.
          if(searchQuery == null || searchQuery.isEmpty()) {
               return;
          }

          final AddTrustedSenderTask task = new AddTrustedSenderTask(activity, searchQuery);
          pendingFetchId = TaskManager.getInstance().submitTask(task, new AddressFetchCallback());
     }

     public void attach(Activity context, ManagedSenderCallback callback) {
          // Cache context and listener.
          this.activity = context;
          this.listener = callback;
     }

     /**
      * Cancels every held task id and drops any unsubmitted request; the cached activity and
      * listener are left as they are.
      */
     public void release() {
          // Cancel all tasks.
          cancelTypeTasks();

          if(pendingCreateId != null) {
               TaskManager.getInstance().cancelTask(pendingCreateId);
               pendingCreateId = null;
          }

          if(pendingSubmitId != null) {
               TaskManager.getInstance().cancelTask(pendingSubmitId);
               pendingSubmitId = null;
          }

          if(pendingFetchId != null) {
               TaskManager.getInstance().cancelTask(pendingFetchId);
               pendingFetchId = null;
          }

          if(pendingRemoveId != null) {
               TaskManager.getInstance().cancelTask(pendingRemoveId);
               pendingRemoveId = null;
          }

          // Nullify request.
          request = null;
     }

     private class SenderTypeCallback implements TaskCallback<Void, List<
               JSONManagedSenderResponse>>  {
          private final EManagedSenderType type;

          private SenderTypeCallback(EManagedSenderType type) {
               this.type = type;
          }

          @Override
          public void onTaskFinished(int result, List<JSONManagedSenderResponse> output) {
               // The entry is removed before the listener runs, so a listener that starts a fresh
               // load of the same type keeps its new id in the map.
               typeTaskIds.remove(type);

               if(listener != null) {
                    listener.onSendersLoaded(result, type, output);
               }
          }

          @Override
          public void onTaskInProgress(Void input) {

          }
     }

     private class SubmitCallback implements TaskCallback<Void, Set<String>>  {

          @Override
          public void onTaskFinished(int result, Set<String> output) {
               // Clearing the id before notifying means release will not try to cancel a
               // submission that already finished.
               pendingSubmitId = null;

               if(listener != null) {
                    listener.onStatus(result);
               }
          }

          @Override
          public void onTaskInProgress(Void input) {
          }
     }

     private class AddressFetchCallback implements TaskCallback<Void, Set<String>> {

          @Override
          public void onTaskFinished(int resultCode, Set<String> resultObject) {
               pendingFetchId = null;
               if(listener != null) {
                    listener.onStatus(resultCode);
               }
          }

          @Override
          public void onTaskInProgress(Void input) {

          }
     }

     private class RemoveCallback implements TaskCallback<Void, Void> {

          @Override
          public void onTaskFinished(int resultCode, Void resultObject) {
               pendingRemoveId = null;
               if(listener != null) {
                    listener.onStatus(resultCode);
               }
          }

          @Override
          public void onTaskInProgress(Void input) {

          }
     }
}
