/*
 * Fetches banners from a remote banner service on the loader's background thread and returns them
 * as a list of CoopBanner. loadInBackground builds a GET request from a URL string resource and
 * adds several parameters: banner size from resources, a category key built from the package name
 * and login state, a fixed country code, a device id, source info and a device type based on the
 * OS. It then hands the request to ServerCommunicator, which parses the reply into
 * TallazoBannerResponse. Failures never propagate: a list is always returned, empty when the call
 * fails, and only an IOException is kept in mLoadException.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.core.PageNotFoundException;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.core.async.BaseAsyncTaskLoader;
import dk.tallazo.coop.generic.core.oauth.CoopAuthUtils;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.GetRequestBuilder;
import dk.tallazo.coop.generic.core.remote.request.RequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.TallazoBannerResponse;
import dk.tallazo.coop.generic.data.CoopBanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RlzBannerLoader extends BaseAsyncTaskLoader<List<CoopBanner>> {

	static final String LOG_TAG = RlzBannerLoader.class.getSimpleName();
	/**
	 * Fixed values sent unchanged on every request from this loader.
	 */
	private static final String BANNER_SRC_TYPE_VALUE = "5";
	private static final String BANNER_COUNTRY_CODE_VALUE = "dk";
	private static final String BANNER_DATA_COUNT_VALUE = "5";

	private static final String PARAMETER_BANNER_WIDTH = "bannerWidth";
	private static final String PARAMETER_BANNER_HEIGHT = "bannerHeight";
	private static final String PARAMETER_BANNER_CATEGORY_KEYS = "categoryKeys";
	private static final String PARAMETER_BANNER_COUNTRY_CODE = "countryCode";
	private static final String PARAMETER_BANNER_DEVICEID = "deviceID";
	private static final String PARAMETER_BANNER_SOURCE_INFO = "sourceInfo";
	private static final String PARAMETER_BANNER_SRC_TYPE = "srcType";
	private static final String PARAMETER_BANNER_DATA_COUNT = "data.count";
	private static final String PARAMETER_BANNER_DEVICE_TYPE = "deviceType";
	private static final String PLATFORM = "Android";

	public RlzBannerLoader(Context context) {
		super(context);
	}

	@Override
	public List<CoopBanner> loadInBackground() {
		Context context = getContext();
		Resources res = context.getResources();
		// Created before anything else, so every exit path returns a non-null list.
		List<CoopBanner> coopBanners = new ArrayList<CoopBanner>();
		String packageName = context.getPackageName();
		RequestBuilder requestBuilder = new GetRequestBuilder(
				getContext().getResources().getString(R.string.rlz_banner_url));
		requestBuilder.addParameter(PARAMETER_BANNER_WIDTH,
				res.getString(R.string.tallazo_banner_width));
		requestBuilder.addParameter(PARAMETER_BANNER_HEIGHT,
				res.getString(R.string.tallazo_banner_height));
		// The category key is the package name, with .member appended when the user is logged in;
		// for package a.b that gives a.b for guests and a.b.member for members.
		String categoryKeysValue = packageName;
		if (CoopAuthUtils.isAuthenticated()) {
			categoryKeysValue = String.format("%s.member", packageName);
		}
		requestBuilder.addParameter(PARAMETER_BANNER_CATEGORY_KEYS,
				categoryKeysValue);
		requestBuilder.addParameter(PARAMETER_BANNER_COUNTRY_CODE,
				BANNER_COUNTRY_CODE_VALUE);
		requestBuilder.addParameter(PARAMETER_BANNER_DEVICEID, Util
				.generateDeviceId(context).toString());
		requestBuilder.addParameter(PARAMETER_BANNER_SOURCE_INFO,
				Util.getSourceInfo(context));
		requestBuilder.addParameter(PARAMETER_BANNER_SRC_TYPE,
				BANNER_SRC_TYPE_VALUE);
		requestBuilder.addParameter(PARAMETER_BANNER_DATA_COUNT,
				BANNER_DATA_COUNT_VALUE);
		// The device type joins the literal Android with the OS release, with dots turned into
		// commas, so release 4.4.2 is sent as Android4,4,2.
		requestBuilder.addParameter(PARAMETER_BANNER_DEVICE_TYPE, "Android"
				+ Build.VERSION.RELEASE.replace('.', ','));
		try {
			TallazoBannerResponse response = ServerCommunicator.doRemoteCall(
					requestBuilder.getHttpRequest(),
					TallazoBannerResponse.class);
			// Banners are added in the order the response's collection yields them.
			coopBanners.addAll(response.getBanners());
		} catch (PageNotFoundException e) {
			// no banners available, e.g. while the banner engine is under
			// maintenance
			LogWrapper
					.w(LOG_TAG,
							"Banner Engine is under maintenance or there are no active banner campaigns on the server.",
							e);
		} catch (IOException e) {
			// Other I/O or parsing failures are logged as errors and stored in mLoadException. The
			// maintenance case above leaves that field unset, so a failed load can be told apart
			// from an empty one even though both return an empty list.
			LogWrapper.e(LOG_TAG,
					"Unable to retrieve banner data or can't process it.", e);
			mLoadException = e;
		}
		return coopBanners;
	}
}
