/*
 * Hosts a WebView page that registers a camera by QR code, loading one of two Constants URLs
 * depending on the isHomevue flag. Before the page loads, it reads the connected Wi-Fi SSID and
 * any password stored for it in this activity's preferences. These values, with the session token,
 * environment ID and isHomevue, are pushed into the page's cookie and localStorage at several
 * points: right after loading through javascript: URLs, on each page start, on the first page
 * finish, and whenever onLoadCompleted runs. The page calls back through JSInterface to store
 * passwords, toggle the HUD, report a scanned MAC address, set brightness and close the screen.
 * The brightness at opening is saved under BRIGHTNESS_KEY and restored by preFinish.
 */
package com.mellator.smartvueapiclient.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.Constants;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class QRRegistrationActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Limits the onPageFinished injection and HUD dismissal to the first finished page.
     */
    private Boolean setCookies = false;
    /**
     * Stays empty unless Wi-Fi is fully connected when the screen opens.
     */
    private String ssid = "";
    private String ssid_password = "";
    private String macAddress = "";
    private KProgressHUD hud;
    ImageView background;

    private static final String BRIGHTNESS_KEY = "brightness";


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_registration);

        // Runs first so the ssid and password fields are filled before any injection reads them.
        getSSIDandPassword();

        // Must come before openWebView, which uses the webView set here.
        linkViewProperties();
        openWebView();

        // If reading the system brightness fails, nothing is saved, and preFinish later returns
        // without changing brightness.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            int value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(BRIGHTNESS_KEY, value);
            editor.commit();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        }

        // Created after openWebView only posts its delayed load, so the page callbacks check hud
        // for null before using it.
        this.hud = SMVHUD.getSMVHUD(this);
    }

    @Override
    public void finish () {
        // Restores brightness and clears the keep-screen-on flag before the activity closes.
        preFinish();

        super.finish();
    }

    public void preFinish () {

        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            // userDone runs this before finish() runs it again: only the first run, which still
            // finds the saved value, restores it.
            if (!sharedPref.contains(BRIGHTNESS_KEY)) {
                return;
            }
            int value = sharedPref.getInt(BRIGHTNESS_KEY, 255);

            // The saved value is the raw 0–255 system brightness, the same scale setBrightness
            // takes.
            setBrightness(value);

            SharedPreferences.Editor editor = sharedPref.edit();
            // Removing the key makes any later preFinish call return early.
            editor.remove(BRIGHTNESS_KEY);
            editor.commit();
        } catch (Exception ex) {
            Log.e("exception", ex.getMessage());
        }
    }

    public void getSSIDandPassword () {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();

        // The SSID is read only once the supplicant has finished connecting.
        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
            this.ssid = info.getSSID().toString();
        }

        // Android wraps a UTF-8 SSID in double quotes, so "\"Home\"" becomes Home here.
        if (this.ssid.startsWith("\"") && this.ssid.endsWith("\"")){
            this.ssid = this.ssid.substring(1, this.ssid.length()-1);
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Reads the same "password:" plus SSID key that JSInterface.setSSIDPassword writes.
        this.ssid_password = sharedPref.getString("password:" + this.ssid, "");
    }

    public void linkViewProperties () {

            this.webView = (WebView) findViewById(R.id.webViewQRRegistration);
            this.webView.clearCache(true);

            this.webView.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Makes sure the WebView has focus for key input; returning false still lets
                    // it handle the key itself.
                    if(!v.hasFocus())
                    {
                        v.requestFocus();
                    }
                    return false;
                }
            });

            WebSettings webSettings = this.webView.getSettings();
            // JavaScript and DOM storage must be on for the injected document.cookie and
            // localStorage scripts to run. Caching is off so the page is fetched fresh each time.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


            // Transparent so the background image behind the WebView shows through.
            this.webView.setBackgroundColor(0x00000000);
            // The page reaches the methods of JSInterface marked @JavascriptInterface as
            // window.androidHandler.
            this.webView.addJavascriptInterface(new JSInterface(this), "androidHandler");
            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // Runs on every navigation. JSONObject.quote turns the SSID and password into
                    // escaped double-quoted JavaScript strings, while the token and environment ID
                    // are placed inside single quotes as they are.
                    webView.evaluateJavascript("document.cookie = 'session="+ DataCache.getInstance().token + "; domain=.videoportal.example';", null);
                    webView.evaluateJavascript("localStorage.setItem('ssid', " + JSONObject.quote(ssid) + ");", null);
                    webView.evaluateJavascript("localStorage.setItem('environmentID', '" + WebService.getInstance().environmentID + "');", null);
                    webView.evaluateJavascript("localStorage.setItem('password', " + JSONObject.quote(ssid_password) + ");", null);
                    webView.evaluateJavascript("localStorage.setItem('isHomevue', " + SMVMellatorHelper.isHomevue + ");", null);
                }

                @Override
                public void onPageFinished (WebView view, String url) {
                    if (!setCookies) {
                        setCookies = true;

                        webView.evaluateJavascript("document.cookie = 'session="+ DataCache.getInstance().token + "; domain=.videoportal.example';", null);
                        webView.evaluateJavascript("localStorage.setItem('ssid', " + JSONObject.quote(ssid) + ");", null);
                        webView.evaluateJavascript("localStorage.setItem('environmentID', '" + WebService.getInstance().environmentID + "');", null);
                        webView.evaluateJavascript("localStorage.setItem('password', " + JSONObject.quote(ssid_password) + ");", null);
                        webView.evaluateJavascript("localStorage.setItem('isHomevue', " + SMVMellatorHelper.isHomevue + ");", null);

                        if (hud != null) {
                            hud.dismiss();
                        }
                    }

                    super.onPageFinished(view, url);
                }
            });

            this.background = (ImageView) findViewById(R.id.background);

            if (SMVMellatorHelper.isHomevue) {
                this.background.setImageDrawable(getResources().getDrawable(R.drawable.homevuebackgroundgauss));
            }



    }

    /**
     * The posted runnable runs on the UI thread 500 ms later. It starts loading the page and then
     * queues javascript: URLs that set the same cookie and localStorage values.
     */
    public void openWebView () {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String readCamTemplate = null;

                if (SMVMellatorHelper.isHomevue) {
                    readCamTemplate = Constants.QR_CAMERA_REGISTRATION_HOMEVUE;
                } else {
                    readCamTemplate = Constants.QR_CAMERA_REGISTRATION;
                }

                webView.loadUrl(readCamTemplate);
                webView.loadUrl("javascript:document.cookie = 'session="+ DataCache.getInstance().token + "; domain=.videoportal.example';");
                webView.loadUrl("javascript:localStorage.setItem('ssid', " + JSONObject.quote(ssid) + ");");
                webView.loadUrl("javascript:localStorage.setItem('environmentID', '" + WebService.getInstance().environmentID + "');");
                webView.loadUrl("javascript:localStorage.setItem('password', " + JSONObject.quote(ssid_password) + ");");
                webView.loadUrl( "javascript:localStorage.setItem('isHomevue', " + SMVMellatorHelper.isHomevue + ");");
            }
        };

        webView.postDelayed(r, 500);
    }

    public void onLoadCompleted () {
        webView.evaluateJavascript("document.cookie = 'session="+ DataCache.getInstance().token + "; domain=.videoportal.example';", null);
        webView.evaluateJavascript("localStorage.setItem('ssid', " + JSONObject.quote(ssid) + ");", null);
        webView.evaluateJavascript("localStorage.setItem('environmentID', '" + WebService.getInstance().environmentID + "');", null);
        webView.evaluateJavascript("localStorage.setItem('password', " + JSONObject.quote(ssid_password) + ");", null);
        webView.evaluateJavascript("localStorage.setItem('isHomevue', " + SMVMellatorHelper.isHomevue + ");", null);
    }

    /**
     * Switches brightness to manual mode so the written system value takes effect. It then applies
     * the value read back to this window as a fraction: 128 gives 128/255 ≈ 0.50.
     */
    public void setBrightness(int brightness){

        ContentResolver cResolver = QRRegistrationActivity.this.getContentResolver();

        try {
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            int value = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);

            //get the current window attributes
            WindowManager.LayoutParams lp = QRRegistrationActivity.this.getWindow().getAttributes();
            //set the brightness of this window
            lp.screenBrightness = value / 255.0f;
            //apply attribute changes to this window
            QRRegistrationActivity.this.getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    final class ObjectExtension {
        @JavascriptInterface
        public void onLoad() {

            Log.d("webview", "onLoadCompleted");
            QRRegistrationActivity.this.onLoadCompleted();
        }
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread, so HUD and
     * brightness work is posted with runOnUiThread.
     */
    public class JSInterface {
        Activity activity;

        public JSInterface (Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void setSSIDPassword (String jsonString) {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                String ssid = jsonObject.getString("ssid");
                String ssid_password = jsonObject.getString("ssid_password");

                editor.putString("password:" + ssid, ssid_password);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showLoading (String jsonString) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hud != null) {
                        hud.show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void hideLoading (String jsonString) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (hud != null) {
                        hud.dismiss();
                    }
                }
            });
        }

        @JavascriptInterface
        public void getMACAddress (String jsonString) {

            Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);

            MediaPlayer player = MediaPlayer.create(QRRegistrationActivity.this, R.raw.chime);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                QRRegistrationActivity.this.macAddress = jsonObject.getString("mac_address");
                SMVMellatorHelper.cameraMacNewlyAdded = QRRegistrationActivity.this.macAddress;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void userDone (String jsonString) {
            preFinish();
            finish();
        }

        @JavascriptInterface
        public void adjustBrightness (String jsonString) {
            try {

                Integer percentage = 100;

                try {
                    JSONObject jsonObject = new JSONObject(jsonString);

                    percentage = jsonObject.getInt("brightness");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Integer brightness;

                // 101 restores the brightness saved when the screen was opened
                if (percentage == 101) {
                    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                    // Falls back to 255 when no saved value exists, for example after preFinish
                    // has removed it.
                    brightness = sharedPref.getInt(BRIGHTNESS_KEY, 255);
                } else {
                    // Maps 0–100 percent onto 0–255; for example, 40 gives round(102.0) = 102.
                    brightness = Math.round(2.55f * percentage);
                }

                final int value = brightness;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBrightness(value);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
