/*
 * Wraps android.util.Log behind a flag set once by initLogger, so the debug, info, warning and
 * error methods print only when the app is debuggable. Error calls also go to FlurryAgent.onError
 * whether or not the flag is set. Until initLogger runs, every call skips printing and doLog emits
 * a warning instead.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class LogWrapper {

	private final static String LOG_TAG = LogWrapper.class.getSimpleName();

	/**
	 * Null means not yet initialized, and doLog treats that as off.
	 */
	protected static Boolean bolDoLog = null;

	/**
	 * Initialize the Logger Facility. Logging is enabled only for debuggable builds.
	 * 
	 * @param ctx
	 *            the Android Application context.
	 */
	public static void initLogger(Context ctx) {
		// Set to false first so that a failure reading the application info leaves logging off
		// rather than uninitialized.
		bolDoLog = false;
		Log.i(LOG_TAG, "Instantiating logger");
		try {
			ApplicationInfo appInf = ctx.getApplicationInfo();
			bolDoLog = ((appInf.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) ? true : false;
			Log.i("LogWrapper", "bolDoLog: [" + bolDoLog + "]");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception finding doLog in metadata", e);
		}
	}

	/**
	 * @see Log.d
	 */
	public static void d(String strTag, String strMsg) {
		if (doLog()) {
			Log.d(strTag, strMsg);
		}
	}

	/**
	 * @see Log.d
	 */
	public static void d(String strTag, String strMsg, Throwable tr) {
		if (doLog()) {
			Log.d(strTag, strMsg, tr);
		}
	}

	/**
	 * @see Log.i
	 */
	public static void i(String strTag, String strMsg) {
		if (doLog()) {
			Log.i(strTag, strMsg);
		}
	}

	/**
	 * @see Log.i
	 */
	public static void i(String strTag, String strMsg, Throwable tr) {
		if (doLog()) {
			Log.i(strTag, strMsg, tr);
		}
	}

	/**
	 * @see Log.e
	 */
	public static void e(String strTag, String strMsg) {
		if (doLog()) {
			Log.e(strTag, strMsg);
		}
		// Reported outside the flag check, so errors reach Flurry in release builds too.
		FlurryAgent.onError(strTag, strMsg, "");
	}

	/**
	 * @see Log.e
	 */
	public static void e(String strTag, String strMsg, Throwable tr) {
		if (doLog()) {
			Log.e(strTag, strMsg, tr);
		}
		FlurryAgent.onError(strTag, strMsg, tr);
	}

	/**
	 * @see Log.w
	 */
	public static void w(String strTag, String strMsg) {
		if (doLog()) {
			Log.w(strTag, strMsg);
		}
	}

	/**
	 * @see Log.w
	 */
	public static void w(String strTag, String strMsg, Throwable tr) {
		if (doLog()) {
			Log.w(strTag, strMsg, tr);
		}
	}

	/**
	 * Returns false while the flag is null, logging a warning on each call, and otherwise returns
	 * the flag's value.
	 */
	protected static boolean doLog() {
		if (bolDoLog == null) {
			Log.w(LOG_TAG, "Logger was not initialized. Please call initLogger method before using LogWrapper");
			return false;
		}
		return bolDoLog;
	}
}
