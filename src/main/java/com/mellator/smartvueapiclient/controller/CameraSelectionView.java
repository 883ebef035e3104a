/*
 * Inflates the camera selection layout into this view, fills its list from a
 * CameraSelectionAdapter, and tints the back bar with the shared navigation bar color when one is
 * set; all of this happens in the constructor.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

public class CameraSelectionView extends RelativeLayout {
    ListView listViewCameraSelection;
    RelativeLayout layoutBack;
    public CameraSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.camera_selection_view, this);

        listViewCameraSelection = (ListView) findViewById(R.id.listViewCameraSelection);
        CameraSelectionAdapter camSelectionAdapter = new CameraSelectionAdapter(getContext());
        listViewCameraSelection.setAdapter(camSelectionAdapter);

        layoutBack = (RelativeLayout) findViewById(R.id.layoutBack);

        // Must run after layoutBack is looked up, since setColors writes to it.
        setColors();
    }

    void setColors() {
        // With no color configured, the back bar keeps its layout-file background.
        if (SMVMellatorHelper.navigationBarColor != null) {
            layoutBack.setBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }
    }
}
