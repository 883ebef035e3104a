/*
 * Shows one day's events from the shared DataCache as a list, newest first. onCreate reads the
 * "relativeDate" extra and calls sortDataForRelativeDate. That method flattens the cached events
 * for the day, sorts them by start timestamp and stores them in eventData under that day, then
 * tells the adapter to redraw. The inner adapter reads eventData for the current relativeDate
 * field. Each row shows a type-dependent title, icon and colour, the camera or NVR name, the start
 * time in device and NVR time zones, and the elapsed time. getDataForRelativeDate asks the cache
 * to fetch a missing day first and re-sorts whether or not that fetch succeeds.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.EventData;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventHistoryDatedActivity extends BaseHistoryActivity {

    ListView listEventHistory;
    SwipeRefreshLayout swipeContainer;

    List<EventData> trueData = new ArrayList<>();
    /**
     * Sorted events keyed by relative date; the adapter only reads the entry for the relativeDate
     * field.
     */
    Map<Integer,List<EventData>> eventData = new HashMap<>();

    /**
     * Day currently shown; getView and getCount read this field, not the argument passed to
     * sortDataForRelativeDate.
     */
    Integer relativeDate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_history_dated);

        // Must run before the sort below, because sortDataForRelativeDate calls the list's adapter
        // and would throw on a null listEventHistory.
        linkViewProperties();

        // Falls back to 0 when the launching intent carries no such extra.
        relativeDate = getIntent().getIntExtra("relativeDate",0);

        // Reads only what DataCache already holds, with no API fetch; an uncached day ends up as
        // an empty list.
        sortDataForRelativeDate(relativeDate,true);
    }

    void linkViewProperties() {
        this.listEventHistory = (ListView) findViewById(R.id.listEventHistory);
        // As an inner class, the adapter reads this activity's eventData and relativeDate
        // directly.
        this.listEventHistory.setAdapter(new EventHistoryDatedAdapter(getBaseContext()));

        this.swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });
    }

    /**
     * Given a relativeDate (-1, 0, 1, etc...), load the cached data for it. Fetch from API and store first if necessary.
     * */
    void getDataForRelativeDate(final Integer relativeDate, final Boolean setNextDate) {
        // A null entry means the cache has nothing for that day yet.
        if (DataCache.getInstance().events.get(relativeDate) == null) {
            DataCache.getInstance().cacheEventDataForRelativeDate(relativeDate, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    // The response body is not read here; the list is rebuilt from whatever
                    // DataCache now holds.
                    sortDataForRelativeDate(relativeDate,setNextDate);
                }

                @Override
                public void onFailure(Throwable error) {
                    // Failure takes the same path, so the list shows any events already cached, or
                    // none.
                    sortDataForRelativeDate(relativeDate,setNextDate);
                }
            });
        } else {
            sortDataForRelativeDate(relativeDate,setNextDate);
        }
    }

    /**
     * Given a relativeDate (-1, 0, 1, etc...), collect all the cached events for it, sort them newest first
     * and refresh the list.
     * */
    void sortDataForRelativeDate(final Integer relativeDate, Boolean setNextDate) {
        // Cache layout is relative date, then string key (iterated as hours), then that key's
        // events.
        Map<Integer, Map<String,List<EventData>>> cache = DataCache.getInstance().events;
        List<EventData> data = new ArrayList<>();
        if (cache.get(relativeDate) != null) {
            // Map iteration order does not matter because the sort below fixes the final order.
            for (String hour : cache.get(relativeDate).keySet()) {
                for (EventData event : cache.get(relativeDate).get(hour)) {
                    data.add(event);
                }
            }

            Collections.sort(data, new Comparator<EventData>() {
                @Override
                public int compare(EventData event1, EventData event2)
                {
                    // Arguments are reversed to sort descending: with timestamps 100 and 200, the
                    // event at 200 comes first.
                    return event2.start_at_unix_timestamp.compareTo(event1.start_at_unix_timestamp);
                }
            });
        }

        // An empty list is stored when the day is missing from the cache, so getCount returns 0.
        eventData.put(relativeDate,data);

        ((EventHistoryDatedAdapter)listEventHistory.getAdapter()).notifyDataSetChanged();
        // Forces existing row views to rebind as well as redraw after the data change.
        listEventHistory.invalidateViews();
        listEventHistory.invalidate();
    }

    public class EventHistoryDatedAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public EventHistoryDatedAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Holds the row's subviews so a recycled row skips repeated findViewById lookups.
         */
        class ViewHolder {
            ImageView imgIcon;
            CardView cardView;

            TextView lblTitle;
            TextView lblCamera;

            TextView lblDate;
            TextView lblRelativeDate;
            TextView lblTimeago;

            ImageButton btnGoToEvent;
            Button btnSeeMore;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and tags a new holder only when no recycled row is available; otherwise the
            // holder comes from the tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.history_cell, parent, false);

                holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);

                holder.cardView = (CardView) convertView.findViewById(R.id.cardView);

                holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
                holder.lblCamera = (TextView) convertView.findViewById(R.id.lblCamera);
                holder.lblDate = (TextView) convertView.findViewById(R.id.lblDate);

                holder.lblRelativeDate = (TextView) convertView.findViewById(R.id.lblRelativeDate);
                holder.lblTimeago = (TextView) convertView.findViewById(R.id.lblTimeAgo);

                holder.btnGoToEvent = (ImageButton) convertView.findViewById(R.id.btnGoToEvent);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position indexes the sorted list for the shown day; getView is only reached when
            // getCount is above 0, so the entry exists.
            EventData event = eventData.get(relativeDate).get(position);

            configureViewHolderWithEvent(holder,event);

            return convertView;
        }

        void configureViewHolderWithEvent(ViewHolder holder, final EventData event) {

            // Type 8 is shown as a bookmark; type 1 and every other id share the motion look.
            switch (event.event_type_id) {
                case 1: {
                    holder.lblTitle.setText("Motion detected!");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.motioneventicon));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12LightBlue));
                    break;
                }
                case 8: {
                    holder.lblTitle.setText("Bookmark");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12DarkestBlue));
                    break;
                }
                default: {
                    holder.lblTitle.setText("Motion detected!");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.motioneventicon));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12LightBlue));
                    break;
                }
            }

            //format the timestamp!
            holder.lblCamera.setText(event.start_at);

            // Both helpers parse the same start_at string independently and each falls back to
            // "N/A" on its own labels.
            formatDate(event.start_at,holder,event);
            getRelativeTime(event.start_at,holder,event);

            NVRData nvr = DataCache.getInstance().getNVRWithID(event.nvr_id);
            CameraData camera = DataCache.getInstance().getCameraFromId(event.camera_id);
            // A camera name takes precedence over the NVR name; "N/A" is used only when neither id
            // is found in the cache.
            if (camera != null) {
                holder.lblCamera.setText(camera.name);
            } else if (nvr != null) {
                holder.lblCamera.setText(nvr.name);
            } else {
                holder.lblCamera.setText("N/A");
            }

            holder.btnGoToEvent.setImageDrawable(getResources().getDrawable(R.drawable.nextarrowbluenoborder));
            // A new listener is set on every bind so a recycled row opens the event it now shows.
            holder.btnGoToEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToEvent(event);
                }
            });
        }

        void formatDate(String timeString, ViewHolder holder, EventData event) {
            //"Wed, 27 Sep 2017 12:50:47 UTC"
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
            // Locale.US keeps English day and month names parseable on any device locale; for
            // parsing, the zone pattern also accepts a zone name such as "UTC".
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date eventDate = null;
            try {
                eventDate = sdf.parse(timeString);
            } catch (ParseException e) {
                e.printStackTrace();
                // A parse failure blanks both time labels and returns before any formatting.
                holder.lblDate.setText("N/A");
                holder.lblRelativeDate.setText("N/A");
                return;
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm:ss a");
            // Renders the instant in the device zone on a 12-hour clock, e.g. 12:50:47 UTC on a
            // UTC+2 device gives "02:50:47 PM".
            outputFormat.setTimeZone(TimeZone.getDefault());
            String usersDate = outputFormat.format(eventDate);
            holder.lblDate.setText("Your time: " + usersDate);

            NVRData nvr = DataCache.getInstance().getNVRWithID(event.nvr_id);
            if (nvr == null) {
                holder.lblRelativeDate.setText("N/A");
            } else {
                // The "(z)" suffix appends the zone's short name so camera time is distinguishable
                // from device time.
                SimpleDateFormat cameraDateFormat = new SimpleDateFormat("hh:mm:ss a (z)");
                if (nvr.timezone != null) {     // not fetched yet: the device zone, as the history list does
                    cameraDateFormat.setTimeZone(nvr.timezone);
                }
                String cameraDate = cameraDateFormat.format(eventDate);
                holder.lblRelativeDate.setText("Camera time: " + cameraDate);
            }
        }

        //"Wed, 27 Sep 2017 12:50:47 UTC"
        void getRelativeTime(String timeString, ViewHolder holder, EventData event) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date eventDate = null;
            try {
                eventDate = sdf.parse(timeString);
            } catch (ParseException e) {
                e.printStackTrace();
                holder.lblTimeago.setText("N/A");
                return;
            }

            // Seconds elapsed since the event; an event dated in the future gives a negative value
            // and lands in "just now".
            double elapsedTime = ((new Date()).getTime() - eventDate.getTime())/1000.0F;

            String timeString1 = "just now";
            // Each band floors to a whole unit, e.g. 5400 s is past 3600 so it shows "1h ago", and
            // 200000 s shows "2d ago".
            if (elapsedTime < 60) {
                timeString1 = "just now";
            } else if (elapsedTime < 3600) {
                timeString1 = String.format("%.0f",Math.floor(elapsedTime/60)) + "m ago";
            } else if (elapsedTime < 86400) {
                timeString1 = String.format("%.0f",Math.floor(elapsedTime/3600)) + "h ago";
            } else {
                timeString1 = String.format("%.0f",Math.floor(elapsedTime/86400)) + "d ago";
            }
            holder.lblTimeago.setText(timeString1);
        }

        @Override
        public int getCount() {
            // Guards the period before the first sort, when no list is stored for the day.
            if (eventData.get(relativeDate) == null) {
                return 0;
            } else {
                return eventData.get(relativeDate).size();
            }
        }

        @Override
        public Object getItem(int i) {
            // getView reads eventData directly, so item lookup and ids are not used by this
            // adapter.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
    }

}
