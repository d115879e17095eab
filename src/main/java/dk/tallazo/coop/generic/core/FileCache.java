package dk.tallazo.coop.generic.core;

import android.content.Context;
import android.util.Log;

import com.google.android.filecache.FileResponseCache;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * FileResponseCache that stores responses in the application's cache directory and decides staleness from the
 * request's Cache-Control max-age.
 */
class FileCache extends FileResponseCache {

	private final static String TAG = FileCache.class.getSimpleName();

	private static final String MAX_AGE_PREFIX = "max-age=";

	private final Context mContext;

	/**
	 * Install a file cache as the default ResponseCache.<br>
	 * If a FileCache or another ResponseCache has already been installed, nothing is changed.
	 * 
	 * @param context
	 *            The context for which to use the cache.
	 */
	public static void install(Context context) {

		// Only installs when no default ResponseCache exists, so an existing cache of another type
		// is kept and only logged as an error.
		final ResponseCache currentCache = ResponseCache.getDefault();
		if (currentCache instanceof FileCache) {
			LogWrapper.d(TAG, "Cache has already been installed.");
			return;
		}
		if (currentCache != null) {
			final Class<? extends ResponseCache> cacheClass = currentCache.getClass();
			LogWrapper.e(TAG, "Another ResponseCache has already been installed: " + cacheClass);
			return;
		}

		final FileCache filecache = new FileCache(context);
		ResponseCache.setDefault(filecache);
	}

	/**
	 * The directory where cache-files are stored.
	 * 
	 * @param context
	 *            The context for which to use the cache.
	 * @return The directory for the cache on this context.
	 */
	private static File getCacheDir(Context context) {
		final File appCache = context.getCacheDir();
		final File filecache = new File(appCache, "filecache");
		return filecache;
	}

	/**
	 * Constructs a new FileCache, storing files below the cache directory of the given context.<br>
	 */
	public FileCache(final Context context) {
		super();
		mContext = context;
	}

	private static final String TAG_CACHE_CONTROL = "cache-control";
	private static final String TAG_CACHE_CONTROL_UPPERCASE = "Cache-Control";

	@Override
	protected boolean isStale(File file, URI uri, final String requestMethod, final Map<String, List<String>> requestHeaders, final Object cookie) {

		List<String> values;

		// Map lookups are case-sensitive, so only "cache-control" and "Cache-Control" are found;
		// any other spelling counts as no header.
		values = requestHeaders.get(TAG_CACHE_CONTROL);
		LogWrapper.d(TAG, "isStale:" + requestHeaders.toString());
		if (values == null) {
			values = requestHeaders.get(TAG_CACHE_CONTROL_UPPERCASE);
			LogWrapper.e(TAG, "1(values == null)");
		}
		if (values == null) {
			LogWrapper.e(TAG, "2(values == null) ");
		}
		if (values != null) {
			for (final String entry : values) {
				// Each entry is split into its comma-separated directives, and each trimmed directive is
				// tested for max-age.
				for (final String directive : entry.split(",")) {
					final String value = directive.trim();
					if (value.startsWith(MAX_AGE_PREFIX)) {
						try {
							final int maxAgeValueLength = MAX_AGE_PREFIX.length();
							final String maxAge = value.substring(maxAgeValueLength);
							long maxAgeInSeconds = Long.parseLong(maxAge);
							// A max-age of 0 makes the cached file always stale.
							if (maxAgeInSeconds == 0) {
								LogWrapper.e(TAG, "true ( maxAge == 0L )");
								return true;
							}
							long currentMilisAtStart = System.currentTimeMillis();
							long lastModifedMilis = file.lastModified();
							// Age is truncated to whole seconds: a file written 90,500 ms ago is 90 s
							// old, still fresh for max-age=90, and stale from 91 s.
							long cacheAgeInSeconds = (currentMilisAtStart - lastModifedMilis) / 1000;
							if (cacheAgeInSeconds > maxAgeInSeconds) {
								LogWrapper.e(TAG, "true ( ageInSeconds > maxAge )");
								return true;
							}
						} catch (NumberFormatException ex) {
							// An unparsable max-age is logged and the next directive is tried.
							LogWrapper.e(TAG, "Failed to parse Cache-Control: " + value, ex);
						}
					}
				}
			}
		}
		// With no header or no usable max-age, a cached file is treated as fresh no matter its
		// age.
		Log.e(TAG, "False last");
		return false;
	}

	@Override
	public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
		return super.get(uri, requestMethod, requestHeaders);
	}

	@Override
	public CacheRequest put(URI uri, URLConnection conn) throws IOException {
		LogWrapper.d(TAG, "CacheUsedInUrlConnection:" + conn.getUseCaches());

		return super.put(uri, conn);
	}

	@Override
	protected File getFile(URI uri, String requestMethod, final Map<String, List<String>> requestHeaders, final Object cookie) {
		try {
			File cacheDir = getCacheDir(mContext);

			// File name is the hex MD5 of the URI
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(String.valueOf(uri).getBytes("UTF-8"));
			final byte digest_bytes[] = digest.digest();
			final StringBuilder stringBuilder = new StringBuilder();
			for (int index = 0; index < digest_bytes.length; index += 1) {
				// Masking with 0xff stops negative bytes from printing as "ffffff..". Bytes below
				// 0x10 give a single hex digit, so names vary in length.
				stringBuilder.append(Integer.toHexString(digest_bytes[index] & 0xff));
			}
			final String identifier = stringBuilder.toString();
			// The file is chosen by URI alone; the request method and headers do not change it.
			final File result = new File(cacheDir, identifier);
			return result;
		} catch (final NoSuchAlgorithmException e) {
			// Should never happen, since the algorithm is hard coded
			throw new RuntimeException(e);
		} catch (final UnsupportedEncodingException e) {
			// Should never happen, since the encoding is hard coded
			throw new RuntimeException(e);
		}
	}
}
