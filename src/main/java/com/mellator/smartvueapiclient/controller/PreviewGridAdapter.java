/*
 * Shows a grid with one live-preview cell for each camera of one entry in DataCache, either an NVR
 * or a view, picked by isNVR and index. Each getView call asks the WebSocketService socket to
 * watch the camera's ".SMALL" stream and mark it ready. It then binds the cell from maps held by
 * the hosting HomeActivity: preview bitmaps, recording and motion dots, and online state. The
 * cell's ImageView is registered in dictImageViews under the camera's MAC address and removed when
 * the list recycles the cell. The context must be a HomeActivity whose gridView is already set,
 * because the constructor casts it and installs the recycler listener there.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;

import pl.droidsonroids.gif.GifImageView;

public class PreviewGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Picks which DataCache list getView and getCount read: nvrs when true, views when false.
     */
    public Boolean isNVR;
    /**
     * Position of the selected NVR or view in that list.
     */
    public int index;

    /**
     * Cached as the cell's view tag so a recycled cell skips the findViewById lookups; macAddress
     * is the camera the cell was last bound to.
     */
    static class PreviewHolder {
        String macAddress;
        ImageView imgPreview;
        TextView lblName;
        GifImageView imgLoader;
        Button btnRemoveCamera;
        View recordingDot;
        View motionDot;
        View circleIsLive;
        LinearLayout layoutColor;
        ImageView imgWatermark;
    }

    public PreviewGridAdapter(Context context, Boolean isNVR, int index) {
        this.context = context;
        this.isNVR = isNVR;
        this.index = index;
        ((HomeActivity)context).gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // The tag is set in getView, so the holder's macAddress names the camera this cell
                // last showed, and only that entry leaves dictImageViews.
                PreviewHolder holder = (PreviewHolder) view.getTag();
                ((HomeActivity)context).dictImageViews.remove(holder.macAddress);
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View gridView = convertView;

        final CameraData cameraFinal;

        if (isNVR) {
            cameraFinal = DataCache.getInstance().nvrs.get(index).cameras.get(position);
        } else {
            cameraFinal = DataCache.getInstance().views.get(index).cameras.get(position);
        }

        // Upper case is used only for the socket channel names; the activity maps below are keyed
        // by the raw mac_address. For example, "ab:cd" is watched as "AB:CD.SMALL".
        final String macAddress = cameraFinal.mac_address.toUpperCase();

        String smallMacAddress = macAddress + ".SMALL";

        // Emitted on every bind, including rebinding a cell that scrolls back into view, not just
        // the first time.
        WebSocketService.getInstance().socket.emit("watch", smallMacAddress);
        WebSocketService.getInstance().socket.emit("ready", smallMacAddress);

        PreviewHolder holder;

        // A new cell gets a layout and a holder once; a recycled cell reuses the holder stored in
        // its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.cell_preview, null);

            holder = new PreviewHolder();

            holder.imgPreview = (ImageView) gridView.findViewById(R.id.imgPreview);
            holder.lblName = (TextView) gridView.findViewById(R.id.lblName);
            holder.imgLoader = (GifImageView) gridView.findViewById(R.id.imgLoader);
            holder.btnRemoveCamera = (Button) gridView.findViewById(R.id.btnRemoveCamera);
            holder.recordingDot = gridView.findViewById(R.id.recordingDot);
            holder.motionDot = gridView.findViewById(R.id.motionDot);
            holder.circleIsLive = gridView.findViewById(R.id.circleLive);
            holder.layoutColor = (LinearLayout) gridView.findViewById(R.id.layoutColor);
            holder.imgWatermark = (ImageView) gridView.findViewById(R.id.imgWatermark);

            gridView.setTag(holder);
        } else {
            gridView = convertView;
            holder = (PreviewHolder) gridView.getTag();
        }

        // The icon font is loaded from assets again on each bind.
        Typeface fontresSM = Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
        holder.btnRemoveCamera.setTypeface(fontresSM);
        holder.btnRemoveCamera.setVisibility(View.INVISIBLE);

        if (SMVMellatorHelper.watermark != null) {
            holder.imgWatermark.setImageDrawable(SMVMellatorHelper.watermark);
            holder.imgWatermark.setAlpha(0.5f);
        }

        // Dots are shown only when the activity's map holds true for this camera.
        holder.recordingDot.setVisibility(((HomeActivity)context).dictRecordingDots.get(cameraFinal.mac_address) ? View.VISIBLE : View.INVISIBLE);
        holder.motionDot.setVisibility(((HomeActivity)context).dictMotionDots.get(cameraFinal.mac_address) ? View.VISIBLE : View.INVISIBLE);
        // When no preview exists yet, this sets a null bitmap, which clears the image a recycled
        // cell kept from its previous camera.
        holder.imgPreview.setImageBitmap(((HomeActivity)context).dictPreviews.get(cameraFinal.mac_address));

        holder.lblName.setText(cameraFinal.name);
        // Updated before registration so the recycler listener later removes this camera's entry,
        // not the previous one's.
        holder.macAddress = cameraFinal.mac_address;

        ((HomeActivity)context).dictImageViews.put(holder.macAddress, holder.imgPreview);

        // The live circle is drawn only outside NVR mode. It is green when dictCameraState is
        // true, and red when it is false or absent.
        if (!((HomeActivity)context).currentIsNVR) {
            if (((HomeActivity) context).dictCameraState.get(cameraFinal.mac_address) != null) {
                if (((HomeActivity) context).dictCameraState.get(cameraFinal.mac_address)) {
                    setCircleIsLiveColor(holder.circleIsLive, this.context.getResources().getColor(R.color.colorS12Green));
                } else {
                    setCircleIsLiveColor(holder.circleIsLive, this.context.getResources().getColor(R.color.colorS12Red));
                }
            } else {
                setCircleIsLiveColor(holder.circleIsLive, this.context.getResources().getColor(R.color.colorS12Red));
            }

            // Forces red whenever the camera's NVR is known and offline, overriding a green state
            // set above.
            if (DataCache.getInstance().getNVRWithID(cameraFinal.nvr_id) != null && !DataCache.getInstance().getNVRWithID(cameraFinal.nvr_id).isOnline) {
                setCircleIsLiveColor(holder.circleIsLive, this.context.getResources().getColor(R.color.colorS12Red));
            }

            holder.circleIsLive.setAlpha(1.0f);
        } else {
            holder.circleIsLive.setAlpha(0.0f);
        }

        // The loading spinner stays visible until a preview for this MAC has arrived.
        if (((HomeActivity)context).dictPreviews.containsKey(holder.macAddress)) {
            holder.imgLoader.setVisibility(View.INVISIBLE);
        } else {
            holder.imgLoader.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on each bind so it reports this cell's current position.
        // Returning true consumes every event, so ACTION_UP reaches it and the tap opens the
        // camera.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            public final Context contextFinal = context;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((HomeActivity)contextFinal).cameraClickedAtIndex(position);
                }
                return true;
            }
        });

        if (SMVMellatorHelper.primaryColor != null) {
            holder.layoutColor.setBackgroundColor(SMVMellatorHelper.primaryColor);
        }

        return gridView;
    }

    /**
     * On API 19 and lower, it changes the fill of the background, which must be a GradientDrawable
     * for the cast. Newer versions tint the background with an SRC_ATOP color filter instead.
     */
    void setCircleIsLiveColor (View view, int color) {
        if (Build.VERSION.SDK_INT <= 19) {
            GradientDrawable drawable = (GradientDrawable) view.getBackground();
            drawable.setColor(color);
        } else {
            view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returns 0 when the selected list is empty or index is past its end, so a stale index yields
     * an empty grid instead of an out-of-range lookup.
     */
    @Override
    public int getCount() {
        if (isNVR) {
            if (DataCache.getInstance().nvrs.size() == 0) {
                return 0;
            }

            if (index >= DataCache.getInstance().nvrs.size()) {
                return 0;
            }

            return DataCache.getInstance().nvrs.get(index).cameras.size();
        }

        if (DataCache.getInstance().views.size() == 0) {
            return 0;
        }

        if (index >= DataCache.getInstance().views.size()) {
            return 0;
        }

        return DataCache.getInstance().views.get(index).cameras.size();
    }

    /**
     * getView reads cameras straight from DataCache by position, so no item object or id is
     * provided.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
