/*
 * Collects timestamped diagnostic entries for one session in memory, writes them as one JSON
 * document into a private SharedPreferences file, and later replays and deletes stored documents.
 * A caller constructs a logger, which fixes the session start time, then calls addLog any number
 * of times, then calls saveDiagnostic, which serializes through generateJson, getJsonHeader and
 * getJsonLogs. The start time is both the preference key and the logStartDate field inside the
 * JSON. That is how sendTiwiLogs finds the key to remove once the shared instance's addLog reports
 * success. The static methods work on the stored file alone and need no logger instance.
 */
package com.talmedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talmedor.models.ResponseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiwiLogger {

    private static final String TAG = "TiwiLogger";
    /**
     * Name of the SharedPreferences file that every method here reads and writes; each stored
     * entry maps a session start time to one JSON document.
     */
    private static final String LOG_HEADER = "_DIAGNOSTIC_LOG_";
    private static final String MASTER_KEY_LOG_TYPE = "logType";
    /**
     * Public because sendTiwiLogs reads this field back to recover the preference key of a stored
     * document.
     */
    public static final  String MASTER_KEY_LOG_START_DATE = "logStartDate";
    private static final String MASTER_KEY_LOG = "log";
    private static final String HEADER_KEY_CLIENT_VARNAME = "clientVarName";
    private static final String HEADER_KEY_CLIENT_TYPE = "clientType";
    private static final String HEADER_KEY_DEVICE_TYPE = "deviceType";
    private static final String HEADER_KEY_APP_VERSION = "appVersion";
    private static final String HEADER_KEY_BUILD_VERSION = "buildVersion";
    private static final String HEADER_KEY_GDO_VARNAME = "gdoVarName";
    private static final String LOG_KEY_TIMESTAMP = "timestamp";
    private static final String LOG_KEY_METHOD_NAME = "methodName";
    private static final String LOG_KEY_LOG_LEVEL = "logLevel";
    private static final String LOG_KEY_LOG_TITLE = "logTitle";
    private static final String LOG_KEY_LOG_DETAIL = "logDetail";


    private String clientVarName;
    private String gdoVarName;
    private String clientType = "";
    private String deviceType = "";
    private String appVersion = "";
    private String buildVersion = "";
    private String logType;
    /**
     * Session start in GMT, set once in the constructor and reused as the preference key in
     * saveDiagnostic.
     */
    private String startTime;
    /**
     * Entries in the order addLog was called; the list is never cleared, so each save writes every
     * entry added so far.
     */
    private ArrayList<EventLog> logs;

    public TiwiLogger(String clientVarName, String gdoVarName, String logType) {
        this.clientVarName = clientVarName;
        this.gdoVarName = gdoVarName;
        this.logType = logType;

        // Set at construction, so every save from this logger lands under the same key and a later
        // save replaces the earlier one.
        this.startTime = getCurrentTimeString();

        //mobile
        clientType = "Android";
        // Device and model are joined with a comma, and the SDK level becomes a string; both are
        // fixed here for the header.
        deviceType = android.os.Build.DEVICE + ", " + android.os.Build.MODEL;
        buildVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        appVersion = "1.2.5";

        this.logs = new ArrayList<EventLog>();
    }

    public String getClientVarName() {
        return clientVarName;
    }

    public void setClientVarName(String clientVarName) {
        this.clientVarName = clientVarName;
    }

    /**
     * Only appends in memory; nothing reaches storage until saveDiagnostic is called.
     */
    public void addLog(String methodName, String title, String detail) {
        this.logs.add(new EventLog(methodName, title, detail));
    }

    public void saveDiagnostic(Context context) {
        //store logs
        SharedPreferences settings = context.getSharedPreferences(LOG_HEADER, 0);
        SharedPreferences.Editor editor = settings.edit();

        String formatedJson = generateJson();
        // Keyed by startTime, so a second save from the same logger overwrites the first with the
        // full current list; if generateJson failed, an empty string is stored.
        editor.putString(startTime, formatedJson);

        // Commit the edits!
        editor.apply();
    }

    public void setGdoVarName(String gdoVarName) {
        this.gdoVarName = gdoVarName;
    }

    /**
     * Puts logType, logStartDate, the header object and the log array into one object; a
     * JSONException at any step leaves the result as the empty string rather than a partial
     * document.
     */
    private String generateJson() {
        JSONObject masterObject = new JSONObject();
        String finalString = "";

        try {
            masterObject.put(MASTER_KEY_LOG_TYPE, this.logType);
            masterObject.put(MASTER_KEY_LOG_START_DATE, String.valueOf(this.startTime));

            JSONObject header = getJsonHeader();
            masterObject.put("header", header);

            JSONArray jsonLogs = getJsonLogs();
            masterObject.put(MASTER_KEY_LOG, jsonLogs);

            finalString = masterObject.toString();

        } catch (JSONException e) {
            if (Constants.DEBUG) e.printStackTrace();
        }

        return finalString;
    }

    /**
     * A JSONException partway through keeps the fields already put and still returns the object.
     */
    private JSONObject getJsonHeader() {
        JSONObject header = new JSONObject();

        try {
            header.put(HEADER_KEY_CLIENT_VARNAME, clientVarName);
            header.put(HEADER_KEY_GDO_VARNAME, gdoVarName);
            header.put(HEADER_KEY_CLIENT_TYPE, clientType);
            header.put(HEADER_KEY_DEVICE_TYPE, deviceType);
            header.put(HEADER_KEY_APP_VERSION, appVersion);
            header.put(HEADER_KEY_BUILD_VERSION, buildVersion);
        } catch (JSONException e) {
            if (Constants.DEBUG) e.printStackTrace();
        }

        return header;
    }

    /**
     * One object per EventLog, in insertion order.
     */
    private JSONArray getJsonLogs() throws JSONException {
        JSONArray jsonLogs = new JSONArray();

        for(EventLog eLog : this.logs) {
            jsonLogs.put(eLog.getJsonObject());
        }

        return jsonLogs;
    }

    private String getCurrentTimeString() {
        // Gives GMT time to the millisecond with a literal Z suffix, in the shape
        // yyyy-MM-ddTHH:mm:ss.SSSZ.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date());
    }

    /**
     * Returns every value in the file as a string, whichever logger saved it; an empty file gives
     * an empty list.
     */
    public static ArrayList<String> getAllDiagnostics(Context context) {
        ArrayList<String> jsonLogs = new ArrayList<String>();

        SharedPreferences sharedPrefs = context.getSharedPreferences(LOG_HEADER, 0);

        Map<String, ?> logMap = sharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : logMap.entrySet()) {
            Object jsonLog = entry.getValue();
            jsonLogs.add(jsonLog.toString());
        }

        return jsonLogs;
    }

    /**
     * Removes one stored document by its key, which is its logStartDate value; a key that is not
     * present changes nothing.
     */
    public static void clearDiagnosticLog(Context context, String logStartData) {
        SharedPreferences settings = context.getSharedPreferences(LOG_HEADER, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Commit the edits!
        editor.remove(logStartData);
        editor.apply();
    }

    /**
     * Drops every stored document at once.
     */
    public static void clearAllDiagnostics(Context context) {
        SharedPreferences settings = context.getSharedPreferences(LOG_HEADER, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Commit the edits!
        editor.clear();
        editor.apply();
    }

    /**
     * Hands each stored document to the shared instance's addLog and deletes it only from the
     * success callback; after a failed callback the document stays for a later call.
     */
    public static void sendTiwiLogs(final Context context) {
        // Without a shared instance, nothing is read or removed.
        if (TalmeDor.sharedInstance() == null)
            return;

        ArrayList<String> diagLogs = TiwiLogger.getAllDiagnostics(context);

        for (final String diagLog : diagLogs) {
            if (Constants.DEBUG) Log.d(TAG, "Saved TiwiLog: " + diagLog);
            try {
                // A document that does not parse or lacks logStartDate throws here, is skipped,
                // and stays in storage.
                final JSONObject json = new JSONObject(diagLog);
                // Equals the preference key that saveDiagnostic used, since both come from
                // startTime.
                final String logDate = json.getString(TiwiLogger.MASTER_KEY_LOG_START_DATE);

                TalmeDor.sharedInstance().addLog(diagLog, new ResponseObject<String>() {
                    @Override
                    public void success(String result) {
                        // context and logDate are captured by the callback, so the matching entry
                        // is removed whenever success runs.
                        if (Constants.DEBUG) Log.d(TAG, "TiwiLog - addLog() - Success: " + result);
                        //remove saved log

                        TiwiLogger.clearDiagnosticLog(context, logDate);
                    }

                    @Override
                    public void failed(String message) {
                        if (Constants.DEBUG)
                            Log.d(TAG, "TiwiLog - addLog() " + logDate + " - Failure " + message);
                        //leave saved log
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-static so the constructor can call the outer getCurrentTimeString; the timestamp is
     * fixed when addLog creates the entry.
     */
    private class EventLog {
        String timestamp;
        String methodName;
        String logLevel;
        String title;
        String detail;

        EventLog(String methodName, String title, String detail) {
            this.timestamp = getCurrentTimeString();
            this.methodName = methodName;
            this.title = title;
            this.detail = detail;
        }

        /**
         * A JSONException keeps the keys already put and still returns the object.
         */
        JSONObject getJsonObject() {
            JSONObject jLog = new JSONObject();

            try {
                jLog.put(LOG_KEY_TIMESTAMP, this.timestamp);
                jLog.put(LOG_KEY_METHOD_NAME, this.methodName);
                jLog.put(LOG_KEY_LOG_LEVEL, this.logLevel);
                jLog.put(LOG_KEY_LOG_TITLE, this.title);
                jLog.put(LOG_KEY_LOG_DETAIL, this.detail);
            } catch (JSONException e) {
                if (Constants.DEBUG) e.printStackTrace();
            }

            return jLog;
        }
    }

}
