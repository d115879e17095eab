/*
 * Keeps a fragment subscribed to the application's DirtyStateManager for session events only while
 * started: registered in onStart, unregistered in onStop, with the listener callbacks and
 * getDirtySubscriber left to subclasses.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;

public abstract class SessionMonitoringFragment extends Fragment implements DirtyStateManager.LiveDirtyStateListener {

	private DirtyStateManager mDirtyStateManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up here so onStart and onStop always find it set.
		mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 3 is the session dirty state
		mDirtyStateManager.registerLiveListener(DirtyStateManager.EVENT_SESSION, this);
	}

	@Override
	public void onStop() {
		mDirtyStateManager.unregisterLiveListener(DirtyStateManager.EVENT_SESSION, this);
		super.onStop();
	}

	protected abstract String getDirtySubscriber();
}
