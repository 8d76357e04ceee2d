/*
 * Fetches the online sent items through the shared two-stage summary and detail task, fixing the
 * folder type to EOnlineSentItem and answering true to shouldRetry.
 */
package com.ixreto.api.onhold;

import android.app.Activity;
import android.util.Pair;

import com.ixreto.android.uem2.application.rest.response.EmailSummaryResponse;
import com.ixreto.android.uem2.application.rest.response.FetchMessageBatchResponse;
import com.ixreto.api.service.MessageApi.MailboxType;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.email.list.SeenMessageTracker;

import java.util.List;
import java.util.Map;

public final class OnlineSentItemsTask extends EmailSummaryTask {

	public OnlineSentItemsTask(Activity activity, String token, SeenMessageTracker duplicateFilter) {
		// Public construction passes a null billKey; copyForRetry supplies this task's instance id
		// instead.
		this(activity, token, null, duplicateFilter);
	}

	@Override
	public final BaseActivityTask<Pair<List<EmailSummaryResponse>, Pair<String, Integer>>, Map<String, FetchMessageBatchResponse>> copyForRetry() {
		// Retry copies keep tokens[0] and share the same duplicate tracker instance with this
		// task.
		return new OnlineSentItemsTask(getActivity(), tokens[0], getInstanceId(), duplicateFilter);
	}

	@Override
	protected final MailboxType getFolderType() {
		return MailboxType.EOnlineSentItem;
	}

	@Override
	public boolean shouldRetry() {
		return true;
	}

	private OnlineSentItemsTask(Activity activity, String token, String billKey, SeenMessageTracker duplicateFilter) {
		super(activity, token, billKey, duplicateFilter);
	}

	@Override
	public String getTaskName() {
		return "RetrieveOnlineSentItemsApiCallTask";
	}
}
