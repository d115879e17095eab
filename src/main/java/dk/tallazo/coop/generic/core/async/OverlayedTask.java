package dk.tallazo.coop.generic.core.async;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.ui.fragment.LoadingDialogFragment;

import java.util.HashSet;
import java.util.Set;

/**
 * A task that shows a loading dialog to block the user interface while the task is running.
 *
 * @param <Params>   The type of the parameter for the task call {@see AsyncTask}.
 * @param <Progress> The type of the progress for the task call {@see AsyncTask}.
 * @param <Result>   The type of the result {@see AsyncTask}.
 */
public abstract class OverlayedTask<Params, Progress, Result> extends Task<Params, Progress, Result> {

    /**
     * All overlayed tasks share one dialog fragment under this tag. It tracks the ids of its
     * attached tasks and is dismissed only when the last one detaches.
     */
    private static final String LOADING_OVERLAY = "loading_overlay";

    private final String mLoadingText;

    private LoadingDialog mProgressOverlay;

    /**
     *
     * @param id the unique identification string given to this task.
     *           It's used to specify which task a result goes to the corresponding task.
     * @param activity the activity that the task are associated to
     * @param params a var argument for this task
     */
    public OverlayedTask(final String id, final FragmentActivity activity, Params... params) {
        this(id, null, activity, params);
    }

    /**
     *
     * @param id the unique identification string given to this task.
     *           It's used to specify which task a result goes to the corresponding task.
     * @param loadingText the text to display while the task are running
     * @param activity the activity that the task are associated to
     * @param params a var argument for this task
     */
    public OverlayedTask(final String id, final String loadingText, final FragmentActivity activity, Params... params) {
        super(id, activity, params);
        mLoadingText = loadingText;
    }

    @Override
    protected void onActivityAttached() {
        // After the activity is recreated, a dialog that the fragment manager has restored is
        // kept. A new one is shown only when none exists or the existing one is being removed.
        final FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            LoadingDialog overlay = (LoadingDialog) fm.findFragmentByTag(LOADING_OVERLAY);
            if (overlay == null || overlay.isRemoving()) {
                mProgressOverlay = LoadingDialog.newInstance(mLoadingText);
                mProgressOverlay.show(fm, LOADING_OVERLAY);
            } else {
                mProgressOverlay = overlay;
            }
            mProgressOverlay.attachTask(getId());
        }
    }

    @Override
    protected void onActivityDetached() {
        // The isRemoving check avoids dismissing a dialog that is already on its way out.
        if (mProgressOverlay != null && !mProgressOverlay.isRemoving()) {
            mProgressOverlay.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        final FragmentActivity activity = (FragmentActivity) getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Joining an existing overlay lets concurrent tasks share a single dialog instead of
            // stacking several.
            LoadingDialog overlay = (LoadingDialog) fm.findFragmentByTag(LOADING_OVERLAY);
            if (overlay == null) {
                mProgressOverlay = LoadingDialog.newInstance(mLoadingText);
                mProgressOverlay.show(fm, LOADING_OVERLAY);
            } else {
                mProgressOverlay = overlay;
            }
            mProgressOverlay.attachTask(getId());
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mProgressOverlay != null) {
            // The dialog closes only when no other task id is still attached.
            if (mProgressOverlay.detachTask(getId()) == 0) {
                mProgressOverlay.dismiss();
            }
        }
        // Cleared before super, because super calls removeTask, which may start the next queued
        // task.
        mProgressOverlay = null;
        super.onPostExecute(result);
    }

    @SuppressLint("ValidFragment")
    private static class LoadingDialog extends LoadingDialogFragment {

        /**
         * This holds task ids. Because it is a set, two tasks with the same id count as one.
         */
        private Set<String> mAttachedTasks = new HashSet<>();

        public static LoadingDialog newInstance(String loadingText) {
            LoadingDialog instance = new LoadingDialog();
            Bundle args = new Bundle();
            args.putString("loading_text", loadingText);
            instance.setArguments(args);
            return instance;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            final TaskManager taskManager = CoopApplication.getInstance().getTaskManager();
            // Cancelling the dialog cancels the current task of every id attached to it.
            for (final String taskId : mAttachedTasks) {
                taskManager.cancelCurrentTask(taskId);
            }
            super.onCancel(dialog);
        }

        int attachTask(final String taskId) {
            mAttachedTasks.add(taskId);
            return mAttachedTasks.size();
        }

        int detachTask(final String taskId) {
            mAttachedTasks.remove(taskId);
            return mAttachedTasks.size();
        }
    }
}
