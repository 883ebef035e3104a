package com.mellator.smartvueapiclient.controller;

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
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

/**
 * List of the cached NVRs followed by the cached views. The context must be a HomeActivity; a
 * row's choice goes to its madeChoice with whether it is an NVR and its index in that list.
 */
public class NVRSelectionView extends ListView {

    public NVRSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new NVRSelectionAdapter(getContext()));
        if (SMVMellatorHelper.navigationBarColor != null) {
            setBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }
    }

    static class NVRSelectionAdapter extends BaseAdapter {

        private Context context;

        NVRSelectionAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return DataCache.getInstance().nvrs.size() + DataCache.getInstance().views.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null) {
                LayoutInflater vi_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi_.inflate(R.layout.nvr_selection_cell, null);
            }

            View isLiveView = vi.findViewById(R.id.circleIsLiveNVRSelection);
            TextView lblTitle = (TextView) vi.findViewById(R.id.lblNVRSelectionName);

            final int nvrCount = DataCache.getInstance().nvrs.size();
            final boolean isNVR = position < nvrCount;
            if (isNVR) {
                NVRData nvr = DataCache.getInstance().nvrs.get(position);
                lblTitle.setText(nvr.name);
                // The dot shows only for an NVR that is online; views have none.
                isLiveView.setAlpha(nvr.isOnline ? 1 : 0);
            } else {
                lblTitle.setText(DataCache.getInstance().views.get(position - nvrCount).name);
                isLiveView.setAlpha(0);
            }

            // As in CameraSelectionAdapter, only the up event makes the choice.
            vi.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((HomeActivity) context).madeChoice(isNVR, isNVR ? position : position - nvrCount);
                    }
                    return true;
                }
            });

            return vi;
        }
    }
}
