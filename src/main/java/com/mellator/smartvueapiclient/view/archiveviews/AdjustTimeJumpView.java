/*
 * Shows a fixed list of nine time-jump choices, from 10 seconds to 24 hours, in a popup built on
 * BaseArchiveView. The constructor inflates the layout and runs setupView for the shared colour,
 * backdrop tap and intro animation. It then attaches an inner adapter to the list. When a finger
 * lifts from a row, that row's touch listener passes the choice in seconds to
 * DetailCameraActivity.choseTimeJump and plays the enclosing view's exit animation, which removes
 * the popup when it ends.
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

public class AdjustTimeJumpView extends BaseArchiveView {

    /**
     * Kept so the inner adapter is built with the same Context the view was created with.
     */
    private Context context;
    ListView listTimeJump;

    public AdjustTimeJumpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating must come before setupView, because setupView looks up viewMain and viewBox,
        // which exist only once the layout is attached to this view.
        inflate(getContext(), R.layout.adjust_time_jump_view, this);
        setupView();

        listTimeJump = (ListView) findViewById(R.id.listTimeJump);

        // updating list
        listTimeJump.setAdapter(new AdjustTimeJumpViewAdapter(context));
    }

    /**
     * A non-static inner class, so row touch handlers can call exitAnimation on the enclosing
     * popup.
     */
    public class AdjustTimeJumpViewAdapter extends BaseAdapter {
        private Context context;
        public SearchBookmarkView viewParent;

        public AdjustTimeJumpViewAdapter(Context c){
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list hands one in; otherwise it inflates a new cell
            // with no parent.
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.adjust_time_jump_cell, null);
            }

            TextView time = (TextView) convertView.findViewById(R.id.lblTime);

            // Holds the jump in seconds. getCount keeps positions within 0 to 8, so every position
            // the list asks for hits a case below.
            Integer timeToJump = 0;
            // Each position maps to a label and a number of seconds. For example, position 6 gives
            // "6 hours" and 6*60*60 = 21600.
            switch (position){
                case 0:
                    time.setText("10 seconds");
                    timeToJump = 10;
                    break;
                case 1:
                    time.setText("30 seconds");
                    timeToJump = 30;
                    break;
                case 2:
                    time.setText("1 minute");
                    timeToJump = 60;
                    break;
                case 3:
                    time.setText("5 minutes");
                    timeToJump = 5*60;
                    break;
                case 4:
                    time.setText("30 minutes");
                    timeToJump = 30*60;
                    break;
                case 5:
                    time.setText("1 hour");
                    timeToJump = 60*60;
                    break;
                case 6:
                    time.setText("6 hours");
                    timeToJump = 6*60*60;
                    break;
                case 7:
                    time.setText("12 hours");
                    timeToJump = 12*60*60;
                    break;
                case 8:
                    time.setText("24 hours");
                    timeToJump = 24*60*60;
                    break;
            }

            // Copied into a variable the anonymous listener captures. Each binding installs a new
            // listener, so a recycled row jumps by the value of the position it is currently
            // showing.
            Integer finalTimeToJump = timeToJump;

            convertView.setOnTouchListener(new View.OnTouchListener() {
                public final Context contextFinal = context;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts only on ACTION_UP, so one tap makes one jump. Returning true for every
                    // event consumes the gesture, which keeps its later events, including the UP,
                    // coming to this listener.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The cast requires the Context to be a DetailCameraActivity; any other
                        // Context throws ClassCastException here.
                        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) contextFinal;
                        detailCameraActivity.choseTimeJump(finalTimeToJump);
                        exitAnimation();
                    }

                    return true;
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            // Matches the nine cases handled in getView.
            return 9;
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
