package com.ixreto.account.async;

/**
 * Callback that can be passed to an {@link android.os.AsyncTask}
 */
public interface TaskCallback<Progress, Result> {

	/**
	 * @param progress current task progress information.
	 */
	void onTaskInProgress(Progress progress);

	/**
	 * @param resultCode Result code of the async operation.
	 * @param result     Result of the async operation.
	 */
	void onTaskFinished(final int resultCode, final Result result);
}
