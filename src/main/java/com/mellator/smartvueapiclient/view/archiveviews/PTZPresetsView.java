/*
 * Lists PTZ presets from the ptzPresets JSON array in a popup built on BaseArchiveView, using the
 * time-jump cell layout for each row. The constructor inflates the layout, runs setupView and
 * attaches the inner adapter. ptzPresets is a public field the caller fills, and the adapter reads
 * it on every getCount and getView. When a finger lifts from a row, that preset's JSON object goes
 * to DetailCameraActivity.gotoPTZPreset and the popup closes.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.DetailCameraActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class PTZPresetsView extends BaseArchiveView {

    private Context context;
    /**
     * Null until a caller assigns it; the adapter treats null as an empty list.
     */
    public JSONArray ptzPresets;
    ListView listPTZPresets;

    public PTZPresetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(getContext(), R.layout.ptz_presets_view, this);
        setupView();

        listPTZPresets = (ListView) findViewById(R.id.listPTZPresets);

        // updating list
        listPTZPresets.setAdapter(new PTZPresetsViewAdapter(context));
    }

    public class PTZPresetsViewAdapter extends BaseAdapter {
        private Context context;
        public SearchBookmarkView viewParent;

        public PTZPresetsViewAdapter(Context c){
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Uses the same cell layout and label id as the time-jump list; only the label
                // text differs.
                convertView = inflater.inflate(R.layout.adjust_time_jump_cell, null);
            }

            TextView time = (TextView) convertView.findViewById(R.id.lblTime);

            try {
                // Each element must be an object with a "name" string. Otherwise the JSONException
                // is printed, and a recycled cell keeps whatever text it had before.
                time.setText(ptzPresets.getJSONObject(position).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            convertView.setOnTouchListener(new View.OnTouchListener() {
                public final Context contextFinal = context;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Fires only on ACTION_UP, as in the time-jump list. Returning true keeps the
                    // rest of the gesture on this row.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) contextFinal;
                        try {
                            // If the lookup fails, the exception is printed and the popup still
                            // closes on the next line.
                            detailCameraActivity.gotoPTZPreset(ptzPresets.getJSONObject(position));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        exitAnimation();
                    }

                    return true;
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // A null array counts as empty, so the list shows no rows instead of throwing.
            if(ptzPresets != null){
                return ptzPresets.length();
            }else{
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

}
