/*
 * Lists the cameras of the hosting DetailCameraActivity by name and reports a touched row back to
 * it. The count and titles are read live from the activity's camerasList, so the adapter keeps no
 * copy and must be built with that activity as its Context; lifting a finger on a row calls
 * madeCameraChoice with its position.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;

public class CameraSelectionAdapter extends BaseAdapter {

    private Context context;


    public CameraSelectionAdapter(Context c) {
        context = c;

    }

    public int getCount() {
        // Read on every call, so changes to camerasList appear once the list is notified or
        // redrawn.
        return ((DetailCameraActivity)context).camerasList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        if(convertView == null){

            LayoutInflater vi_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi_.inflate(R.layout.camera_selection_cell, null);
        }

        TextView lblTitle = (TextView)vi.findViewById(R.id.lblCameraSelectionName);
        lblTitle.setText(((DetailCameraActivity)context).camerasList.get(position).name);

        vi.setOnTouchListener(new View.OnTouchListener() {
            final Context contextFinal = context;
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP selects a camera; returning true consumes the whole gesture.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    ((DetailCameraActivity)contextFinal).madeCameraChoice(position);
                }
                return  true;
            }
        });

        return vi;
    }

}
