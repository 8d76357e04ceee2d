/*
 * Finds an avatar for one sender address, first in the local person profile database. It goes to
 * the mail service when nothing is found or the local entry is older than fourteen days. The local
 * lookup tries the current account, then "ApplicationProfile", then "DeviceProfile", reading the
 * result from the MessageInfo subject after each saveContact call. A successful remote fetch is
 * stamped with the current UTC time and stored under "ApplicationProfile", so a lookup within the
 * next fourteen days can stay local. The avatar string, or null, is returned.
 */
package com.ixreto.api.task;

import android.app.Activity;

import com.ixreto.account.MessageInfo;
import com.ixreto.account.database.PersonProfileDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class RetrieveEmailSenderAvatarApiCallTask extends BaseActivityTask<Void, String>
{

   private final String senderAddress;
   private final CredentialSession principal;

   public RetrieveEmailSenderAvatarApiCallTask(final Activity activity, final String senderAddress)
   {
      this(activity, AuthRegistry.getInstance().getAccount(), senderAddress, null);
   }

   private RetrieveEmailSenderAvatarApiCallTask(final Activity activity, final CredentialSession principal,
                                                final String senderAddress, final String requestId)
   {
      super(activity, requestId);
      this.senderAddress = senderAddress;
      this.principal = principal;
   }

   @Override
   public Map<String, Boolean> getRequiredDatabases()
   {
      // The single entry names the person profile database file that doInBackground reads and
      // writes.
      Map<String, Boolean> attachmentsToCheck = new HashMap<>();
      attachmentsToCheck.put("ixretoPersonProfile.db", true);
      return attachmentsToCheck;
   }

   @Override
   public Entity getAccount()
   {
      return principal;
   }

   @Override
   protected String doInBackground(Object... args)
   {
      String avatarData = null;
      // A null or empty address or a cancelled task skips all work and returns null with status
      // unchanged.
      if (!isCancelled() && (this.senderAddress != null && this.senderAddress.length() > 0))
      {
         final CredentialSession principal = this.principal;
         if (principal == null)
         {
            status = 7;  // NO USER
         }
         else
         {
            // This one MessageInfo is reused for every database call and for the remote fetch, so
            // the timestamp and subject it holds after the last call are what get checked and
            // stored.
            final MessageInfo messageInfo = new MessageInfo();
            messageInfo.setSender(senderAddress);

            PersonProfileDatabase personProfileDatabase = null;
            try {
               personProfileDatabase = PersonProfileDatabase.getInstance(getActivity());
               if (personProfileDatabase != null) {
                   personProfileDatabase.saveContact(messageInfo, principal, null, true);
                   avatarData = messageInfo.getSubject();
                   // Null or empty counts as not found, so the next profile source is tried.
                   if (avatarData == null || avatarData.length() <= 0) {
                       personProfileDatabase.saveContact(messageInfo, null, "ApplicationProfile", true);
                       avatarData = messageInfo.getSubject();
                   }
                   if (avatarData == null || avatarData.length() <= 0) {
                       personProfileDatabase.saveContact(messageInfo, null, "DeviceProfile", true);
                       avatarData = messageInfo.getSubject();
                   }
               }
            } catch (SQLiteException exception) {
                logger.errorWithThrowable("Failed to retrieve person profile from database " + senderAddress, logTag, exception);
            } catch (IllegalStateException exception) {
                logger.errorWithThrowable("Failed to retrieve person profile from database " + senderAddress, logTag, exception);
            }

            final DateTime latest = new DateTime(DateTimeZone.UTC);
            // 1000*60*60*24*14 is 1,209,600,000 ms, still inside int range; an entry stamped at
            // time T is refetched once the current time passes T plus that amount. An empty but
            // non-null avatar with a fresh timestamp is not refetched.
            if (avatarData == null || messageInfo.getTimestamp() + (1000 * 60 * 60 * 24 * 14) < latest.getMillis())
            {
               if (!isCancelled())
               {
                  status = AuthManager.getInstance().getSession().newStore().getMailOperations()
                          .fetchSenderProfile(getActivity(), principal, messageInfo, getInstanceId());
                  // A nonzero status or a cancellation leaves avatarData as found locally.
                  if (status == 0 && !isCancelled())
                  {
                     avatarData = messageInfo.getSubject();
                     try {
                         // The database reference is still null when the first lookup threw before
                         // assignment, so it is obtained again before storing.
                         personProfileDatabase = personProfileDatabase != null ? personProfileDatabase : PersonProfileDatabase.getInstance(getActivity());
                         // This stamp is the timestamp the fourteen-day check compares against on
                         // a later run.
                         messageInfo.setTimestamp(new DateTime(DateTimeZone.UTC).getMillis());
                         personProfileDatabase.storeProfile(messageInfo, null, "ApplicationProfile");
                     } catch (SQLiteException exception) {
                         logger.errorWithThrowable("Failed to store person profile in database " + senderAddress, logTag, exception);
                         // A store failure replaces the fetch's 0 with 8, while the fetched avatar
                         // is still returned.
                         status = 8;
                     } catch (IllegalStateException exception) {
                         logger.errorWithThrowable("Failed to store person profile in database " + senderAddress, logTag, exception);
                         status = 8;
                     }
                  }
               }
            }
         }
      }
      return avatarData;
   }

   @Override
   public String getTaskName()
   {
      return "RetrieveEmailSenderAvatarApiCallTask";
   }

   @Override
   public boolean isBindingRequired()
   {
      return true;
   }

   @Override
   public final BaseActivityTask<Void, String> copyForRetry()
   {
      return new RetrieveEmailSenderAvatarApiCallTask(this.getActivity(), this.principal, this.senderAddress,
                                                      this.getInstanceId());
   }

   @Override
   public int getPriority() {
      return 0;
   }

   @Override
   public int getMaxAttempts() {
      return 1;
   }
}
