/*
 * Lists the user's active or trialing subscriptions and lets each one be assigned to a camera. On
 * every resume it shows a progress HUD, fetches all subscriptions, keeps those whose status
 * matches, refreshes the list, and then chains a second request that looks for the plan named
 * DEFAULT, dismissing the HUD when that request returns. Each row shows the plan name, the camera
 * the subscription's metadata points to when that camera is in the DataCache, and an expiry date;
 * its button overlays an AssignCameraSubscriptionView on the main layout. An optional camera MAC
 * from the launching Intent is passed on when the payment screen is opened.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.StripePlanData;
import com.mellator.smartvueapiclient.model.Beans.StripeSubscriptionData;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;
import com.mellator.smartvueapiclient.view.stripe.AssignCameraSubscriptionView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignSubscriptionsActivity extends AppCompatActivity {

    ListView listManageSubscriptions;
    RelativeLayout layoutMain;
    /**
     * Shared by the inner adapter and assignSubscription; it is cleared and refilled on each
     * successful response, so a row position holds only until the next refresh.
     */
    List<StripeSubscriptionData> subscriptions = new ArrayList<StripeSubscriptionData>();

    private KProgressHUD hud;

    /**
     * Stays null until the plans request finds a plan named DEFAULT; assignSubscription passes on
     * whatever value it holds at that moment.
     */
    StripePlanData defaultPlan;

    /**
     * Null when the Intent carries no cameraMac extra; the payment screen is then opened without
     * it.
     */
    String cameraMacToAssign = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_subscriptions);

        linkViewProperties();

        cameraMacToAssign = getIntent().getStringExtra("cameraMac");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate reloads the list every time this screen comes
        // back to the foreground, such as after returning from the payment screen.
        getStripeSubscriptions();
    }


    void linkViewProperties() {
        hud = SMVHUD.getSMVHUD(this);
        // The HUD starts hidden; getStripeSubscriptions shows it.
        hud.dismiss();

        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        listManageSubscriptions = (ListView) findViewById(R.id.listManageSubscriptions);
        listManageSubscriptions.setAdapter(new AssignSubscriptionsAdapter(this));
    }

    public void showHUD() {
        hud.show();
    }

    public void hideHUD() {
        hud.dismiss();
    }


    public void getStripeSubscriptions() {
        hud.show();
        WebService.getInstance().getAllSubscriptions(new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                // The list is emptied before parsing, so each response replaces the previous
                // contents rather than adding to them.
                subscriptions.clear();
                try {
                    JSONArray cameraArray = object.getJSONObject("message").getJSONArray("data");
                    for (int currentCamera=0; currentCamera<cameraArray.length(); ++currentCamera) {
                        StripeSubscriptionData currentSub = new StripeSubscriptionData(cameraArray.getJSONObject(currentCamera));
                        // Only statuses "active" and "trialing" are kept; compareTo(...) == 0 is
                        // an exact, case-sensitive match, so "Active" or "canceled" is dropped.
                        if (currentSub.status.compareTo("active") == 0 || currentSub.status.compareTo("trialing") == 0) {
                            subscriptions.add(currentSub);
                        }
                    }
                    ((AssignSubscriptionsAdapter) listManageSubscriptions.getAdapter()).notifyDataSetChanged();
                    listManageSubscriptions.invalidateViews();
                    listManageSubscriptions.invalidate();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The plans request is chained here, after the try/catch so it runs even after a
                // parse error, and the HUD shown at the start is dismissed only when this second
                // call returns.
                getDefaultStripePlan();
            }

            @Override
            public void onFailure(Throwable error) {
                hud.dismiss();
                Log.d("error", error.getMessage());
            }
        });
    }

    public void getDefaultStripePlan() {
        WebService.getInstance().getSubscriptionPlans(new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Dismissal has its own try so an exception there cannot skip the plan parsing
                    // below.
                    hud.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray cameraArray = object.getJSONObject("message").getJSONArray("data");
                    for (int currentCamera=0; currentCamera<cameraArray.length(); ++currentCamera) {
                        StripePlanData currentPlan = new StripePlanData(cameraArray.getJSONObject(currentCamera));
                        // Upper-casing makes the match case-insensitive, so "Default" or "default"
                        // qualifies; the first match is kept and ends the loop.
                        if (currentPlan.name.toUpperCase().compareTo("DEFAULT") == 0) {
                            defaultPlan = currentPlan;
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                try {
                    hud.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("SMV Payment Error", error.getMessage());
            }
        });

    }

    /**
     * Builds the assignment overlay for the row at selectedSubscription and adds it on top of
     * layoutMain; the view gets this activity, layoutMain and the same list object held here, not
     * a copy.
     */
    void assignSubscription(int selectedSubscription) {
        AssignCameraSubscriptionView v = new AssignCameraSubscriptionView(this, null);
        v.parentActivity = this;
        v.layoutParent = layoutMain;
        v.subscriptions = subscriptions;
        v.defaultPlan = defaultPlan;
        v.currentSubscription = subscriptions.get(selectedSubscription);
        layoutMain.addView(v);
    }


    /**
     * Inner adapter that reads the activity's subscriptions field directly, so
     * notifyDataSetChanged on it reflects whatever that list holds now.
     */
    public class AssignSubscriptionsAdapter extends BaseAdapter {
        private Context context;


        public AssignSubscriptionsAdapter(Context c) {
            context = c;

        }

        public int getCount() {
            return subscriptions.size();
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
                vi = vi_.inflate(R.layout.assign_subscription_cell, null);
            }


            TextView lblTitle = (TextView)vi.findViewById(R.id.lblSubscriptionName);
            TextView lblExpiration = (TextView)vi.findViewById(R.id.lblExpiration);
            Button btnAssignSubscription = (Button)vi.findViewById(R.id.btnAssignSubscription);

            if (subscriptions.get(position).plan == null) {
                lblTitle.setText("No plan selected");
            }
            else {
                lblTitle.setText(subscriptions.get(position).plan.name);
            }
            // The button is reset to "Unassigned" and light blue on every bind, so a recycled cell
            // never keeps another row's camera name; it turns dark blue and shows the camera name
            // only when the metadata's camera MAC matches a camera in the DataCache.
            btnAssignSubscription.setText("Unassigned");
            btnAssignSubscription.getBackground().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.s12LightBlue), PorterDuff.Mode.SRC);



            if (subscriptions.get(position).metadata.get("camera") != null) {
                CameraData tmpCamera = DataCache.getInstance().getCameraByMac(subscriptions.get(position).metadata.get("camera"));
                if (tmpCamera != null) {
                    btnAssignSubscription.getBackground().setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.s12DarkestBlue), PorterDuff.Mode.SRC);
                    btnAssignSubscription.setText(tmpCamera.name);
                }
            }

            // A fresh listener per bind makes the click report this row's position.
            btnAssignSubscription.setOnClickListener(new View.OnClickListener() {
                final Context contextFinal = context;

                public void onClick(View v) {
                    assignSubscription(position);
                }
            });



            Date expiryDate=new Date();
            // current_period_end is read as Unix seconds and scaled to milliseconds, e.g.
            // 1700000000 becomes 1700000000000; doing the multiplication in double keeps it from
            // overflowing int.
            expiryDate.setTime((long)(((double)subscriptions.get(position).current_period_end.intValue() * 1000)));
            // The pattern gives a two-digit day, the abbreviated month name in the device's
            // default locale and a four-digit year.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy");

            lblExpiration.setText("Expires on: " + simpleDateFormat.format(expiryDate));


            return vi;
        }

    }



    /**
     * Opens SMVPaymentActivity, forwarding cameraMac only when this screen was launched with one.
     */
    public void btnAddCancelSubscriptionsPressed(View v) {
        Intent myIntent = new Intent(AssignSubscriptionsActivity.this, SMVPaymentActivity.class);
        if (cameraMacToAssign != null) {
            myIntent.putExtra("cameraMac", cameraMacToAssign);
        }
        AssignSubscriptionsActivity.this.startActivity(myIntent);
    }

}
