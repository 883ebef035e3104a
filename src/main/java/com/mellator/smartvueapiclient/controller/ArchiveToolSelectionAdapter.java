/*
 * Fills the archive tool list with a fixed set of rows, one per position from 0 to
 * ArchiveToolSelectionView.numberOfTools minus one, each pairing a title with either an icon-font
 * glyph or a drawable. getView reuses or inflates a cell, resets its icon state, then picks the
 * content by position in a switch. Lifting a finger on a row calls back into the hosting
 * DetailCameraActivity with that row's position, so the adapter must be built with that activity
 * as its Context.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;

public class ArchiveToolSelectionAdapter extends BaseAdapter {

    private Context context;


    public ArchiveToolSelectionAdapter(Context c) {
        context = c;

    }

    public int getCount() {
        // The row count is read from the static field in ArchiveToolSelectionView, while the
        // switch below fills content only for positions 0 to 6, so the two must be changed
        // together.
        return ArchiveToolSelectionView.numberOfTools;
    }

    /**
     * Rows carry no item object or id; a row is identified only by its position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // A recycled cell is reused as it is; only a null convertView leads to inflation.
        if(convertView == null){

            LayoutInflater vi_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = vi_.inflate(R.layout.archive_tool_selection_cell, null);
        }

        TextView lblTitle = (TextView)vi.findViewById(R.id.lblArchiveToolSelectionName);
        TextView lblIcon = (TextView)vi.findViewById(R.id.lblArchiveToolSelectionIcon);
        ImageView imgIcon = (ImageView)vi.findViewById(R.id.imgIcon);
        // Every row starts with the archive tool icon font; positions 0 and 6 switch to the second
        // font loaded on the next line.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/archivetoolicons.ttf");
        lblIcon.setTypeface(font);
        Typeface fontCamPos = Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
        // The image is cleared first because cells are recycled: the drawable set for position 1
        // would otherwise stay on a cell later reused for another position.
        imgIcon.setImageDrawable(null);

        switch (position) {
            case 0:
                lblIcon.setTypeface(fontCamPos);
                lblTitle.setText("Camera Settings");
                lblIcon.setText("\ue609");
                break;
            case 1:
                lblTitle.setText("Adjust time jump");
                // Position 1 shows a drawable instead of a glyph, so the glyph label is emptied to
                // drop text left by a recycled cell.
                lblIcon.setText("");
                imgIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.timeminus));
                break;
            case 2:
                lblTitle.setText("Choose archive date");
                lblIcon.setText("\ue953");
                break;
            case 3:
                lblTitle.setText("Save video to gallery");
                lblIcon.setText("\ue933");
                break;
            case 4:
                lblTitle.setText("Create a bookmark");
                lblIcon.setText("\ue935");
                break;
            case 5:
                lblTitle.setText("Search bookmarks");
                lblIcon.setText("\ue986");
                break;
            case 6:
                lblIcon.setTypeface(fontCamPos);
                lblTitle.setText("PTZ Presets");
                lblIcon.setText("\ue60b");
                break;
        }

        // A new listener replaces the previous one on each bind, so a recycled cell reports its
        // current position, not the one it was first built for.
        vi.setOnTouchListener(new View.OnTouchListener() {
            final Context contextFinal = context;
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP triggers the choice, so one tap fires once; returning true
                // consumes every event of the gesture. The cast needs the Context to be a
                // DetailCameraActivity.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    ((DetailCameraActivity)contextFinal).choseToolOption(position);
                }
                return  true;
            }
        });

        return vi;
    }

}
