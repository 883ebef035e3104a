/*
 * A popup with three buttons that ask DetailCameraActivity.makeVideo for a clip of 30, 60 or 300
 * seconds, then close through the inherited exit animation. The constructor inflates the layout,
 * runs setupView and wires each button to its own handler, which passes the clip length in
 * seconds.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.DetailCameraActivity;

public class SaveClipView extends BaseArchiveView {

    public SaveClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.save_clip_view, this);
        setupView();

        Button btn30Sec = (Button) findViewById(R.id.btn30Sec);
        Button btn1Minute = (Button) findViewById(R.id.btn1Minute);
        Button btn5Minutes = (Button) findViewById(R.id.btn5Minute);

        btn30Sec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn30SecondsPressed(v);
            }
        });

        btn1Minute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn1MinutePressed(v);
            }
        });

        btn5Minutes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                btn5MinutesPressed(v);
            }
        });
    }

    /**
     * The Context must be a DetailCameraActivity. The request is made before the exit animation
     * starts, so it goes out even though the popup is closing.
     */
    public void btn30SecondsPressed(View v){
        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) getContext();
        detailCameraActivity.makeVideo(30);
        exitAnimation();
    }

    public void btn1MinutePressed(View v){
        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) getContext();
        // 60 seconds for the one-minute button.
        detailCameraActivity.makeVideo(60);
        exitAnimation();
    }

    public void btn5MinutesPressed(View v){
        DetailCameraActivity detailCameraActivity = (DetailCameraActivity) getContext();
        // Five minutes as 5*60 = 300 seconds.
        detailCameraActivity.makeVideo(300);
        exitAnimation();
    }
}
