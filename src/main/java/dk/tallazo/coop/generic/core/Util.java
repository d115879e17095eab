package dk.tallazo.coop.generic.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import dk.tallazo.coop.generic.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Miscellaneous static helper methods.
 */
public class Util {

    private static final String LOG_TAG = Util.class.getSimpleName();

    private static final String EMULATOR_DEVICEID = "emulator-device2";

    private static final String MPX_SECRET = "MPX_SECRET_PLACEHOLDER";

    /**
     * Upper-cases the first letter of every word and lower-cases the rest.
     *
     * @param s string to convert
     * @return the converted string
     */
    public static String fixCaseStartFromUpperOthersLower(String s) {
        // Every letter that follows a non-letter is upper-cased, and all other characters are
        // lower-cased in the default locale. lastChar starts as a space, so the first character
        // counts as a word start. For example, "hELLO wORLD-foo 3d" becomes "Hello World-Foo 3D".
        // An empty string gives an empty string, and null throws.
        StringBuilder sb = new StringBuilder(s.length());
        String lowerB = s.toLowerCase(Locale.getDefault());
        Character lastChar = ' ';
        for (int i = 0; i < lowerB.length(); i++) {
            Character ch = lowerB.charAt(i);

            if (!Character.isLetter(lastChar)) {
                sb.append(lowerB.substring(i, i + 1)
                        .toUpperCase(Locale.getDefault()));
            } else {
                sb.append(ch);
            }
            lastChar = ch;
        }
        return sb.toString();

    }

    /**
     * Builds a device id from the telephony device id, the SIM serial and the Android id.
     *
     * @param ctx android context
     * @return a UUID based on some device id's
     */
    public static UUID generateDeviceId(Context ctx) {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;

        // Concatenating with "" turns a null id into the text "null", so hashCode below never
        // throws when an id is unavailable.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                                                                    android.provider.Settings.Secure.ANDROID_ID);

        // The high 64 bits come from the Android id hash. The low 64 bits take the device id hash
        // in their upper half, OR-ed with the SIM serial hash.
        return new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                | tmSerial.hashCode());

    }

    public static String getMpxDeviceId(Context ctx) {
        String androidId = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                                                                      android.provider.Settings.Secure.ANDROID_ID);
        // A null or empty Android id falls back to one fixed constant, so every such device
        // reports the same id.
        if (TextUtils.isEmpty(androidId)) {
            androidId = EMULATOR_DEVICEID;
        }
        return androidId;
    }

    public static String getMpxValidator(String deviceId) {
        // The validator is the MD5 of the device id followed by MPX_SECRET. Changing either the
        // order or the constant changes every validator produced.
        String mpxValidator = deviceId + MPX_SECRET;

        mpxValidator = getMd5(mpxValidator);

        return mpxValidator;
    }

    /**
     * Returns 32 lower-case hex digits, or null if MD5 is unavailable. getBytes uses the platform
     * default charset, so non-ASCII input hashes according to that charset.
     */
    public static String getMd5(String toHash) {
        String hashed = null;
        try {
            // firstly get the message digest for md5 algorithm
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // compute the digest over the bytes of the input
            byte[] messageDigest = md5.digest(toHash.getBytes());

            // turn the digest into a positive number, '1' indicates that it's positive
            BigInteger number = new BigInteger(1, messageDigest);

            // transform the number to a string with radix 16 (hex)
            hashed = number.toString(16);

            // prepend leading zeros
            while (hashed.length() < 32) {
                // BigInteger drops leading zero bytes. A digest that starts with 0x0a, for
                // example, prints only 31 digits, so it is padded back to 32.
                hashed = "0" + hashed;
            }

        } catch (NoSuchAlgorithmException e) {
            LogWrapper.e(LOG_TAG, "Unable to get package info", e);
        }
        return hashed;
    }

    /**
     * Describes the Android version, the device, the app name and the app version.
     *
     * @param ctx android context
     * @return the source info string
     */
    public static String getSourceInfo(Context ctx) {
        // If app_name is not found, appname stays null and the result contains the text "null".
        // The result has the form "Android <release> <manufacturer>-<model> <app name>
        // v.<versionName>".
        String appname = null;
        Resources res = ctx.getResources();
        try {
            String packageName = ctx.getPackageName();
            appname = res.getText(res.getIdentifier("app_name", "string", packageName)).toString();
        } catch (Resources.NotFoundException e) {
            LogWrapper.e(LOG_TAG, "Obtaining app_name failed" + e);
        }

        return "Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + "-"
                + Build.MODEL + " " + appname + " v." + getVersionNumberForMpx(ctx);
    }

    private static String getVersionNumberForMpx(Context ctx) {
        // Falls back to an empty string, so the caller's text then ends in "v.".
        String version = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // the version stays empty
        }
        return version;
    }

    /**
     * Converts a LongSparseArray to a Bundle.
     *
     * @param sparse The LongSparseArray to read from
     * @return the bundle with the content
     */
    public static Bundle convertSparseToBundle(final LongSparseArray<List<Long>> sparse) {
        // Each key is the decimal text of the long id, which convertBundleToSparse parses back.
        // The lists are stored as long arrays.
        final Bundle bundle = new Bundle();
        for (int i = 0, size = sparse.size(); i < size; i++) {
            long id = sparse.keyAt(i);
            bundle.putLongArray(Long.toString(id), ArrayUtils.toArray(sparse.get(id)));
        }
        return bundle;
    }

    /**
     * Converts a Bundle to a SparseArray.
     *
     * @param bundle the Bundle to read from
     * @return the LongSparseArray with the content
     */
    public static LongSparseArray<List<Long>> convertBundleToSparse(final Bundle bundle) {
        final LongSparseArray<List<Long>> sparse = new LongSparseArray<List<Long>>();
        final Set<String> keys = bundle.keySet();
        for (String key : keys) {
            // Every key in the bundle must be a decimal long, otherwise parseLong throws
            // NumberFormatException.
            sparse.put(Long.parseLong(key), ArrayUtils.toList(bundle.getLongArray(key)));
        }
        return sparse;
    }

    /**
     * Replaces the content hold by the container with the given id by the given fragment,
     * using a fade in and fade out animation.
     *
     * @param fm        the FragmentManager
     * @param fragment  the fragment to set
     * @param containerId the container id to be used to set the fragment
     * @param tag the tag of the fragment
     */
    public static void replaceContainerWithFragment(final FragmentManager fm,
                                                    Fragment fragment,
                                                    int containerId,
                                                    String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        // Custom animations apply only to operations added after this call, so this line must stay
        // before replace.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(containerId, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit throws IllegalStateException if the activity has already saved its state.
        ft.commit();
    }

    /**
     * Starts an email activity, if there is any app that can send email.
     *
     * @param activity the activity starting the email activity
     */
    public static void sendEmailViaChooser(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(
                R.string.email_to)));

        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));

        PackageManager pm = activity.getPackageManager();
        // The activity is started only when something can handle mailto. Otherwise nothing happens
        // and nothing is reported, instead of startActivity throwing ActivityNotFoundException.
        List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        // so do we have anything that can send email?
        if (list != null && !list.isEmpty()) {
            activity.startActivity(i);
        }
    }

    /**
     * Check whether the Google Play Services is available and handle the errors.
     * If there is errors, a corresponding dialog will be shown, for the user to resolve the
     * problem.
     *
     * @param activity the activity to show the Dialog if any error are handled
     * @param requestCode to recognise the source for the activity result
     * @return true if the Play Services is available otherwise false
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity, final int requestCode) {
        boolean isGpsAvailable = true;
        // Fetch error codes from Google Play services
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                activity.getApplicationContext());

        // Only the three codes listed below show a resolution dialog. Any other error returns
        // false without any UI. The dialog's outcome arrives in onActivityResult under
        // requestCode.
        if (errorCode != ConnectionResult.SUCCESS) {
            isGpsAvailable = false;
            switch (errorCode) {

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_MISSING:
                    final Dialog resolve = GooglePlayServicesUtil.getErrorDialog(errorCode,
                                                                                 activity,
                                                                                 requestCode);
                    resolve.show();
                    break;
            }
        }
        return isGpsAvailable;
    }
}
