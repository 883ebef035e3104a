/*
 * Process-wide store, reached through getInstance, for the user, the NVRs with their cameras, the
 * views and the fetched events. The NVR and view lists are rebuilt from JSON arrays and sorted by
 * name, and lookups scan them linearly. Event fetching sends one request per camera for a one-day
 * window and files each parsed event under its day offset and camera MAC. The caller is told once
 * every request has answered. lastEventCacheDate links successive calls, so a fetch for today
 * resumes where the previous fetch stopped.
 */
package com.mellator.smartvueapiclient.model.Beans;

import com.mellator.smartvueapiclient.model.Helpers.DateHelper;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DataCache ourInstance = new DataCache();
    public String token;

    public UserData user;
    public List<NVRData>      nvrs   = new ArrayList<>();

    public List<ViewData>     views  = new ArrayList<>();

    /**
     * Keyed first by day offset (0 is today, 1 is yesterday), then by camera MAC address.
     */
    public Map<Integer, Map<String, List<EventData>>> events  = new HashMap<>();

    /**
     * Seconds since the epoch; 0.0 until the first event fetch has been sent.
     */
    public Double lastEventCacheDate = 0.0;
    public Double startEventCacheDate = 0.0;

    public static DataCache getInstance() {
        return ourInstance;
    }

    public void addNVRsWithJSON(JSONArray array){

        // Clearing first makes the list mirror only the latest array. A malformed element stops
        // parsing there and keeps the NVRs parsed before it.
        nvrs.clear();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                NVRData nvr = new NVRData(json);
                nvrs.add(nvr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Suppress exception
        }

        // String.compareTo is case-sensitive, so a name starting with "Z" sorts before one
        // starting with "a".
        Collections.sort(nvrs, new Comparator<NVRData>() {
            @Override
            public int compare(NVRData p1, NVRData p2) {
                return p1.name.compareTo(p2.name);
            }
        });

    }


    public void addViewsWithJSON(JSONArray array){

        // Same rebuild rule as for NVRs: the list is cleared, parsing stops at the first malformed
        // element, and the result is sorted by name.
        views.clear();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ViewData view = new ViewData(json);
                views.add(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Suppress exception
        }

        Collections.sort(views, new Comparator<ViewData>() {
            @Override
            public int compare(ViewData p1, ViewData p2) {
                return p1.name.compareTo(p2.name);
            }
        });

    }


    public NVRData getNVRWithID(Integer id){

        for(NVRData nvr : nvrs) {
            // Compares unboxed values, because == on two Integer objects compares references
            // outside the small cached range. id must be non-null.
            if (nvr.id.intValue() == id.intValue()) {
                return nvr;
            }
        }

        return null;
    }

    public NVRData getNVRWithMAC(String mac){

        for(NVRData nvr : nvrs) {
            // Matches without regard to case, so "AA:BB" finds "aa:bb".
            if (nvr.mac_address.toLowerCase().compareTo(mac.toLowerCase()) == 0) {
                return nvr;
            }
        }

        return null;
    }

    /**
     * Returns a position in the name-sorted list, or null when no NVR matches. The position
     * changes whenever the list is rebuilt.
     */
    public Integer getNVRIndexWithMAC(String mac){

        Integer index = 0;

        for(NVRData nvr : nvrs) {
            if (nvr.mac_address.toLowerCase().compareTo(mac.toLowerCase()) == 0) {
                return index;
            }
            index ++;
        }

        return null;
    }

    public void removeNVRWithID(Integer id){

        Integer indexToRemove = -1;
        Integer index = 0;

        for(NVRData nvr : nvrs) {
            if (nvr.id.equals(id)) {
                indexToRemove = index;
                break;
            }
            index ++;
        }

        if(indexToRemove >= 0){
            // intValue() selects List.remove(int index). Passing the Integer would call
            // remove(Object), which searches for an equal element instead. Only the first NVR with
            // this id is removed.
            NVRData removedNVR = nvrs.remove(indexToRemove.intValue());
        }

    }

    public void refreshAllCloudCamerasView(){

        // Remove view if it is already exist ...
        for (ViewData view : views){
            // Breaking right after the remove keeps the for-each from throwing
            // ConcurrentModificationException on its next step.
            if(view.name.compareTo("All Cloud Cameras") == 0) {
                views.remove(view);
                break;
            }
        }

        // Create all cloud cameras view
        SMVMellatorHelper.createAllCloudCamerasView();


    }

    /**
     * Builds a new flat list on each call, in NVR order and then camera order. Cameras held only
     * by views are left out.
     */
    public List<CameraData> getAllAvailableCameras(){
        List<CameraData> cameras = new ArrayList<>();

        for(NVRData nvr : nvrs) {
            for(CameraData camera : nvr.cameras){
                cameras.add(camera);
            }
        }

        return cameras;
    }

    public CameraData getCameraByMac(String mac){

        List<CameraData> cameras = getAllAvailableCameras();

        for(CameraData camera : cameras) {
            // Case-sensitive, unlike getNVRWithMAC.
            if (camera.mac_address.compareTo(mac) == 0) {
                return camera;
            }
        }

        return null;
    }

    public CameraData getCameraFromId(Integer cameraId){

        // search through all cameras on nvrs
        for(NVRData nvr : nvrs){
            for(CameraData camera : nvr.cameras){
                if(camera.id.equals(cameraId)){
                    return camera;
                }
            }
        }

        // Reached only when no NVR holds the id, so an NVR's camera wins over a view's camera with
        // the same id.
        for(ViewData view : views){
            for(CameraData camera : view.cameras){
                if(camera.id.equals(cameraId)){
                    return camera;
                }
            }
        }

        // otherwise return null
        return null;
    }

    /**
     * Appends without checking for an event that is already stored. The per-day map and the
     * per-MAC list are created the first time each is needed; for example, a first event for MAC m
     * on day 0 yields events = {0: {m: [event]}}.
     */
    public void addEventForCameraMac(EventData event, String mac, Integer relativeDate){

        List<EventData> eventsFromMac = null;
        if(events.get(relativeDate) != null){
            eventsFromMac = events.get(relativeDate).get(mac);
        }

        if(eventsFromMac == null){
            eventsFromMac = new ArrayList<>();
        }

        eventsFromMac.add(event);

        Map<String, List<EventData>> relativeDateEvents = events.get(relativeDate);

        if(relativeDateEvents == null){
            relativeDateEvents = new HashMap<>();
        }

        relativeDateEvents.put(mac, eventsFromMac);

        events.put(relativeDate, relativeDateEvents);
    }

    public void cacheEventDataForRelativeDate(final Integer relativeDate, final ApiResponse callback){

        double now = (double)DateHelper.beginningOfDaySpecificTimeZone(new Date(), TimeZone.getDefault()).getTime();
        now = now / 1000; // convert ms to sec
        // With relativeDate 2 and today's local midnight at T seconds, the window starts at T -
        // 172800 and ends at T - 86400, covering the whole day two days back. For relativeDate 0
        // the window ends at T + 86400, tomorrow's midnight.
        Double startDate = now - (relativeDate * (60*60*24)); // subtract 24 hours for each relative date ago
        double requestTime = new Date().getTime() / 1000.0;

        // for today, continue from the end of the previously cached interval
        if(lastEventCacheDate != 0.0 && relativeDate == 0){
            startDate = lastEventCacheDate;
        }

        now = (double)DateHelper.beginningOfDaySpecificTimeZone(new Date(), TimeZone.getDefault()).getTime();
        now = now / 1000; // convert ms to sec
        // Subtracting relativeDate - 1 days puts the end exactly one day after the day's start.
        Double endDate = now - ((relativeDate - 1) * (60*60*24));

        String startDateString = DateHelper.getFormattedStringFromDate(startDate);
        String endDateString = DateHelper.getFormattedStringFromDate(endDate);

        // One-element arrays let the anonymous callbacks below update the counters, because
        // captured locals must be effectively final.
        final Integer[] numberOfRequests = {0};
        final Integer[] numberOfResponses = {0};
        final Integer[] numberOfFailures = {0};

        for (final NVRData nvr : nvrs) {

            for(final CameraData camera : nvr.cameras){

                numberOfRequests[0]++;

                getCameraEvents(camera, null, startDateString, endDateString, nvr.id, relativeDate, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject json) {
                        numberOfResponses[0]++;
                        // The caller is told once, when the last reply arrives. If any camera
                        // failed it gets onFailure; otherwise it gets onResponse with the reply
                        // that arrived last. With three cameras where the second fails, the third
                        // reply triggers onFailure.
                        if(numberOfResponses[0].intValue() == numberOfRequests[0].intValue() && numberOfFailures[0] > 0){
                            // All requests finished and at least one request failed
                            callback.onFailure(new Throwable("Failed to get all cameras' events"));
                            return;
                        }

                        if(numberOfResponses[0].intValue() == numberOfRequests[0].intValue()){
                            callback.onResponse(json);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        numberOfResponses[0]++;
                        numberOfFailures[0]++;
                        if(numberOfResponses[0].intValue() == numberOfRequests[0].intValue() && numberOfFailures[0] > 0){
                            // All requests finished and at least one request failed
                            callback.onFailure(t);
                            return;
                        }

                        if(numberOfResponses[0].intValue() == numberOfRequests[0].intValue()){
                            callback.onResponse(new JSONObject());
                        }

                    }
                });
            }
        }

        // Checked after the loops. With no cameras, no callback above can fire, so this is the
        // caller's only notification.
        if(numberOfRequests[0] == 0){
            // No cameras, so no events can be fetched
            callback.onFailure(new Throwable());
        }

        // Set as soon as the requests are sent, not when they finish. Taking the minimum with the
        // request time keeps a today window from being recorded as ending at tomorrow's midnight,
        // so the next call for today resumes from when this call was made.
        lastEventCacheDate = Math.min(endDate, requestTime);
    }

    /**
     * Each element of the reply's "message" array becomes an EventData tagged with the given NVR
     * id, which replaces any nvr_id in the item. It is filed under the camera's MAC and the day
     * offset. A malformed element stops the loop but keeps the events already filed, and the
     * callback still gets onResponse with the raw reply.
     */
    public void getCameraEvents(final CameraData camera, Integer eventTypeId, String startDate, String endDate, final Integer nvrId, final Integer relativeDate, final ApiResponse callback) {
        WebService.getInstance().getEvents(camera.id, startDate, endDate, eventTypeId, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    JSONArray array = json.getJSONArray("message");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);

                        EventData event = new EventData(item);
                        event.nvr_id = nvrId;
                        addEventForCameraMac(event, camera.mac_address, relativeDate);

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callback.onResponse(json);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Leaves token and the event cache dates as they are, so a later fetch for today still resumes
     * from lastEventCacheDate.
     */
    public void clearDataCache(){
        user = null;
        nvrs.clear();
        views.clear();
        events.clear();
    }

}
