/*
 * Lets the user pick a server environment from a list and keep the choice. On creation it logs out
 * through WebService, and whether that succeeds or fails it fetches a JSON array of environments
 * with a "session=" string built from the cached token. The array is stored in a field shared with
 * the inner adapter, which shows each entry's "name". Tapping a row saves its "environmentID" (or
 * a typed value for the "freeFormID" entry) in WebService and in the "ENV" preferences, then
 * closes the activity.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.Constants;
import com.mellator.smartvueapiclient.model.Services.APIClient;
import com.mellator.smartvueapiclient.model.Services.APIInterface;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DebugVueActivity extends AppCompatActivity {
    ListView listEnvironments;
    private final APIInterface apiService = APIClient.getClient().create(APIInterface.class);
    /**
     * Shared with the adapter: it stays null until the list response is parsed, and getCount then
     * reports zero rows.
     */
    JSONArray arrJSONData = null;
    private String customEnvironmentID = "";

    @Override
    public void onCreate(Bundle sIS) {
        super.onCreate(sIS);

        this.setContentView(R.layout.activity_debugvue);

        this.listEnvironments = (ListView) this.findViewById(R.id.listEnvironments);
        this.listEnvironments.setAdapter(new DebugVueAdapter(this.getBaseContext()));

        // Read before logout starts and declared final so both logout callbacks can pass it on.
        final String environment = this.getIntent().getStringExtra("environment");
        // Both callbacks continue the same way, so the environment list loads even when logout
        // fails.
        WebService.getInstance().logout(new ApiResponse() {
            @Override
            public void onResponse(JSONObject obj) {
                DebugVueActivity.this.continueGetData(environment);
            }

            @Override
            public void onFailure(Throwable t) {
                DebugVueActivity.this.continueGetData(environment);
            }
        });
    }

    /**
     * Builds the list URL from the environment name, sends it with the session string and parses
     * the reply on success; a null body, read error or malformed JSON leaves the current list
     * unchanged.
     */
    public void continueGetData(final String environment) {
        String url = Constants.GET_ENVIRONMENT_LIST(environment);

        String token = DataCache.getInstance().token;
        Call<ResponseBody> call2 = this.apiService.getURL(url, "session=" + token);
        call2.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONArray jsonResponse;
                try {
                    ResponseBody body = response.body();
                    // Retrofit gives a null body for unsuccessful HTTP responses, so those end
                    // here silently.
                    if (body == null) {
                        return;
                    }
                    String respstr = body.string();
                    // The top level must be a JSON array; an object reply throws JSONException and
                    // is only logged.
                    jsonResponse = new JSONArray(respstr);

                    DebugVueActivity.this.fillTableWithJsonArray(jsonResponse);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures are ignored
            }
        });
    }

    /**
     * Replaces the shared array reference, then notifies the adapter so getCount and getView read
     * the new data.
     */
    public void fillTableWithJsonArray(JSONArray jsonArray) {
        this.arrJSONData = jsonArray;
        ((DebugVueAdapter) this.listEnvironments.getAdapter()).notifyDataSetChanged();
        this.listEnvironments.invalidateViews();
        this.listEnvironments.invalidate();
    }

    /**
     * Keeps the choice in memory on the WebService singleton and persists it under "environmentID"
     * in the private "ENV" preferences.
     */
    public void setNewEnvironmentID(String newID) {
        WebService.getInstance().environmentID = newID;

        SharedPreferences pref = this.getBaseContext().getSharedPreferences("ENV", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("environmentID", newID);
        // commit writes synchronously, so the value is stored before the activity finishes.
        editor.commit();

        this.finish();
    }


    /**
     * Holds no data of its own; every row is read by position from the enclosing activity's
     * arrJSONData.
     */
    public class DebugVueAdapter extends BaseAdapter {

        private Context context;

        public DebugVueAdapter(Context context) {
            this.context = context;
        }

        // Create a new View to display each element of your Array
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) { //Reuse View like in ListView
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.nvr_selection_cell,null);
            }

            //Get a reference to the View
            View isLiveView = convertView.findViewById(R.id.circleIsLiveNVRSelection);
            TextView textView = (TextView) convertView.findViewById(R.id.lblNVRSelectionName);

            // The live indicator is hidden in every row of this list.
            isLiveView.setAlpha(0);


            try {
                // An entry without "name" throws, and the row then shows empty text.
                textView.setText(DebugVueActivity.this.arrJSONData.getJSONObject(position).getString("name"));
            } catch (JSONException e) {
                textView.setText("");
                e.printStackTrace();
            }

            // Set on each getView call, replacing any earlier listener, so a recycled view always
            // acts on its current position.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the finger-up event acts; every touch event is consumed because the
                    // method returns true.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    {
                        String environmentID = null;
                        try {
                            environmentID = DebugVueActivity.this.arrJSONData.getJSONObject(position).getString("environmentID");
                            // The "freeFormID" entry opens a text dialog instead of selecting
                            // itself, and returns early so the marker is never saved as an ID.
                            if (environmentID.compareTo("freeFormID") == 0)
                            {
                                AlertDialog.Builder alert = new AlertDialog.Builder(DebugVueActivity.this);
                                alert.setTitle("Custom environment ID");

                                // Set an EditText view to get user input
                                final EditText input = new EditText(context);
                                input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                                alert.setView(input);

                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The text is saved as typed, including an empty string.
                                        String value = input.getText().toString();
                                        DebugVueActivity.this.customEnvironmentID = value;
                                        DebugVueActivity.this.setNewEnvironmentID(value);
                                    }
                                });

                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                alert.show();
                                return true;
                            }
                        } catch (JSONException e) {
                            // An entry without "environmentID" is logged and the tap changes
                            // nothing.
                            e.printStackTrace();
                            return true;
                        }
                        DebugVueActivity.this.setNewEnvironmentID(environmentID);
                    }
                    return true;
                }
            });


            return convertView;
        }

        /**
         * Items are not exposed through the adapter; rows are bound only by position.
         */
        public Object getItem(int i) {return null;}
        public long getItemId(int i) {return 0;}
        /**
         * Returning zero before data arrives keeps getView from touching a null array.
         */
        public int getCount() {
            if (DebugVueActivity.this.arrJSONData == null)
                return 0;
            return DebugVueActivity.this.arrJSONData.length();
        }
    }
}
