package dk.tallazo.coop.generic.core.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class manages the Tasks by queueing them up per task id.
 *
 */
public final class TaskManager {

    private final static String TAG = TaskManager.class.getSimpleName();

    // To keep track on which queues belong to which activity
    private final Map<String, Set<String>> mKeyRegistry;

    // The registry that holds the queue of tasks, if there are more than one.
    // The task in the front is the running task
    private final Map<String, Queue<Task<?, ?, ?>>> mQueueRegistry;

    /**
     * Create a new instance of the TaskManger,
     * The fields mKeyRegistry and mQueueRegistry are initialised as {@see HashMap},
     */
    public TaskManager() {
        // These are plain HashMaps. Calls are expected on the main thread, where AsyncTask
        // delivers onPostExecute and onCancelled.
        mKeyRegistry = new HashMap<String, Set<String>>();
        mQueueRegistry = new HashMap<String, Queue<Task<?, ?, ?>>>();
    }

    /**
     * To be called when onDetach is called on the activity.
     *
     * @param activity The activity for the task to be detached from.
     */
    public void detachActivity(final Activity activity) {
        Set<String> taskIdSet = mKeyRegistry.get(activity.getClass().getCanonicalName());
        if (taskIdSet != null) {
            for (final String taskId : taskIdSet) {
                Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
                for (Task<?, ?, ?> task : queue) {
                    task.setActivity(null);
                }
            }
        }
    }

    /**
     * To be called when onAttach is called on the activity.
     *
     * @param activity the activity the task is to be attached to.
     */
    public void attachActivity(final Activity activity) {
        Set<String> taskIdSet = mKeyRegistry.get(activity.getClass().getCanonicalName());
        if (taskIdSet != null) {
            for (final String taskId : taskIdSet) {
                Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
                for (Task<?, ?, ?> task : queue) {
                    task.setActivity(activity);
                }
            }
        }
    }

    /**
     * Puts the task in the task manager.
     * It is executed at once if no other task with the same id is queued. Otherwise it is
     * queued if it is a queueing task, or it replaces the queued task if that one is not running.
     *
     * @param task the task to submit
     * @see #cancelCurrentTask(String)
     */
    public void submitTask(final Task<?, ?, ?> task) {
        // Insert identifier into register
        Activity activity = task.getActivity();
        // The task must still hold its activity when submitted, otherwise this line throws
        // NullPointerException.
        String registryKey = activity.getClass().getCanonicalName();
        Set<String> taskIdSet = mKeyRegistry.get(registryKey);
        if (taskIdSet == null) {
            taskIdSet = new HashSet<String>();
            mKeyRegistry.put(registryKey, taskIdSet);
        }

        String taskId = task.getId();
        Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<Task<?, ?, ?>>();
            mQueueRegistry.put(taskId, queue);
        }
        taskIdSet.add(taskId);

        // With an empty queue the task runs at once. A queueing task waits until removeTask
        // reaches it.
        if (queue.isEmpty()) {
            queue.offer(task);
            task.execute();
        } else if (task.isQueueing()) {
            queue.offer(task);
        } else if (!AsyncTask.Status.RUNNING.equals(queue.peek().getStatus())) {
            // Clear old activity
            queue.poll().setActivity(null);
            // Replace with new task
            queue.offer(task);
            // This is reached only when the head is not running. If the head is running, a
            // non-queueing task is dropped without executing.
            task.execute();
        }
    }

    /**
     * Should be called immediately right after the task has finished. So the next tasks can be
     * continue.
     *
     * @param task the task that has finished
     */
    public void removeTask(final Task<?, ?, ?> task) {
        String taskId = task.getId();
        final Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
        if (queue != null) {
            // Only the completion of the head task advances the queue. This keeps at most one task
            // per id running.
            final Task<?, ?, ?> currentTask = queue.peek();
            if (currentTask != null && task == currentTask) {
                queue.poll();
                task.setActivity(null);
                final Task<?, ?, ?> nextTask = queue.peek();
                if (nextTask != null) {
                    nextTask.execute();
                } else {
                    // Once an id's queue is empty, the id is removed from both registries.
                    cleanupRegistry(taskId);
                }
            } else {
                Log.w(TAG,
                      "Task was canceled or Queue is currpted.");
            }
        }

    }

    /**
     * This method cancels the the current running task for the given taskId.
     *
     * @param taskId the id of the task to cancel
     * @return true the task was running and cancel
     * @see Task#cancel(boolean)
     */
    public boolean cancelCurrentTask(final String taskId) {
        boolean isCanceled = false;
        Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
        if (queue != null) {
            Task<?, ?, ?> task = queue.peek();
            if (task != null) {
                // Only the head is cancelled. Its onCancelled calls removeTask, which then starts
                // the next queued task. cancel returns false if the task has already finished or
                // been cancelled.
                isCanceled = task.cancel(true);
            }
        }
        return isCanceled;
    }

    /**
     * Cancel the queue.
     *
     * @param taskId the given task id to cancel all tasks of.
     */
    public void cancelQueue(final String taskId) {
        Queue<Task<?, ?, ?>> queue = mQueueRegistry.get(taskId);
        if (queue != null) {
            // Tasks that are not running are dropped without being cancelled. A running task
            // cancelled here later finds no queue in removeTask and does nothing.
            for (Task<?, ?, ?> task = queue.poll(); task != null; task = queue.poll()) {
                AsyncTask.Status status = task.getStatus();
                if (AsyncTask.Status.RUNNING.equals(status)) {
                    task.cancel(true);
                }
                task.setActivity(null);
            }
            cleanupRegistry(taskId);
        }
    }

    private void cleanupRegistry(final String taskId) {
        mQueueRegistry.remove(taskId);
        Set<Map.Entry<String, Set<String>>> keyMapping = mKeyRegistry.entrySet();
        for (Iterator<Map.Entry<String, Set<String>>> it = keyMapping.iterator(); it.hasNext();) {
            Map.Entry<String, Set<String>> mapping = it.next();
            Set<String> keys = mapping.getValue();
            for (String key : keys) {
                if (key.equals(taskId)) {
                    // The break is required, because continuing a HashSet for-each after remove
                    // throws ConcurrentModificationException.
                    keys.remove(key);
                    break;
                }
            }
            // Drop the activity entry once it holds no more ids
            if (keys.isEmpty()) {
                it.remove();
            }
        }
    }
}
