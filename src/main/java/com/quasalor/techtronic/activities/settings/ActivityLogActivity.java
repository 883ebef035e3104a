/*
 * Shows a garage door's activity messages grouped under day headers, with a title bar button that
 * clears them. onCreate needs a GarageDoor extra, then requestActivityLog fetches the messages
 * through TalmeDor, keeps only this door's, trims them to the last 20, stores them in messageList
 * and rebuilds the views with setValues. The clear button deletes the door's messages, empties
 * messageList and runs setValues again, which shows the empty-state header. The callbacks move
 * view work onto the UI thread with runOnUiThread.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.util.GarageDoor;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiMessage;

import java.util.ArrayList;
import java.util.List;

public class ActivityLogActivity extends FragmentActivity {

    public static final String TAG = "ActivityLog";
    public static final String GARAGE_DOOR = "activity_log_garage_door";

    /**
     * Set once from the intent; its var name selects the messages to fetch, filter and delete.
     */
    private GarageDoor garageDoor;
    private LinearLayout containerLayout;
    /**
     * Holds the messages setValues renders; it is replaced after a fetch and cleared after a
     * delete.
     */
    private List<TiWiMessage> messageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the custom titlebar
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_activity_log);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        // The intent must carry an extras bundle; the null check handles a bundle that has no
        // GarageDoor under GARAGE_DOOR.
        garageDoor = (GarageDoor) getIntent().getExtras().getSerializable(GARAGE_DOOR);
        if (garageDoor == null) {
            finish();
            return;
        }
        // Created before the request and the listener, so setValues never reads a null list.
        messageList = new ArrayList<>();

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_nav_activity_log);

        containerLayout = (LinearLayout) findViewById(R.id.activity_log_containerLayout);

        requestActivityLog();



        ((Button) findViewById(R.id.titlebar_settings_button)).setText(getString(R.string.activity_log_clear));
        // The shared title bar button is relabelled and shown here to act as the clear control.
        findViewById(R.id.titlebar_settings_button).setVisibility(View.VISIBLE);


        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void backButtonPressed(View view) {
        onBackPressed();
    }

    public void setListeners() {
        findViewById(R.id.titlebar_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //Clear Activity Log
                // Deletes the messages for this door only. On success the local list is emptied
                // and redrawn; on failure the result is only logged and the screen is left
                // unchanged.
                TalmeDor.sharedInstance().deleteMessages(garageDoor.getVarName(), new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        if (Constants.DEBUG) Log.d(TAG, "Delete Logs success: " + response);
                        messageList.clear();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setValues();
                            }
                        });
                    }

                    @Override
                    public void failed(String response) {
                        if (Constants.DEBUG) Log.d(TAG, "Delete Log Failure: " + response);
                    }
                }, true);
            }
        });
    }

    private void requestActivityLog() {
        findViewById(R.id.activityLog_progressLayout).setVisibility(View.VISIBLE);

        // The progress layout is shown first and hidden in both callbacks before anything else
        // happens.
        TalmeDor.sharedInstance().getMessages(garageDoor.getVarName(), new ResponseObject<List<TiWiMessage>>() {
            @Override
            public void success(List<TiWiMessage> response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.activityLog_progressLayout).setVisibility(View.GONE);
                    }
                });

                if (Constants.DEBUG) Log.d(TAG, "getMessages() Response: " + response.toString());
                // Removes messages in place and steps i back after each removal, so the element
                // that moves into slot i is also checked. For example, [door, other, other, door]
                // loses both "other" entries and becomes [door, door]; this needs the response
                // list to accept removal.
                for (int i = 0; i < response.size(); i++) {
                    if (Constants.DEBUG) Log.d(TAG, "Log: " + response.get(i).getDayString());

                    //Client-side filter: keep only messages for this garage door
                    if (!response.get(i).targetVarName().equals(garageDoor.getVarName())) {
                        response.remove(i);
                        i--;
                    }
                }

                //Keep only the last 20 messages
                List<TiWiMessage> filteredResponseList = response;
                // With 25 remaining messages the sublist covers indices 5 to 24, the final 20 in
                // list order; with 20 or fewer the list is kept whole.
                int displayMessageCount = 20;
                if (response.size() > displayMessageCount) {
                    filteredResponseList = response.subList(response.size() - displayMessageCount, response.size());
                }

                // The sublist is a view backed by the response list, not a separate copy.
                messageList = filteredResponseList;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setValues();
                    }
                });
            }

            @Override
            public void failed(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.activityLog_progressLayout).setVisibility(View.GONE);
                    }
                });

                if (Constants.DEBUG) Log.d(TAG, "Failed to get activity log.");
            }
        }, true);
    }

    /**
     * Rebuilds the whole list from messageList each time, so it can run again after a fetch or a
     * clear.
     */
    private void setValues() {
        containerLayout.removeAllViews();

        // An empty list gets a single header as child 0, holding the empty text, because the
        // container was just cleared.
        if (messageList.size() == 0) {
            getLayoutInflater().inflate(R.layout.log_header_layout, containerLayout, true);
            ((TextView) containerLayout.getChildAt(0).findViewById(R.id.log_header_textValue)).setText(getString(R.string.activity_log_empty));
        }

        // Day of the previous message, used to add a header only when the day changes.
        String lastLogDayValue = "";

        for (TiWiMessage message : messageList) {
            String dayStringValue = message.getDayString();
            // Days Mon, Mon, Tue produce a Mon header, two messages, a Tue header and one message.
            if (!lastLogDayValue.equals(dayStringValue)) {
                //Add a view for the day title
                //Hide divider on previous log message if a child exists
                if (containerLayout.getChildCount() != 0) {
                    // The last child before a new header is always a message, because every header
                    // is followed by one; its divider is hidden so no line sits directly above the
                    // header.
                    containerLayout.getChildAt(containerLayout.getChildCount() - 1).findViewById(R.id.log_message_divider).setVisibility(View.GONE);
                }
                //Create new layout
                getLayoutInflater().inflate(R.layout.log_header_layout, containerLayout, true);

                ((TextView) containerLayout.getChildAt(containerLayout.getChildCount() - 1).findViewById(R.id.log_header_textValue)).setText(dayStringValue);

                lastLogDayValue = dayStringValue;
            }

            // Each row reads as the time string, a dash, then the message name.
            String messageTextValue = message.getTimeString() + " - " + message.getName();

            getLayoutInflater().inflate(R.layout.log_message_layout, containerLayout, true);

            ((TextView) containerLayout.getChildAt(containerLayout.getChildCount() - 1).findViewById(R.id.log_message_textValue)).setText(messageTextValue);
        }

        // The count is above 1 only when messages were rendered, since there is then at least one
        // header and one message. A lone empty-state header is skipped, and the last child checked
        // is always a message with a divider.
        if (containerLayout.getChildCount() > 1) {
            //Hide the bottom divider
            containerLayout.getChildAt(containerLayout.getChildCount() - 1).findViewById(R.id.log_message_divider).setVisibility(View.GONE);
        }
    }
}
