/*
 * Declares the Retrofit endpoints of the client. Every method takes its full target through @Url
 * rather than a fixed path, so callers build each URL themselves; the Retrofit instance's base URL
 * only resolves relative ones. Authenticated calls pass the session as a raw Cookie header value.
 * The request objects from RequestBodies are serialized by the Retrofit converter. Every call
 * returns an unparsed ResponseBody, leaving status checks and JSON parsing to the caller. Each
 * returned Call runs once, through execute or enqueue, and must be cloned to retry.
 */
package com.mellator.smartvueapiclient.model.Services;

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

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIInterface {

    /**
     * auth is placed verbatim as the Cookie header, so it must already be in name=value form
     * rather than a bare token.
     */
    @PUT
    Call<ResponseBody> changePassword(@Url String url, @Header("Cookie") String auth, @Body ChangePassword password);
    @PUT
    Call<ResponseBody> changeNVRTimezone(@Url String url, @Header("Cookie") String auth, @Body ChangeTimezone timezone);

    @PUT
    Call<ResponseBody> changeNVRName(@Url String url, @Header("Cookie") String auth, @Body ChangeNVRName name);

    /**
     * startForgotPassword, completeForgotPassword, login, oAuth and registerUser take no auth
     * parameter, so they send no Cookie header.
     */
    @POST
    Call<ResponseBody> startForgotPassword(@Url String url, @Body StartForgotPassword req);

    @POST
    Call<ResponseBody> completeForgotPassword(@Url String url, @Body CompleteForgotPassword req);

    @POST
    Call<ResponseBody> login(@Url String url, @Body Login login);

    @POST
    Call<ResponseBody> oAuth(@Url String url, @Body OAuth req);

    /**
     * Query values are appended as camera_id, start, end and epoch, and Retrofit omits any passed
     * as null. For example, getClipTimes(url, c, 5, s, e, null) sends only camera_id=5, start and
     * end.
     */
    @GET
    Call<ResponseBody> getClipTimes(@Url String url, @Header("Cookie") String auth, @Query("camera_id") Integer cameraID, @Query("start") String start, @Query("end") String end, @Query("epoch") String epoch);

    @GET
    Call<ResponseBody> getArchiveClip(@Url String url, @Header("Cookie") String auth, @Query("camera_id") Integer cameraID, @Query("start") String start, @Query("end") String end);

    /**
     * getURL, deleteURL and postURL are generic: only the verb and cookie are fixed, everything
     * else lives in the URL, and postURL has no body parameter.
     */
    @GET
    Call<ResponseBody> getURL(@Url String url, @Header("Cookie") String auth);

    @DELETE
    Call<ResponseBody> deleteURL(@Url String url, @Header("Cookie") String auth);

    @POST
    Call<ResponseBody> postURL(@Url String url, @Header("Cookie") String auth);

    @POST
    Call<ResponseBody> doPTZCameraCommand(@Url String url, @Header("Cookie") String auth, @Body PTZCommand body);

    /**
     * The StripeSource body carries only the token id, under the key source.
     */
    @POST
    Call<ResponseBody> attachStripeSource(@Url String url, @Header("Cookie") String auth, @Body StripeSource body);

    @POST
    Call<ResponseBody> registerUser(@Url String url, @Body RegisterUser body);

    @POST
    Call<ResponseBody> createDevice(@Url String url, @Header("Cookie") String auth, @Body CreateDevice body);

    @POST
    Call<ResponseBody> createEvent(@Url String url, @Header("Cookie") String auth, @Body CreateEvent body);

    /**
     * One POST serves both creating and updating a setting; there is no PUT variant.
     */
    @POST
    Call<ResponseBody> createOrUpdateCameraSetting(@Url String url, @Header("Cookie") String auth, @Body CreateCameraSetting body);

    @POST
    Call<ResponseBody> createAlert(@Url String url, @Header("Cookie") String auth, @Body CreateAlert body);

    @POST
    Call<ResponseBody> associateUserToAlert(@Url String url, @Header("Cookie") String auth, @Body AssociateUserToAlert body);

    @POST
    Call<ResponseBody> associateCameraToAlert(@Url String url, @Header("Cookie") String auth, @Body AssociateCameraToAlert body);

    /**
     * A null eventTypeID drops the event_type_id parameter, the same as for the other nullable
     * query values.
     */
    @GET
    Call<ResponseBody> getEvents(@Url String url, @Header("Cookie") String auth, @Query("camera_id") Integer cameraID, @Query("start") String start, @Query("end") String end, @Query("event_type_id") Integer eventTypeID);

    /**
     * createRecordingSchedule and updateRecordingSchedule share the CreateRecordingSchedule body
     * and differ only by verb and URL.
     */
    @POST
    Call<ResponseBody> createRecordingSchedule(@Url String url, @Header("Cookie") String auth, @Body CreateRecordingSchedule request);

    @PUT
    Call<ResponseBody> updateRecordingSchedule(@Url String url, @Header("Cookie") String auth, @Body CreateRecordingSchedule request);

    @POST
    Call<ResponseBody> createSubscription(@Url String url, @Header("Cookie") String auth, @Body StripeCreateSubScription req);

    @PUT
    Call<ResponseBody> updateSubscription(@Url String url, @Header("Cookie") String auth, @Body UpdateSubscriptionMetadata req);

    /**
     * Unlike the other source and subscription calls, this one takes no auth parameter and sends
     * no Cookie header.
     */
    @POST
    Call<ResponseBody> selectDefaultSource(@Url String url, @Body StripeSourceID id);

    /**
     * Takes a raw OkHttp RequestBody, so the converter is bypassed and the caller supplies both
     * the audio bytes and their media type.
     */
    @POST
    Call<ResponseBody> sendTwoWayAudio(@Url String url, @Header("Cookie") String auth, @Body RequestBody audio);

}
