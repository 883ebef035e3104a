/*
 * Support screen offering two ways to reach support. A call button dials the support number
 * directly, and an email button opens a chooser of mail apps addressed to support. onCreate
 * installs the settings title bar and header text, then wires both buttons. The call path checks
 * for the CALL_PHONE permission first and only asks for it on a tap where it is missing.
 */
package com.quasalor.techtronic.activities.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;

public class SupportActivity extends FragmentActivity {

    public static final String TAG = "SupportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_support);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        TextView headerTextView = (TextView) findViewById(R.id.titlebar_header_text);
        headerTextView.setText(R.string.activity_home_nav_support);

        setListeners();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Takes a View so it can serve as a click handler; it performs normal back navigation.
     */
    public void backButtonPressed(View v){
        onBackPressed();
    }

    private void setListeners(){
        findViewById(R.id.support_callButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToCallIntent();
            }
        });
        findViewById(R.id.support_emailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToEmailIntent();
            }
        });
    }

    private void sendToCallIntent(){
        // ACTION_CALL places the call without the dialer's confirmation, which is why CALL_PHONE
        // permission is required.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:15550100000"));
        // Without the permission it requests it with request code 1 and returns, so that tap
        // places no call. Nothing here reacts to the grant, so the user must tap again after
        // granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        } else {
            startActivity(intent);
        }
    }

    private void sendToEmailIntent(){
        // SENDTO with a mailto URI limits the matching apps to email clients; the chooser title
        // comes from a string resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto","support@mail.example",null));
        Intent chooser = Intent.createChooser(intent,getString(R.string.activity_support_email));

        startActivity(chooser);
    }


}
