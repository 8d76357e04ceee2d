package com.ixreto.account.async;

/**
 * Callback that receives a task's progress and result.
 */
public interface TaskCallback2<Progress, Result> {

	/**
	 * Result code 0 means success; other codes are set per task.
	 */
	void onResult(final int resultCode, final Result result);

	void onProgress(final Progress progress);
}
