/*
 * Wraps the app's remote calls in one eagerly created singleton. Each request method builds a URL
 * from Constants.baseURL() plus a path, or takes an absolute URL. Most methods also add a
 * "session=" value read from DataCache's token and build a request body object where one is
 * needed. The resulting Retrofit call goes to handleRequest, which enqueues it and sends HTTP
 * replies through handleResponse: a success body becomes a JSONObject and an error body becomes a
 * Throwable, while transport failures go straight to the caller's ApiResponse. Binary downloads
 * take a parallel path through handleDataResponse. Calls for timezone, clip times, clips, events,
 * archive days and live streams are also kept in per-kind lists, so a matching cancel method can
 * abort them all and empty the list.
 */
package com.mellator.smartvueapiclient.model.Services;

import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.RecordingScheduleData;
import com.mellator.smartvueapiclient.model.Helpers.Constants;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.AssociateCameraToAlert;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.AssociateUserToAlert;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.ChangeNVRName;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.ChangePassword;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.ChangeTimezone;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CompleteForgotPassword;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CreateAlert;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CreateCameraSetting;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CreateDevice;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CreateEvent;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.CreateRecordingSchedule;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.Login;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.OAuth;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.PTZCommand;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.RegisterUser;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.StartForgotPassword;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.StripeCreateSubScription;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.StripeSource;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.StripeSourceID;
import com.mellator.smartvueapiclient.model.Services.RequestBodies.UpdateSubscriptionMetadata;
import com.stripe.android.model.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 WebService is the Singleton instance responsible for making API Requests.

 It contains methods using APIClient/APIInterface to execute all available requests
 to the MellaTor API defined in APIInterface.
 */

public class WebService {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same Retrofit service and cancellation lists.
     */
    private static WebService ourInstance = new WebService();

    // API Client
    private final APIInterface apiService = APIClient.getClient().create(APIInterface.class);

    public String token;

    /**
     * The constructor is private, so this shared instance is the only way to reach the request
     * methods.
     */
    public static WebService getInstance() {
        return ourInstance;
    }

    public String appID = null;
    public String environmentID = null;
    public String pushNotificationCallbackUrl = null;

    // For canceling requests
    private List<Call<ResponseBody>> arrayGetArchiveDays = new ArrayList<>();
    private List<Call<ResponseBody>> arrayGetAllBookmarks = new ArrayList<>();
    /**
     * Filled by getEvents and emptied only by cancelGetCameraEvents.
     */
    private List<Call<ResponseBody>> arrayGetCameraEvents = new ArrayList<>();
    /**
     * Filled by getClipTimes and emptied only by cancelGetClipTimes.
     */
    private List<Call<ResponseBody>> arrayGetClipTimes = new ArrayList<>();
    /**
     * Filled by getNVRTimeZone and emptied only by cancelGetNVRTimeZone.
     */
    private List<Call<ResponseBody>> arrayGetNVRTimezone = new ArrayList<>();
    /**
     * Shared by the three archive clip lookups and getArchiveVideoFromURL, so one cancelGetClips
     * call stops all of them.
     */
    private List<Call<ResponseBody>> arrayGetClips = new ArrayList<>();
    /**
     * Despite the HLS name, this list holds both HLS and H264 live requests.
     */
    private List<Call<ResponseBody>> arrayGetLiveHLSRequests = new ArrayList<>();

    // =====================================================================

    private WebService() {
    }

    /**
     * Handles an APi request's response for JSON data
     *
     * @param response APi Response to handle
     * @param callback Callback to return result via
     */

    public void handleResponse(Response<ResponseBody> response, final ApiResponse callback) {
        // Each path calls the callback once. An error body, a read failure or unparsable JSON
        // leads to onFailure; anything else leads to onResponse.
        try {

            Throwable error = null;


            // Retrofit fills errorBody only for non-2xx replies. Its text becomes the Throwable
            // message, so a 401 whose body is a JSON error object reaches onFailure with that raw
            // JSON as getMessage().
            if (response.errorBody() != null) {
                // string() reads and consumes the stream, so the body can be read only once; an
                // IOException here lands in the catch below.
                error = new Throwable(response.errorBody().string());
            } else {
                // A success with no body, as Retrofit gives for 204 and 205, is reported as
                // success with a null JSONObject, so callbacks must accept null.
                if (response.body() == null) {
                    callback.onResponse(null);
                } else {
                    // The reply must be a JSON object. A top-level array such as [1,2], or an
                    // empty string, makes the JSONObject constructor throw, and the caller gets
                    // onFailure instead of onResponse.
                    String responseData = response.body().string();
                    callback.onResponse(new JSONObject(responseData));
                }
            }

            // error is set only in the errorBody branch, so this runs only when the error text was
            // read without an IOException.
            if (error != null) {
                callback.onFailure(error);
            }

        } catch (IOException e) {
            // Both exception kinds are logged and passed on unchanged, so callers can tell a read
            // failure from a parse failure by the Throwable's type.
            e.printStackTrace();
            callback.onFailure(e);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    /**
     * Handles an APi request's response for binary data (Byte[])
     *
     * @param response APi Response to handle
     * @param callback Callback to return result via
     */

    public void handleDataResponse(Response<ResponseBody> response, ApiResponse callback) {
        // Follows the same error handling as handleResponse but never parses the body, and it
        // treats a missing body as a failure rather than a null success.
        try {

            Throwable error = null;


            if (response.errorBody() != null) {
                error = new Throwable(response.errorBody().string());
            } else {
                if (response.body() == null) {
                    // An empty success reply becomes onFailure here, so callers of a download
                    // never see onResponse without data.
                    callback.onFailure(new Throwable("No data"));
                } else {
                    // The raw bytes go under the key "data" so binary results can travel through
                    // the same JSONObject-based ApiResponse callback; callers read them back from
                    // that key.
                    JSONObject data = new JSONObject();
                    // bytes() loads the whole body into memory before the callback runs, so a
                    // large clip is held in full at once.
                    data.put("data", response.body().bytes());
                    callback.onResponse(data);
                }
            }

            if (error != null) {
                callback.onFailure(error);
            }

        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e);
        }
    }

    /**
     * Enqueues the call on Retrofit's asynchronous queue and returns at once; the result arrives
     * later through callback, never as a return value.
     */
    public void handleRequest(Call<ResponseBody> request, final ApiResponse callback) {
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Every HTTP reply lands here, including 4xx and 5xx, and handleResponse sorts it
                // into success or failure.
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when there is no HTTP reply at all, such as no network, a timeout or a
                // call cancelled by one of the cancel methods below; the Throwable is passed on as
                // is.
                callback.onFailure(t);
            }
        });
    }


    // Config

    public void getRemoteConfigFile(final ApiResponse callback) {
        // An absolute URL is used, so Constants.baseURL() is not prepended, yet the session value
        // is still sent.
        String endpoint = "https://storage.example/remote-config/RemoteConfigAndroid.json";
        // String concatenation turns a null token into the literal text session=null rather than
        // throwing, so requests made before login still go out.
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    // Authentication

    public void login(String username, String password, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.LOGIN;
        // Login, oAuth, registration and both password reset steps attach no session value and
        // rely only on what the body carries.
        Login body = new Login(username, password);
        Call<ResponseBody> request = apiService.login(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    public void logout(final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.LOGOUT;
        // The current token is sent to end the session, but this method leaves DataCache's token
        // untouched; clearing it is left to the caller.
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.postURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * Posts only the email, wrapped in an OAuth body, with no session value.
     */
    public void oAuth(String email, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.OAUTH;
        OAuth body = new OAuth(email);
        Call<ResponseBody> request = apiService.oAuth(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    public void getUserFromEmail(String email, final ApiResponse callback) {
        // The raw email becomes part of the path through GET_USER_BY_EMAIL, so any escaping of
        // special characters depends on that helper.
        String endpoint = Constants.baseURL() + Constants.GET_USER_BY_EMAIL(email);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * All four fields go into one RegisterUser body; no session value is sent, since the account
     * does not exist yet.
     */
    public void registerAccount(String firstName, String lastName, String email, String password, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.REGISTER_USER;
        RegisterUser body = new RegisterUser(firstName, lastName, email, password);
        Call<ResponseBody> request = apiService.registerUser(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * Only the new password is in the body; the session value identifies the account, and the path
     * comes from the argument-less CHANGE_PASSWORD().
     */
    public void changePassword(String newPassword, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.CHANGE_PASSWORD();
        ChangePassword body = new ChangePassword(newPassword);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.changePassword(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * First of two reset steps: this sends the email, and completePasswordReset later sends the
     * code with the new password.
     */
    public void startPasswordReset(String email, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.START_PASSWORD_RESET;
        StartForgotPassword body = new StartForgotPassword(email);
        Call<ResponseBody> request = apiService.startForgotPassword(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * Second reset step: the code and new password travel together in one body, without a session
     * value.
     */
    public void completePasswordReset(String code, String newPassword, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.COMPLETE_PASSWORD_RESET;
        CompleteForgotPassword body = new CompleteForgotPassword(code, newPassword);
        Call<ResponseBody> request = apiService.completeForgotPassword(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    // NVRs

    public void getNVRs(final ApiResponse callback) {
        // An authenticated GET whose JSON reply is passed to the callback unchanged.
        String endpoint = Constants.baseURL() + Constants.GET_NVRS;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getNVRCameras(Integer nvrId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_NVR_CAMERAS(nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The call is recorded after it is enqueued, so cancelGetNVRTimeZone can abort it. The entry
     * stays in the list even after its reply arrives, until that cancel method clears it.
     */
    public void getNVRTimeZone(Integer nvrId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.NVR_TIMEZONE(nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
        arrayGetNVRTimezone.add(request);
    }

    /**
     * An authenticated GET; the online state is whatever JSON the server returns, passed through
     * unchanged.
     */
    public void isNVROnline(Integer nvrId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.IS_NVR_ONLINE(nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * Goes through deleteURL on a path built from both ids, with no request body object.
     */
    public void detachUserFromNVR(Integer nvrId, Integer userId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.NVR_DETACH_USER(nvrId, userId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.deleteURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    // NVR Recording Schedules

    public void getRecordingSchedules(Integer nvrId, final ApiResponse callback) {
        // Reads schedules with a plain authenticated GET, unlike create and update below, which
        // send a body.
        String endpoint = Constants.baseURL() + Constants.NVR_GET_RECORDING_SCHEDULES(nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The path uses the nvrId argument while the body uses data.nvr_id; nothing here checks that
     * they match.
     */
    public void createRecordingSchedule(Integer nvrId, RecordingScheduleData data, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.NVR_CREATE_RECORDING_SCHEDULE(nvrId);
        // data must be non-null, since its fields are read directly; the same seven fields form
        // the body for both create and update.
        CreateRecordingSchedule body = new CreateRecordingSchedule(data.nvr_id, data.name, data.schedule_type_id, data.start_at, data.end_at, data.days, data.cameras);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createRecordingSchedule(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    public void updateRecordingSchedule(Integer nvrId, RecordingScheduleData data, final ApiResponse callback) {
        // Differs from create in the service method used and in data.id being added to the path,
        // which picks the schedule to change.
        String endpoint = Constants.baseURL() + Constants.NVR_UPDATE_RECORDING_SCHEDULE(nvrId, data.id);
        CreateRecordingSchedule body = new CreateRecordingSchedule(data.nvr_id, data.name, data.schedule_type_id, data.start_at, data.end_at, data.days, data.cameras);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.updateRecordingSchedule(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The new name goes in a ChangeNVRName body, with the NVR chosen by the path.
     */
    public void changeNVRName(Integer nvrId, String newName, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.NVR_CHANGE_NAME(nvrId);
        ChangeNVRName body = new ChangeNVRName(newName);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.changeNVRName(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The timezone is sent by name as given; no check of the name happens here.
     */
    public void changeNVRTimezone(Integer nvrId, String newTimeZoneName, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.CHANGE_TIMEZONE(nvrId);
        ChangeTimezone body = new ChangeTimezone(newTimeZoneName);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.changeNVRTimezone(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    // Views + Cameras

    public void getViews(final ApiResponse callback) {
        // Views, view cameras, cameras and camera settings are all plain authenticated GETs whose
        // JSON goes straight to the callback.
        String endpoint = Constants.baseURL() + Constants.GET_VIEWS;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getViewCameras(Integer view_id, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_VIEW_CAMERAS(view_id);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getCameras(final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_CAMERAS;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getCameraSettings(Integer cameraId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_CAMERA_SETTINGS(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The value is passed as Object, so its JSON form is decided when CreateCameraSetting is
     * serialized.
     */
    public void createOrUpdateCameraSettings(Integer cameraId, String settingKey, Object value, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.CREATE_OR_UPDATE_CAMERA_SETTINGS(cameraId);
        CreateCameraSetting body = new CreateCameraSetting(settingKey, value);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createOrUpdateCameraSetting(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * The camera id appears both in the path and in the PTZCommand body, and posData is passed
     * through unchanged with the two speeds.
     */
    public void doPTZCameraCommand(Integer cameraId, String command, Integer panSpeed, Integer tiltSpeed, Map<String, Object> posData, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.DO_PTZ_COMMAND(cameraId);
        PTZCommand body = new PTZCommand(cameraId, command, panSpeed, tiltSpeed, posData);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.doPTZCameraCommand(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    // Live Clips

    public void getHLSLiveClip(Integer cameraId, final ApiResponse callback) {
        // Recorded so that cancelGetLiveHLS can abort it while it is still pending.
        String endpoint = Constants.baseURL() + Constants.GET_HLS_LIVE_CLIP(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
        arrayGetLiveHLSRequests.add(request);
    }

    /**
     * Stored in the HLS list too, so cancelGetLiveHLS also aborts pending H264 live requests.
     */
    public void getH264LiveClip(Integer cameraId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_H264_LIVE_CLIP(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
        arrayGetLiveHLSRequests.add(request);
    }

    // Archived clips

    public void getArchiveDays(Integer cameraId, final ApiResponse callback) {
        // Recorded in arrayGetArchiveDays for cancelGetArchiveDays.
        String endpoint = Constants.baseURL() + Constants.GET_ARCHIVE_DAYS(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
        arrayGetArchiveDays.add(request);
    }

    public void getClipTimes(Integer cameraId, String dateValue, String timezone, Boolean isGetAllEvents, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_CLIP_TIMES(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        // The flag goes out as text, and only an explicit FALSE yields "false". For example,
        // isGetAllEvents set to null or to TRUE both give "true".
        Call<ResponseBody> request = apiService.getClipTimes(endpoint, authorization, cameraId, dateValue, timezone, Boolean.FALSE.equals(isGetAllEvents) ? "false" : "true");
        WebService.this.handleRequest(request, callback);
        arrayGetClipTimes.add(request);
    }

    /**
     * The three archive clip methods differ only in the Constants path (HLS, TS, H264); each sends
     * the same camera id and start and end strings through getArchiveClip and is recorded in
     * arrayGetClips.
     */
    public void getHLSArchiveClip(Integer cameraId, String start, String end, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_HLS_ARCHIVE_CLIP(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getArchiveClip(endpoint, authorization, cameraId, start, end);
        WebService.this.handleRequest(request, callback);
        arrayGetClips.add(request);
    }

    /**
     * Identical to getHLSArchiveClip apart from the TS path.
     */
    public void getTSArchiveClip(Integer cameraId, String start, String end, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_TS_ARCHIVE_CLIP(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getArchiveClip(endpoint, authorization, cameraId, start, end);
        WebService.this.handleRequest(request, callback);
        arrayGetClips.add(request);
    }

    /**
     * Identical to getHLSArchiveClip apart from the H264 path.
     */
    public void getH264ArchiveClip(Integer cameraId, String start, String end, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_H264_ARCHIVE_CLIP(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getArchiveClip(endpoint, authorization, cameraId, start, end);
        WebService.this.handleRequest(request, callback);
        arrayGetClips.add(request);
    }

    /**
     * Fetches raw video bytes from a full URL used as given, without the base URL, and still sends
     * the session value.
     */
    public void getArchiveVideoFromURL(String url, Boolean overrideUrl, final ApiResponse callback) {
        String endpoint = url;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        // Enqueued here instead of through handleRequest, so the reply goes to handleDataResponse
        // and arrives as bytes under the "data" key rather than as parsed JSON.
        request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                WebService.this.handleDataResponse(response, callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(t);
            }
        });
        // Shares arrayGetClips with the archive clip lookups, so cancelGetClips stops these
        // downloads as well.
        arrayGetClips.add(request);
    }

    // Two way audio

    public void getTwoWayAudioEndpoint(Integer device_id, final ApiResponse callback) {
        // Fetches, with the session value, the JSON reply for this device's two-way audio
        // endpoint.
        String endpoint = Constants.baseURL() + Constants.GET_TWO_WAY_AUDIO_ENDPOINT(device_id);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * endpoint is used verbatim as the full URL, without Constants.baseURL(). audioFile is the
     * prepared OkHttp body, sent as is, and the reply is parsed as JSON like any other.
     */
    public void sendTwoWayAudioData(String endpoint, RequestBody audioFile, final ApiResponse callback) {
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.sendTwoWayAudio(endpoint, authorization, audioFile);
        WebService.this.handleRequest(request, callback);
    }

    // Camera Recording

    public void suspendCameraRecording(Integer cameraId, final ApiResponse callback) {
        // Suspend and resume differ only in the Constants path; neither passes a request body
        // object.
        String endpoint = Constants.baseURL() + Constants.CAMERA_SUSPEND_RECORDING(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.postURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void resumeCameraRecording(Integer cameraId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.CAMERA_RESUME_RECORDING(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.postURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void createDevice(String deviceName, String deviceType, final ApiResponse callback) {
        // DataCache's user must be set, as its id is read twice, once for the path and once for
        // the body. A null user throws NullPointerException before any request is made.
        String endpoint = Constants.baseURL() + Constants.CREATE_DEVICE(DataCache.getInstance().user.id);
        CreateDevice body = new CreateDevice(deviceType, deviceName, DataCache.getInstance().user.id);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createDevice(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * A plain authenticated GET; the status JSON is passed through unchanged.
     */
    public void getCameraRecordingStatus(Integer cameraId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_CAMERA_RECORDING_STATUS(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    // Events

    public void getEvents(Integer cameraId, String start, String end, Integer count, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_EVENTS(cameraId);
        String authorization = "session=" + DataCache.getInstance().token;
        // start, end and count are handed to getEvents on the service next to the path; the call
        // is recorded for cancelGetCameraEvents.
        Call<ResponseBody> request = apiService.getEvents(endpoint, authorization, cameraId, start, end, count);
        WebService.this.handleRequest(request, callback);
        arrayGetCameraEvents.add(request);
    }

    public void createEvent(Integer cameraId, Integer nvrId, String eventName, String eventType, String eventDescription, final ApiResponse callback) {
        // Creation builds its path with the same GET_EVENTS helper that getEvents reads from; the
        // createEvent service method sets the verb.
        String endpoint = Constants.baseURL() + Constants.GET_EVENTS(cameraId);
        // The body takes nvrId after eventType, an order that differs from this method's own
        // parameters.
        CreateEvent body = new CreateEvent(cameraId, eventName, eventType, nvrId, eventDescription);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createEvent(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    public void deleteEvent(Integer cameraId, Integer eventId, final ApiResponse callback) {
        // Deletes by camera and event id together in the path, with no body.
        String endpoint = Constants.baseURL() + Constants.DELETE_CAMERA_EVENT(cameraId, eventId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.deleteURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getCameraByMacAddress(String macAddress, final ApiResponse callback) {
        // The MAC string goes into the path through GET_CAMERA_BY_MAC, so its format must match
        // what that helper expects.
        String endpoint = Constants.baseURL() + Constants.GET_CAMERA_BY_MAC(macAddress);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    // Alerts

    public void createAlert(String name, Integer nvrId, Integer alertTypeId, String mellaTorAlertId, String start, String end, Boolean active, String owners, final ApiResponse callback) {
        // nvrId is used both in the path and in the body, and owners is a single String passed
        // through as is.
        String endpoint = Constants.baseURL() + Constants.CREATE_ALERT(nvrId);
        CreateAlert body = new CreateAlert(name, nvrId, alertTypeId, mellaTorAlertId, start, end, active, owners);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createAlert(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }


    public void associateCameraToAlert(Integer alertId, Integer nvrId, Integer cameraId, final ApiResponse callback) {
        // The path takes (alertId, nvrId) here, while associateUserToAlert takes (nvrId, alertId);
        // the order must follow each Constants helper.
        String endpoint = Constants.baseURL() + Constants.ASSOCIATE_CAMERA_TO_ALERT(alertId, nvrId);
        AssociateCameraToAlert body = new AssociateCameraToAlert(alertId, nvrId, cameraId);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.associateCameraToAlert(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    public void associateUserToAlert(Integer nvrId, Integer alertId, Integer userId, Integer severity, final ApiResponse callback) {
        // Here the path order is (nvrId, alertId), the reverse of associateCameraToAlert; severity
        // travels only in the body.
        String endpoint = Constants.baseURL() + Constants.ASSOCIATE_USER_TO_ALERT(nvrId, alertId);
        AssociateUserToAlert body = new AssociateUserToAlert(nvrId, alertId, userId, severity);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.associateUserToAlert(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    /**
     * Lists the NVR's alerts with a plain authenticated GET.
     */
    public void getAllNVRAlerts(Integer nvrId, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.GET_ALL_NVR_ALERTS(nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void deleteNVRAlert(Integer id, Integer nvrId, final ApiResponse callback) {
        // The path takes the alert id first, then the NVR id.
        String endpoint = Constants.baseURL() + Constants.DELETE_ALERT(id, nvrId);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.deleteURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getStripeCustomer(final ApiResponse callback) {
        // Reads the Stripe customer through the MellaTor API with the session value, not from
        // Stripe directly.
        String endpoint = Constants.baseURL() + Constants.GET_STRIPE_CUSTOMER;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void attachStripeSource(Token source, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.STRIPE_CUSTOMER_SOURCE;
        // The Token from the Stripe Android library is wrapped in a StripeSource body and posted
        // with the session value.
        StripeSource body = new StripeSource(source);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.attachStripeSource(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    public void selectStripeDefaultSource(String source, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.STRIPE_CUSTOMER_DEFAULT_SOURCE;
        // The source is given as a String id here, unlike attachStripeSource, which takes a Token.
        StripeSourceID body = new StripeSourceID(source);

        Call<ResponseBody> request = apiService.selectDefaultSource(endpoint, body);
        WebService.this.handleRequest(request, callback);
    }

    public void createSubScription(String planId, Map<String, Object> quantitiesList, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.STRIPE_CREATE_SUBSCRIPTION;
        // The plan id and quantities map go into the body unchanged.
        StripeCreateSubScription body = new StripeCreateSubScription(planId, quantitiesList);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.createSubscription(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    public void getSubscriptionPlans(final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.STRIPE_GET_SUBSCRIPTION_PLANS;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void cancelSubscription(String subscription, final ApiResponse callback) {
        // Cancelling uses DELETE on a path built from the subscription id.
        String endpoint = Constants.baseURL() + Constants.STRIPE_CANCEL_SUBSCRIPTION(subscription);
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.deleteURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void getAllSubscriptions(final ApiResponse callback) {
        // Lists subscriptions with a plain authenticated GET.
        String endpoint = Constants.baseURL() + Constants.STRIPE_GET_ALL_SUBSCRIPTIONS;
        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.getURL(endpoint, authorization);
        WebService.this.handleRequest(request, callback);
    }

    public void updateSubscription(String subscription, Map<String, Object> quantities, final ApiResponse callback) {
        String endpoint = Constants.baseURL() + Constants.STRIPE_UPDATE_SUBSCRIPTION(subscription);
        // Only the quantities map is in the body; the subscription id travels in the path.
        UpdateSubscriptionMetadata body = new UpdateSubscriptionMetadata(quantities);

        String authorization = "session=" + DataCache.getInstance().token;
        Call<ResponseBody> request = apiService.updateSubscription(endpoint, authorization, body);
        WebService.this.handleRequest(request, callback);
    }

    // Cancel requests

    public void cancelGetNVRTimeZone() {
        // Each recorded call is cancelled, then the list is emptied so later cancels skip them. A
        // call still pending reports onFailure through handleRequest's failure branch, and a call
        // that has already finished is left with its result.
        for (Call<ResponseBody> item : arrayGetNVRTimezone) {
            item.cancel();
        }
        arrayGetNVRTimezone.clear();
    }

    /**
     * Same pattern for clip time lookups.
     */
    public void cancelGetClipTimes() {
        for (Call<ResponseBody> item : arrayGetClipTimes) {
            item.cancel();
        }
        arrayGetClipTimes.clear();
    }

    /**
     * Aborts archive clip lookups and getArchiveVideoFromURL downloads alike, since both share
     * arrayGetClips.
     */
    public void cancelGetClips() {
        for (Call<ResponseBody> item : arrayGetClips) {
            item.cancel();
        }
        arrayGetClips.clear();
    }

    /**
     * Same pattern for the event lists made by getEvents.
     */
    public void cancelGetCameraEvents() {
        for (Call<ResponseBody> item : arrayGetCameraEvents) {
            item.cancel();
        }
        arrayGetCameraEvents.clear();
    }

    /**
     * Same pattern for archive day lookups.
     */
    public void cancelGetArchiveDays() {
        for (Call<ResponseBody> item : arrayGetArchiveDays) {
            item.cancel();
        }
        arrayGetArchiveDays.clear();
    }

    /**
     * Aborts both HLS and H264 live requests, because both are stored in this list.
     */
    public void cancelGetLiveHLS() {
        for (Call<ResponseBody> item : arrayGetLiveHLSRequests) {
            item.cancel();
        }
        arrayGetLiveHLSRequests.clear();
    }
}
