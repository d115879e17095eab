/*
 * Ties the fragment's lifecycle to the shared DirtyStateManager. It subscribes in onCreate, checks
 * the dirty flag in onStart and calls onDirty if it is set, and unsubscribes in onDestroy.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.DirtyStateManager;

/**
 * A sticky list fragment that can receive dirty state events.
 */
public abstract class DirtyStickyListFragment extends StickyListHeadersFragment {
	/**
	 * Subclasses must return the same event and subscriber on every call, because subscribe,
	 * isDirty and unsubscribe all key on this pair.
	 */
	protected abstract int getDirtyEvent();
	protected abstract String getDirtySubscriber();
	protected abstract void onDirty();
	
	private DirtyStateManager mDirtyStateManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDirtyStateManager = CoopApplication.getInstance().getDirtyStateManager();
		mDirtyStateManager.subscribe(getDirtyEvent(), getDirtySubscriber());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (mDirtyStateManager.isDirty(getDirtyEvent(), getDirtySubscriber())) {
			onDirty();
		}
	}

	@Override
	public void onDestroy() {
		mDirtyStateManager.unsubscribe(getDirtyEvent(), getDirtySubscriber());
		
		super.onDestroy();
	}
}
