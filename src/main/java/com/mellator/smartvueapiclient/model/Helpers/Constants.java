/*
 * Builds the request addresses from system-property hosts and fixed paths. Paths are either
 * constants or small builders that splice ids into the string, and callers join a path to
 * baseURL() themselves. Several builders return the same path because reading and changing share
 * it, and the HTTP method tells the calls apart. The QR registration addresses are fixed when the
 * class loads, while the three host getters read their property on each call.
 */
package com.mellator.smartvueapiclient.model.Helpers;

import android.util.Log;

/**
 * Hosts and paths of the camera cloud. Every path starts with "/" and is appended to baseURL(),
 * which has no trailing slash. The hosts are settings (smartvue.api, smartvue.preview,
 * smartvue.web) with placeholder defaults.
 */
public class Constants {

    public static String baseURL() {
        // The property is read on every call, but APIClient reads it once when it builds its
        // Retrofit, so a later change does not move that client.
        return System.getProperty("smartvue.api", "https://api.camera-cloud.example/api/v1");
    }

    public static String basePreviewURL() {
        // Unlike baseURL, this default ends with a slash, so anything appended to it needs no
        // leading one.
        return System.getProperty("smartvue.preview", "https://preview.camera-cloud.example/");
    }

    static String baseWebURL() {
        // Package-private; here it only feeds the two QR registration constants.
        return System.getProperty("smartvue.web", "https://www.videoportal.example");
    }

    /**
     * Computed once when the class initialises, so setting smartvue.web afterwards does not change
     * these two.
     */
    public static final String QR_CAMERA_REGISTRATION = baseWebURL() + "/qr-registration";
    public static final String QR_CAMERA_REGISTRATION_HOMEVUE = baseWebURL() + "/qr-registration-homevue";

    /** Absolute; answers a JSON array of {"name", "environmentID"}. */
    public static String GET_ENVIRONMENT_LIST(String environment) {
        // The environment text is appended unchanged after the path.
        return baseURL() + "/environments/" + environment;
    }

    /** No environment has a Stripe publishable key here, so the answer is always null. */
    public static String getStripeIDForEnvironment(String environmentID, Boolean showLogs) {
        // Boolean.TRUE.equals treats a null showLogs as false instead of failing on unboxing.
        if (Boolean.TRUE.equals(showLogs)) {
            Log.d("Constants", "No Stripe key for environment " + environmentID);
        }
        return null;
    }

    // Session and user
    public static final String LOGIN = "/login";
    /**
     * The session paths are fixed strings that carry no ids.
     */
    public static final String LOGOUT = "/logout";
    public static final String OAUTH = "/oauth";
    public static final String REGISTER_USER = "/users";
    public static final String START_PASSWORD_RESET = "/password-reset";
    public static final String COMPLETE_PASSWORD_RESET = "/password-reset/complete";

    /**
     * The email is joined into the path exactly as given.
     */
    public static String GET_USER_BY_EMAIL(String email) { return "/users/email/" + email; }
    public static String CHANGE_PASSWORD() { return "/users/password"; }
    /**
     * Ids are joined by string concatenation, so a null Integer becomes the text null in the path;
     * the same holds for every id builder below.
     */
    public static String CREATE_DEVICE(Integer userId) { return "/users/" + userId + "/devices"; }

    // NVRs and views
    public static final String GET_NVRS = "/nvrs";
    public static final String GET_VIEWS = "/views";
    public static final String GET_CAMERAS = "/cameras";

    public static String GET_NVR_CAMERAS(Integer nvrId) { return "/nvrs/" + nvrId + "/cameras"; }
    /**
     * NVR_TIMEZONE and CHANGE_TIMEZONE give the same path, as do the schedule list and create
     * builders; the request method tells them apart.
     */
    public static String NVR_TIMEZONE(Integer nvrId) { return "/nvrs/" + nvrId + "/timezone"; }
    public static String CHANGE_TIMEZONE(Integer nvrId) { return "/nvrs/" + nvrId + "/timezone"; }
    public static String IS_NVR_ONLINE(Integer nvrId) { return "/nvrs/" + nvrId + "/online"; }
    public static String NVR_DETACH_USER(Integer nvrId, Integer userId) { return "/nvrs/" + nvrId + "/users/" + userId; }
    public static String NVR_GET_RECORDING_SCHEDULES(Integer nvrId) { return "/nvrs/" + nvrId + "/recording-schedules"; }
    public static String NVR_CREATE_RECORDING_SCHEDULE(Integer nvrId) { return "/nvrs/" + nvrId + "/recording-schedules"; }
    /**
     * For example, nvrId 3 and scheduleId 7 give /nvrs/3/recording-schedules/7.
     */
    public static String NVR_UPDATE_RECORDING_SCHEDULE(Integer nvrId, Integer scheduleId) { return "/nvrs/" + nvrId + "/recording-schedules/" + scheduleId; }
    public static String NVR_CHANGE_NAME(Integer nvrId) { return "/nvrs/" + nvrId + "/name"; }
    public static String GET_VIEW_CAMERAS(Integer viewId) { return "/views/" + viewId + "/cameras"; }

    // Cameras
    public static String GET_CAMERA_BY_MAC(String mac) { return "/cameras/mac/" + mac; }
    public static String GET_CAMERA_SETTINGS(Integer cameraId) { return "/cameras/" + cameraId + "/settings"; }
    /**
     * Same path as GET_CAMERA_SETTINGS; reading and writing settings differ only by method.
     */
    public static String CREATE_OR_UPDATE_CAMERA_SETTINGS(Integer cameraId) { return "/cameras/" + cameraId + "/settings"; }
    public static String DO_PTZ_COMMAND(Integer cameraId) { return "/cameras/" + cameraId + "/ptz"; }
    public static String GET_HLS_LIVE_CLIP(Integer cameraId) { return "/cameras/" + cameraId + "/live/hls"; }
    public static String GET_H264_LIVE_CLIP(Integer cameraId) { return "/cameras/" + cameraId + "/live/h264"; }
    /**
     * The archive builders share the /cameras/{id}/archive prefix and differ in the last segment,
     * which names the day list, the clip times or a clip format.
     */
    public static String GET_ARCHIVE_DAYS(Integer cameraId) { return "/cameras/" + cameraId + "/archive/days"; }
    public static String GET_CLIP_TIMES(Integer cameraId) { return "/cameras/" + cameraId + "/archive/clip-times"; }
    public static String GET_HLS_ARCHIVE_CLIP(Integer cameraId) { return "/cameras/" + cameraId + "/archive/hls"; }
    public static String GET_TS_ARCHIVE_CLIP(Integer cameraId) { return "/cameras/" + cameraId + "/archive/ts"; }
    public static String GET_H264_ARCHIVE_CLIP(Integer cameraId) { return "/cameras/" + cameraId + "/archive/h264"; }
    public static String GET_TWO_WAY_AUDIO_ENDPOINT(Integer cameraId) { return "/cameras/" + cameraId + "/two-way-audio"; }
    public static String GET_CAMERA_RECORDING_STATUS(Integer cameraId) { return "/cameras/" + cameraId + "/recording"; }
    public static String CAMERA_SUSPEND_RECORDING(Integer cameraId) { return "/cameras/" + cameraId + "/recording/suspend"; }
    public static String CAMERA_RESUME_RECORDING(Integer cameraId) { return "/cameras/" + cameraId + "/recording/resume"; }
    /** Lists events (GET) and creates one (POST). */
    public static String GET_EVENTS(Integer cameraId) { return "/cameras/" + cameraId + "/events"; }
    /**
     * The event id follows the camera id, so camera 5 and event 12 give /cameras/5/events/12.
     */
    public static String DELETE_CAMERA_EVENT(Integer cameraId, Integer eventId) { return "/cameras/" + cameraId + "/events/" + eventId; }

    // Alerts: every caller passes the NVR id first, then the alert id.
    public static String CREATE_ALERT(Integer nvrId) { return "/nvrs/" + nvrId + "/alerts"; }
    public static String GET_ALL_NVR_ALERTS(Integer nvrId) { return "/nvrs/" + nvrId + "/alerts"; }
    public static String DELETE_ALERT(Integer nvrId, Integer alertId) { return "/nvrs/" + nvrId + "/alerts/" + alertId; }
    public static String ASSOCIATE_CAMERA_TO_ALERT(Integer nvrId, Integer alertId) { return "/nvrs/" + nvrId + "/alerts/" + alertId + "/cameras"; }
    public static String ASSOCIATE_USER_TO_ALERT(Integer nvrId, Integer alertId) { return "/nvrs/" + nvrId + "/alerts/" + alertId + "/users"; }

    // Stripe
    public static final String GET_STRIPE_CUSTOMER = "/stripe/customer";
    public static final String STRIPE_CUSTOMER_SOURCE = "/stripe/customer/sources";
    public static final String STRIPE_CUSTOMER_DEFAULT_SOURCE = "/stripe/customer/default-source";
    public static final String STRIPE_CREATE_SUBSCRIPTION = "/stripe/subscriptions";
    /**
     * Creating and listing subscriptions share one path.
     */
    public static final String STRIPE_GET_ALL_SUBSCRIPTIONS = "/stripe/subscriptions";
    public static final String STRIPE_GET_SUBSCRIPTION_PLANS = "/stripe/plans";

    public static String STRIPE_CANCEL_SUBSCRIPTION(String subscriptionId) { return "/stripe/subscriptions/" + subscriptionId; }
    /**
     * Cancel and update also share a path; the subscription id here is a String, unlike the
     * Integer ids above.
     */
    public static String STRIPE_UPDATE_SUBSCRIPTION(String subscriptionId) { return "/stripe/subscriptions/" + subscriptionId; }

    /** notification_type_id of an alert's user: a push to the device, or a POST to the callback URL. */
    public static class NotificationTypes {
        /**
         * These are boxed Integers, so compare them with equals rather than ==.
         */
        public static final Integer PUSH = 1;
        public static final Integer POST = 2;
    }

    /** alert_type_id; 1 is motion, as for events. */
    public static class AlertTypes {
        public static final Integer MOTION = 1;
    }
}
