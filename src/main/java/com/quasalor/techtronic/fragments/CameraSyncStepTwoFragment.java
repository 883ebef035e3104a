/*
 * Second step of the camera sync flow: it waits until the camera reports it is connected, then
 * moves on to step three. It checks the connected state on the host CameraSyncActivity when the
 * view is created and on every resume. While the fragment is resumed, it also watches the shared
 * TalmeDor socket for live updates. A notification counts only when it names the activity's
 * current GDO variable and module and carries connectionState 1. The advancedToSyncThree flag
 * keeps these three paths from committing step three more than once per view.
 */
package com.quasalor.techtronic.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.InfoCameraSyncActivity;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiwiAttribute;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.util.ArrayList;

public class CameraSyncStepTwoFragment extends Fragment implements SocketListener {
    private final String TAG = "Sync StepTwo";
    
    protected View rootView;
    /**
     * Set once step three is committed, so the onResume that follows onCreateView does not commit
     * it a second time. Each new view clears it.
     */
    private boolean advancedToSyncThree;

    public CameraSyncStepTwoFragment() {
    }

    public static CameraSyncStepTwoFragment newInstance() {
        CameraSyncStepTwoFragment fragment = new CameraSyncStepTwoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        // Removed here as well as in onPause; the listener is added only in onResume.
        TalmeDor.sharedInstance().removeSocketListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(Constants.DEBUG)
            Log.d(TAG,"onResume");
        // Registered only while resumed, so socket messages aren't handled while the fragment is
        // paused or sits in the back stack.
        TalmeDor.sharedInstance().addSocketListener(this);
        ((CameraSyncActivity)getActivity()).adjustProgressImage(2);
        int connectionState = ((CameraSyncActivity)getActivity()).getConnectionState();
        if(Constants.DEBUG)
            Log.d(TAG,"Previous Connection State = " +connectionState);
        // 1 = camera connected
        if(connectionState == 1){
            // If onCreateView has already advanced, this call returns at once through the flag.
            advanceToSyncThree();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Coming back from step three while the activity still reports state 1 therefore moves
        // forward again at once.
        advancedToSyncThree = false;
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_camera_sync_two, container, false);
        }
        rootView.findViewById(R.id.sync_infoButton).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                sendToCameraInfoActivity();
            }
        });

        int connectionState = ((CameraSyncActivity)getActivity()).getConnectionState();
        if(Constants.DEBUG)
            Log.d(TAG,"Previous Connection State = " +connectionState);
        // Same check as in onResume; whichever runs first does the advance.
        if(connectionState == 1){
            advanceToSyncThree();
        }
        return rootView;
    }

    /**
     * Replaces this step with step three and adds a "Step Three" back stack entry, once per view.
     */
    public void advanceToSyncThree(){
        if(advancedToSyncThree){
            return;
        }
        advancedToSyncThree = true;
        if(Constants.DEBUG)
            Log.d(TAG,"nextPressed");
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.sync_fragmentLayout, CameraSyncStepThreeFragment.newInstance(),"Step Three");
        fragmentTransaction.addToBackStack("Step Three");
        fragmentTransaction.commit();
    }

    private void sendToCameraInfoActivity() {
        Intent infoIntent = new Intent(getActivity(), InfoCameraSyncActivity.class);
        infoIntent.putExtra("layout_tag", R.layout.info_camera_sync);
        startActivity(infoIntent);
    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse response) {
        handleSocketMessage(response);
    }

    @Override
    public void onTiwiSocketError(String error) {
        if(Constants.DEBUG)
            Log.d(TAG,"onTiwiSocketError: " +error);
    }

    @Override
    public void onTiwiSocketClose(String reason){

    }

    @Override
    public void onTiwiSocketOpen(String reason){

    }

    /**
     * Filters in layers: first the GDO variable name against the activity's, then the module key
     * inside an attribute update notification, and it acts only on a connectionState attribute. A
     * message for another GDO or method returns without effect.
     */
    private void handleSocketMessage(TiWiSocketResponse response){
        String gdoVarName = response.getVarname();
        String currentGDOName = ((CameraSyncActivity)getActivity()).getGdoVarName();
        // not the GDO the screen is for: bail out !
        if (!gdoVarName.equals(currentGDOName)) {
            return;
        }
        // Any other method is ignored.
        if(response.getMethod().equals("wskAttributeUpdateNtfy")){
            TiwiAttributeNotification notification = new TiwiAttributeNotification(response.getVarname(), response);
            for (String key: notification.getModuleResponseMap().keySet()){
                ArrayList<TiwiAttribute> attrList = notification.getModuleResponseMap().get(key);
                String currentModuleName = ((CameraSyncActivity)getActivity()).getModuleName();
                // Attributes from modules other than the activity's current one are skipped.
                if(!currentModuleName.equals(key)) {
                    continue;
                }
                for(TiwiAttribute item : attrList){
                    if(Constants.DEBUG)
                        Log.d(TAG, "ModuleName: " +key + ", " + item.getAttributeName());
                    // Only connectionState is handled; other attribute names pass through the
                    // switch untouched.
                    switch (item.getAttributeName()) {
                        case "connectionState":
                            final int camConnectionState = item.getIntValue();
                            if(Constants.DEBUG)
                                Log.d(TAG, "Camera Connection State Change: " +camConnectionState);
                            // Any other state, such as 0, keeps the user on this step.
                            if(camConnectionState == 1){
                                // Posted to the UI thread, where onCreateView and onResume also
                                // call advanceToSyncThree, so the flag is read and set from one
                                // thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run(){
                                        advanceToSyncThree();
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        }
    }

}
