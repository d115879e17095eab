package dk.tallazo.coop.generic;

import android.content.BroadcastReceiver;
import android.content.BroadcastReceiver.PendingResult;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The broadcast queue's part, which Robolectric leaves out: it keeps one instance of a manifest
 * receiver and hands it the pending result of each ordered broadcast before the receiver runs, so
 * two broadcasts sent back to back (the app's push registration and subscription) would share the
 * second's result. Here each broadcast's result waits its turn, as Android delivers them one by one.
 * Set for all tests in robolectric.properties.
 */
@Implements(BroadcastReceiver.class)
public class ShadowQueuedBroadcastReceiver extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver mReceiver;
    private final LinkedList<PendingResult> mQueue = new LinkedList<>();

    @Implementation
    protected void setPendingResult(PendingResult result) {
        if (result == null) {
            // The current broadcast is done.
            mQueue.poll();
        } else {
            mQueue.add(result);
        }
        ReflectionHelpers.setField(mReceiver, "mPendingResult", mQueue.peek());
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        super.onReceive(context, intent, abort);
        setPendingResult(null);
    }
}
