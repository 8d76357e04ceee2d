/*
 * Sends an abuse report for one item on the account captured at construction, as a background
 * task. doInBackground runs only when the task is not cancelled and the account key is non-empty.
 * When the auth service is an AuthRegistry it builds a session/account pair. EMESSAGE reports then
 * go to MessageApi2 and all other types to the attachment operations' reportAbuse, with the
 * returned code stored in status. copyForRetry rebuilds the task through the private constructor
 * with the same account, report id and type.
 */
package com.ixreto.api.task;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.account.ReportType;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.TokenSession;
import com.ixreto.api.service.MessageApi2;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.AuthService;
import com.ixreto.auth.CredentialSession;
import com.ixreto.sdk.core.auth.operations.AttachmentOperations;

import java.util.Map;

public final class AbuseReportApiCallTask extends BaseActivityTask<Void, Void>
{

   private final String reportId;
   private final ReportType reportType;
   private final CredentialSession principal;

   public AbuseReportApiCallTask(final Activity activity, String id, final ReportType reportType)
   {
      // The account is read from AuthRegistry once, here; copyForRetry reuses that object, so
      // later account changes do not reach this task or its copies.
      this(activity, AuthRegistry.getInstance().getAccount(), id, reportType, null);
   }

   private AbuseReportApiCallTask(final Activity activity, final CredentialSession principal, final String reportId,
         final ReportType reportType, final String requestId)
   {
      super(activity, requestId);
      this.reportId = reportId;
      this.reportType = reportType;
      this.principal = principal;
   }

   @Override
   protected Void doInBackground(Object... args)
   {
      if (!isCancelled())
      {
         // newStore() is called before the account check, so it runs even when the task then ends
         // with status 7.
         AttachmentOperations attachmentOperations = AuthManager.getInstance()
            .getSession()
            .newStore()
            .getAttachmentOperations();

         if (this.principal != null && this.principal.getKey() != null && this.principal.getKey().length() > 0)
         {
            // A null or empty report id makes no call and leaves status as it was.
            if (this.reportId != null && this.reportId.length() > 0)
            {
               // The first element is the session only when it is a TokenSession, otherwise null;
               // when the auth service is not an AuthRegistry the whole pair stays null and is
               // passed on as null.
               Pair principal = null;
               {
                  final AuthService authService = AuthManager.getInstance().getSession();
                  if (authService instanceof AuthRegistry)
                  {
                     if (((AuthRegistry) authService).getSession() instanceof TokenSession)
                     {
                        principal = new Pair<>(authService.getSession(), this.principal);
                     }
                     else
                     {
                        principal = new Pair<>(null, this.principal);
                     }
                  }
               }
               // Only EMESSAGE goes through MessageApi2. Every other type goes through
               // reportAbuse with the type passed along.
               if (this.reportType == ReportType.EMESSAGE)
               {
                  status = new MessageApi2().reportEmail(getActivity(), principal, this.reportId,
                                                             this.getInstanceId());

               }
               else
               {
                  status = attachmentOperations.reportAbuse(getActivity(), principal, reportId,
                                                                   reportType, this.getInstanceId());
               }
            }
         }
         else
         {
            // Reached only when the account or its key is missing; a cancelled task returns
            // without touching status.
            status = 7;  // NO USER
         }
      }
      return null;
   }

   @Override
   public Map<String, Boolean> getRequiredDatabases()
   {
      return null;
   }

   @Override
   public Entity getAccount()
   {
      return principal;
   }

   @Override
   public String getTaskName()
   {
      return "AbuseReportApiCallTask";
   }

   @Override
   public boolean isBindingRequired()
   {
      return true;
   }

   /**
    * The copy receives this task's instance id as its request id, whereas the public constructor
    * passes null.
    */
   @Override
   public final BaseActivityTask<Void, Void> copyForRetry()
   {
      return new AbuseReportApiCallTask(this.getActivity(), this.principal, this.reportId, this.reportType,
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
