/*
 * Base activity for history screens: goToEvent opens DetailCameraActivity flagged as coming from
 * the event history, with the event's NVR id, camera id and start Unix timestamp as extras.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.mellator.smartvueapiclient.model.Beans.EventData;

public class BaseHistoryActivity extends AppCompatActivity {

    public void goToEvent(EventData currentEvent) {
        Intent myIntent = new Intent(BaseHistoryActivity.this, DetailCameraActivity.class);
        myIntent.putExtra("fromEventsHistory", true);
        myIntent.putExtra("eventHistoryNVRID", currentEvent.nvr_id);
        myIntent.putExtra("eventHistoryCameraID", currentEvent.camera_id);
        myIntent.putExtra("jumpToUnixTime", currentEvent.start_at_unix_timestamp);
        BaseHistoryActivity.this.startActivity(myIntent);
    }

}
