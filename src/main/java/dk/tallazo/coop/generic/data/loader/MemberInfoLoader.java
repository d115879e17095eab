/*
 * Fetches the signed-in member's information on the loader's background thread. It hands that
 * information to the application singleton on the main thread through a Handler bound to the main
 * looper. The loaded value is both posted to that handler and returned as the loader's result. An
 * IOException is logged, stored in mLoadException and yields null without posting anything.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.data.MemberInfo;

import java.io.IOException;

/**
 * Loads information about authenticated user from remote server, see {@link MemberInfo}.
 */
public class MemberInfoLoader extends BaseAsyncTaskLoader<MemberInfo> {
    static final String LOG_TAG = MemberInfoLoader.class.getSimpleName();

    private final MemberInfoHandler mMemberInfoHandler = new MemberInfoHandler();

    /**
     * Constructs new instance of loader for obtaining user information.
     * @param context context instance used to obtain access token.
     */
    public MemberInfoLoader(final Context context) {
        super(context);
    }

    @Override
    public MemberInfo loadInBackground() {
        MemberInfo memberInfo = null;

        try {
            memberInfo = CoopAuthUtils.loadMemberInfo(getContext());
            // Sent whenever loadMemberInfo returns normally, including with a null result, which
            // then reaches setMemberInfo as null.
            mMemberInfoHandler.obtainMessage(MemberInfoHandler.MSG_PUBLISH_INFO, memberInfo)
                .sendToTarget();
        } catch (final IOException e) {
            LogWrapper.e(LOG_TAG, "Unable to obtain member info.", e);
            mLoadException = e;
        }

        return memberInfo;
    }

    /**
     * Static, so it holds no implicit reference to the loader, and built on the main looper so
     * handleMessage runs on the main thread whatever thread created the loader.
     */
    private static class MemberInfoHandler extends Handler {
        static final int MSG_PUBLISH_INFO = 1;

        public MemberInfoHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_PUBLISH_INFO) {
                // Update information about member stored in singleton
                CoopApplication.getInstance().setMemberInfo((MemberInfo) msg.obj);
            }
        }
    }
}
