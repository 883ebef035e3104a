/*
 * Lists the email addresses set up to get notifications, one editable row per address, and lets
 * the user delete a row or open AddUserNotificationActivity to add one. The list is rebuilt in
 * onResume, so it is reloaded when the user returns from the add screen. setValues clears the
 * container, asks TalmeDor for the notification list, and parseResponse turns each email entry
 * into a row through addNotificationView. Deleting a row calls deleteEmailNotif, shows a result
 * dialog through showAlertDialog and, on success, rebuilds the list the same way.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserNotificationActivity extends FragmentActivity {
    public static final String TAG = "AddUser";

    /**
     * Parent layout holding one inflated row per notification address; it is cleared on every
     * refresh.
     */
    LinearLayout userContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_account_change_user_notifications);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView)this.findViewById(R.id.titlebar_header_text)).setText(R.string.account_settings_add_user);
        userContainer = (LinearLayout) this.findViewById(R.id.user_notification_notificationsContainer);
        setListeners();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Running in onResume instead of onCreate refreshes the list after
        // AddUserNotificationActivity closes.
        setValues();
    }

    public void backButtonPressed(View view){
        onBackPressed();
    }

    private void setListeners(){
        View addNotificationImage = this.findViewById(R.id.user_notifications_addNotificationImage);
        addNotificationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToAddUserNotification();
            }
        });
    }

    private void addNotificationView(final String userEmail){
        LayoutInflater inflater = getLayoutInflater();
        // With attachToRoot true, inflate adds the row to userContainer and returns the container,
        // not the row, so the new row is read back as the last child.
        inflater.inflate(R.layout.user_notification_layout, userContainer, true);
        View newChildView = userContainer.getChildAt(userContainer.getChildCount() - 1);
        EditText notificationNameTextView = (EditText) newChildView.findViewById(R.id.user_notification_editText);
        notificationNameTextView.setText(userEmail);

        View deleteImageView  = newChildView.findViewById(R.id.user_notification_removeImage);
        deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // userEmail is the trimmed token shown in this row, and it names the entry to
                // delete on the server.
                TalmeDor.sharedInstance().deleteEmailNotif(userEmail, new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        if (com.talmedor.Constants.DEBUG)
                            Log.d(TAG, "Delete Success: "+response);
                        // Any exception thrown while building or showing the dialog is only
                        // logged, so the list refresh below still runs.
                        try {
                            showAlertDialog(getString(R.string.account_settings_success),getString(R.string.account_settings_notification_success_message));
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.d(TAG, "Failed to launch dialog.");
                        }
                        // runOnUiThread makes sure the view rebuild runs on the UI thread; if the
                        // callback is already on that thread, it runs at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setValues();
                            }
                        });

                    }

                    @Override
                    public void failed(String response) {
                        try {
                            // The failure text from the server is shown as the dialog message, and
                            // the list is left unchanged.
                            showAlertDialog(getString(R.string.error), response);
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.d(TAG, "Failed to launch dialog.");
                        }
                    }
                }, true);
            }
        });
    }

    private void setValues(){
        // The old rows are removed before the request, so a refresh never stacks duplicates; if
        // the request fails, the list stays empty.
        userContainer.removeAllViews();

        TalmeDor.sharedInstance().getNotif(new ResponseObject<String>() {
            @Override
            public void success(String response) {
                if(Constants.DEBUG)
                    Log.d(TAG, "Success: "+response);
                parseResponse(response);
            }

            @Override
            public void failed(String response) {
                if(Constants.DEBUG)
                    Log.d(TAG, "fail: "+response);
            }
        }, true);
    }

    private void sendToAddUserNotification(){
        Intent intent = new Intent(this,AddUserNotificationActivity.class);
        startActivity(intent);
    }

    public void parseResponse(String response){
        try {
            // Expects a JSON array of objects. Malformed JSON, or an element that is not an
            // object, stops parsing, and rows already queued stay on screen.
            JSONArray array = new JSONArray(response);
            for(int i = 0; i < array.length(); i++){
                JSONObject jsonObject = array.getJSONObject(i);
                // Entries that lack either key are skipped silently.
                if(jsonObject.has("service") && jsonObject.has("token")){
                    String type = jsonObject.getString("service");
                    String token = jsonObject.getString("token").trim();
                    if(type.equals("email")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addNotificationView(token);
                            }
                        });

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAlertDialog(String title, String message) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        // Any earlier "alert" dialog is removed first, so only one alert fragment exists under
        // that tag at a time.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }
        DialogFragment newFragment = GDODialogFragment.newInstance(title,
                message);
        newFragment.show(getSupportFragmentManager(), "alert");
    }
}
