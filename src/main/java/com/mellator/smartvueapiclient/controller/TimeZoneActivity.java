/*
 * Shows a list of time zones for one NVR, highlights the zone it uses now and asks the server to
 * switch when a row is tapped. onCreate loads the zone array and the NVR from the cache, finds the
 * row whose code matches the passed timezoneCode, then builds the list. Each row's click calls
 * selectedTimezone, which moves the highlight at once and sends the change. On success the new
 * zone is written to the NVR object; otherwise revertToPreviousTimezone restores the highlight and
 * shows an error. highlightedPosition is the row drawn highlighted; lastHighlightedPosition is the
 * last row the server accepted.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Helpers.TimezoneHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//************************************************************************************************
// TimeZoneActivity
//************************************************************************************************
public class TimeZoneActivity extends AppCompatActivity {
    private KProgressHUD hud;
    ListView listTimezones;
    NVRData nvr;
    JSONArray arrTimezones;
    /**
     * Both start at row 0, so when no code is passed or none matches, the first zone is
     * highlighted.
     */
    Integer highlightedPosition = 0;
    Integer lastHighlightedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone);

        Intent intent = getIntent();
        int nvrID = intent.getIntExtra("nvrID", 0);
        nvr = DataCache.getInstance().getNVRWithID(nvrID);
        String timezoneCode = getIntent().getStringExtra("timezoneCode");

        arrTimezones = TimezoneHelper.getTimezoneData(getBaseContext());

        // Linear search by exact code; the first match stops the loop, and an entry that can't be
        // read is skipped after its stack trace is printed.
        for (int x = 0; x < arrTimezones.length(); x++)
        {
            try {
                String code = arrTimezones.getJSONObject(x).getString("code");
                if (timezoneCode != null && code.compareTo(timezoneCode) == 0)
                {
                    highlightedPosition = x;
                    lastHighlightedPosition = x;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the search so the adapter's first draw already uses the found position.
        linkViewProperties();

        TimezoneAdapter adapter = (TimezoneAdapter) listTimezones.getAdapter();
        adapter.notifyDataSetChanged();
        listTimezones.invalidateViews();
        listTimezones.invalidate();
    }

    void linkViewProperties() {
        // The HUD is dismissed so the screen opens with no spinner; selectedTimezone shows it
        // while a request runs.
        hud = SMVHUD.getSMVHUD(TimeZoneActivity.this);
        hud.dismiss();

        listTimezones = (ListView) findViewById(R.id.listTimezones);
        listTimezones.setAdapter(new TimezoneAdapter(TimeZoneActivity.this) );
    }

    public void selectedTimezone(Integer position) {
        // The highlight moves before the request, so the tapped row looks selected at once, while
        // lastHighlightedPosition keeps the accepted row for rollback.
        highlightedPosition = position;

        TimezoneAdapter adapter = (TimezoneAdapter) listTimezones.getAdapter();
        adapter.notifyDataSetChanged();
        listTimezones.invalidateViews();
        listTimezones.invalidate();

        String timezoneCode = null;
        try {
            timezoneCode = arrTimezones.getJSONObject(position).getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null code means the row's entry couldn't be read, so nothing is sent and the user gets
        // the same error as a failed request.
        if (timezoneCode == null)
        {
            revertToPreviousTimezone();
        }
        else {
            hud.show();

            String finalTimezoneCode = timezoneCode;
            WebService.getInstance().changeNVRTimezone(nvr.id, timezoneCode, new ApiResponse() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    hud.dismiss();
                    // The server accepted the change, so this row becomes the new rollback point
                    // and the NVR object takes both the code and the matching java.util.TimeZone.
                    lastHighlightedPosition = highlightedPosition;
                    nvr.timezone = TimeZone.getTimeZone(finalTimezoneCode);
                    nvr.timezoneCode = finalTimezoneCode;
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hud.dismiss();
                    revertToPreviousTimezone();
                }
            });
        }
    }

    public void revertToPreviousTimezone()
    {
        // After a failed switch from row 3 to row 7, for example, the list repaints with row 3
        // highlighted again.
        highlightedPosition = lastHighlightedPosition;

        TimezoneAdapter adapter = (TimezoneAdapter) listTimezones.getAdapter();
        adapter.notifyDataSetChanged();
        listTimezones.invalidateViews();
        listTimezones.invalidate();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Failed to set timezone. Try again");
        builder.setCancelable(true);
        builder.setNegativeButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    // Tapping Ok only closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

//************************************************************************************************
// TimezoneAdapter
//************************************************************************************************
    public class TimezoneAdapter extends BaseAdapter {
        private Context context;

        public TimezoneAdapter(Context context) {
            this.context = context;
        }

        /**
         * Row count follows the zone array; getItem and getItemId return fixed values, and rows
         * are read by position from arrTimezones instead.
         */
        public int getCount() {
            return arrTimezones.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused; only a null convertView inflates a new cell.
            if (view==null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.camera_selection_cell, null);
            }

            // The dark colour is set on every bind because a recycled view may still carry the
            // light highlight from another row.
            view.setBackgroundColor(getColor(R.color.s12DarkestBlue));
            if (position == highlightedPosition)
            {
                view.setBackgroundColor(getColor(R.color.s12LightBlue));
            }

            TextView lblCell = (TextView) view.findViewById(R.id.lblCameraSelectionName);
            String tzName = "N/A";
            try {
                tzName = arrTimezones.getJSONObject(position).getString("tz");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            lblCell.setText(tzName);

            // The listener is replaced on each bind so a recycled view reports its current
            // position, not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTimezone(position);
                }
            });

            return view;
        }
    }
}
