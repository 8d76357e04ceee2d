package com.ixreto.account.async;

import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Pair;

import com.ixreto.account.database.SavedSearchDatabase;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.app.task.base.BaseActivityTask;
import com.ixreto.auth.CredentialSession;
import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.msa.v3.service.client.RefreshBindingClient;
import com.ixreto.sdk.core.data.dispatch.NetworkTaskQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Schedules background tasks according to the database files they depend on. A task starts only
 * when none of its database files is held in a conflicting way by a running task; otherwise it
 * waits in a queue until a running task releases its files. Tasks without database dependencies
 * are started right away.
 */
public class TaskManager {

    /**
     * This ENUM is defined to get the dependency of each task on the database. The declaration
     * order matters: a waiting task is queued under the lowest ordinal of its database files.
     */
    public enum DatabaseFile {

        /**
         * The declaration order is used in two ways. Ordinals index resourceCounts and
         * resourceFlags, so the number of members must stay within those arrays' size of 20.
         * Ordinals also key waitQueues, so reordering members changes which queue a waiting task
         * joins and when it is retried.
         */
        IXRETO_POLICY_DB("ixretoPolicy.db"),

        BODY_API_18_DB("mc_body_api18.db"),

        IMAGE_API_18_DB("mc_image_api18.db"),

        ACCOUNT_SETTING_DB("ixretoAccountSetting.db"),

        EXCHANGE_FOLDER_DB("mc_exchange_folder.db"),

        PERSON_PROFILE_DB("ixretoPersonProfile.db"),

        USER_ACCOUNT_DB("ixretoUserAccount.db"),

        SMART_TAG_FOLDER_DB("mc_smart_tag.db"),

        SAVED_SEARCH_DB(SavedSearchDatabase.dbName);


        /**
         * Filled once when the class loads. An unknown name maps to null, and every caller skips
         * such names instead of locking them. If two members had the same file name, only the
         * later one could be reached by name.
         */
        private static final Map<String, DatabaseFile> BY_FILE_NAME = new HashMap<>();

        static {
            for (DatabaseFile e : values()) {
                BY_FILE_NAME.put(e.getFileName(), e);
            }
        }

        /**
         * Get ENUM member by passing file name as its value.
         */
        public static DatabaseFile fromFileName(String fileName) {
            return BY_FILE_NAME.get(fileName);
        }

        private final String fileName;

        DatabaseFile(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Get file name referred by the ENUM member.
         */
        public String getFileName() {
            return this.fileName;
        }

    }

    /**
     * Callback class for the simple tasks (tasks that do not operate on a database file).
     */
    class SimpleTaskCallback<Progress, Result>
            implements TaskCallback2<Progress, Result> {

        /**
         * The instance ID of the task this callback belongs to.
         */
        private String taskId = null;

        /**
         * Constructor of the callback class.
         *
         * @param instanceId The instance ID of the background task.
         */
        public SimpleTaskCallback(String instanceId) {
            this.taskId = instanceId;
        }

        /**
         * Implements the method declared in the TaskCallback2 interface.
         *
         * @param resultCode The result code.
         * @param resultObj  The result object.
         */
        @Override
        public void onResult(int resultCode, Object resultObj) {
            // A missing entry means the task was already cancelled, either by cancelTask or by a
            // purpose 2 arrival. In that case a late result is dropped without reaching the
            // caller.
            Pair<AsyncTaskBase, TaskCallback> task = directTasks.get(taskId);
            if (task != null) {
                TaskCallback taskCallback = task.second;
                AsyncTaskBase asyncTask = task.first;
                if (asyncTask != null) {
                    if (taskCallback != null)
                        asyncTask.notifyFinished(resultCode, resultObj, taskCallback);
                    else
                        logger.warn("No Listener to propagate the result back to UI -> " +
                                asyncTask.getInstanceId(), tag);
                }
                directTasks.remove(taskId);
                NetworkTaskQueue.removeTask(taskId);
            }
        }

        /**
         * Implements the method declared in the TaskCallback2 interface.
         *
         * @param progress The task progress object.
         */
        @Override
        public void onProgress(Object progress) {
            // Progress from a task that was cancelled finds no entry and is ignored.
            Pair<AsyncTaskBase, TaskCallback> task = directTasks.get(taskId);
            if (task != null) {
                TaskCallback taskCallback = task.second;
                if (taskCallback != null)
                    taskCallback.onTaskInProgress(progress);
            }
        }

    }

    /**
     * Callback class for the tasks that depend on database files.
     */
    class DbTaskCallback<Progress, Result>
            implements TaskCallback2<Progress, Result> {

        /**
         * The instance ID of the task this callback belongs to.
         */
        String taskId = null;

        /**
         * Constructor of the callback class.
         * @param instanceId The instance ID of the background task.
         */
        public DbTaskCallback(String instanceId) {
            this.taskId = instanceId;
        }

        /**
         * Implements the method declared in the TaskCallback2 interface.
         * @param resultCode The result code.
         * @param result     The result object.
         */
        @Override
        public void onResult(int resultCode, Result result) {

            // Cancelled tasks have already been removed from runningTasks. A late result therefore
            // cannot release their database files a second time.
            Pair<AsyncTaskBase, TaskCallback> task = runningTasks.get(taskId);

            if (task != null) {

                AsyncTaskBase asyncTask = task.first;

                // Iterate over Map.Entry & release the lock of each DB whose operation is finished.
                if (asyncTask != null)
                    for (Map.Entry<String, Boolean> lock : ((Map<String, Boolean>) asyncTask.getRequiredDatabases()).entrySet())
                    {
                        String locked = lock.getKey();

                        // Each known file gives back one reference. Clearing the flag is needed
                        // when a writer finishes, since a writer holds its file alone. It changes
                        // nothing for a reader, because a reader can only start while the flag is
                        // false.
                        if (DatabaseFile.fromFileName(locked) != null) {
                            resourceCounts[DatabaseFile.fromFileName(locked).ordinal()]--;
                            resourceFlags[DatabaseFile.fromFileName(locked).ordinal()] = false;
                        }

                    }

                // Files are released before waiting tasks are retried, so the retries see them as
                // free. The finished task leaves runningTasks first, so a retry cannot cancel it.
                runningTasks.remove(taskId);
                startWaitingTasks();

                TaskCallback taskCallback = task.second;

                /* Propagate the result object using the TaskCallback instance we saved when the
                task was started. */
                if (asyncTask != null)
                {
                    if (taskCallback != null)
                        asyncTask.notifyFinished(resultCode, result, taskCallback);
                    else
                        logger.warn("No Listener to propagate the result back to UI -> " +
                                asyncTask.getInstanceId(), tag);
                }

                runningTasks.remove(taskId);
                NetworkTaskQueue.removeTask(taskId);
            }

        }



        /**
         * Implements the method declared in the TaskCallback2 interface.
         * @param progress The task progress object.
         */
        @Override
        public void onProgress(Progress progress) {
            Pair<AsyncTaskBase, TaskCallback> task = runningTasks.get(taskId);

            if (task != null) {

                TaskCallback taskCallback = task.second;

                if (taskCallback != null)
                    taskCallback.onTaskInProgress(progress);
            }
        }
    }

    /** The tag. **/
    private final String tag = "ANDROID_M_c_6";

    private Logger logger = LogManager.getLogger();
    private static TaskManager instance;
    /**
     * Tasks that hold database locks, keyed by instance ID. Every entry here has added one
     * reference to each of its known files.
     */
    private HashMap<String, Pair<AsyncTaskBase, TaskCallback>> runningTasks = null;

    /**
     * Both arrays are indexed by DatabaseFile ordinal. The count is the number of running tasks
     * holding the file. The flag is true while that file is held by a writer, who is then its only
     * holder.
     */
    private int[] resourceCounts = null;
    private Boolean[] resourceFlags = null;

    /**
     * Tasks without database dependencies. They hold no locks, so cancelling one never needs to
     * release anything.
     */
    private HashMap<String, Pair<AsyncTaskBase, TaskCallback>> directTasks = null;
    /**
     * Insertion order is kept, so waiting high priority tasks are retried first come, first
     * served.
     */
    private LinkedHashMap<String, Pair<AsyncTaskBase, TaskCallback>> highPriorityWaiting = null;
    /**
     * Keyed by the lowest ordinal among a task's known files. TreeMap iterates keys in ascending
     * order, so queues for lower ordinals are retried first.
     */
    private Map <Integer, List<Pair<AsyncTaskBase, TaskCallback>>> waitQueues = null;

    private Messenger messenger = null;
    private RefreshBindingClient messengerWrapper = null;

    /**
     * Constructor. This is private - use the singleton provider method instead.
     */
    private TaskManager() {
        this.runningTasks = new HashMap<>();
        // The size must stay at least the number of DatabaseFile members, because ordinals index
        // this array directly.
        this.resourceCounts = new int[20];
        Arrays.fill(this.resourceCounts, 0);
        // A new Boolean[] holds nulls. Filling it with false is required because the lock check
        // unboxes these values, and a null would throw NullPointerException.
        this.resourceFlags = new Boolean[20];
        Arrays.fill(this.resourceFlags, false);
        this.waitQueues = new TreeMap<>();
        this.directTasks = new HashMap<>();
        this.highPriorityWaiting = new LinkedHashMap<>();
    }

    /**
     * Method to return the singleton instance of the Task Manager.
     */
    public static synchronized TaskManager getInstance() {
        if (null == instance) {
            instance = new TaskManager();
        }

        return instance;
    }

    /**
     * Cancels the tasks of the given map that belong to the given account and have purpose 1.
     * Tasks of the running list also release their database locks.
     */
    private void cancelRunningTasksOfAccount(HashMap<String, Pair<AsyncTaskBase, TaskCallback>> tasks,
            Entity account, boolean bDirectTasks) {
        if (tasks == null) {
            return;
        }

        for (Iterator<Map.Entry<String, Pair<AsyncTaskBase, TaskCallback>>> it = tasks.entrySet().iterator(); it.hasNext(); ) {

            Pair<AsyncTaskBase, TaskCallback> taskDetails = it.next().getValue();

            if (taskDetails != null) {
                AsyncTaskBase asyncTask = taskDetails.first;
                // account is never null here, because cancelConflictingTasks checks it before
                // calling.
                if (asyncTask != null && 1 == asyncTask.getMaxAttempts() && account.matches(asyncTask.getAccount())) {
                    // Direct tasks hold no files, so aborting and removing them is enough. Removal
                    // goes through the iterator so the loop over the map can continue.
                    if (bDirectTasks) {
                        logger.debug("Cancelling running task as other DELETE purpose task of same account has arrived: "
                                + asyncTask.getInstanceId(), tag);
                        asyncTask.abort(asyncTask.getInstanceId());
                        it.remove();
                        continue;
                    }

                    logger.debug("Cancelling plain running task as other DELETE purpose task of same account has arrived: "
                            + asyncTask.getInstanceId(), tag);
                    // Locks are released before the abort so that the arriving purpose 2 task can
                    // take these files within the same tryStartTask call. Waiting tasks are not
                    // retried here.
                    for (Map.Entry<String, Boolean> entry : ((Map<String, Boolean>) asyncTask.getRequiredDatabases()).entrySet()) {
                        String dbName = entry.getKey();
                        if (DatabaseFile.fromFileName(dbName) != null) {
                            resourceCounts[DatabaseFile.fromFileName(dbName).ordinal()]--;
                            resourceFlags[DatabaseFile.fromFileName(dbName).ordinal()] = false;
                        }
                    }
                    asyncTask.abort(asyncTask.getInstanceId());
                    it.remove();
                }
            }
        }
    }

    /**
     * When a DELETE purpose task (purpose 2) arrives, cancels or drops all the purpose 1 tasks of
     * the same account, whether running or waiting.
     */
    private void cancelConflictingTasks(AsyncTaskBase asyncTask) {
        // Only a purpose 2 task cancels anything. Tasks with any other purpose go straight to the
        // lock check.
        if (2 == asyncTask.getMaxAttempts()) {
            Entity account = asyncTask.getAccount();
            if (account != null) {
                cancelRunningTasksOfAccount(runningTasks, account, false);
                cancelRunningTasksOfAccount(directTasks, account, true);
                removeHighPriorityWaitingOfAccount(account);
                removeWaitingOfAccount(account);
            }
        }
    }

    /**
     * Removes the purpose 1 tasks of the given account from the general waiting list.
     */
    private void removeWaitingOfAccount(Entity account) {
        Map<Integer, List<Pair<AsyncTaskBase, TaskCallback>>> queues = this.waitQueues;
        if (queues == null) {
            return;
        }

        for (Map.Entry<Integer, List<Pair<AsyncTaskBase, TaskCallback>>> entry : queues.entrySet()) {

            List< Pair<AsyncTaskBase, TaskCallback> > taskDetailsList = entry.getValue();

            if (taskDetailsList != null) {

                for (Iterator<Pair<AsyncTaskBase, TaskCallback>> it = taskDetailsList.iterator(); it.hasNext(); ) {

                    Pair<AsyncTaskBase, TaskCallback> taskDetails = it.next();

                    if (taskDetails != null) {
                        AsyncTaskBase asyncTask = taskDetails.first;
                        if (asyncTask != null && 1 == asyncTask.getMaxAttempts() && account.matches(asyncTask.getAccount())) {
                            logger.debug("Removing task from Wait queue other DELETE purpose task of same account has arrived: "
                                    + asyncTask.getInstanceId(), tag);
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the purpose 1 tasks of the given account from the high priority waiting list.
     */
    private void removeHighPriorityWaitingOfAccount(Entity account) {
        LinkedHashMap<String, Pair<AsyncTaskBase, TaskCallback>> waiting = this.highPriorityWaiting;
        if (waiting == null) {
            return;
        }

        for (Iterator<Map.Entry<String, Pair<AsyncTaskBase, TaskCallback>>> it = waiting.entrySet().iterator(); it.hasNext(); ) {

            Pair<AsyncTaskBase, TaskCallback> taskDetails = it.next().getValue();

            if (taskDetails != null) {
                AsyncTaskBase asyncTask = taskDetails.first;
                if (asyncTask != null && 1 == asyncTask.getMaxAttempts() && account.matches(asyncTask.getAccount())) {
                    logger.debug("Removing high priority task from Wait queue other DELETE purpose task of same account has arrived: "
                            + asyncTask.getInstanceId(), tag);
                    it.remove();
                }
            }
        }
    }

    /**
     * Tries to start an AsyncTask instance by examining all the databases on which it is dependent.
     * If at least one database is locked (depending on the rules), the task is deferred and placed
     * in the queue of dependent tasks when bDeferIfBusy is set. Otherwise, all the dependent
     * database files are locked and the task starts.
     * @return TRUE if the AsyncTask is started, FALSE otherwise.
     */
    private boolean tryStartTask(AsyncTaskBase asyncTask, TaskCallback caller, boolean bDeferIfBusy) {
        // A null or empty dependency map makes the task a simple task, which starts at once
        // without any locking.
        boolean bHasDatabases = (asyncTask.getRequiredDatabases() != null
                && (asyncTask.getRequiredDatabases() == null || asyncTask.getRequiredDatabases().size() != 0));

        if (!bHasDatabases)
        {
            // Registered before execution so that SimpleTaskCallback can find the entry when the
            // result arrives.
            directTasks.put(asyncTask.getInstanceId(), new Pair<>(asyncTask, caller));
            asyncTask.setCallback( new SimpleTaskCallback<>(asyncTask.getInstanceId()));
            logger.debug("Starting simple without DB dependency task: " + asyncTask.getInstanceId(), tag);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        Map<String, Boolean> databasesMap = asyncTask.getRequiredDatabases();

        // Runs before the lock check, so files freed by the cancelled tasks count as free for this
        // task. It runs again each time a waiting purpose 2 task is retried.
        cancelConflictingTasks(asyncTask);

        boolean bCanRun = true;
        for (Map.Entry<String, Boolean> dbEnt : databasesMap.entrySet()) {

            String dbName = dbEnt.getKey();

            // Unknown DB names are skipped and the other required DBs are checked.
            DatabaseFile databaseFile = DatabaseFile.fromFileName(dbName);

            // The map value says whether the file is written. A writer needs the file completely
            // unheld (count 0). A reader only needs no writer (flag false), so readers can share a
            // file. Example: two readers of USER_ACCOUNT_DB leave count 2 and flag false; a third
            // reader can start, but a writer must wait.
            if (dbEnt.getValue()) {
                if (databaseFile == null || resourceCounts[databaseFile.ordinal()] <= 0) {
                    continue;
                }
            } else {
                if (databaseFile == null || !resourceFlags[databaseFile.ordinal()]) {
                    continue;
                }
            }
            bCanRun = false;
            break;
        }

        if (bCanRun)
        {
            // Run the task right now.
            for (Map.Entry<String, Boolean> entry : databasesMap.entrySet()) {

                String dbName = entry.getKey();
                boolean bNeedsWrite = entry.getValue();

                // Setting the flag to bNeedsWrite never overwrites a writer's true flag. Any
                // holder blocks a writer, and a writer blocks everyone, so the flag is always
                // false at this point.
                if (null != DatabaseFile.fromFileName(dbName)) {
                    // Write
                    resourceFlags[DatabaseFile.fromFileName(dbName).ordinal()] = bNeedsWrite;
                    // Add
                    resourceCounts[DatabaseFile.fromFileName(dbName).ordinal()]++;
                }
            }

            logger.debug("TASK starting: " + asyncTask.getInstanceId(), tag);
            runTask(asyncTask, caller);
        }
        else
        {
            // Retries from startWaitingTasks pass false. A task that still cannot start then stays
            // where it is instead of being queued a second time.
            if ( bDeferIfBusy ) {
                logger.debug("TASK waiting for resource: " + asyncTask.getInstanceId(), tag);

                // Add the task to the high priority list. This will be investigated each time a running task is finished.

                if (1 == asyncTask.getPriority()) {
                    Pair<AsyncTaskBase, TaskCallback> taskDetails = new Pair(asyncTask, caller);
                    highPriorityWaiting.put(asyncTask.getInstanceId(), taskDetails);
                }
                else {
                    // Add the task to the normal waiting list.
                    // First, iterate over all the DBs we need so we discover the lowest index.

                    int lowestIndex = -1;
                    // lowestIndex cannot stay -1. If no name were known, every file would have
                    // been skipped in the lock check and the task would already have started.
                    for (Map.Entry<String, Boolean> entry : databasesMap.entrySet()) {
                        String dbName = entry.getKey();
                        if (DatabaseFile.fromFileName(dbName) != null) {
                            int fileIndex = DatabaseFile.fromFileName(dbName).ordinal();
                            if (lowestIndex == -1 || fileIndex < lowestIndex)
                                lowestIndex = fileIndex;
                        }
                    }

                    // Example: a task needing ACCOUNT_SETTING_DB (ordinal 3) and USER_ACCOUNT_DB
                    // (ordinal 6) waits under key 3.
                    List < Pair<AsyncTaskBase, TaskCallback> > waitList = waitQueues.get(lowestIndex);
                    if (waitList == null)
                        waitList = new ArrayList<>();

                    Pair<AsyncTaskBase, TaskCallback> taskDetails = new Pair(asyncTask, caller);
                    waitList.add(taskDetails);
                    // The put is needed when the list was created just above. For an existing list
                    // it simply stores the same list again.
                    waitQueues.put(lowestIndex, waitList);
                }
            }
        }

        return bCanRun;
    }

    /**
     * Starts a task whose database files have been locked.
     */
    private void runTask(AsyncTaskBase asyncTask, TaskCallback caller) {

        // The callback is set before the task is registered and executed, so results always go
        // through DbTaskCallback.
        asyncTask.setCallback( new DbTaskCallback<Object, Object>(asyncTask.getInstanceId()) );

        Pair<AsyncTaskBase, TaskCallback> taskRef = new Pair<>(asyncTask, caller);

        // Store the task in the running list.
        runningTasks.put(asyncTask.getInstanceId(), taskRef);

        // The task is put in runningTasks before it executes, so its callback can find the entry.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts waiting tasks for which all the the database file resources were freed.
     */
    private void startWaitingTasks() {

        // If we have any high priority tasks then execute them first.
        int highPrioritySize = highPriorityWaiting.size();
        // General waiting tasks are tried only when the high priority list is empty. A single high
        // priority task that still cannot start holds back every general queue.
        if (highPrioritySize > 0) {

            for (String queueKey : new ArrayList<>(highPriorityWaiting.keySet())) {

                Pair<AsyncTaskBase, TaskCallback> taskDetails = highPriorityWaiting.get(queueKey);

                if (taskDetails != null) {
                    // Passing false keeps a task that still cannot start in this list, rather than
                    // adding it a second time.
                    if (tryStartTask(taskDetails.first, taskDetails.second, false)) {
                        // Task has started - remove it from the waiting list.
                        highPriorityWaiting.remove(queueKey);
                    }
                }
            }
        } else if (highPrioritySize == 0) {

            for (Map.Entry<Integer, List<Pair<AsyncTaskBase, TaskCallback>>> entry : waitQueues.entrySet()) {

                List< Pair<AsyncTaskBase, TaskCallback> > taskDetailsList = entry.getValue();

                if (taskDetailsList != null) {

                    for (Pair<AsyncTaskBase, TaskCallback> taskDetails : new ArrayList<>(taskDetailsList)) {

                        if (taskDetails != null && taskDetailsList.contains(taskDetails)) {
                            if (tryStartTask(taskDetails.first, taskDetails.second, false)) {
                                // Task has started - remove it from the waiting list.
                                taskDetailsList.remove(taskDetails);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Cancels an AsyncTask by removing all the references from the pending tasks queues and the
     * running tasks list.
     */
    public void cancelTask(String instanceId)
    {

        // Check the running list.
        if (null != runningTasks) {

            // A running task releases its references before it is aborted. The waiting tasks are
            // then retried with those files freed.
            Pair<AsyncTaskBase, TaskCallback> taskRef = runningTasks.get(instanceId);
            if (null != taskRef) {

                AsyncTaskBase asyncTask = taskRef.first;

                // Iterate over all the resources that may be locked and unlock them.
                for (Map.Entry<String, Boolean> entry : ((Map<String, Boolean>) asyncTask.getRequiredDatabases()).entrySet()) {

                    String dbName = entry.getKey();
                    if ( DatabaseFile.fromFileName(dbName) != null) {

                        // Remove a reference.
                        resourceCounts[DatabaseFile.fromFileName(dbName).ordinal()]--;

                        // Reset.
                        resourceFlags[DatabaseFile.fromFileName(dbName).ordinal()] = false;
                    }
                }

                asyncTask.abort(asyncTask.getInstanceId());

                // Remove it from the running list.
                runningTasks.remove(instanceId);

                startWaitingTasks();
            }
        }

        // Check the high priority queue.
        // Remove the request from the list if it doesn't run yet.
        if (null != highPriorityWaiting) {

            Pair<AsyncTaskBase, TaskCallback> taskRef = highPriorityWaiting.get(instanceId);
            if (taskRef != null)
                highPriorityWaiting.remove(instanceId);
        }

        // Check the general waiting list.
        if (null != waitQueues) {

            // The queue key cannot be derived from the instance ID, so every queue is searched.
            for (Map.Entry<Integer, List<Pair<AsyncTaskBase, TaskCallback>>> entry : waitQueues.entrySet()) {

                List< Pair<AsyncTaskBase, TaskCallback> > taskRefs = entry.getValue();

                if (taskRefs != null) {
                    // Remove the request from the list.
                    for (Iterator<Pair<AsyncTaskBase, TaskCallback>> it = taskRefs.iterator(); it.hasNext(); ) {
                        Pair<AsyncTaskBase, TaskCallback> taskRef = it.next();
                        if (taskRef != null) {
                            if ( taskRef.first.getInstanceId().equals(instanceId) )
                                it.remove();
                        }
                    }
                }
            }
        }

        if(null != directTasks)
        {
            Pair<AsyncTaskBase, TaskCallback> task = directTasks.get(instanceId);
            if(null != task)
            {
                AsyncTaskBase asyncTask = task.first;
                if (asyncTask != null)
                    asyncTask.abort(asyncTask.getInstanceId());
                directTasks.remove(instanceId);
            }
        }

    }

    /**
     * Method to cancel all the tasks.
     */
    public void cancelAll()
    {
        logger.debug("Checking if scheduler is free.", tag);
        // Only running tasks and the two waiting lists are handled here. Entries in directTasks
        // are left as they are. Waiting tasks are not retried, because both waiting lists are
        // emptied right after.
        if(null != runningTasks) {
            {
                for (Iterator<Map.Entry<String, Pair<AsyncTaskBase, TaskCallback>>> it = runningTasks.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry<String,Pair<AsyncTaskBase, TaskCallback>> task = it.next();

                    if(null != task)
                    {
                        Pair<AsyncTaskBase, TaskCallback> runningTask = task.getValue();

                        if(null != runningTask)
                        {
                            AsyncTaskBase asyncTask = runningTask.first;
                            if (asyncTask != null) {
                                for (Map.Entry<String, Boolean> entry : ((Map<String, Boolean>) asyncTask.getRequiredDatabases()).entrySet()) {
                                    String dbName = entry.getKey();
                                    if (DatabaseFile.fromFileName(dbName) != null) {
                                        // Remove a reference.
                                        resourceCounts[DatabaseFile.fromFileName(dbName).ordinal()]--;

                                        // Reset.
                                        resourceFlags[DatabaseFile.fromFileName(dbName).ordinal()] = false;
                                    }
                                }

                                asyncTask.abort(asyncTask.getInstanceId());
                            }

                            // Remove the task from the queue
                            it.remove();
                        }
                    }
                }

                runningTasks.clear();
            }
        }

        // Cancel tasks in the high priority waiting list.
        if (null != highPriorityWaiting) {
            highPriorityWaiting.clear();
        }

        // Cancel all tasks in the general waiting list.
        if(null != waitQueues){
            waitQueues.clear();
        }
    }

    public RefreshBindingClient getMessengerWrapper () {
        return messengerWrapper;
    }

    public Messenger getMessenger () {
        return messenger;
    }

    /**
     * Checks whether any running or waiting task is an activity task that should retry.
     */
    public boolean hasPendingRetry() {

        // Only BaseActivityTask instances are asked. The first one that should retry ends the
        // search across all four collections.
        if(null != directTasks)
        {
            Pair<AsyncTaskBase, TaskCallback> task = null;
            for (Map.Entry<String,Pair<AsyncTaskBase, TaskCallback>> entry : directTasks.entrySet()) {
                task = entry.getValue();
                if(null != task) {
                    if (task.first instanceof BaseActivityTask && ((BaseActivityTask) task.first).shouldRetry()) {
                        return true;
                    }
                }
            }
        }
        if(null != runningTasks) {
            {
                Pair<AsyncTaskBase, TaskCallback> task = null;
                for (Map.Entry<String,Pair<AsyncTaskBase, TaskCallback>> entry : runningTasks.entrySet()) {
                    task = entry.getValue();
                    if(null != task)
                    {
                        if(task.first instanceof BaseActivityTask && ((BaseActivityTask)task.first).shouldRetry())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        // Check tasks in the high priority waiting list.
        if (null != highPriorityWaiting) {
            Pair<AsyncTaskBase, TaskCallback> task = null;
            for (Map.Entry<String,Pair<AsyncTaskBase, TaskCallback>> entry : highPriorityWaiting.entrySet()) {
                task = entry.getValue();
                if(null != task) {
                    if (task.first instanceof BaseActivityTask && ((BaseActivityTask) task.first).shouldRetry()) {
                        return true;
                    }
                }
            }
        }

        // Check all tasks in the general waiting list.
        if(null != waitQueues){

            for (Map.Entry<Integer, List<Pair<AsyncTaskBase, TaskCallback>>> entry : waitQueues.entrySet()) {

                List< Pair<AsyncTaskBase, TaskCallback> > taskRefs = entry.getValue();

                if (taskRefs != null) {
                    for (Iterator<Pair<AsyncTaskBase, TaskCallback>> it = taskRefs.iterator(); it.hasNext(); ) {
                        Pair<AsyncTaskBase, TaskCallback> taskRef = it.next();
                        if(null != taskRef) {
                            if( null != taskRef.first && taskRef.first instanceof BaseActivityTask
                                    && ((BaseActivityTask) taskRef.first).shouldRetry()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Online while the account service that carries the requests is bound.
     */
    public boolean isOnline() {
        return messenger != null;
    }

    public void clearMessenger () {
        messenger = null;
        messengerWrapper = null;
    }

    public String submitTask (AsyncTaskBase task, TaskCallback taskComplete) {

        // A null task schedules nothing, and the caller receives null instead of an ID.
        if (null == task)
            return null;

        // Check if the task needs binding.
        // If it does and the current session is the primary account, report result code 37 to the caller instead.
        if (task instanceof BaseActivityTask && ((BaseActivityTask)task).isBindingRequired()) {

            CredentialSession authSession = AuthRegistry.getInstance().getAccount();

            if (authSession != null && ((MailAccount)authSession).isPrimary()) {
                if (null != taskComplete) {
                    // The task is never started in this case. The caller gets result code 37 and
                    // the ID of a task that will not run.
                    taskComplete.onTaskFinished(37, null);
                }
                return task.getInstanceId();
            }
        }

        // Try starting the task; a task that cannot start yet is queued.
        tryStartTask(task, taskComplete, true);

        // The same ID is returned whether the task started or was queued. The boolean from
        // tryStartTask is not passed on.
        return task.getInstanceId();
    }

    public void setMessenger (Messenger newMessenger) {
        if (messenger != null) {

            // An equal messenger keeps the existing RefreshBindingClient. Any other value replaces
            // both the messenger and the client.
            if (messenger.equals(newMessenger)) {
                return;
            }

            messenger = null;
            messenger = newMessenger;
            messengerWrapper = null;
            messengerWrapper = new RefreshBindingClient(messenger);
        }
        else {
            messenger = newMessenger;
            messengerWrapper = new RefreshBindingClient(messenger);
        }
    }

}
