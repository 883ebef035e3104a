/*
 * Stand-in (test host): the URL paths of the camera cloud stand-in, in one place.
 * The API paths are appended to CameraCloud.apiUrl(), as the client's Constants.baseURL() + Constants.X;
 * each name here is the Constants member it answers. "{x}" is one path segment.
 */
package standin;

final class CameraPaths {
    private CameraPaths() {}

    /** Prefix of the REST API under the server root; apiUrl() ends with it and has no trailing '/'. */
    static final String API = "/api";

    // Session and users
    static final String LOGIN = "/login";
    static final String LOGOUT = "/logout";
    static final String OAUTH = "/oauth";
    static final String REGISTER_USER = "/users";
    static final String GET_USER_BY_EMAIL = "/users/email/{email}";
    static final String CHANGE_PASSWORD = "/users/password";
    static final String START_PASSWORD_RESET = "/password-reset";
    static final String COMPLETE_PASSWORD_RESET = "/password-reset/complete";
    static final String CREATE_DEVICE = "/users/{user}/devices";

    // NVRs
    static final String GET_NVRS = "/nvrs";
    static final String GET_NVR_CAMERAS = "/nvrs/{nvr}/cameras";
    static final String NVR_TIMEZONE = "/nvrs/{nvr}/timezone";      // GET; CHANGE_TIMEZONE is the same path, PUT
    static final String IS_NVR_ONLINE = "/nvrs/{nvr}/online";
    static final String NVR_DETACH_USER = "/nvrs/{nvr}/users/{user}"; // DELETE detaches, POST attaches
    static final String NVR_CHANGE_NAME = "/nvrs/{nvr}/name";
    static final String NVR_RECORDING_SCHEDULES = "/nvrs/{nvr}/recording-schedules"; // GET list, POST create
    static final String NVR_UPDATE_RECORDING_SCHEDULE = "/nvrs/{nvr}/recording-schedules/{schedule}";
    static final String NVR_ALERTS = "/nvrs/{nvr}/alerts";          // CREATE_ALERT (POST), GET_ALL_NVR_ALERTS (GET)
    static final String DELETE_ALERT = "/nvrs/{nvr}/alerts/{alert}";
    static final String ASSOCIATE_CAMERA_TO_ALERT = "/nvrs/{nvr}/alerts/{alert}/cameras";
    static final String ASSOCIATE_USER_TO_ALERT = "/nvrs/{nvr}/alerts/{alert}/users";

    // Views and cameras
    static final String GET_VIEWS = "/views";
    static final String GET_VIEW_CAMERAS = "/views/{view}/cameras";
    static final String GET_CAMERAS = "/cameras";
    static final String GET_CAMERA_BY_MAC = "/cameras/mac/{mac}";
    static final String CAMERA_SETTINGS = "/cameras/{camera}/settings"; // GET_CAMERA_SETTINGS, CREATE_OR_UPDATE_CAMERA_SETTINGS (POST)
    static final String DO_PTZ_COMMAND = "/cameras/{camera}/ptz";
    static final String GET_CAMERA_RECORDING_STATUS = "/cameras/{camera}/recording";
    static final String CAMERA_SUSPEND_RECORDING = "/cameras/{camera}/recording/suspend";
    static final String CAMERA_RESUME_RECORDING = "/cameras/{camera}/recording/resume";
    static final String GET_HLS_LIVE_CLIP = "/cameras/{camera}/live/hls";
    static final String GET_H264_LIVE_CLIP = "/cameras/{camera}/live/h264";
    static final String GET_ARCHIVE_DAYS = "/cameras/{camera}/archive/days";
    static final String GET_CLIP_TIMES = "/cameras/{camera}/archive/clip-times";
    static final String GET_HLS_ARCHIVE_CLIP = "/cameras/{camera}/archive/hls";
    static final String GET_TS_ARCHIVE_CLIP = "/cameras/{camera}/archive/ts";
    static final String GET_H264_ARCHIVE_CLIP = "/cameras/{camera}/archive/h264";
    static final String GET_TWO_WAY_AUDIO_ENDPOINT = "/cameras/{camera}/two-way-audio";
    static final String GET_EVENTS = "/cameras/{camera}/events";     // GET list, POST create
    static final String DELETE_CAMERA_EVENT = "/cameras/{camera}/events/{event}";

    // Billing
    static final String GET_STRIPE_CUSTOMER = "/stripe/customer";
    static final String STRIPE_CUSTOMER_SOURCE = "/stripe/customer/sources";
    static final String STRIPE_CUSTOMER_DEFAULT_SOURCE = "/stripe/customer/default-source";
    static final String STRIPE_SUBSCRIPTIONS = "/stripe/subscriptions"; // STRIPE_GET_ALL_SUBSCRIPTIONS (GET), STRIPE_CREATE_SUBSCRIPTION (POST)
    static final String STRIPE_SUBSCRIPTION = "/stripe/subscriptions/{sub}"; // STRIPE_UPDATE_SUBSCRIPTION (PUT), STRIPE_CANCEL_SUBSCRIPTION (DELETE)
    static final String STRIPE_GET_SUBSCRIPTION_PLANS = "/stripe/plans";

    /** GET_ENVIRONMENT_LIST(environment) is absolute: apiUrl() + this with the environment. */
    static final String GET_ENVIRONMENT_LIST = "/environments/{env}";

    // Not under the API: absolute URLs that the server hands out, the QR page and the gateway's SSO.
    static final String MEDIA_ARCHIVE = "/media/archive/{camera}/{range}";  // raw MP4 bytes; range = <start>-<end>.mp4
    static final String MEDIA_LIVE = "/media/live/{camera}";               // raw MP4 bytes
    static final String MEDIA_TALK = "/media/talk/{camera}";               // POST A-law bytes
    static final String WEB_QR_REGISTRATION = "/web/qr-registration";      // QR_CAMERA_REGISTRATION[_HOMEVUE]
    static final String WEB_PAIR = "/web/pair";                            // the page's "camera scanned" call
    static final String SSO = "/v1/brand/account/sso";
}
