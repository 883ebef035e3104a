/*
 * Fills the two-row home menu list. Position 0 is "Add camera" and position 1 is "Logout", each
 * with a glyph drawn in the icomoon icon font. Releasing a touch on a row passes its position to
 * HomeActivity.homeMenuSelected, so the context given to the adapter must be a HomeActivity or the
 * cast fails on touch. The row count comes from HomeMenuSelectionView.numberOfOptions.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;

public class HomeMenuAdapter extends BaseAdapter {

    private Context context;

    public HomeMenuAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the cell's root are not applied by
            // a parent.
            convertView = inflator.inflate(R.layout.home_menu_selection_cell, null);
        }

        TextView lblName = (TextView) convertView.findViewById(R.id.lblHomeSelectionName);
        TextView lblIcon = (TextView) convertView.findViewById(R.id.lblHomeSelectionIcon);

        Typeface defaultTypeface;
        // The font is loaded from assets on every getView call, including recycled rows.
        defaultTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/icomoon.ttf");
        lblIcon.setTypeface(defaultTypeface);

        // Only positions 0 and 1 set text; any other position keeps whatever the reused or freshly
        // inflated cell already shows.
        switch (position) {
            case 0: {
                lblName.setText("Add camera");
                lblIcon.setText("\uE603");
                break;
            }
            case 1: {
                lblName.setText("Logout");
                lblIcon.setText("\uE602");
                break;
            }
        }
        // Replaced on every bind so the listener captures this row's current position.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            public final Context contextFinal = context;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the finger-up action selects, so a press does not fire on touch-down or
                // while moving.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((HomeActivity)contextFinal).homeMenuSelected(position);
                }
                // Returning true consumes every touch event on the row, so the list's own click
                // handling never sees them.
                return true;
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // Must not exceed the two positions that getView labels, or extra rows show unlabelled
        // cells.
        return HomeMenuSelectionView.numberOfOptions;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
