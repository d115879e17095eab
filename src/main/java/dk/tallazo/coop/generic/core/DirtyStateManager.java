package dk.tallazo.coop.generic.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This specialized manager is responsible for handling dirty or volatile state of objects. It is intended to be
 * implemented by the Application class, though it can be instantiated separately. The idea is to provide a comfortable
 * tool for determining whether objects are still valid, i.e. not dirty, since some object state can become dirty when
 * other objects change, for instance when the offer array changes the shopping list can become dirty .
 */
public final class DirtyStateManager {

    /**
     * Offers are valid across the application.
     */
    public static final int EVENT_OFFERS = 1;

    /**
     * Shopping list is valid across the application.
     */
    public static final int EVENT_SHOPPING_LIST = 2;

    /**
     * User session marks validity across the application.
     */
    public static final int EVENT_SESSION = 3;

    /**
     * Recipes contain the application's database of the online list of recipes.
     */
    public static final int EVENT_RECIPES = 4;

    /**
     * Recipe favourites contain the application's database of the online list of recipe favourites.
     */
    public static final int EVENT_RECIPE_FAVOURITES = 5;

    /**
     * Special alerts.
     */
    public static final int EVENT_SPECIAL_ALERT = 6;

    /**
     * General alerts.
     */
    public static final int EVENT_GENERAL_ALERT = 7;

    /**
     * Fallback if the application does not get its offers data.
     */
    public static final int EVENT_OFFERS_UPDATE_FAILED = 8;

    /**
     * The synchronization lock.
     */
    private final Object mLock = new Object();
    /**
     * Live callbacks are posted to the main looper, so onDirty runs on the UI thread whichever
     * thread calls touch.
     */
    private final Handler mUiHandler;
    private final SparseBooleanArray mDirtyRegistry;
    private final SparseArray<Map<String, Long>> mSubscribers;
    private final SparseArray<List<LiveDirtyStateListener>> mLiveListeners;
    private final SparseArray<Pair<String, Long>> mLastTouchedRegistry;

    /**
     * Creates a new manager instance and initializes it.
     */
    DirtyStateManager() {
        mUiHandler = new Handler(Looper.getMainLooper());
        mDirtyRegistry = new SparseBooleanArray();
        mSubscribers = new SparseArray<Map<String, Long>>();
        mLiveListeners = new SparseArray<List<LiveDirtyStateListener>>();
        mLastTouchedRegistry = new SparseArray<Pair<String, Long>>();
    }

    /**
     * Registers a subscriber for the object with the given dirt mask. The subscriber is only allowed to check for dirt
     * and not perform any modifications. Subscription uniqueness is controlled by the key. If a duplicate is detected,
     * its timestamp is reset.
     * 
     * @param event The object to register subscriber for.
     * @param subscriber The subscriber identification to check for dirt.
     */
    public void subscribe(int event, String subscriber) {
        // mLock guards the subscriber, dirty and last-touch registries; the live listener list is
        // guarded separately by locking on itself.
        synchronized (mLock) {
            Map<String, Long> subscribers = mSubscribers.get(event);

            if (subscribers == null) {
                subscribers = new HashMap<String, Long>();
                mSubscribers.put(event, subscribers);
            }

            // Subscribing again resets the last check to 0, so any existing touch by someone else
            // counts as newer.
            subscribers.put(subscriber, 0L);
        }
    }

    /**
     * Unregisters a subscriber for the object with the given dirt mask. If the object has no subscribers, it loses its
     * dirty flag.
     * 
     * @param event The object to register subscriber for.
     * @param subscriber The subscriber to remove.
     */
    public void unsubscribe(int event, String subscriber) {
        synchronized (mLock) {
            Map<String, Long> subscribers = mSubscribers.get(event);

            if (subscribers != null && subscribers.size() > 0) {
                subscribers.remove(subscriber);
            }

            // When the last subscriber leaves, the dirty flag and last touch are dropped so a
            // later subscriber never sees a stale touch.
            if (subscribers != null && subscribers.isEmpty()) {
                reset(event);
            }
        }
    }

    /**
     * Registers a live listener on the event. An event can have multiple listeners so there is no unique key to check
     * for. Listeners are notified immediately when a dirty event occurs.
     * 
     * @param event The event to register listener for.
     * @param listener The listener.
     * @see dk.tallazo.coop.generic.core.DirtyStateManager.LiveDirtyStateListener
     */
    public void registerLiveListener(int event, LiveDirtyStateListener listener) {
        synchronized (mLiveListeners) {
            List<LiveDirtyStateListener> liveListeners = mLiveListeners.get(event);

            if (liveListeners == null) {
                liveListeners = new ArrayList<LiveDirtyStateListener>();
                mLiveListeners.put(event, liveListeners);
            }

            // A listener is kept once per event, so it receives one callback per touch however
            // often it registers.
            if (!liveListeners.contains(listener)) {
                liveListeners.add(listener);
            }
        }
    }

    /**
     * Unregisters a specific live listener with the given event.
     * 
     * @param event The type of event to unregister listener for.
     * @param listener The listener to unregister.
     */
    public void unregisterLiveListener(int event, LiveDirtyStateListener listener) {
        synchronized (mLiveListeners) {
            List<LiveDirtyStateListener> liveListeners = mLiveListeners.get(event);

            if (liveListeners != null && liveListeners.size() > 0) {
                liveListeners.remove(listener);
            }

            if (liveListeners != null && liveListeners.isEmpty()) {
                // An emptied list is removed so the event has no listener entry at all.
                mLiveListeners.remove(event);
            }
        }
    }

    /**
     * Checks whether the event for the given subscriber is dirty. The way to determine this is to check whether the
     * event was touched by someone else after the subscriber last checked it.
     * 
     * @param event The object to check.
     * @param subscriber The subscriber to test for.
     * @return True if the subscriber is dirty, false if the object is clean.
     */
    public boolean isDirty(int event, String subscriber) {
        synchronized (mLock) {
            boolean isDirty = false;

            Map<String, Long> subscribers = mSubscribers.get(event);
            Pair<String, Long> lastTouch = mLastTouchedRegistry.get(event);

            if (lastTouch != null && subscribers != null && subscribers.size() > 0) {
                Long lastChecked = subscribers.get(subscriber);
                String lastToucher = lastTouch.first;
                Long lastTouched = lastTouch.second;

                // dirty only if touched by someone else since the last check
                if (!subscriber.equals(lastToucher) && lastChecked != null && lastTouched > lastChecked) {
                    // The check time advances only on a dirty result, so each touch is reported
                    // once per subscriber; the next call is false until a newer touch.
                    subscribers.put(subscriber, System.currentTimeMillis());
                    // A last touch exists only after touch has set this flag, and reset clears
                    // both together, so this is true on this path.
                    isDirty = mDirtyRegistry.get(event);
                }
            }
            return isDirty;
        }
    }

    /**
     * Marks the given object dirty. This happens by updating its timestamp to the current time.
     * 
     * @param event The object to touch.
     * @param origin Who touched the dirt.
     */
    public void touch(int event, String origin) {
        synchronized (mLock) {
            // only marked dirty when there are subscribers; live listeners are always notified
            Map<String, Long> subscribers = mSubscribers.get(event);

            // Touches with no subscribers record nothing, so a subscriber that arrives later does
            // not see earlier touches.
            if (subscribers != null && subscribers.size() > 0) {
                mDirtyRegistry.put(event, true);
                mLastTouchedRegistry.put(event, new Pair<String, Long>(origin, System.currentTimeMillis()));
            }
        }

        // Called after releasing mLock; listeners are notified even when no subscriber exists.
        notifyLiveListeners(event);
    }

    /**
     * Resets the event, including clearing its subscribers and its dirty state.
     * 
     * @param event The dirty event to reset.
     */
    private void reset(int event) {
        // Called only from unsubscribe while mLock is held.
        mDirtyRegistry.put(event, false);
        mSubscribers.remove(event);
        mLastTouchedRegistry.remove(event);
    }

    /**
     * Notifies all listeners registered for the given event on the UI thread.
     * 
     * @param event The specific event that went dirty.
     */
    private void notifyLiveListeners(final int event) {
        synchronized (mLiveListeners) {
            List<LiveDirtyStateListener> liveListeners = mLiveListeners.get(event);

            if (liveListeners != null) {
                for (final LiveDirtyStateListener listener : liveListeners) {
                    // One runnable per listener per touch, capturing the listener now, so a
                    // listener removed after posting still gets the pending call.
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDirty(event);
                        }
                    });
                }
            }
        }
    }

    /**
     * A listener for live update of changes.
     */
    public static interface LiveDirtyStateListener {

        /**
         * Called when something dirt is noticed.
         * 
         * @param event The event that went dirty.
         */
        void onDirty(int event);
    }
}
