/*
 * Loads one message body for the account the task was built with, reading the body cache first and
 * calling the mail API only on a miss or an empty cached value. The body travels through a
 * one-element array that the API call fills in. A body the API returns is written back to the
 * cache only when status is 0 and the task was not cancelled. Failures surface through the
 * inherited status field, and the return value is null whenever no body was found.
 */
package com.ixreto.api.task;

import android.app.Activity;

import com.ixreto.account.database.BodyCache;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.AuthManager;
import com.ixreto.auth.CredentialSession;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.model.account.Entity;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteException;

public final class RetrieveMessageBodyApiCallTask extends BaseActivityTask<Void, String>
{
    // members
    private String bodyUrl;
    /**
     * When false, the cache is neither read nor written for this run, and every retry copy is
     * built with it false.
     */
    private boolean cacheEnabled;
    private final CredentialSession principalUser;

	public RetrieveMessageBodyApiCallTask(Activity activity, String bodyUrl, boolean cacheEnabled)
    {
        // The account is read from the registry once, at construction, so later account changes do
        // not affect this task.
        this(activity,AuthRegistry.getInstance().getAccount(),bodyUrl,cacheEnabled, null);
    }
    
	/**
	 * Used directly by copyForRetry so that a retry keeps the original account and instance id.
	 */
	private RetrieveMessageBodyApiCallTask(Activity activity,CredentialSession principalUser, String bodyUrl, boolean cacheEnabled, String requestId)
    {
        super(activity, requestId);
        this.bodyUrl = bodyUrl;
        this.cacheEnabled = cacheEnabled;
        this.principalUser = principalUser;
    }

    @Override
	public Map<String, Boolean> getRequiredDatabases() {
		Map<String, Boolean> dbList = new HashMap<String, Boolean>();
		// The body cache database is the only storage this task touches, through BodyCache.
		dbList.put("mc_body_api18.db", true);
		return dbList;
	}

    @Override
    public String getTaskName()
    {
        return "RetrieveMessageBodyApiCallTask";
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
		return principalUser;
	}

    @Override
    public final BaseActivityTask<Void,String> copyForRetry()
    {
        // A retry skips the cache lookup and the cache write, and goes straight to the API. It
        // gets bodyUrl as it now stands, so an html URL already has its suffix and is not suffixed
        // again.
        return new RetrieveMessageBodyApiCallTask(getActivity(), principalUser, bodyUrl, false, getInstanceId());
    }

	@Override
	protected String doInBackground(Object... args)
    {
        // A one-element array lets retrieveMessageBody hand the body back through its argument
        // while it returns the status.
        String[] body = new String[1]; // the result

        // verify current user
        if ( (null == principalUser) || (principalUser.getKey() == null) || (principalUser.getKey().length() <= 0) ) // current account user shouldn't be null
        {
            logger.error("failed to get current principal user", logTag);
            // Status 7 marks a missing account or account key; nothing is fetched and null is
            // returned.
            status = 7;
        }
        else
        {
            // require work
            if ((!isCancelled()) && (bodyUrl != null) && (bodyUrl.length() > 0))
            {
                // test if this a html body
                if (bodyUrl.endsWith("html"))
                {
                    // set for safe html
                    bodyUrl += "?stripDangerous=true";
                }

                // cache lookup first
                if (cacheEnabled)
                {
                    // Cache errors are only logged, so the task falls through to the API call as
                    // if the cache had missed.
                    try {
                        BodyCache bc = BodyCache.getInstance(getActivity());
                        if (bc.containsBody(bodyUrl))
                        {
                            body[0] = bc.getBody(bodyUrl);
                        }
                    } catch (SQLiteException e) {
						logger.errorWithThrowable("failed to load message body from local storage for " + bodyUrl, logTag, e);
					} catch (IllegalStateException e) {
						logger.errorWithThrowable("failed to load message body from local storage for " + bodyUrl, logTag, e);
					}
                }

                // cache failed/miss then do api call
                if (((body[0] == null) || (body[0].length() <= 0)) && (!isCancelled()))
                {
                	CredentialSession currentAccount = principalUser;

                    // retrieveMessageBody returns the status and fills body[0]. The URL it gets is
                    // the same, possibly suffixed, one that was used as the cache key.
                    status = AuthManager.getInstance().getSession().newStore().getMailOperations()
                            .retrieveMessageBody(getActivity(),currentAccount,bodyUrl, body, getInstanceId());
                    // Caching only a non-empty, successful, uncancelled result keeps failed or
                    // partial bodies out of the cache.
                    if ((body[0] != null) && (body[0].length() > 0) && (status == 0) && (!isCancelled()))
                    {
                        // save the body to cache
                        try {
                            BodyCache.getInstance(getActivity()).putBody(bodyUrl, body[0]);
						} catch(SQLiteException e) {
							logger.errorWithThrowable("failed to save message body into local storage for " + bodyUrl, logTag, e);
						} catch(IllegalStateException e) {
							logger.errorWithThrowable("failed to save message body into local storage for " + bodyUrl, logTag, e);
						}
                    }
                }
            }
        }

		// This is null when the account check failed, the URL was null or empty, the task was
		// cancelled before any read, or both cache and API yielded nothing.
		return body[0];
	}
}
