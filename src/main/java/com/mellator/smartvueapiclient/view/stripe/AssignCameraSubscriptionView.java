/*
 * Lists every available camera from the data cache, each with its subscription and a button to
 * assign the subscription being edited to that camera, move it there, or remove it. Each row's
 * button type comes from comparing the camera's MAC address with the "camera" metadata of every
 * subscription. assignCamera sends a metadata update for the current subscription and, on success,
 * sets the camera's recording schedule. It then calls unAssignPreviousSubscriptions, which clears
 * the camera from other subscriptions, puts a camera that lost its subscription back on the
 * default plan's schedule, and closes the view with a refresh. Callers must set
 * currentSubscription, defaultPlan, parentActivity and subscriptions before the user presses a
 * button.
 */
package com.mellator.smartvueapiclient.view.stripe;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.AssignSubscriptionsActivity;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.RecordingScheduleData;
import com.mellator.smartvueapiclient.model.Beans.StripePlanData;
import com.mellator.smartvueapiclient.model.Beans.StripeSubscriptionData;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.archiveviews.BaseArchiveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AssignCameraSubscriptionView extends BaseArchiveView {
    ListView listCameras;

    /**
     * Row action chosen in getView and passed to assignCamera: 1 for a camera no subscription
     * points at, 3 for a camera held by some subscription, 2 when the current subscription itself
     * points at the camera.
     */
    Integer ASSIGN_TYPE_ASSIGN = 1;
    Integer ASSIGN_TYPE_UNASSIGN = 2;
    Integer ASSIGN_TYPE_REASSIGN = 3;

    /**
     * Subscription being edited; getView reads its metadata once a row matches a subscription, and
     * assignCamera reads its id, plan and metadata.
     */
    public StripeSubscriptionData currentSubscription;
    /**
     * Its raw metadata goes with every update, and its schedule is applied to cameras that lose a
     * subscription.
     */
    public StripePlanData defaultPlan;

    /**
     * Used to show the progress indicator and to refresh subscriptions once the unassign steps
     * finish.
     */
    public AssignSubscriptionsActivity parentActivity = null;

    public List<CameraData> availableCameras = new ArrayList<>();
    /**
     * Every known subscription, compared with each row's camera. While it stays empty, every row
     * shows Assign.
     */
    public List<StripeSubscriptionData> subscriptions = new ArrayList<>();
    
    public AssignCameraSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.assign_camera_subscription_view, this);
        setupView();
    }

    @Override
    public void setupView() {
        super.setupView();

        // Loaded once here; the adapter reads this list for both the row count and each row's
        // content.
        availableCameras = DataCache.getInstance().getAllAvailableCameras();

        listCameras = findViewById(R.id.listCameras);
        listCameras.setAdapter(new AssignCameraSubscriptionAdapter(getContext()));
    }

    public class AssignCameraSubscriptionAdapter extends BaseAdapter
    {
    
        private Context context;

        public AssignCameraSubscriptionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return availableCameras.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every label, tint and listener below is set again on each
            // call, not only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.assign_camera_subscription_cell, null);
            }

            TextView lblCameraName = (TextView) convertView.findViewById(R.id.lblCameraName);
            TextView lblSubscription = (TextView) convertView.findViewById(R.id.lblSubscription);
            Button btnAssign = (Button) convertView.findViewById(R.id.btnAssign);

            // For each cell check if the current camera has a subscription associated with it. This specifies if it needs to be re-assigned or unassigned
            Integer assignType = ASSIGN_TYPE_ASSIGN;
            btnAssign.setText("Assign");

            Drawable assignBG = btnAssign.getBackground();
            // SRC mode replaces the background with the solid colour, so each later tint fully
            // overwrites the one before.
            assignBG.setColorFilter(ContextCompat.getColor(context, R.color.s12LightBlue), PorterDuff.Mode.SRC);

            lblCameraName.setText("Camera: " + availableCameras.get(position).name);
            lblSubscription.setText("Subscription: None");

            // See if there are more Subscriptions that are assigned to the current camera
            for (StripeSubscriptionData subData : subscriptions) {
                String cameraMac = subData.metadata.get("camera");
                // A subscription with no camera key never matches. If several subscriptions match,
                // the label shows the plan of the last one.
                if (cameraMac != null && cameraMac.compareTo(availableCameras.get(position).mac_address) == 0) {
                    // Change the lblSubscription and btnAssign settings accordingly
                    lblSubscription.setText("Subscription: " + subData.plan.name);
                    assignType = ASSIGN_TYPE_REASSIGN;
                    btnAssign.setText("Re-Assign");
                    assignBG = btnAssign.getBackground();
                    assignBG.setColorFilter(ContextCompat.getColor(context, R.color.s12DarkestBlue), PorterDuff.Mode.SRC);

                    // If the current subscription camera = the camera in the current position then this currentSubscription needs to be unassigned.
                    if (currentSubscription.metadata.get("camera") != null && availableCameras.get(position).mac_address.compareTo(currentSubscription.metadata.get("camera")) == 0) {
                        assignType = ASSIGN_TYPE_UNASSIGN;
                        btnAssign.setText("Unassign");

                        assignBG = btnAssign.getBackground();
                        assignBG.setColorFilter(ContextCompat.getColor(context, R.color.colorS12Red), PorterDuff.Mode.SRC);
                    }
                }
            }

            // assignType is reassigned in the loop, so it is copied to a final local that the
            // click listener can capture for this row.
            Integer finalAssignType = assignType;
            btnAssign.setOnClickListener(new View.OnClickListener() {
                public final Context contextFinal = context;

                @Override
                public void onClick(View view) {
                    assignCamera(position, finalAssignType);
                }
            });

            return convertView;
        }
    }

    /**
     * For assign or reassign, sends the camera's MAC address, and the previous camera where one
     * applies, as metadata on the current subscription, then hands off to
     * unAssignPreviousSubscriptions on success. For unassign, no request is sent here: the camera
     * is cleared from every subscription that points at it and goes back to the default plan.
     */
    void assignCamera(int cameraPos, int assignType) {
        // In this view the HUD is hidden only when a detach request in
        // unAssignPreviousSubscriptions fails.
        parentActivity.showHUD();
        final CameraData currentCamera = availableCameras.get(cameraPos);
        Map<String, String> metaData = new HashMap<>();
        metaData.put("camera", currentCamera.mac_address);

        // The default plan's raw metadata is sent as a string only when the plan has any.
        if (defaultPlan.metadataRaw != null) {
            metaData.put("default_plan_metadata", defaultPlan.metadataRaw.toString());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("metadata", metaData);

        final CameraData cameraFinal = currentCamera;
        CameraData cameraFinalToUnassign = null;
        CameraData cameraFinalToDefaultPlan = null;
        if (assignType == ASSIGN_TYPE_ASSIGN || assignType == ASSIGN_TYPE_REASSIGN) {
            // If this is a reassign then try to unassign the camera that was previously assigned
            if (assignType == ASSIGN_TYPE_REASSIGN) {
                // For a reassign, the target camera already belongs to another subscription, so
                // that camera is the one to strip from its other subscriptions.
                cameraFinalToUnassign = currentCamera;
            }

            // If the current subscription already has a camera, record it as the previous camera so it can go back to the default plan
            if (currentSubscription.metadata.get("camera") != null) {
                // The subscription's old camera is found by MAC address in the cache; it is later
                // put back on the default plan's schedule.
                CameraData previousCamera = DataCache.getInstance().getCameraByMac(currentSubscription.metadata.get("camera"));
                metaData.put("previous_camera", previousCamera.mac_address);

                cameraFinalToDefaultPlan = previousCamera;

                // metaData is the same map already held in params, so the new key would be sent
                // even without this rebuild.
                params.clear();
                params.put("metadata", metaData);
            }
            // For a plain assign set the previous camera to the "no camera" position
            if (assignType == ASSIGN_TYPE_ASSIGN) {
                // This runs after the block above, so for an assign an empty previous_camera
                // replaces any camera recorded there, while cameraFinalToDefaultPlan keeps that
                // camera.
                metaData.put("previous_camera", "");
            }

            // Final copies let the anonymous callback read values that were assigned conditionally
            // above.
            final CameraData finalCameraToUnassign = cameraFinalToUnassign;
            final CameraData finalCameraToDefaultPlan = cameraFinalToDefaultPlan;
            WebService.getInstance().updateSubscription(currentSubscription.id, params, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    // We need to setup the new camera schedule
                    RecordingScheduleData.checkRecordingSchedule(currentSubscription.plan, cameraFinal, new ApiResponse() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Success", "assigned new schedule");
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.d("Error", "failed to assign new schedule");
                        }
                    });

                    // For a plain assign on a subscription with no camera, both arguments are
                    // null, so the method only closes the view and refreshes.
                    unAssignPreviousSubscriptions(finalCameraToUnassign, finalCameraToDefaultPlan);

                    Log.d("Assign", "success");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d("Assign", "failed");
                }
            });
        } else if (assignType == ASSIGN_TYPE_UNASSIGN) {
            cameraFinalToUnassign = currentCamera;
            // The row's camera is passed twice: its subscriptions are cleared, and it goes back to
            // the default plan's schedule.
            unAssignPreviousSubscriptions(cameraFinalToUnassign, currentCamera);
        }
    }

    /**
     * Clears the camera key on each subscription pointing at cameraToUnassign and applies the
     * default plan's schedule to cameraToDefaultPlan. It closes the view with a subscription
     * refresh once every clear request succeeds, or at once when no request was sent.
     */
    void unAssignPreviousSubscriptions(final CameraData cameraToUnassign, final CameraData cameraToDefaultPlan) {
        // One-element arrays let the callbacks update the counts. With two matching subscriptions,
        // the view closes only after the second success.
        final int[] amountToUnsubscribe = {0};
        final int[] amountSucceeded = {0};

        // Look through all subscriptions and if there are any subscriptions that have the selected camera
        for (StripeSubscriptionData subData : subscriptions) {
            // Nothing to unassign
            if (cameraToUnassign == null) {
                // A null camera means there is nothing to detach, so the loop stops on its first
                // pass.
                break;
            }

            if (subData.metadata.get("camera") != null && subData.metadata.get("camera").compareTo(cameraToUnassign.mac_address) == 0) {
                // Count the subscriptions that have to be detached from the camera
                amountToUnsubscribe[0]++;

                Map<String, String> metaData = new HashMap<>();
                // Set the camera to empty meaning nothing is assigned anymore
                metaData.put("camera", "");
                // Each cleared subscription records the camera it lost as previous_camera.
                metaData.put("previous_camera", cameraToUnassign.mac_address);

                if (defaultPlan.metadataRaw != null) {
                    metaData.put("default_plan_metadata", defaultPlan.metadataRaw.toString());
                }

                Map<String, Object> params = new HashMap<>();
                params.put("metadata", metaData);

                WebService.getInstance().updateSubscription(subData.id, params, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject response) {
                        amountSucceeded[0]++;

                        if (amountSucceeded[0] == amountToUnsubscribe[0]) {
                            exitAnimation();

                            parentActivity.getStripeSubscriptions();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A failure only hides the HUD; the success count then never reaches the
                        // total, so the view stays open.
                        parentActivity.hideHUD();
                    }
                });
            }
        }
        // Runs whenever a camera is given, whether or not any subscription was detached.
        if (cameraToDefaultPlan != null) {
            // We need to cancel the camera schedule
            RecordingScheduleData.checkRecordingSchedule(defaultPlan, cameraToDefaultPlan, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Success", "cancelled schedule");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.d("Error", "failed to cancel schedule");
                }
            });
        }
        // No detach requests were sent, so no callback will close the view; it is closed and
        // refreshed here instead.
        if (amountToUnsubscribe[0] == 0) {
            exitAnimation();

            parentActivity.getStripeSubscriptions();
        }
    }
}
