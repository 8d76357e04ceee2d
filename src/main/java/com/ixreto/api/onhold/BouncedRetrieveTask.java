/*
 * Retrieves the bounced mailbox by fixing the folder type to EBounced on the shared
 * bounced-or-rejected fetch.
 */
package com.ixreto.api.onhold;

import android.app.Activity;

import com.ixreto.android.uem2.application.rest.response.MessageBouncedRejectedResponse;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.app.task.base.BaseActivityTask;

import java.util.LinkedHashMap;

public class BouncedRetrieveTask extends BouncedOrRejectedTask {

	public BouncedRetrieveTask(Activity activity, String token) {
		// Tasks built through this public constructor get a null billKey; only retry copies carry
		// one.
		this(activity, token, null);
	}

	@Override
	public BaseActivityTask<String, LinkedHashMap<String, MessageBouncedRejectedResponse>> copyForRetry() {
		// The retry copy reuses the current token and passes this task's instance id as its
		// billKey.
		return new BouncedRetrieveTask(getActivity(), tokens[0], getInstanceId());
	}

	@Override
	protected MailboxType getFolderType() {
		return MailboxType.EBounced;
	}

	private BouncedRetrieveTask(Activity activity, String token, String billKey) {
		super(activity, token, billKey);
	}

	@Override
	public String getTaskName() {
		return "RetrieveBouncedApiCallTask";
	}
}
