/*
 * Fetches a delivery receipt from the mail API for each recipient, one call per recipient, in list
 * order. Each call fills in the DeliveryReceipt object passed to it. The loop then sets its
 * SendStatus from the call's status and the receipt's reference. Each result is published as a
 * (recipient address, receipt) pair and put into the returned map. Every API call overwrites the
 * shared status field, so once the loop ends, status reflects only the last recipient.
 */
package com.ixreto.api.task;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.account.DeliveryReceipt;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the API for the delivery status of each recipient of one message. It marks
 * each receipt, publishes it as progress and returns the receipts keyed by recipient address.
 */
public class RetrieveMessageDeliveryStatusApiCallTask extends BaseActivityTask<Pair<String,DeliveryReceipt>, Map<String,DeliveryReceipt>>
{
    // members
    private final String messageId;
    /**
     * The caller's receipt objects are changed in place, and the same list is handed to any retry
     * copy.
     */
    private final List<DeliveryReceipt> recipients;
    /**
     * The CredentialSession in second is the account sent with every API call and returned by
     * getAccount.
     */
    private final Pair<Entity, CredentialSession> sessionAndUser;
	
    public RetrieveMessageDeliveryStatusApiCallTask(Activity activity, String messageId, List<DeliveryReceipt> recipients)
    {
        // The session pair is read from the registry once, at construction.
        this(activity,AuthRegistry.getInstance().getSessionPair(),messageId,recipients, null);
    }

	private RetrieveMessageDeliveryStatusApiCallTask(Activity activity, Pair<Entity,CredentialSession> sessionAndUser, String messageId, List<DeliveryReceipt> recipients, String requestId)
	{
		super(activity, requestId);
		this.sessionAndUser = sessionAndUser;
		this.messageId = messageId;
		this.recipients = recipients;
	}

    @Override
	public Map<String, Boolean> getRequiredDatabases() {
		// no shared storage
		return null;
	}

    @Override
    public String getTaskName()
    {
        return "RetrieveMessageDeliveryStatusApiCallTask";
    }

    @Override
    public int getMaxAttempts()
    {
        return 0;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    @Override
    public boolean isBindingRequired() {
        return true;
    }

	@Override
	public Entity getAccount() {
		return (null == sessionAndUser) ? null : sessionAndUser.second;
	}

    @Override
    public BaseActivityTask<Pair<String,DeliveryReceipt>,Map<String,DeliveryReceipt>> copyForRetry()
    {
        // A retry shares the same message id, receipt list and instance id, so it calls the API
        // again for every receipt and sets their statuses again.
        return new RetrieveMessageDeliveryStatusApiCallTask(getActivity(), sessionAndUser, messageId, recipients, getInstanceId());
    }

	@Override
	protected Map<String,DeliveryReceipt> doInBackground(Object... args)
    {
        // The map comes back empty when the task is cancelled at the start, the account is
        // missing, or there is no message id or no recipients.
        Map<String,DeliveryReceipt> resultsMap = new HashMap<String,DeliveryReceipt>();

        // require work
        if (!isCancelled())
        {
            // verify params
            if ( (null == sessionAndUser) || (null == sessionAndUser.second) || (null == sessionAndUser.second.getKey()) || (sessionAndUser.second.getKey().length() <= 0 )  )
            {
                logger.error("failed to get current principal account", logTag + " - doInBackground");
                // Status 7 marks a missing account or account key; the map is returned empty.
                status = 7;
            }
            else if ( (null == messageId) || (messageId.isEmpty()) )
            {
                // no message id
                return resultsMap;
            }
            else if ( (null == recipients) || (recipients.isEmpty()) )
            {
                // no recipients
                return resultsMap;
            }
            else
            {
                // The loop does not stop on cancellation or on an API error. After cancellation
                // each remaining recipient is still sent to the API but is neither published nor
                // recorded.
                for(DeliveryReceipt receipt : recipients)
                {
                    String currentRecipient = receipt.getAddress();

                    // do api call
                    try
                    {
                        // fetchDeliveryReceipt fills the passed receipt, including the reference
                        // that is tested below.
                        status = AuthManager.getInstance().getSession().newStore().getMailOperations()
                                .fetchDeliveryReceipt(getActivity(), sessionAndUser.second, messageId, currentRecipient, receipt, getInstanceId());
                    }
                    catch (Throwable e)
                    {
                        logger.errorWithThrowable("Failed to add trusted sender", logTag, e);
                        // Any throwable from the call becomes status 24. The receipt then goes
                        // down the non-zero branch and is marked API_ERROR.
                        status = 24;
                    }

                    // test the cancel flag
                    if (!isCancelled())
                    {
                        // set receipts delivery status
                        if (status == 0)
                        {
                            // A successful call that leaves the reference empty still counts as
                            // FAILED. Only a non-empty reference counts as SENT.
                            if (receipt.getReference().isEmpty())
                            {
                                receipt.setStatus(DeliveryReceipt.SendStatus.FAILED);
                            }
                            else
                            {
                                receipt.setStatus(DeliveryReceipt.SendStatus.SENT);
                            }
                        }
                        else
                        {
                            // Any non-zero status, whether from the API or from the catch above,
                            // marks this receipt API_ERROR.
                            receipt.setStatus(DeliveryReceipt.SendStatus.API_ERROR);
                        }

                        // progress notification
                        publishProgress(new Pair<String,DeliveryReceipt>(currentRecipient,receipt));

                        // update results
                        resultsMap.put(currentRecipient, receipt);
                    }
                }

                // all done
                return resultsMap;
            }
        }

        // return results
        return resultsMap;
    }
}
