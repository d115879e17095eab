/*
 * Preloads a GET builder with the parameters every dMpx call carries: fixed service, controller,
 * template and content-type values, the source type, a device id, a validator computed from that
 * id, and version name and number read from string resources. Because these are added in the
 * constructor, they come first in the query, and anything the caller adds is appended after them.
 * A caller parameter with the same name does not replace a default; both are sent.
 */
package dk.tallazo.coop.generic.core.remote.request;

import android.content.Context;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.Util;

/**
 * A specific {@link GetRequestBuilder} used for dMpx server and provides
 * some basic parameters.
 *
 */
public class MpxRequestBuilder extends GetRequestBuilder {
    private static final String DEFAULT_SVC_ID = "_mobileServicePortlet";
    private static final String DEFAULT_CONTROLLER_ID = "mobileApp";
    private static final String DEFAULT_RESPONSE_TYPE = ".js";
    private static final String DEFAULT_CONTENT_TYPE = "application/json";

    public static final String PARAM_SVC_ID = "svcId";
    public static final String PARAM_CONTROLLER_ID = "controllerId";
    public static final String PARAM_METHOD_ID = "methodId";
    public static final String PARAM_RESPONSE_TYPE = "renderTpl";
    public static final String PARAM_CONTENT_TYPE = "contentType";
    public static final String PARAM_SRC_TYPE = "clientToken.srcType";
    public static final String PARAM_RQ_VALIDATOR = "clientToken.requestValidator";
    public static final String PARAM_DEVICE_ID = "clientToken.deviceID";
    public static final String PARAM_VERSION_NAME = "clientToken.versionName";
    public static final String PARAM_VERSION_NUMBER = "clientToken.versionNR";

    /** 5 for android. **/
    private static final String ANDROID_SRC_TYPE = "5";

    /**
     * Constructs new request builder for dMpx server.
     *
     * @param url
     *            Base URL for the dMpx server.
     */
    public MpxRequestBuilder(final String url, final Context context) {
        super(url);
        this.initDefaults(context);
    }

    private void initDefaults(final Context context) {
        addParameter(PARAM_SRC_TYPE, ANDROID_SRC_TYPE);
        addParameter(PARAM_SVC_ID, DEFAULT_SVC_ID);
        addParameter(PARAM_CONTROLLER_ID, DEFAULT_CONTROLLER_ID);
        addParameter(PARAM_RESPONSE_TYPE, DEFAULT_RESPONSE_TYPE);
        addParameter(PARAM_CONTENT_TYPE, DEFAULT_CONTENT_TYPE);

        // The device id is read once and used twice, so the validator is always computed from the
        // same id that is sent in the device parameter.
        String deviceId = Util.getMpxDeviceId(context);
        addParameter(PARAM_DEVICE_ID, deviceId);
        addParameter(PARAM_RQ_VALIDATOR, Util.getMpxValidator(deviceId));
        addParameter(PARAM_VERSION_NAME,
                context.getString(R.string.mpx_version_name));
        addParameter(PARAM_VERSION_NUMBER,
                context.getString(R.string.mpx_version_number));
    }
}
