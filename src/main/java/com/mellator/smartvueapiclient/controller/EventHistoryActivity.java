/*
 * Shows past camera events day by day, with today at the top, in a sticky-header list that loads
 * one more past day each time its loading row is drawn. Each fetch goes through the shared
 * DataCache. An AsyncTask then flattens and sorts that day's cached events off the UI thread. Back
 * on the UI thread it stores them in eventData, may advance lastRelativeDate, and rebuilds the
 * parallel row lists the adapter reads. The day and whether it extends the list are handed over
 * through currentSortRelativeDate and currentSetNextDate, which must be set just before
 * sortDataForRelativeDate creates the task; isLoading lets only one paged fetch run at a time.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.EventData;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.view.SMVHUD;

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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EventHistoryActivity extends BaseHistoryActivity {

    SwipeRefreshLayout swipeContainer;
    StickyListHeadersListView listEventHistory;

    /**
     * Row kinds, also used directly as ListView view types, so every value must stay between 0 and
     * TYPE_MAX_COUNT - 1.
     */
    public final static int TYPE_CELL_EVENT = 0;
    public final static int TYPE_CELL_LOADING = 1;
    public final static int TYPE_CELL_NO_HISTORY = 2;
    public final static int TYPE_CELL_END_HISTORY = 3;
    public final static int TYPE_CELL_SEE_MORE_HISTORY = 4;

    /**
     * Derived from the highest constant; a new row kind added after SEE_MORE must become the new
     * base here, or getViewTypeCount would be too small for it.
     */
    public final static int TYPE_MAX_COUNT = TYPE_CELL_SEE_MORE_HISTORY + 1;

    /**
     * cellTypes, relativeDates and trueData are parallel lists with one entry per list row,
     * cleared and rebuilt together in calculateCellTypes; trueData holds null for every row that
     * is not an event.
     */
    List<Integer> cellTypes = new ArrayList<>();
    List<Integer> relativeDates = new ArrayList<>();
    List<EventData> trueData = new ArrayList<>();
    /**
     * Last total computed by fullAmountOfRows, which the adapter uses as its row count.
     */
    Integer numberOfRows = 0;
    /**
     * Day offset (0 = today) to that day's events, newest first. It needs an entry for every day
     * from 0 to lastRelativeDate, because both row builders call get(i).size() without a null
     * check.
     */
    Map<Integer, List<EventData>> eventData = new HashMap<>();
    Boolean tableHidden = false;
    /**
     * Day offset at which the bottom row becomes an end row instead of a loading row, which stops
     * further paging.
     */
    Integer maxHistoryDays = 30;
    /**
     * -1 means no day has been sorted yet, so both row loops run zero times and the list shows no
     * rows.
     */
    Integer lastRelativeDate = -1;
    /**
     * True while a fetch or sort is pending; getDataForRelativeDate returns at once while it is
     * set, so repeated redraws of the loading row start only one fetch.
     */
    Boolean isLoading = false;
    /**
     * Hand-off values read by processSortedData when it is constructed; setNextDate true means the
     * sorted day becomes the new lastRelativeDate.
     */
    Integer currentSortRelativeDate = 0;
    Boolean currentSetNextDate = true;

    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_history);

        linkViewProperties();

        // Both outcomes sort day 0, so a failed request still ends with the list built from
        // whatever the cache holds. setNextDate true makes day 0 the first lastRelativeDate.
        DataCache.getInstance().cacheEventDataForRelativeDate(0, new ApiResponse() {
            @Override
            public void onResponse(JSONObject data) {
                currentSortRelativeDate = 0;
                currentSetNextDate = true;
                sortDataForRelativeDate();
            }
            @Override
            public void onFailure(Throwable error) {
                currentSortRelativeDate = 0;
                currentSetNextDate = true;
                sortDataForRelativeDate();
            }
        });
    }

    void linkViewProperties() {
        hud = SMVHUD.getSMVHUD(this);

        listEventHistory = findViewById(R.id.listEventHistory);
        // The adapter exists before any data; getCount returns 0 until the first sort sets
        // lastRelativeDate.
        listEventHistory.setAdapter(new MyAdapter(getBaseContext()));

        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshListView();
            }
        });
    }

    public void refreshListView() {
        // Setting isLoading here makes loading-row requests wait for the refresh. setNextDate
        // false keeps lastRelativeDate, so older days stay listed while only today is re-fetched.
        isLoading = true;

        DataCache.getInstance().cacheEventDataForRelativeDate(0, new ApiResponse() {
            @Override
            public void onResponse(JSONObject data) {
                currentSortRelativeDate = 0;
                currentSetNextDate = false;
                sortDataForRelativeDate();
                // The spinner stops once the sort task has been started, not when it finishes.
                swipeContainer.setRefreshing(false);
            }
            @Override
            public void onFailure(Throwable error) {
                currentSortRelativeDate = 0;
                currentSetNextDate = false;
                sortDataForRelativeDate();
                swipeContainer.setRefreshing(false);
            }
        });
    }

    void getDataForRelativeDate(Integer relativeDate, Boolean setNextDate) {
        // Only one paged load at a time; the flag is cleared in processSortedData.onPostExecute.
        if (isLoading) { return; }

        isLoading = true;

        // A day already in the cache is sorted straight away without another request.
        if (DataCache.getInstance().events.get(relativeDate) == null) {
            DataCache.getInstance().cacheEventDataForRelativeDate(relativeDate, new ApiResponse() {
                @Override
                public void onResponse(JSONObject data) {
                    currentSortRelativeDate = relativeDate;
                    currentSetNextDate = setNextDate;
                    sortDataForRelativeDate();
                }
                @Override
                public void onFailure(Throwable error) {
                    // A failed request still sorts the day, giving an empty list if nothing was
                    // cached. With setNextDate it still advances lastRelativeDate, so paging moves
                    // past that day instead of stalling.
                    currentSortRelativeDate = relativeDate;
                    currentSetNextDate = setNextDate;
                    sortDataForRelativeDate();
                }
            });
        } else {
            currentSortRelativeDate = relativeDate;
            currentSetNextDate = setNextDate;
            sortDataForRelativeDate();
        }
    }

    public void sortDataForRelativeDate() {
        // The task copies currentSortRelativeDate and currentSetNextDate when it is created here,
        // so callers must set both before calling this.
        new processSortedData().execute();
    }

    /**
     * Sums rows per day: up to five event rows, plus one extra row for the last loaded day, for an
     * empty day, or for a day cut off at five. Example: lastRelativeDate 1, today 8 events,
     * yesterday 0: today 5 + 1 see-more = 6, yesterday 0 + 1 = 1, total 7.
     */
    public Integer fullAmountOfRows() {

        numberOfRows = 0;

        for (int i = 0; i < lastRelativeDate + 1; i++) {
            Integer rowsLessThanLimit = Math.min(5, eventData.get(i).size());
            Integer numberOfRowsToUse = rowsLessThanLimit;

            // The last day takes precedence, so an empty last day counts its loading or end row
            // rather than a no-events row.
            if ( i == lastRelativeDate) {
                //Last loaded day, add one for the loading or end cell
                numberOfRowsToUse = Math.min(5, eventData.get(i).size()) + 1;
            }
            else if (eventData.get(i).size() == 0){
                //No events
                numberOfRowsToUse = 1;
            }
            else if ( numberOfRowsToUse == 5 && eventData.get(i).size() > 5 ) {
                //If we cut off the cells, add one for the "see more" button
                numberOfRowsToUse = numberOfRowsToUse + 1;
            }

            numberOfRows = numberOfRows + numberOfRowsToUse;
        }

        return numberOfRows;
    }

    /**
     * Builds one entry per row in all three parallel lists. Branch order matters: the bottom row
     * (loading or end) is checked before the empty-day and see-more rows. With the example above,
     * today gives 5 EVENT rows and 1 SEE_MORE row, and yesterday gives 1 LOADING row: 7 entries,
     * matching fullAmountOfRows.
     */
    public void calculateCellTypes () {
        cellTypes.clear();
        relativeDates.clear();
        trueData.clear();

        for (int i = 0; i < lastRelativeDate + 1; i++) {
            //Get amount of rows
            Integer rowsLessThanLimit = Math.min(5, eventData.get(i).size());
            Integer numberOfRowsToUse = rowsLessThanLimit;

            for (int k = 0; k < numberOfRowsToUse; k++) {
                cellTypes.add(TYPE_CELL_EVENT);
                relativeDates.add(i);
                trueData.add(eventData.get(i).get(k));
            }

            //Check if we have to add a seemore cell
            if (i < maxHistoryDays && i == lastRelativeDate) {
                //Add a goes down more cell
                cellTypes.add(TYPE_CELL_LOADING);
                relativeDates.add(i);
                trueData.add(null);
            }
            else if (i == maxHistoryDays && i == lastRelativeDate) {
                //Add a last date cell (no more cells)
                cellTypes.add(TYPE_CELL_END_HISTORY);
                relativeDates.add(i);
                trueData.add(null);
            }
            else if (eventData.get(i).size() == 0){
                //Add no events cell
                cellTypes.add(TYPE_CELL_NO_HISTORY);
                relativeDates.add(i);
                trueData.add(null);
            }
            else if (i == (eventData.size() - 1)) {
                //Last day doesn't have "see more" buttons
            }
            else if ( eventData.get(i).size() > 5 ) {
                //Too many cells, add a see more
                cellTypes.add(TYPE_CELL_SEE_MORE_HISTORY);
                relativeDates.add(i);
                trueData.add(null);
            }
        }
    }

    /**
     * The target screen gets the day offset as the "relativeDate" int extra.
     */
    public void goToDatedEventHistory(Integer relativeDate) {
        Intent myIntent = new Intent(EventHistoryActivity.this, EventHistoryDatedActivity.class);
        myIntent.putExtra("relativeDate", relativeDate);
        EventHistoryActivity.this.startActivity(myIntent);
    }

    private class processSortedData extends AsyncTask<String, Integer, String> {

        // Captured when the task is created, so a later request cannot change which day this sorts.
        private final Integer sortRelativeDate = currentSortRelativeDate;
        private final Boolean setNextDate = currentSetNextDate;
        private List<EventData> sortedEvents = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            //Get the raw sorted data
            Map<Integer, Map<String, List<EventData>>> cacheGroupedEvents = DataCache.getInstance().events;

            List<EventData> allEvents = new ArrayList<>();

            // Null when nothing was cached for the day, leaving allEvents empty.
            if (cacheGroupedEvents.get(sortRelativeDate) != null) {

                //Get the data into a sortable format
                for (String groupKey : cacheGroupedEvents.get(sortRelativeDate).keySet()) {
                    for (EventData event : cacheGroupedEvents.get(sortRelativeDate).get(groupKey)) {
                        allEvents.add(event);
                    }
                }

                //Sort by unix timestamp
                Collections.sort(allEvents, new Comparator<EventData>() {
                    @Override
                    public int compare(EventData lhs, EventData rhs) {
                        return rhs.start_at_unix_timestamp.compareTo(lhs.start_at_unix_timestamp);
                    }
                });
            }

            sortedEvents = allEvents;

            return "complete";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Done loading
            isLoading = false;

            // Only paging requests extend the list; a refresh re-sorts day 0 without moving
            // lastRelativeDate.
            if (setNextDate) {
                lastRelativeDate = sortRelativeDate;
            }

            //Save into our grouped 'global' object
            eventData.put(sortRelativeDate, sortedEvents);

            // Both row totals and row kinds must be rebuilt before notifyDataSetChanged, since
            // getCount and getItemViewType read them.
            fullAmountOfRows();

            calculateCellTypes();

            // Dismissed once the sort for day 0 finishes, whether it came from the first load or a
            // refresh.
            if (sortRelativeDate == 0) {
                hud.dismiss();
            }

            ((MyAdapter)listEventHistory.getAdapter()).notifyDataSetChanged();
            listEventHistory.invalidateViews();
            listEventHistory.invalidate();
        }
    }

    public class MyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private String[] countries;
        private LayoutInflater inflater;

        public MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            countries = new String[] { "albania", "algeria", "bahia", "cambodia",
                    "denmark", "ee", "ef", "eeeef", "ggg", "ggggg", "zzzzz" };
        }

        @Override
        public int getCount() {
            // Recomputed on every call from eventData, so it follows lastRelativeDate without a
            // separate update.
            return fullAmountOfRows();
        }

        @Override
        public Object getItem(int position) {
            return countries[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // return the number of view types here
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Indexes cellTypes directly, which relies on its length matching getCount.
            return cellTypes.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            Integer rowType = getItemViewType(position);

            // ListView hands back only views of the same view type, so a recycled view's holder
            // always has the fields its layout filled.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (rowType) {
                    case EventHistoryActivity.TYPE_CELL_EVENT:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.history_cell, parent, false);

                        holder.imgIcon = convertView.findViewById(R.id.imgIcon);
                        holder.cardView = convertView.findViewById(R.id.cardView);
                        holder.lblTitle = convertView.findViewById(R.id.lblTitle);
                        holder.lblCamera = convertView.findViewById(R.id.lblCamera);
                        holder.lblDate = convertView.findViewById(R.id.lblDate);
                        holder.lblRelativeDate = convertView.findViewById(R.id.lblRelativeDate);
                        holder.lblTimeago = convertView.findViewById(R.id.lblTimeAgo);
                        holder.btnGoToEvent = convertView.findViewById(R.id.btnGoToEvent);

                        convertView.setTag(holder);
                        break;
                    case EventHistoryActivity.TYPE_CELL_LOADING:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.loading_history_cell, parent, false);

                        convertView.setTag(holder);
                        break;
                    case EventHistoryActivity.TYPE_CELL_SEE_MORE_HISTORY:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.history_see_more_cell, parent, false);

                        holder.btnSeeMore = convertView.findViewById(R.id.btnSeeMore);

                        convertView.setTag(holder);
                        break;
                    case EventHistoryActivity.TYPE_CELL_END_HISTORY:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.history_end_cell, parent, false);

                        convertView.setTag(holder);
                        break;
                    case EventHistoryActivity.TYPE_CELL_NO_HISTORY:
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.history_no_events, parent, false);

                        convertView.setTag(holder);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (rowType) {
                case EventHistoryActivity.TYPE_CELL_EVENT:
                    configureViewHolderWithEvent(holder, trueData.get(position));
                    break;
                case EventHistoryActivity.TYPE_CELL_LOADING:
                    // Drawing the loading row pages in the next day; the isLoading check in
                    // getDataForRelativeDate absorbs repeated draws of the same row.
                    getDataForRelativeDate(lastRelativeDate + 1, true);
                    break;
                case EventHistoryActivity.TYPE_CELL_SEE_MORE_HISTORY:
                    if (holder.btnSeeMore != null) {
                        holder.btnSeeMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position is final and captured here, so the click reads the day
                                // of this row from relativeDates.
                                goToDatedEventHistory(relativeDates.get(position));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }

            // setClipToOutline exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                convertView.setClipToOutline(false);
            }
            return convertView;
        }

        void configureViewHolderWithEvent(ViewHolder holder, final EventData event) {
            // Type 1 and type 8 get their own styling; any other id is shown with the motion
            // style.
            switch (event.event_type_id) {
                case 1:
                    //Motion event
                    holder.lblTitle.setText("Motion detected!");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.motioneventicon));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12LightBlue));
                    break;
                case 8:
                    //Bookmark
                    holder.lblTitle.setText("Bookmark");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12DarkestBlue));
                    break;
                default:
                    holder.lblTitle.setText("Motion detected!");
                    holder.imgIcon.setImageDrawable(getResources().getDrawable(R.drawable.motioneventicon));
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.s12LightBlue));
                    break;
            }

            holder.lblCamera.setText(event.start_at);

            formatDate(event.start_at, holder, event);
            getRelativeTime(event.start_at, holder, event);

            // The camera label prefers the camera name, then the NVR name, then "N/A", replacing
            // the start_at text set just above.
            NVRData nvr = DataCache.getInstance().getNVRWithID(event.nvr_id);
            CameraData camera = DataCache.getInstance().getCameraFromId(event.camera_id);

            if (camera != null) {
                holder.lblCamera.setText(camera.name);
            }
            else {
                if (nvr != null) {
                    holder.lblCamera.setText(nvr.name);
                }
                else {
                    holder.lblCamera.setText("N/A");
                }
            }

            holder.btnGoToEvent.setImageDrawable(getResources().getDrawable(R.drawable.nextarrowbluenoborder));
            holder.btnGoToEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToEvent(event);
                }
            });
        }

        /**
         * Parses start_at with an English-locale "EEE, dd MMM yyyy HH:mm:ss ZZZ" pattern. On a
         * parse failure both labels show "N/A". Otherwise it writes one label with the device time
         * and one with the NVR's zone.
         */
        void formatDate(String date, ViewHolder holder, EventData event) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateObject = null;

            try {
                dateObject = dateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (dateObject == null) {
                holder.lblDate.setText("N/A");
                holder.lblRelativeDate.setText("N/A");
                return;
            }

            // No zone is set on this format, so it formats in the device default zone, for example
            // "03:15:00 PM".
            SimpleDateFormat localDateFormat = new SimpleDateFormat("hh:mm:ss a");
            dateFormat.setTimeZone(TimeZone.getDefault());

            String localDateString = localDateFormat.format(dateObject);
            holder.lblDate.setText("Your time: " + localDateString);

            NVRData nvr = DataCache.getInstance().getNVRWithID(event.nvr_id);

            // Camera time needs the NVR; without it the label shows "N/A".
            if (nvr == null) {
                holder.lblRelativeDate.setText("N/A");
            }
            else {
                // "(z)" appends the zone's short name. Without an NVR timezone the device default
                // is used.
                SimpleDateFormat formattedDateFormat = new SimpleDateFormat("hh:mm:ss a (z)");
                if (nvr.timezone != null) {
                    formattedDateFormat.setTimeZone(nvr.timezone);
                }

                String formattedDate = formattedDateFormat.format(dateObject);
                holder.lblRelativeDate.setText("Camera time: " + formattedDate);
            }
        }

        void getRelativeTime(String date, ViewHolder holder, EventData event) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateObject = null;

            try {
                dateObject = dateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (dateObject == null) {
                holder.lblTimeago.setText("N/A");
                return;
            }

            // Seconds elapsed since the event. Example: 150 s gives "2m ago"; 5400 s is at least
            // 3600, so it gives floor(5400 / 3600) = "1h ago". A future timestamp is negative and
            // shows "just now".
            double timeSinceNow = ((new Date()).getTime() - dateObject.getTime()) / 1000.0f;
            String timeString = "";

            if (timeSinceNow < 60) {
                timeString = "just now";
            }
            else if (timeSinceNow < (60 * 60)) {
                //Minutes ago
                timeString = String.format("%.0f", Math.floor(timeSinceNow / 60)) + "m ago";
            }
            else if (timeSinceNow < (60 * 60 * 24)) {
                //Hours ago
                timeString = String.format("%.0f", Math.floor(timeSinceNow / (60 * 60))) + "h ago";
            }
            else {
                //Days ago
                timeString = String.format("%.0f", Math.floor(timeSinceNow / (60 * 60 * 24))) + "d ago";
            }

            holder.lblTimeago.setText(timeString);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;

            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.history_header_view, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.lblHeader);
                convertView.setTag(holder);
            }
            else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // The header belongs to the day of this row, so loading, see-more and empty rows sit
            // under their day's header.
            Integer relativeDate = relativeDates.get(position);
            // The count is the day's full event total, not the at most five rows shown. Example: 8
            // events show five rows but read "(8 events)".
            Integer amountOfEvents = eventData.get(relativeDate).size();

            String relativeDateString = "";

            switch (relativeDate) {
                case 0:
                    relativeDateString = "Today";
                    break;
                case 1:
                    relativeDateString = "Yesterday";
                    break;
                default:
                    // Other days are dated by subtracting relativeDate × 86400 seconds from now.
                    // Example: day 3 is 259200 seconds earlier, formatted in UTC.
                    Double secondsForDay = Double.valueOf(relativeDate * 60 * 60 * 24);
                    Double offsetSeconds = (double) ((new Date()).getTime() / 1000.0f);
                    Double newDate = offsetSeconds - secondsForDay;

                    Date dateForRelativeDate = new Date();
                    dateForRelativeDate.setTime((long)(newDate * 1000.0));

                    SimpleDateFormat formatForRelativeDate = new SimpleDateFormat("EEE, dd MMM yyyy");
                    formatForRelativeDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                    relativeDateString = formatForRelativeDate.format(dateForRelativeDate);
                    break;
            }

            holder.text.setText(relativeDateString + " (" + amountOfEvents + " events)");

            //return the view
            return convertView;
        }

        /**
         * Rows with equal ids share one sticky header, so using the day offset groups every row of
         * a day under one header.
         */
        @Override
        public long getHeaderId(int position) {
            //return the header for which you need the id
            return relativeDates.get(position);
        }

        /**
         * Holds the header label so recycled header views skip findViewById.
         */
        class HeaderViewHolder {
            TextView text;
        }

        /**
         * Only event rows fill the image, label, card and arrow fields; see-more rows fill only
         * btnSeeMore, and the other row kinds leave every field null.
         */
        class ViewHolder {
            ImageView imgIcon;
            TextView lblTitle;
            TextView lblCamera;
            TextView lblDate;
            TextView lblRelativeDate;
            TextView lblTimeago;
            ImageButton btnGoToEvent;
            Button btnSeeMore;
            CardView cardView;
        }
    }

}
