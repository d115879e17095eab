package dk.tallazo.coop.generic.core.async;

import android.app.Activity;
import android.os.AsyncTask;

import dk.tallazo.coop.generic.core.CoopApplication;

import java.lang.ref.WeakReference;

/**
 * Wrapper for android's {@link AsyncTask}.
 * It holds a weak reference to an activity and is notified when the activity
 * is attached or detached.
 *
 * @param <Params>   The type of the parameter for the task call {@see AsyncTask}.
 * @param <Progress> The type of the progress for the task call {@see AsyncTask}.
 * @param <Result>   The type of the result {@see AsyncTask}.
 */
public abstract class Task<Params, Progress, Result> extends AsyncTask<Void, Progress, Result> {

    protected final Params[] mParams;
    protected Exception mException;
    private final String mId;
    private final CoopApplication mApplication;
    private WeakReference<Activity> mActivityRef;

    /**
     * The constructor initialise the task.
     *
     * @param id       the unique identification string given to this task.
     *                 It's used to specify which task a result goes to the corresponding task.
     * @param activity the activity that the task are associated to
     * @param params   a var argument for this task
     */
    public Task(final String id, final Activity activity, Params... params) {
        // The parameters are kept here and not passed to execute. TaskManager calls execute() with
        // no arguments.
        mParams = params;
        mId = id;
        // A weak reference keeps a running task from holding a destroyed activity in memory.
        mActivityRef = new WeakReference<Activity>(activity);
        mApplication = CoopApplication.getInstance();
    }

    @Override
    protected final Result doInBackground(Void... params) {
        // Bridges AsyncTask's varargs call to the no-argument method that subclasses implement.
        return doInBackground();
    }

    @Override
    protected void onPostExecute(Result result) {
        // Subclasses overriding this must call super. Otherwise the task stays at the head of its
        // queue and later tasks with the same id never start.
        mApplication.getTaskManager().removeTask(this);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after a cancel, so the queue advances in
        // both cases.
        mApplication.getTaskManager().removeTask(this);
    }

    /**
     * The work of the task, run on the background thread.
     *
     * @return the result by this task
     */
    protected abstract Result doInBackground();

    public String getId() {
        return mId;
    }

    /**
     * When false, a submit with the same id replaces a head task that is not running, instead of
     * waiting behind it.
     */
    protected boolean isQueueing() {
        return false;
    }

    void setActivity(final Activity activity) {
        if (activity != null) {
            mActivityRef = new WeakReference<Activity>(activity);
            onActivityAttached();
        } else {
            // The hook runs before the reference is cleared, so onActivityDetached can still reach
            // the activity.
            onActivityDetached();
            mActivityRef.clear();
        }
    }

    protected void onActivityAttached() {
        // Nothing
    }

    protected void onActivityDetached() {
        // Nothing
    }

    protected Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }
}
