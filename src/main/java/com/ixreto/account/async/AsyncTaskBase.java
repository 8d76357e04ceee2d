package com.ixreto.account.async;

import android.os.AsyncTask;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;

import java.util.Map;

/**
 * Class extending {@link android.os.AsyncTask}. This class provides common functionality
 * needed by all versions of a task.
 */
public abstract class AsyncTaskBase<Progress, Result>
		extends AsyncTask<Object, Progress, Result> {

	protected final String logTag;
	protected final String instanceId;
	protected TaskCallback2<Progress, Result> listener;
	protected AuthRegistry store;
	protected final Logger logger;
	/**
	 * Zero means success; subclasses set their own nonzero codes on failure.
	 */
	protected int status;

	/**
	 * Default constructor.
	 */
	protected AsyncTaskBase() {
		// The null argument is ignored by the other constructor.
		this(null);
	}

	/**
	 * Sets up the task name, logger, instance id and auth registry. The argument is unused.
	 *
	 * @param taskName ignored
	 */
	protected AsyncTaskBase(final String taskName) {
		// This overridable call runs before subclass fields are set, so getTaskName must return a
		// constant.
		this.logTag = getTaskName();
		this.logger = LogManager.getLogger();
		this.status = 0;
		// For example "UpdateAccountSettingTask_123456789012"; nanoTime keeps ids of the same task
		// type apart.
		this.instanceId = this.logTag + "_" + System.nanoTime();
		// Set here so subclass constructors can already read the active account from it.
		this.store = AuthRegistry.getInstance();
	}

	/**
	 * Cancel this task and call {@link #release()}. The message is ignored.
	 *
	 * @param msg ignored
	 */
	protected void abort(String msg) {
		// cancel(false) lets a running doInBackground finish, but AsyncTask then skips
		// onPostExecute, so the listener is not called.
		cancel(false);
		release();
	}

	/**
	 * Null implementation for release.
	 */
	protected void release() {
	}

	/**
	 * Get the instance id of this task instance.
	 *
	 * @return instance id
	 */
	public final String getInstanceId() {
		return instanceId;
	}

	/**
	 * Get a map of the databases this task uses, keyed by database name.
	 *
	 * @return database names mapped to a flag per database.
	 */
	public abstract Map<String, Boolean> getRequiredDatabases();

	/**
	 * Get the task's target account. May be null.
	 *
	 * @return the task's target, or null.
	 */
	public abstract Entity getAccount();

	/**
	 * Get this task's name.
	 *
	 * @return name of the task.
	 */
	public abstract String getTaskName();

	/**
	 * Get this task's execution priority.
	 *
	 * @return priority for execution.
	 */
	public abstract int getPriority();

	/**
	 * Get the maximum number of times this task should be attempted in case of failure.
	 *
	 * @return number of maximum execution attempts.
	 */
	public abstract int getMaxAttempts();

	/**
	 * Set the callback that receives progress and the result of this task.
	 *
	 * @param callback the callback, may be null
	 */
	public void setCallback(TaskCallback2<Progress, Result> callback) {
		this.listener = callback;
	}

	/**
	 * Report the result to the given callback, if any.
	 */
	public void notifyFinished(final int resultCode, final Result result, final TaskCallback<Progress, Result> callback) {
		// Reports to the given callback, not to the task listener; a null callback is ignored.
		if (null != callback) {
			callback.onTaskFinished(resultCode, result);
		}
	}

	@Override
	protected void onPostExecute(final Result result) {
		// The listener is cleared after delivery so it gets the result once.
		if (null != this.listener) {
			this.listener.onResult(status, result);
			this.listener = null;
		}
	}

	@Override
	protected void onProgressUpdate(Progress... values) {
		// Only a single non-null progress value is forwarded; zero or several values are dropped.
		if (null != values && 1 == values.length && null != values[0] && null != this.listener) {
			this.listener.onProgress(values[0]);
		}
	}
}
