/*
 * Runs the screen for one camera. It shows a live image and audio pushed over a socket, and an
 * archive timeline of one strip per day inside a horizontal scroll view. Archive playback works by
 * asking the server for a clip location for a span of seconds, downloading that clip into app
 * files, playing it, and prefetching the next few spans. A press-and-hold button records the
 * microphone as A-law bytes and uploads them when released. Start-up goes from the intent to the
 * NVR time zone, then clip times, then the timeline, then live view. After that, scroll position,
 * the isLive flag and currentTimeLineSection together decide which day is shown, whether the
 * screen is live or archive, and which clip is requested next.
 */
package com.mellator.smartvueapiclient.controller;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Helpers.Audio.ALawEncoderUtil;
import com.mellator.smartvueapiclient.model.Helpers.DateHelper;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;
import com.mellator.smartvueapiclient.view.TimeLineScrollView;
import com.mellator.smartvueapiclient.view.TimeLineView;
import com.mellator.smartvueapiclient.view.archiveviews.AdjustTimeJumpView;
import com.mellator.smartvueapiclient.view.archiveviews.CreateBookmarkView;
import com.mellator.smartvueapiclient.view.archiveviews.PTZPresetsView;
import com.mellator.smartvueapiclient.view.archiveviews.SaveClipView;
import com.mellator.smartvueapiclient.view.archiveviews.SearchBookmarkView;
import com.mellator.smartvueapiclient.view.customviews.TextureVideoView;
import com.mellator.smartvueapiclient.view.customviews.ZoomLayout;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.protyposis.android.mediaplayer.MediaPlayer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket callbacks switch to the UI thread with runOnUiThread before touching views. Most timers
 * are Runnables posted on scrollViewTimeline, so removeCallbacks on that view is how each one is
 * cancelled.
 */
public class DetailCameraActivity extends AppCompatActivity {
    TextureVideoView videoView;
    CameraData camera;
    /**
     * Cameras the picker and doNextCameras cycle through. When opened from the events history, the
     * list holds only the one camera.
     */
    List<CameraData> camerasList = new ArrayList<>();
    /**
     * Position of the shown camera in camerasList. doNextCameras wraps it around at both ends.
     */
    Integer currentCameraListIndex = 0;

    /**
     * These four Runnables are each removed from scrollViewTimeline before a new instance is
     * posted, so at most one of each kind is pending.
     */
    Runnable cacheVideoRunnable;
    Runnable hideTheBarRunnable;
    Runnable reloadMoreTimeRunnable;
    Runnable checkCurrentPlayBackTimeRunnable;
    /**
     * Clip currently playing. Its endTime is where prefetching starts when the cache is empty.
     */
    CacheVideo currVideo;
    Boolean layoutTimelineAdded = false;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    private Emitter.Listener connectListener;
    /**
     * The retry counters for the time-zone and clip-time requests start at zero and are reset on
     * success or final failure.
     */
    Integer getTimeZoneAttempts = 0;
    Integer getClipsAttempts = 0;
    /**
     * Together with attemptsExponentBase this gives three retries, waiting 2, 4 and then 8
     * seconds: the counter goes 1, 2, 3, and the next failure finds 3 greater than maxAttempts.
     */
    Integer maxAttempts = 2;
    Integer attemptsExponentBase = 2;
    /**
     * First-in, first-out queue of downloaded but unplayed clips. cacheNextVideoFromDate stops
     * adding once it holds prefetchSize entries.
     */
    List<CacheVideo> cacheVideoObjects = new ArrayList<>();

    /**
     * Queue limit for prefetched clips. prefetchIndex turns over through prefetchSize + 1 file
     * names, one more than the queue can hold, so a queued file is not reused while the clip taken
     * from the queue is still playing.
     */
    Integer prefetchSize = 3;
    Integer prefetchIndex = -1;
    /**
     * True while any archive download is running. It is set for foreground downloads as well as
     * prefetches, so prefetching waits for both.
     */
    Boolean prefetching = false;
    /**
     * The recorder captures 16-bit mono PCM at 8000 samples per second. short2byte then turns each
     * sample into one A-law byte.
     */
    static final private int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    static final private int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    static final private int RECORDER_SAMPLERATE = 8000;
    Boolean isPlaying = false;
    double timeLineForVideoStart = 0;
    /**
     * Playback speeds the speed buttons step through. Index 2 is normal speed, and both
     * setupForLive and disableVideoButtons return to it.
     */
    List<Double> playBackRates = new ArrayList<Double>(){{
        add(0.25);
        add(0.5);
        add(1.0);
        add(2.0);
        add(4.0);
    }};

    Integer currentPlayBackRateIndex = 2;
    /**
     * Media position in seconds at the previous 250 ms poll. An unchanged value while playing is
     * treated as the clip having ended.
     */
    float videoCurrentTime = 0;
    /**
     * Socket channel names derived from the camera MAC: the upper-cased MAC plus ".LARGE" for
     * images and ".AUDIO" for sound. They stay empty until setupWithData runs.
     */
    String currentChannel = "";
    String liveAudioChannel = "";
    /**
     * Cleared in onStop. A socket reconnect re-subscribes the channels only while this is true.
     */
    Boolean isInFocus = true;
    Boolean currentNVRTimeZoneSet = false;
    /**
     * Zone used to read the date picker's result, to lay out each timeline strip, and to format
     * the date label.
     */
    TimeZone currentNVRTimeZone;

    Boolean isLive = true;
    /**
     * Stays false until the first timeline build finishes. singleTapped and hideTheBar do nothing
     * while it is false.
     */
    Boolean timeLineLoaded = false;

    Boolean showingTopBar = true;
    /**
     * Set just before a programmatic scroll so that the next scroll-changed callback is swallowed
     * once and does not run the edge and live checks again.
     */
    Boolean blockScrollListener = false;
    /**
     * Set by stopVideo so that the end callback caused by a deliberate stop does not move playback
     * on to the next clip.
     */
    Boolean blockVideoCompleteCallback = false;

    /**
     * Clip arrays keyed by day key. A key being present is how the loaders tell that a day has
     * already been fetched.
     */
    public Map<String, JSONArray> videoClipData = new HashMap<>();
    /**
     * Motion events are appended by every getCameraEvents response. The list is cleared only when
     * switching cameras.
     */
    public List<JSONObject> motionData = new ArrayList<>();
    public List<JSONObject> bookmarkData = new ArrayList<>();
    /**
     * Earliest archive day. It is the lower bound for the date picker, the bookmark windows and
     * the bookmark filter, and is null until the archive-days response arrives.
     */
    Date lowestDate;
    /**
     * Whole days between the earliest archive day and today. It caps how far left sections load
     * and where scrolling is clamped.
     */
    int maxDayDifference;
    List<Date> archiveDays = new ArrayList<>();
    int attemptsToGetClips = 0;

    /**
     * Strips keyed by their relativeDate as text: "0" is today, "-1" yesterday, "-2" the day
     * before, and so on.
     */
    public Map<String, TimeLineView> currentTimeLineViews = new HashMap<>();
    /**
     * Section 1 shows today's strip. Section n shows the strip with relativeDate -(n-1), so
     * section 3 shows key "-2".
     */
    int currentTimeLineSection = 1;
    /**
     * Width of one day strip in dp. 1440 minutes at 4 dp per minute gives exactly 5760, the same 4
     * dp per minute used by every time-to-pixel conversion here.
     */
    int timeLineWidth = 5760;
    /**
     * Width in dp of the empty spacer views at each end of the strip row. Scroll offsets subtract
     * it before mapping pixels to time.
     */
    int timeLinePadding = 5000;


    NVRData currentNVR;

    LinearLayout layoutTimeline;
    RelativeLayout layoutMain;
    RelativeLayout layoutBottom;
    LinearLayout layoutTop;
    LinearLayout layoutArchiveControls;
    RelativeLayout layoutPTZControls;
    ImageView imgPreview;
    Button btnCameraName;
    Button btnMoreMenuCameraDetail;
    TextView lblTimelineDate;
    Button btnPTZUp;
    Button btnPTZDown;
    Button btnPTZLeft;
    Button btnPTZRight;
    Button btnPTZHome;
    Button btnPTZZoomIn;
    Button btnPTZZoomOut;
    Button btnMinus24H;
    Button btnSlowDown;
    Button btnPlayPause;
    Button btnSpeedUp;
    Button btnPlus24H;
    Button btnLive;
    Button btnRecordAudio;
    TextView lblPlaybackRate;
    TextView lblSubtractTime;
    TextView lblAddTime;
    FrameLayout viewLoading;
    TextView lblLoadingArchive;
    FrameLayout viewArchiveTimeout;
    TextView lblArchiveTimeout;
    ZoomLayout archiveZoomLayout;
    /**
     * Taken from the video view once a clip is prepared. The playback speed and position reads go
     * through it.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * When true, both socket listeners drop incoming data and stopVideo leaves the video view
     * running.
     */
    Boolean isLiveHD = false;
    Boolean isLiveHDAvailable = true;
    /**
     * One player per received audio chunk. Each removes itself 1.5 s after it finishes, and all
     * are released together if a chunk fails to load.
     */
    private List<MediaPlayer> liveAudioPlayers = new ArrayList<>();
    final MediaPlayer liveAudioPlayer = new MediaPlayer();
    Boolean playingLiveAudio = false;
    /**
     * Only the value modulo 5 is used, so audio chunks cycle through five file names,
     * liveAudio0.aac to liveAudio4.aac.
     */
    Integer liveAudioFileIncrement = 0;
    List<String> liveAudioQueue = new ArrayList<>();
    String urlHDLive;
    /**
     * Receives the date picker's result. The picked date goes through the NVR time-zone conversion
     * before choseDate jumps there and sets the section.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            Date convertedDate = DateHelper.convertDateToTimeZone(date, currentNVRTimeZone);
            choseDate(convertedDate, true);
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
            Log.d("date picker", "canceled!");
        }
    };
    View upperPadding;
    View lowerPadding;
    PopupWindow pWindow;
    WebView webView;
    TimeLineScrollView scrollViewTimeline;
    TimeLineView timeLineForJump;
    /**
     * Set by choseDate and read by continueGetMoreClips when a fetch was started with setSection,
     * so the jump lands on the requested instant.
     */
    Date dateArchiveJumpTo;
    FrameLayout layoutTimelineDate;
    FrameLayout layoutRecordingAudio;
    SearchBookmarkView searchBookmarkView;
    /**
     * Written on the UI thread and read in the recording thread's loop. volatile makes the stop
     * visible to that thread.
     */
    private volatile boolean isRecording = false;
    String pushToTalkAudioFilePath;
    private MediaRecorder mRecorder = null;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Minimum AudioRecord buffer for the format above. It also sizes the sample array the
     * recording thread reads into.
     */
    int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
            RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

    /**
     * True between onResume and onPause. End-of-clip detection by a stalled position only fires
     * while it is true.
     */
    Boolean isActivityRunning = false;

    /**
     * Timeline instant at which the current clip started. The label shows this plus the media
     * position.
     */
    Date dateVideoStart;
    /**
     * Once an event skip has moved to another day, later skips continue from this strip instead of
     * the one under the scroll position.
     */
    TimeLineView lastEventTimeline;
    /**
     * Set when an event skip found no neighbouring strip. The next skip then does not load another
     * section in that direction.
     */
    Boolean skipNextTimelineLoadFromEventSkip = false;

    /**
     * Step used by the minus and plus buttons and shown on their labels. 86400 seconds is one day.
     */
    Integer currentTimeJump = 86400; //seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tablet and phone layouts must provide the same view ids, because linkViewProperties
        // looks all of them up without checking.
        super.onCreate(savedInstanceState);
        if (MainActivity.isTablet(getApplicationContext())) {
            setContentView(R.layout.activity_detail_camera_tablet);
        } else {
            setContentView(R.layout.activity_detail_camera);
        }

        // Order matters: the intent fills camera and currentNVR, linkViewProperties creates the
        // views, and setupWithData needs both. initialGetVideoClips posts its retries on
        // scrollViewTimeline, so it must come after the view lookup.
        getIntentData();
        linkViewProperties();
        startSocket();
        setupWithData(camera);
        initialGetVideoClips();
        showPTZControls();
        // Chrome starts transparent. The timeline build later fades it in through singleTapped.
        hideTimelineAndMoreButton();
        showLoading("Loading camera");
        configureTimeJumpLabels();
    }

   Boolean pushedNewActivity = false;
    @Override
    protected void onStart() {
        super.onStart();
        // Re-subscribes the live channels that onStop unsubscribed.
        isInFocus = true;
        watchCamera();
        // Returning from the settings or payment screen reloads the same camera from scratch
        // through doNextCameras, which wipes and rebuilds the timeline.
        if (camera != null && pushedNewActivity == true) {
            doNextCameras();
        }
        pushedNewActivity = false;
        // The screen closes itself when a camera MAC to remove has been set in the shared helper.
        if (SMVMellatorHelper.cameraMacToRemove != null) {
            finish();
        }
    }

    /**
     * Picks the camera and its NVR from the shared DataCache. The events-history entry looks both
     * up by id; the grid entry indexes into either the NVR list or the views list.
     */
    void getIntentData() {
        if (getIntent().getBooleanExtra("fromEventsHistory", false)) {
            int nvrId = getIntent().getIntExtra("eventHistoryNVRID", 0);
            int cameraId = getIntent().getIntExtra("eventHistoryCameraID", 0);
            // A positive value makes setupInitialTimeline jump to this time once the timeline is
            // ready, instead of staying live.
            jumpToEventUnixTime = getIntent().getDoubleExtra("jumpToUnixTime", 0);
            currentNVR = DataCache.getInstance().getNVRWithID(nvrId);
            camera = currentNVR.getCameraWithID(cameraId);
            camerasList = new ArrayList<>();
            camerasList.add(camera);
            currentCameraListIndex = 0;

        } else {
            // Missing extras default to the NVR list, index 0 and camera 0.
            Boolean isNVR = getIntent().getBooleanExtra("isNVR", true);

            int currentIndex = getIntent().getIntExtra("currentIndex", 0);
            int cameraIndex = getIntent().getIntExtra("cameraIndex", 0);
            if (isNVR) {
                camera = DataCache.getInstance().nvrs.get(currentIndex).cameras.get(cameraIndex);
                camerasList = DataCache.getInstance().nvrs.get(currentIndex).cameras;
            } else {
                camera = DataCache.getInstance().views.get(currentIndex).cameras.get(cameraIndex);
                camerasList = DataCache.getInstance().views.get(currentIndex).cameras;
            }
            currentCameraListIndex = cameraIndex;
            // The NVR is found by the camera's MAC. initialGetVideoClips handles a null result by
            // using the device time zone.
            currentNVR = DataCache.getInstance().getNVRWithMAC(camera.nvr_mac);
        }
        // Every recording overwrites this single file in app-private storage.
        pushToTalkAudioFilePath = getFilesDir() + "//pushToTalkAudio.pcm";
    }

    void linkViewProperties() {
        // The timeline row is built in code. setupInitialTimeline adds it to scrollViewTimeline
        // only once.
        layoutTimeline = new LinearLayout(getApplicationContext());
        layoutMain = (RelativeLayout)findViewById(R.id.layoutMain);
        scrollView = (ScrollView)findViewById(R.id.scrollViewLargePreview);
        scrollViewTimeline = (TimeLineScrollView)findViewById(R.id.scrollViewTimeline);
        layoutBottom = (RelativeLayout)findViewById(R.id.layoutBottom);
        layoutTop = (LinearLayout)findViewById(R.id.layoutTop);
        layoutArchiveControls = (LinearLayout)findViewById(R.id.layoutArchiveControls);
        layoutPTZControls = (RelativeLayout)findViewById(R.id.layoutPTZControls);
        imgPreview = (ImageView)findViewById(R.id.imgLargePreview);
        videoView = (TextureVideoView) findViewById(R.id.videoView);
        btnCameraName = (Button)findViewById(R.id.btnCameraName);
        btnMoreMenuCameraDetail = (Button)findViewById(R.id.btnMoreMenuCameraDetail);
        lblTimelineDate = (TextView)findViewById(R.id.lblTimelineDate);
        btnPTZUp = (Button)findViewById(R.id.btnPTZUp);
        btnPTZDown = (Button)findViewById(R.id.btnPTZDown);
        btnPTZLeft = (Button)findViewById(R.id.btnPTZLeft);
        btnPTZRight = (Button)findViewById(R.id.btnPTZRight);
        btnPTZHome = (Button)findViewById(R.id.btnPTZHome);
        btnPTZZoomIn = (Button)findViewById(R.id.btnPTZZoomIn);
        btnPTZZoomOut = (Button)findViewById(R.id.btnPTZZoomOut);
        btnMinus24H = (Button)findViewById(R.id.btnMinus24H);
        btnSlowDown = (Button)findViewById(R.id.btnSlowDown);
        btnPlayPause = (Button)findViewById(R.id.btnPlayPause);
        btnSpeedUp = (Button)findViewById(R.id.btnSpeedUp);
        btnPlus24H = (Button)findViewById(R.id.btnPlus24H);
        btnLive = (Button)findViewById(R.id.btnLive);
        lblPlaybackRate = (TextView)findViewById(R.id.lblPlaybackRate);
        lblSubtractTime = (TextView)findViewById(R.id.lblSubtractTime);
        lblAddTime = (TextView)findViewById(R.id.lblAddTime);

        viewLoading = (FrameLayout)findViewById(R.id.viewLoading);
        lblLoadingArchive = (TextView)findViewById(R.id.lblArchiveLoading);
        viewArchiveTimeout = (FrameLayout)findViewById(R.id.viewArchiveTimeout);
        lblArchiveTimeout = (TextView)findViewById(R.id.lblArchiveTimeout);
        archiveZoomLayout = (ZoomLayout)findViewById(R.id.archiveZoomLayout);
        // Gives the zoom layout a link back to this activity.
        archiveZoomLayout.parentActivity = this;

        // Button text on these controls is drawn with icon fonts loaded from assets, so the text
        // characters appear as icons.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        btnPTZUp.setTypeface(iconFont);
        btnPTZDown.setTypeface(iconFont);
        btnPTZLeft.setTypeface(iconFont);
        btnPTZRight.setTypeface(iconFont);
        btnPTZHome.setTypeface(iconFont);
        btnPTZZoomIn.setTypeface(iconFont);
        btnPTZZoomOut.setTypeface(iconFont);

        Typeface iconFont2 = Typeface.createFromAsset(getAssets(), "fonts/archivetoolicons.ttf");
        btnSlowDown.setTypeface(iconFont2);
        btnPlayPause.setTypeface(iconFont2);
        btnSpeedUp.setTypeface(iconFont2);

        // The screen opens live, showing socket images in imgPreview. The video view is shown only
        // in archive or HD mode.
        videoView.setVisibility(View.INVISIBLE);
        webView = (WebView)findViewById(R.id.webView);


        layoutTimelineDate = (FrameLayout)findViewById(R.id.layoutTimelineDate);
        layoutRecordingAudio = (FrameLayout)findViewById(R.id.layoutRecordingAudio);
        btnRecordAudio = (Button)findViewById(R.id.btnRecordAudio);
        // The push-to-talk button is hidden unless the shared helper's push-to-talk flag is set.
        if (!SMVMellatorHelper.pushToTalkAbility) {
            btnRecordAudio.setVisibility(View.INVISIBLE);
        }
        btnRecordAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Pointer events are handled too, so a second finger starts a recording when none
                // is running and ends one like the first. Returning false leaves the event to the
                // button's own handling.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press starts recording and a release stops it and uploads.
                        startRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        endRecording();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (recorder == null) {
                            startRecording();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        endRecording();
                        break;
                }
                return false;
            }
        });

        setVideoListeners();
        setColors();
    }

    /**
     * Both labels show the same step, for example 86400 seconds for the default, formatted by
     * DateHelper.
     */
    void configureTimeJumpLabels() {
        lblAddTime.setText(DateHelper.convertSecondsToString(currentTimeJump));
        lblSubtractTime.setText(DateHelper.convertSecondsToString(currentTimeJump));
    }

    /**
     * The auto-hide timer is cancelled so the bar stays up while recording. If the microphone
     * permission is missing it is only requested, and nothing records on this press.
     */
    void startRecording() {
        scrollViewTimeline.removeCallbacks(hideTheBarRunnable);
        layoutRecordingAudio.setVisibility(View.VISIBLE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);

        } else {
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                        RECORDER_AUDIO_ENCODING, bufferSize);
                // Capture starts before the writer thread so that the thread's first read finds a
                // running recorder.
                recorder.startRecording();
                isRecording = true;
                // Reads block, so the loop runs on its own thread while the UI thread handles the
                // release.
                recordingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeAudioDataToFile();
                    }
                }, "AudioRecorder Thread");
                recordingThread.start();
            } catch (Exception e) {
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;
                showArchiveTimeout(true, "Recorder failed\nNo audio...");
                e.printStackTrace();
            }

        }
    }

    /**
     * Turns each 16-bit sample into one A-law byte, so the output has as many bytes as there are
     * samples: 320 samples become 320 bytes, half the PCM size.
     */
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 1];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i] = ALawEncoderUtil.aLawEncode(sData[i]);
        }

        return bytes;

    }
    /**
     * Streams encoded audio into the push-to-talk file until endRecording clears isRecording. A
     * new FileOutputStream truncates the file, so each recording replaces the last.
     */
    private void writeAudioDataToFile() {
        String filePath = pushToTalkAudioFilePath;
        short sData[] = new short[bufferSize];

        try {
            FileOutputStream os = new FileOutputStream(filePath);

            // The flag is checked once per buffer, so up to one more buffer is written after the
            // release.
            while (isRecording) {
                // gets the voice output from microphone and stores it A-law encoded

                recorder.read(sData, 0, bufferSize);

                byte bData[] = short2byte(sData);
                os.write(bData, 0, bData.length);
            }

            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Restarts the 15 s auto-hide and stops capture. It uploads only when a recorder was actually
     * started.
     */
    void endRecording() {
        hideTheBarRunnable = new Runnable() {
            @Override
            public void run() {
                hideTheBar();
            }
        };
        scrollViewTimeline.postDelayed(hideTheBarRunnable, 15000L);
        layoutRecordingAudio.setVisibility(View.INVISIBLE);

        if (recorder != null) {
            // The flag must drop before join, or the writer loop never exits and join would block
            // the UI thread.
            isRecording = false;
            try {
                // Waiting for the writer means the file is complete and its last read is done
                // before the recorder is stopped and released.
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
            // The server gives an upload location under message.uri, and only then is the recorded
            // file sent to it.
            WebService.getInstance().getTwoWayAudioEndpoint(camera.id, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String uri = response.getJSONObject("message").getString("uri");

                        sendAudioDataUpStream(uri);
                    } catch (JSONException e) {
                        showArchiveTimeout(true, "Audio error\nTry again...");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable failure) {
                    showArchiveTimeout(true, "Audio error\nTry again...");
                }
            });
        }
    }

    /**
     * Reads the whole push-to-talk file into memory and posts it to the given URL as
     * application/octet-stream. Any read or upload failure shows the red banner.
     */
    void sendAudioDataUpStream(String url) {
        try {
            InputStream is = new FileInputStream(new File(pushToTalkAudioFilePath));
            byte fileContent[] = new byte[is.available()];
            while ( is.read( fileContent ) > 0 ) {
            }
            is.close();
            RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), fileContent);
            WebService.getInstance().sendTwoWayAudioData(url, requestFile, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("TWOWAYAUDIO", "success");
                }

                @Override
                public void onFailure(Throwable failure) {
                    Log.d("TWOWAYAUDIO", "fail");
                    showArchiveTimeout(true, "Audio error\nTry again...");
                }
            });
        } catch (FileNotFoundException e) {
            showArchiveTimeout(true, "Audio error\nTry again...");
            e.printStackTrace();
        } catch (IOException e) {
            showArchiveTimeout(true, "Audio error\nTry again...");
            e.printStackTrace();
        }
    }

    /**
     * A null primary colour keeps the layout's own backgrounds.
     */
    void setColors() {
        if (SMVMellatorHelper.primaryColor != null) {
            layoutTop.setBackgroundColor(SMVMellatorHelper.primaryColor);
            layoutTimelineDate.setBackgroundColor(SMVMellatorHelper.primaryColor);
            viewLoading.setBackgroundColor(SMVMellatorHelper.primaryColor);
        }
    }
    /**
     * Converts dp to whole pixels for this display. At density 2.0, 41 dp gives 82 px.
     */
    int getPixelFromDP(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Connects the video view to the playback flow: a prepared clip starts from zero at the
     * current rate, and a natural end hands off to videoViewFinished.
     */
    void setVideoListeners() {
        videoView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                // Playback controls need the view's player object, which exists only after
                // preparation.
                mediaPlayer = videoView.mMediaPlayer;
                try {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    videoView.setAlpha(1.0f);
                    float rate = (float)((double)playBackRates.get(currentPlayBackRateIndex));
                    mediaPlayer.setPlaybackSpeed(rate);
                    // Clears the flag set by the stopVideo that came before this clip, so this
                    // clip's own end can advance playback.
                    blockVideoCompleteCallback = false;

                    // The old poller is removed before the new one is posted, so only one 250 ms
                    // loop runs.
                    scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
                    checkCurrentPlayBackTimeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            checkCurrentPlayBackTime();
                        }
                    };
                    scrollViewTimeline.postDelayed(checkCurrentPlayBackTimeRunnable, 250);
                } else {
                    showArchiveTimeout(true, "Playback Error\nTry again.");
                }
                } catch (Exception e) {
                    e.printStackTrace();
                    showArchiveTimeout(true, "Playback Error\nTry again.");
                }
            }

            @Override
            public void onVideoEnd() {
                // A blocked end callback is swallowed, and the flag is cleared in both cases, so
                // one deliberate stop suppresses exactly one end callback.
                if (blockVideoCompleteCallback == false) {
                    mediaPlayer = videoView.mMediaPlayer;
                    stopVideo();
                    videoViewFinished();
                }
                blockVideoCompleteCallback = false;
            }
        });
    }

    /**
     * showingTopBar is left true while everything is invisible. setupInitialTimeline sets it false
     * just before calling singleTapped, so that call fades the bar in.
     */
    void hideTimelineAndMoreButton() {
        showingTopBar = true;
        layoutTop.setAlpha(0.0f);
        layoutArchiveControls.setAlpha(0.0f);
        layoutBottom.setAlpha(0.0f);
        btnMoreMenuCameraDetail.setAlpha(0.0f);
    }

    void hidePTZControls() {
        btnPTZUp.setAlpha(0.0f);
        btnPTZDown.setAlpha(0.0f);
        btnPTZLeft.setAlpha(0.0f);
        btnPTZRight.setAlpha(0.0f);
        btnPTZHome.setAlpha(0.0f);
        btnPTZZoomIn.setAlpha(0.0f);
        btnPTZZoomOut.setAlpha(0.0f);
    }

    /**
     * Hides every control first, then shows pan, tilt and home only for PTZ cameras and zoom only
     * for zoom cameras.
     */
    void showPTZControls() {
        hidePTZControls();
        if (camera.is_ptz) {
            btnPTZUp.setAlpha(1.0f);
            btnPTZDown.setAlpha(1.0f);
            btnPTZLeft.setAlpha(1.0f);
            btnPTZRight.setAlpha(1.0f);
            btnPTZHome.setAlpha(1.0f);
        }
        if (camera.is_zoom) {
            btnPTZZoomIn.setAlpha(1.0f);
            btnPTZZoomOut.setAlpha(1.0f);
        }
    }

    /**
     * Switches to live view: re-subscribes both channels, shows the socket image instead of video,
     * stops any clip and prefetch, and stops playback polling. Passing false keeps whatever text
     * the label already has.
     */
    void setupForLive(Boolean updateButton) {
        isLive = true;
        showPTZControls();
        disableVideoButtons();
        hideLoading();
        WebSocketService.getInstance().socket.emit("watch", currentChannel);
        WebSocketService.getInstance().socket.emit("watch", liveAudioChannel);
        videoView.setVisibility(View.INVISIBLE);
        imgPreview.setVisibility(View.VISIBLE);
        btnRecordAudio.setAlpha(1.0f);
        cancelPreviousVideoClipRequests();
        stopVideo();
        if (updateButton) {
            lblTimelineDate.setText("LIVE: "+camera.name);
        }

        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
    }

    /**
     * Switches to archive view: unsubscribes the live channels and shows the video view. Callers
     * then request a clip.
     */
    void setupForArchive() {
        isLive = false;
        hidePTZControls();
        enableVideoButtons();
        WebSocketService.getInstance().socket.emit("ignore", currentChannel);
        WebSocketService.getInstance().socket.emit("ignore", liveAudioChannel);
        layoutBottom.setAlpha(1.0f);
        videoView.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.INVISIBLE);
        btnRecordAudio.setAlpha(0.0f);
    }

    /**
     * The rate goes back to normal speed, so the next archive session starts at 1x.
     */
    void disableVideoButtons() {
        btnSpeedUp.setEnabled(false);
        btnSlowDown.setEnabled(false);
        btnPlayPause.setEnabled(false);
        btnPlus24H.setEnabled(false);
        btnSpeedUp.setAlpha(0.25f);
        btnSlowDown.setAlpha(0.25f);
        btnPlayPause.setAlpha(0.25f);
        btnPlus24H.setAlpha(0.25f);
        currentPlayBackRateIndex = 2;
        lblPlaybackRate.setText("Playback Rate: Live");

    }

    /**
     * The live button is enabled only here. updatePlayBackLabel then disables whichever speed
     * button is at its end of the list.
     */
    void enableVideoButtons() {
        btnSpeedUp.setEnabled(true);
        btnSlowDown.setEnabled(true);
        btnPlayPause.setEnabled(true);
        btnLive.setEnabled(true);
        btnPlus24H.setEnabled(true);
        btnSpeedUp.setAlpha(1.0f);
        btnSlowDown.setAlpha(1.0f);
        btnPlayPause.setAlpha(1.0f);
        btnLive.setAlpha(1.0f);
        btnPlus24H.setAlpha(1.0f);
        updatePlayBackLabel();
    }
    /**
     * Applies the selected rate to any player and updates the label and buttons. At index 0 the
     * rate is 0.25, so slow-down is disabled and dimmed to 0.25 alpha; at index 4 the rate is 4.0
     * and speed-up is disabled.
     */
    void updatePlayBackLabel() {
        float rate = (float)((double)playBackRates.get(currentPlayBackRateIndex));
        if (mediaPlayer != null) {
            try {
                // Failures to set the speed are only logged, and the label is still updated.
                mediaPlayer.setPlaybackSpeed(rate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lblPlaybackRate.setText("Playback Rate: x"+String.valueOf(rate));
        btnSpeedUp.setEnabled(currentPlayBackRateIndex < playBackRates.size() - 1);
        btnSlowDown.setEnabled(currentPlayBackRateIndex > 0);
        btnSpeedUp.setAlpha(btnSpeedUp.isEnabled() == true ? 1.0f : 0.25f);
        btnSlowDown.setAlpha(btnSlowDown.isEnabled() == false ? 0.25f : 1.0f);
    }

    /**
     * The button shows one icon while playing and the other while paused.
     */
    void setPlayPauseButton() {
        if (isPlaying) {
            btnPlayPause.setText("\uea16");
        } else {
            btnPlayPause.setText("\uea15");
        }
    }
    /**
     * A null view means the call came from code, which always resets to live. Only a real button
     * press while already live returns without doing anything.
     */
    void btnGoLivePressed(View view) {
        if (isLive == true && view != null) {
            if (isLiveHDAvailable) {
            }
            return;
        }
        setupForLive(true);
        cancelPreviousVideoClipRequests();
        hideAllTimelines();
        // The "0" and "-1" strips must exist, which setupInitialTimeline guarantees before any of
        // its callers run.
        TimeLineView timeLineToday = currentTimeLineViews.get("0");
        TimeLineView timeLineYesterday = currentTimeLineViews.get("-1");
        timeLineToday.setupWithDate(timeLineToday.timeLineDate, false);
        timeLineYesterday.setupWithDate(timeLineYesterday.timeLineDate, false);
        // Today's timeLineDate is the moment it was last set, at creation or by addMoreTime, so
        // the jump centres the view on that instant.
        timeLineForJump = timeLineToday;
        currentTimeLineSection = 1;
        jumpToUnixTime(timeLineToday.timeLineDate.getTime()/1000L);
        lblTimelineDate.setText("LIVE: "+camera.name);

    }

    /**
     * Called when a clip ends. A queued clip is taken and played at once. With an empty queue, the
     * timeline date is moved 30 s past this clip's start and fetched.
     */
    void videoViewFinished() {
        if (isLive == true) {
            return;
        }
        isPlaying = false;
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
        timeLineForVideoStart = scrollViewTimeline.getScrollX();
        if (cacheVideoObjects.size() > 0) {
            CacheVideo video = cacheVideoObjects.get(0);
            cacheVideoObjects.remove(0);
            currVideo = video;
            jumpToUnixTime((long)video.startTime);
            // The scroll origin is read again after the jump so that playback scrolling is
            // measured from the new clip's start.
            timeLineForVideoStart = scrollViewTimeline.getScrollX();
            playVideoAtCurrentRateandURL(video.videoURL);
            scrollViewTimeline.removeCallbacks(cacheVideoRunnable);
            cacheVideoRunnable = new Runnable() {
                @Override
                public void run() {
                    cacheNextVideo();
                }
            };
            // The cast applies to prefetchInterval() before the multiply, so whole seconds are
            // kept: 1.5 s becomes 1000 ms, and 0.5 s becomes an immediate post.
            scrollViewTimeline.postDelayed(cacheVideoRunnable, (long) prefetchInterval() * 1000L);
        } else {
            Date date = dateVideoStart;
            // setTime changes the dateVideoStart object itself, not a copy.
            date.setTime((long)(date.getTime() + 30000.0));
            getNextVideo(false, 0, date);
        }
    }


    /**
     * Seconds of queued video at the current speed, used as the delay before the next prefetch.
     * Two clips at 2x give 1.0 s, three at 0.25x give 12.0 s, and an empty queue gives 0.
     */
    double prefetchInterval() {
        return cacheVideoObjects.size() * 1.0 * (1.0/playBackRates.get(currentPlayBackRateIndex));
    }

    /**
     * Polls every 250 ms. While playing, the timeline scrolls and the label follows the media
     * position. A position unchanged since the previous poll, with the activity running, ends the
     * clip. While paused, the label follows the scroll position instead.
     */
    void checkCurrentPlayBackTime() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            float currDuration = mediaPlayer.getCurrentPosition() / 1000.0f;
            if (isPlaying) {
                if (videoCurrentTime == currDuration && isActivityRunning) {
                    stopVideo();
                    videoViewFinished();
                } else {
                    videoCurrentTime = currDuration;
                    // At 4 dp per timeline minute, 90 s into a clip is 1.5 minutes, which is 6 dp
                    // past timeLineForVideoStart.
                    int translation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (currDuration / 60) * 4, getResources().getDisplayMetrics());
                    scrollViewTimeline.setScrollX((int)(timeLineForVideoStart + translation));
                    // The cast drops fractional seconds first, so a position of 12.7 s adds 12000
                    // ms.
                    long milliTime = dateVideoStart.getTime() + (long)currDuration*1000;
                    Date currentDate = new Date();
                    currentDate.setTime(milliTime);
                    updateCurrentArchiveDateLabel(currentDate);
                }
            } else {
                updateCurrentArchiveDateLabel(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The poll reschedules itself after every run, even after an exception. It stops only when
        // a caller removes it or when mediaPlayer is null at the time it runs.
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
        checkCurrentPlayBackTimeRunnable = new Runnable() {
            @Override
            public void run() {
                checkCurrentPlayBackTime();
            }
        };
        scrollViewTimeline.postDelayed(checkCurrentPlayBackTimeRunnable, 250);
    }

    /**
     * Playback is asynchronous: setDataSource leads to onVideoPrepared, which starts the player
     * and the poller, so the old poller is removed here. The clip's timeline start is taken from
     * the scroll centre at this moment.
     */
    void playVideoAtCurrentRateandURL(String urlString) {
        Log.d("VideoView", "Playing video at URL: "+urlString);
        stopVideo();
        // Names from the download step are relative to the app files directory.
        String absoluteURL = getFilesDir() + "/" + urlString;
        File file = new File(absoluteURL);
        Uri uri = Uri.fromFile(file);
        videoView.setDataSource(getApplicationContext(), uri);
        isPlaying = true;
        dateVideoStart = getCurrentTimeLineDateFromScrollView();
        timeLineForVideoStart = scrollViewTimeline.getScrollX();
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
        resetHideTheBarRunnable();
    }

    /**
     * Same flow as playVideoAtCurrentRateandURL, but for a remote URI, with nothing read from
     * local files.
     */
    void playHLSLiveRateandURL(String urlString) {
        Log.d("VideoView", "Playing video at URL: "+urlString);
        stopVideo();
        Uri uri = Uri.parse(urlString);
        videoView.setDataSource(getApplicationContext(), uri);
        isPlaying = true;
        dateVideoStart = getCurrentTimeLineDateFromScrollView();
        timeLineForVideoStart = scrollViewTimeline.getScrollX();
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
        resetHideTheBarRunnable();

    }

    void stopVideo() {
        // The flag is raised even when nothing is playing, so the next end callback is ignored in
        // every case.
        blockVideoCompleteCallback = true;
        if (isPlaying && !isLiveHD) {
            videoView.setAlpha(0.0f);
            videoView.stop();
            isPlaying = false;
            scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);

        }
    }

    /**
     * A character counts as printable when it is not an ISO control character, belongs to a known
     * Unicode block and is not in the Specials block; '\n' fails, 'A' passes.
     */
    public boolean isPrintable(char c){
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c)) &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }


    /**
     * Binds the screen to a camera: sets the name button, asks for the camera's settings (the
     * result is only logged here) and moves the socket subscriptions to this camera.
     */
    void setupWithData(CameraData camera) {
        this.camera = camera;
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later a symbol is appended to the name on the button.
            btnCameraName.setText(this.camera.name+" \u2335");
        } else {
            btnCameraName.setText(this.camera.name);
        }
        this.camera.getCameraSettings(new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Success", "got camera settings");
            }

            @Override
            public void onFailure(Throwable failure) {
                Log.d("Error", "failed to get camera settings");
            }
        });

        setupWebSocketListener();
        isLiveHDAvailable = true;
    }

    /**
     * Whenever the socket connects, the channels are re-subscribed if the screen is in focus. The
     * listener is kept in a field so that onDestroy can remove exactly this one.
     */
    void startSocket() {
        connectListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isInFocus) {
                            watchCamera();
                        }
                    }
                });
            }
        };
        WebSocketService.getInstance().socket.on(Socket.EVENT_CONNECT, connectListener);
    }

    void setupWebSocketListener() {
        // A one-element array so that the anonymous listener can change it. It makes only the
        // first frame hide the loading overlay.
        final Boolean[] switchedFlag = {false};
        // The old channel's listeners are removed before the name changes. Otherwise frames from
        // the previous camera would still reach imgPreview.
        WebSocketService.getInstance().socket.off(currentChannel);
        currentChannel = camera.mac_address.toUpperCase()+".LARGE";
        WebSocketService.getInstance().socket.emit("watch", currentChannel);
        WebSocketService.getInstance().socket.on(currentChannel, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                if (isLiveHD == true) {
                    return;
                }
                // Each frame is answered with a "ready" emit on the same channel.
                WebSocketService.getInstance().socket.emit("ready", currentChannel);
                try {
                    if (!switchedFlag[0]) {
                        switchedFlag[0] = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                    // The image is decoded on the socket callback thread. Only view updates are
                    // posted to the UI thread.
                    byte[] fileData = (byte[]) args[0];
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgPreview.setImageBitmap(bitmap);
                        }
                    });

                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }
            }
        });

        // The audio channel is switched the same way: remove the old listeners, rename, subscribe,
        // listen.
        WebSocketService.getInstance().socket.off(liveAudioChannel);
        liveAudioChannel = camera.mac_address.toUpperCase()+".AUDIO";
        WebSocketService.getInstance().socket.emit("watch", liveAudioChannel);
        WebSocketService.getInstance().socket.on(liveAudioChannel, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (isLiveHD == true) {
                    return;
                }
                WebSocketService.getInstance().socket.emit("ready", liveAudioChannel);
                try {
                    final byte[] fileData = (byte[]) args[0];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Chunks go to five rotating files, so the sixth chunk reuses
                                // liveAudio1.aac after liveAudio0 to liveAudio4 have been written.
                                liveAudioFileIncrement += 1;
                                String filename = "liveAudio"+String.valueOf(liveAudioFileIncrement % 5)+".aac";
                                FileOutputStream fos =  openFileOutput(filename, Context.MODE_PRIVATE);
                                fos.write(fileData);
                                fos.close();
                                // Each chunk gets its own player, added to liveAudioPlayers so
                                // that a failure can release them all together.
                                MediaPlayer tempAudioPlayer = new MediaPlayer();
                                liveAudioPlayers.add(tempAudioPlayer);
                                setupLiveAudioPlayer(tempAudioPlayer);
                                playNextLiveAudioClip(tempAudioPlayer, filename);
                            } catch (Throwable t) {
                                Log.d("Audio", "Playback Failed");
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("Error reading file", e.toString());
                }

            }
        });
    }

    /**
     * Prepare and error events are only logged. Completion schedules the player's release.
     */
    void setupLiveAudioPlayer(MediaPlayer tempAudioPlayer) {
        tempAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d("AUDIO", "prepared");
            }
        });
        tempAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Log.d("AUDIO", "error");
                return false;
            }
        });
        tempAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                // Release happens 1.5 s after completion, posted from a Timer thread to the UI
                // thread, rather than inside the completion callback.
                Timer tempTimer = new Timer();
                tempTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mp.release();
                                liveAudioPlayers.remove(mp);
                            }
                        });
                    }
                }, 1500);
            }
        });
    }

    /**
     * Prepares the chunk synchronously on the UI thread and starts it unless playingLiveAudio is
     * set. An IOException releases and forgets every live audio player, not only this one.
     */
    void playNextLiveAudioClip(MediaPlayer mediaPlayer, String filename) {
        String absoluteURL = getFilesDir() + "/" + filename;
        File file = new File(absoluteURL);
        Uri uri = Uri.fromFile(file);
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepare();
            if (!playingLiveAudio) {
                mediaPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            for (MediaPlayer mp : liveAudioPlayers) {
                mp.release();
            }
            liveAudioPlayers.clear();
        }
    }

    /**
     * Channel names are empty until setupWithData runs, so nothing is emitted before a camera is
     * bound.
     */
    void watchCamera() {
        if (!currentChannel.isEmpty()) {
            WebSocketService.getInstance().socket.emit("watch", currentChannel);
            WebSocketService.getInstance().socket.emit("watch", liveAudioChannel);
        }
    }

    /**
     * The channel listeners stay registered, so watchCamera in onStart resumes the live image and
     * audio.
     */
    void ignoreCamera() {
        if (!currentChannel.isEmpty()) {
            WebSocketService.getInstance().socket.emit("ignore", currentChannel);
            WebSocketService.getInstance().socket.emit("ignore", liveAudioChannel);
        }
    }


    /**
     * Only shows the loading overlay.
     */
    void getLiveHLS() {
        showLoading("Loading Live HD...");
    }
    /**
     * Toggles between socket image streaming and the HD video path.
     */
    void switchDefinition() {
        if (isLiveHD == true) {
            switchToSD();
        } else {
            switchToHD();
        }
    }
    /**
     * Subscribes first, then sends "ready" on both channels once the view is back to image mode.
     */
    void switchToSD() {
        isLiveHD = false;
        WebSocketService.getInstance().socket.emit("watch", currentChannel);
        WebSocketService.getInstance().socket.emit("watch", liveAudioChannel);
        configureForSDLive();
        WebSocketService.getInstance().socket.emit("ready", currentChannel);
        WebSocketService.getInstance().socket.emit("ready", liveAudioChannel);
    }
    /**
     * Unsubscribes both channels and shows the video view. isLiveHD also makes any frames still
     * arriving be dropped.
     */
    void switchToHD() {
        isLiveHD = true;
        WebSocketService.getInstance().socket.emit("ignore", currentChannel);
        WebSocketService.getInstance().socket.emit("ignore", liveAudioChannel);
        configureForHDLive();
    }
    void configureForHDLive() {
        videoView.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.INVISIBLE);
        getLiveHLS();
    }

    void configureForSDLive() {
        stopVideo();
        hideLoading();
        videoView.setVisibility(View.INVISIBLE);
        imgPreview.setVisibility(View.VISIBLE);
    }

    void showLoading(String message) {
        viewLoading.setVisibility(View.VISIBLE);
        lblLoadingArchive.setText(message);
    }

    void hideLoading() {
        viewLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a red banner for errors and a green one otherwise. It fades in over 150 ms, stays,
     * then fades out over 150 ms after an 1850 ms offset, about 2.15 s in all. The alpha is set by
     * hand at each end because an AlphaAnimation does not change the view's own alpha.
     */
    void showArchiveTimeout(Boolean isError, String message) {
        lblArchiveTimeout.setText(message);
        if (isError) {
            viewArchiveTimeout.getBackground().setColorFilter(getResources().getColor(R.color.archivetimeoutred), PorterDuff.Mode.SRC_ATOP);
        } else {
            viewArchiveTimeout.getBackground().setColorFilter(getResources().getColor(R.color.archivetimeoutgreen), PorterDuff.Mode.SRC_ATOP);
        }
        Animation fadein = new AlphaAnimation(0.0f, 1.0f);
        fadein.setInterpolator(new AccelerateInterpolator());
        fadein.setDuration(150);
        final Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setInterpolator(new AccelerateInterpolator());
        fadeout.setDuration(150);
        fadeout.setStartOffset(1700+150);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewArchiveTimeout.setAlpha(1.0f);
                viewArchiveTimeout.startAnimation(fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewArchiveTimeout.setAlpha(0.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        viewArchiveTimeout.startAnimation(fadein);
    }

    /**
     * Resolves the NVR time zone and then starts the clip-time fetch. With no NVR, or an NVR
     * cached as offline, the device zone is used. Otherwise the zone is fetched once per camera
     * load; doNextCameras clears currentNVRTimeZoneSet to force a new fetch.
     */
    void initialGetVideoClips() {
        // get the NVR timezone
        if (currentNVR == null) {
            currentNVRTimeZone = TimeZone.getDefault();
            currentNVRTimeZoneSet = true;
            continueInitialGetVideoClips();
            return;
        }
        Integer nvrID = currentNVR.id;
        if (DataCache.getInstance().getNVRWithID(nvrID) != null) {
            NVRData tempNVR = DataCache.getInstance().getNVRWithID(nvrID);
            if (tempNVR != null && tempNVR.isOnline == false) {
                currentNVRTimeZone = TimeZone.getDefault();
                currentNVRTimeZoneSet = true;
                continueInitialGetVideoClips();
                return;
            }
        }

        // Reset here so that the empty-result retries in continueGetInitialClips start counting
        // from zero.
        attemptsToGetClips = 0;
        if (currentNVRTimeZoneSet == false) {
            WebService.getInstance().getNVRTimeZone(nvrID, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONObject jsonData = response.getJSONObject("message");
                        currentNVRTimeZone = TimeZone.getTimeZone(jsonData.getString("time_zone"));
                        currentNVRTimeZoneSet = true;
                        getTimeZoneAttempts = 0;
                        // The zone is also stored on the NVR object.
                        currentNVR.timezone = currentNVRTimeZone;
                        currentNVR.timezoneCode = jsonData.getString("time_zone");
                        continueInitialGetVideoClips();
                    } catch (JSONException e) {
                        // A malformed reply stops here, and no clip fetch follows.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable failure) {
                    // A cancellation is ignored. Any other failure shows the banner and asks again
                    // after attemptsExponentBase^n seconds, up to maxAttempts + 1 times, then uses
                    // the device time zone.
                    if (failure.getMessage().equals("Canceled") || failure.getMessage().equals("Socket closed")) {
                    } else if (getTimeZoneAttempts <= maxAttempts) {
                        showArchiveTimeout(true, "Archive timeout.\nTrying again...");
                        getTimeZoneAttempts += 1;
                        double ms = java.lang.Math.pow(attemptsExponentBase, getTimeZoneAttempts);
                        scrollViewTimeline.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialGetVideoClips(); // try again;
                            }
                        }, (long)(ms*1000));
                    } else {
                        getTimeZoneAttempts = 0;
                        currentNVRTimeZone = TimeZone.getDefault();
                        currentNVRTimeZoneSet = true;
                        continueInitialGetVideoClips();
                    }
                }
            });
        } else {
            continueInitialGetVideoClips();
        }
    }


    /**
     * Fetches two days of clip times around today's UTC midnight T, from T-86400 to T+86400,
     * covering yesterday and today. All three follow-up flags are set.
     */
    void continueInitialGetVideoClips() {
        String macAddress = camera.mac_address;
        Integer cameraID = camera.id;
        Date todayDate = new Date(System.currentTimeMillis());
        long currentUnixTime = DateHelper.beginningOfUTCDate(todayDate).getTime() / 1000L;
        Double timeStart =  Math.floor(currentUnixTime - 86400L);
        Double timeEnd =  Math.floor(currentUnixTime + 86400L);
        getClips(macAddress, cameraID, timeStart, timeEnd, true, true, true);

    }

    /**
     * Fetches clip times for a range and hands them to continueGetInitialClips. Cancellations are
     * ignored. Other failures retry after 2, 4 and 8 s, and after that the timeline is built
     * anyway, without clip data.
     */
    void getClips(final String cameraMacAddress, final Integer cameraID, final Double timeStart, final Double timeEnd, final Boolean getBookmarks, final Boolean getArchiveDays, final Boolean setupInitialTimeline) {

        WebService.getInstance().getClipTimes(cameraID, DateHelper.convertUnixTimeStampToISOString(timeStart), DateHelper.convertUnixTimeStampToISOString(timeEnd), true, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                getClipsAttempts = 0;
                continueGetInitialClips(response, cameraMacAddress, cameraID, timeStart, timeEnd, getBookmarks, getArchiveDays, setupInitialTimeline);

            }

            @Override
            public void onFailure(Throwable failure) {
                if (failure.getMessage().equals("Canceled") || failure.getMessage().equals("Socket closed")) {
                } else {
                    if (getClipsAttempts <= maxAttempts) {
                        showArchiveTimeout(true, "Archive timeout.\nTrying again...");
                        getClipsAttempts += 1;
                        double ms = java.lang.Math.pow(attemptsExponentBase, getClipsAttempts);
                        scrollViewTimeline.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getClips(cameraMacAddress, cameraID, timeStart, timeEnd, getBookmarks, getArchiveDays, setupInitialTimeline);
                            }
                        }, (long)(ms*1000));
                    } else {
                        getClipsAttempts = 0;
                        showArchiveTimeout(true, "Archive timeout.\nTrying again...");
                        setupInitialTimeline(); // try again;
                    }
                }
            }
        });
    }

    /**
     * Stores each day's clip array under its day key. If every day is empty it fetches again up to
     * two more times. Then it builds the timeline if asked, requests motion events for the same
     * range, and requests archive days if asked.
     */
    void continueGetInitialClips(JSONObject response, String cameraMacAddress, Integer cameraID, Double timeStart, Double timeEnd, Boolean getBookmarks, Boolean getArchiveDays, Boolean setupInitialTimeline) {
        Boolean emptyData = true;
        try {
            JSONArray allDaysInRange = response.getJSONArray("message");
            for (int i = 0; i < allDaysInRange.length(); i++) {
                JSONObject day = allDaysInRange.getJSONObject(i);
                if (day.getJSONArray("clips").length() != 0) {
                    emptyData = false;
                }
                String dateString = day.getString("day");
                dateString = DateHelper.convertGetClipTimesDateToKey(dateString);

                JSONArray clips = day.getJSONArray("clips");
                videoClipData.put(dateString, clips);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The counter goes 0 then 1 across two retries, so a third empty reply carries on and
        // shows the timeout banner.
        if (emptyData && attemptsToGetClips < 2) {
            continueInitialGetVideoClips();
            attemptsToGetClips += 1;
            return;
        }
        if (emptyData) {
            showArchiveTimeout(true, "Archive Timeout");
        }

        if (setupInitialTimeline) {
            setupInitialTimeline();
        }
        String startDateTime = DateHelper.getFormattedStringFromDate(timeStart);
        String endDateTime = DateHelper.getFormattedStringFromDate(timeEnd);
        getCameraEvents(cameraID, 1, startDateTime, endDateTime);

        if (getArchiveDays) {
            getArchiveDays(cameraID, getBookmarks);
        }
    }

    /**
     * Shows the loading overlay and begins the fetch when a 150 ms timer finishes, rather than at
     * once.
     */
    void startGetMoreClips(final Date date, final TimeLineView timeLineView, final Boolean setSection, final Integer daysRange) {
        attemptsToGetClips = 0;
        showLoading("Loading Range...");
        lblLoadingArchive.setText("Loading Timeline...");
        
        new CountDownTimer(150, 150) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                getMoreClips(date, timeLineView, setSection, daysRange);
            }
        }.start();
    }

    /**
     * Fetches clip times from daysRange days before to daysRange days after the UTC midnight of
     * date. With daysRange 3 that is six days of range. Failures are not handled here.
     */
    void getMoreClips(final Date date, final TimeLineView timeLineView, final Boolean setSection, final Integer daysRange) {
        Date convertedDate = DateHelper.beginningOfUTCDate(date);
        double currentUnixTime = convertedDate.getTime() / 1000L;
        final double timeEnd = Math.floor(currentUnixTime + daysRange*86400.0);
        final double timeStart = Math.floor(currentUnixTime - daysRange*86400.0);
        final double timeStartFinal = timeStart;
        final double timeEndFinal = timeEnd;
        WebService.getInstance().getClipTimes(camera.id, DateHelper.convertUnixTimeStampToISOString(timeStart), DateHelper.convertUnixTimeStampToISOString(timeEnd), true, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray allDaysInRange = response.getJSONArray("message");
                    continueGetMoreClips(allDaysInRange, setSection, timeLineView, daysRange, timeStartFinal, timeEndFinal, date);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable failure) {
            }
        });
    }

    /**
     * Merges the fetched days into videoClipData and then retries, jumps, or redraws depending on
     * the flags.
     */
    void continueGetMoreClips(JSONArray allDaysInRange, Boolean setSection, TimeLineView timeLineView, Integer daysRange, double timeStart, double timeEnd, Date date) {
        Boolean emptyData = true;
        for (int i = 0; i < allDaysInRange.length()-1; i++) {
            try {
                JSONObject day = allDaysInRange.getJSONObject(i);
                String dateString = day.getString("day");
                dateString = DateHelper.convertGetClipTimesDateToKey(dateString);
                if (day.getJSONArray("clips").length() != 0) {
                    emptyData = false;
                }
                JSONArray newClips = day.getJSONArray("clips");
                // A day already known is replaced only when the new array has clips, so an empty
                // reply never removes clips already stored.
                if (videoClipData.keySet().contains(dateString)) {
                    if (newClips.length() > 0) {
                        videoClipData.put(dateString, newClips);
                    }
                } else {
                    videoClipData.put(dateString, newClips);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Up to two refetches when every merged day is empty, with a timeout banner shown on each
        // one.
        if (emptyData && attemptsToGetClips < 2) {
            getMoreClips(date, timeLineView, setSection, daysRange);
            showArchiveTimeout(true, "Archive Timeout");
            attemptsToGetClips += 1;
            return;
        }
        if (emptyData) {
            showArchiveTimeout(true, "Archive Timeout");
        }
        // With setSection, the fetch was started for a jump. The view moves to dateArchiveJumpTo
        // on its strip, using the section of the strip that was fetched, enters archive mode and
        // shows the bar.
        if (setSection) {
            hideAllTimelines();
            hideLoading();
            Integer seconds_since_1970 = (int) Math.floor(dateArchiveJumpTo.getTime() / 1000);
            timeLineForJump = getTimeLineForDate(dateArchiveJumpTo);
            currentTimeLineSection = (-timeLineView.relativeDate + 1);
            jumpToUnixTime(seconds_since_1970);
            redrawTimelineAndNextTimeline(timeLineForJump, seconds_since_1970, true);
            setupForArchive();
            singleTapped(null);
        } else {
            // Only the wider three-day loads from the left and right loaders redraw their strip
            // here.
            if (daysRange > 2) {
                timeLineView.setupWithDate(timeLineView.timeLineDate, false);
                hideLoading();

            }
        }
        scrollViewTimeline.setEnabled(true);

        String startDateTime = DateHelper.getFormattedStringFromDate(timeStart);
        String endDateTime = DateHelper.getFormattedStringFromDate(timeEnd);
        getCameraEvents(camera.id, 1, startDateTime, endDateTime);
    }

    /**
     * Appends the events in the range to motionData and redraws motion markers on the visible
     * strips. Failures are not handled.
     */
    void getCameraEvents(final Integer cameraID, Integer eventType, String startTime, String endTime) {
        WebService.getInstance().getEvents(cameraID, startTime, endTime, eventType, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray events = response.getJSONArray("message");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject eventData = events.getJSONObject(i);
                        motionData.add(eventData);
                    }
                    redrawVisibleMotionMarkers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable failure) {
            }
        });
    }

    void loadBookmarks(Boolean showLoading, Boolean redraw) {
        loopOverAllBookmarks(showLoading, redraw);
    }

    /**
     * Clears bookmarkData and requests bookmark events, type 8, in one-week windows of 604800 s.
     * The window starts are clamped to lowestDate, which must already be set.
     */
    void loopOverAllBookmarks(Boolean showLoading, Boolean redraw) {
        bookmarkData.clear();
        double unixTimeEnd = new Date(System.currentTimeMillis()).getTime() / 1000L;
        double currentUnixTime = unixTimeEnd;
        double unixTimeStart = Math.floor(unixTimeEnd - 604800.0);
        double lowestUnixTime = lowestDate.getTime() / 1000L;
        Boolean finished = false;
        // Arrays let the callbacks count requests and replies. Sorting and redrawing wait until
        // the last outstanding window has replied.
        int[] numberOfIterations = {0};
        int[] numberOfInterationsFinished = {0};
        // request the bookmarks in one-week windows back to the earliest archive day
        while (unixTimeStart > lowestUnixTime || !finished) {
            numberOfIterations[0] += 1;
            final Integer cameraID = camera.id;
            final String startTime = DateHelper.convertUnixTimeStampToISOString(Math.max(unixTimeStart, lowestUnixTime));
            final String endTime = DateHelper.convertUnixTimeStampToISOString(currentUnixTime);
            Integer eventType = 8;
            WebService.getInstance().getEvents(cameraID, startTime, endTime, eventType, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    // With showLoading, every window's reply hides the overlay and shows the green
                    // "Bookmark saved" banner.
                    if (showLoading) {
                        hideLoading();
                        showArchiveTimeout(false, "Bookmark saved");
                    }
                    try {
                        JSONArray events = response.getJSONArray("message");
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject eventData = events.getJSONObject(i);
                            bookmarkData.add(eventData);
                        }
                        numberOfInterationsFinished[0] += 1;
                        if (numberOfInterationsFinished[0] == numberOfIterations[0]) {
                            sortAndFliterBookmarks();
                            redrawVisibleBookmarks();
                        }
                        // redraw needs searchBookmarkView to exist. It refreshes that list and all
                        // visible strips on each reply.
                        if (redraw) {
                            searchBookmarkView.bookmarkData = bookmarkData;
                            searchBookmarkView.refreshTable();
                            redrawVisibleTimelines();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable failure) {
                }
            });
            currentUnixTime = unixTimeStart;
            unixTimeStart = Math.floor(unixTimeStart - 604800.0);
            if (unixTimeStart < lowestUnixTime) {
                if (!finished) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Keeps bookmarks that start after lowestDate and sorts them newest first, because the
     * comparator compares the second date to the first. A bookmark with a malformed start_at is
     * dropped by the filter.
     */
    void sortAndFliterBookmarks() {
        List<JSONObject> tempBookmarks = new ArrayList<>();
        for (JSONObject bookmark : bookmarkData) {
            try {
                String timeStart = bookmark.getString("start_at");
                Date date = DateHelper.getDateFromUTCString(timeStart);
                if (date.getTime() - lowestDate.getTime() > 0) {
                    tempBookmarks.add(bookmark);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bookmarkData = tempBookmarks;
        Collections.sort(bookmarkData, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObj1, JSONObject jsonObj2)
            {

                String timeStart1 = "";
                String timeStart2 = "";
                Date date1;
                Date date2;
                try {
                    timeStart1 = jsonObj1.getString("start_at");
                    timeStart2 = jsonObj2.getString("start_at");
                    date1 = DateHelper.getDateFromUTCString(timeStart1);
                    date2 = DateHelper.getDateFromUTCString(timeStart2);
                    return (date2.compareTo(date1));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }

            }
        });
    }

    /**
     * Turns each archive day key into that day's UTC midnight, then works out the earliest day
     * and, if asked, loads bookmarks. A parse error still runs both of these steps with whatever
     * days were read.
     */
    void getArchiveDays(Integer cameraID, final Boolean getBookmarks) {
        WebService.getInstance().getArchiveDays(cameraID, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray archiveDates = response.getJSONObject("message").getJSONArray("days");
                    for (int i = 0; i < archiveDates.length(); i++) {
                        String dateItem = archiveDates.getString(i);
                        Date date = DateHelper.beginningofUTCDateFromKey(dateItem);
                        archiveDays.add(date);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                findEarliestArchiveDate();
                if (getBookmarks) {
                    loadBookmarks(false, false);
                }
            }

            @Override
            public void onFailure(Throwable failure) {
            }
        });
    }
    /**
     * Starts from the current time, so an empty day list gives lowestDate = now and
     * maxDayDifference = 0, which blocks loading older sections.
     */
    void findEarliestArchiveDate() {
        Date earliestDate = new Date(System.currentTimeMillis()); // now
        for (Date date : archiveDays) {
            if (date.before(earliestDate)) {
                earliestDate = date;
            }
        }
        lowestDate = earliestDate;
        maxDayDifference = DateHelper.daysBetweenDates(DateHelper.beginningOfUTCDate(earliestDate), DateHelper.beginningOfUTCDate(new Date(System.currentTimeMillis())));
    }

    /**
     * Only strips whose visibility is VISIBLE are redrawn; invisible ones are left alone.
     */
    void redrawVisibleTimelines() {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            if (currentTimeLineViews.get(k).getVisibility() == View.VISIBLE) {
                currentTimeLineViews.get(k).redrawTimeline();
            }
        }
    }

    void redrawVisibleMotionMarkers() {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            if (currentTimeLineViews.get(k).getVisibility() == View.VISIBLE) {
                currentTimeLineViews.get(k).processMotionEventData();
            }
        }
    }

    void redrawVisibleBookmarks() {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            if (currentTimeLineViews.get(k).getVisibility() == View.VISIBLE) {
                currentTimeLineViews.get(k).processBookmarkData();
            }
        }
    }

    /**
     * Clears the drawn content of every strip, whether visible or not.
     */
    void hideAllTimelines() {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            currentTimeLineViews.get(k).clearAllSubViews();
        }
    }

    /**
     * Redraws around the strip in timeLineForJump. If its day has no clip data yet, a two-day
     * fetch with setSection is started, and that fetch's completion performs the jump. Otherwise
     * it loads a neighbouring section depending on which half of the day the time falls in, and
     * redraws the shown strip and both neighbours.
     */
    void redrawTimelineAndNextTimeline(TimeLineView timeLineToday, Integer seconds_since_1970, boolean setDaySection) {

        Object clips = videoClipData.get(TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(timeLineForJump.timeLineDate)));
        if (clips == null) {
            startGetMoreClips(timeLineForJump.timeLineDate, timeLineForJump, true, 2);
        } else {
            timeLineForJump.setVisibility(View.INVISIBLE);
            timeLineForJump.redrawTimeline();

            long unixStart = DateHelper.beginningOfUTCDate(timeLineForJump.timeLineDate).getTime() / 1000L;
            float translation = (float)seconds_since_1970 - unixStart;
            // At 4 dp per minute, a time of 18:00 is 1080 minutes, or 4320 dp, which is past half
            // of a 5760 dp strip, so the next strip to the right is loaded. A time of 06:00 is
            // 1440 dp, so the next strip to the left is loaded instead.
            int finalDay = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (translation / 60) * 4, getResources().getDisplayMetrics());
            if (setDaySection) {
                // With setDaySection a clip is requested here. Otherwise the section is taken from
                // the strip.
                getNextVideo(false, 0);
            } else {
                currentTimeLineSection = -timeLineForJump.relativeDate+1;
            }

            if (currentTimeLineSection == 1) {
                Date nextDate = currentTimeLineViews.get("-1").timeLineDate;
                currentTimeLineViews.get("-1").setupWithDate(nextDate, false);
            } else if (finalDay > timeLineForJump.getMeasuredWidth()/2) {
                loadTimeLineToRight();
            } else {
                if (currentTimeLineSection < maxDayDifference + 1) {
                    loadTimeLineToLeft();
                }
            }

            // Scroll handling is turned on just long enough to recompute the edges and live state,
            // and any block that was set is put back afterwards.
            Boolean oldScrollFlag = blockScrollListener;
            blockScrollListener = false;
            scrollViewDidScrollWithOffset(0);
            if (oldScrollFlag) {
                blockScrollListener = true;
            }

            // u, v and w are the strips for the day after, the day shown by the section, and the
            // day before. Any of them that does not exist is skipped.
            TimeLineView u = getTimeLineForRelativeDate(-(currentTimeLineSection-1)+1);
            TimeLineView v = getTimeLineForRelativeDate(-(currentTimeLineSection-1));
            TimeLineView w = getTimeLineForRelativeDate(-(currentTimeLineSection-1)-1);
            if (v != null) {
                v.redrawTimeline();
            }
            if (u != null) {
                u.redrawTimeline();
            }
            if (w != null) {
                w.redrawTimeline();
            }
        }
    }

    /**
     * Builds the strip row once per camera and starts live mode. The row is right-to-left, so the
     * upper spacer sits at the right and each older day is placed further left, while each strip
     * draws left-to-right inside itself.
     */
    void setupInitialTimeline() {
        showSubscriptionPrompt();
        layoutTimeline.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The row is attached only once. Later calls after a camera switch reuse it, because
        // wipeViewForNextCamera only removes its children.
        if (!layoutTimelineAdded) {
            scrollViewTimeline.addView(layoutTimeline);
        }
        layoutTimelineAdded = true;
        // Content may draw outside each strip's bounds.
        layoutTimeline.setClipChildren(false);
        layoutTimeline.setClipToPadding(false);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLinePadding, getResources().getDisplayMetrics());
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLineWidth, getResources().getDisplayMetrics());

        upperPadding = new View(getApplicationContext());
        upperPadding.setLayoutParams(new ViewGroup.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT));
        upperPadding.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 21) {
            upperPadding.setZ(0); //Below
        }

        TimeLineView timeLineToday = new TimeLineView(getApplicationContext());
        timeLineToday.viewControllerParent = this;
        timeLineToday.relativeDate = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            // Z is 10000 plus relativeDate, so a newer day draws above older ones and both
            // spacers, at Z 0, stay below all strips.
            timeLineToday.setZ(timeLineToday.relativeDate + 10000); //Above
        }
        // Today's strip date is the current moment, not midnight. That moment is what
        // btnGoLivePressed centres on and what the scroll checks treat as now.
        timeLineToday.timeLineDate = new Date(System.currentTimeMillis());
        timeLineToday.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        timeLineToday.setBackgroundColor(Color.TRANSPARENT);
        timeLineToday.setLayoutParams(new ViewGroup.LayoutParams(defaultSize, ViewGroup.LayoutParams.MATCH_PARENT));
        timeLineToday.currentTimeZone = currentNVRTimeZone;
        timeLineToday.setupWithDate(timeLineToday.timeLineDate, false);
        currentTimeLineViews.put("0", timeLineToday);

        TimeLineView timeLineYesterday = new TimeLineView(getApplicationContext());
        timeLineYesterday.viewControllerParent = this;
        timeLineYesterday.relativeDate = -1;
        if (Build.VERSION.SDK_INT >= 21) {
            timeLineYesterday.setZ(timeLineYesterday.relativeDate + 10000); //Above
        }
        timeLineYesterday.timeLineDate = DateHelper.previousDay(timeLineToday.timeLineDate);
        timeLineYesterday.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        timeLineYesterday.setBackgroundColor(Color.TRANSPARENT);
        timeLineYesterday.setLayoutParams(new ViewGroup.LayoutParams(defaultSize, ViewGroup.LayoutParams.MATCH_PARENT));
        timeLineYesterday.currentTimeZone = currentNVRTimeZone;
        timeLineYesterday.setupWithDate(timeLineYesterday.timeLineDate, false);
        currentTimeLineViews.put("-1", timeLineYesterday);

        lowerPadding = new View(getApplicationContext());
        lowerPadding.setLayoutParams(new ViewGroup.LayoutParams(padding, ViewGroup.LayoutParams.MATCH_PARENT));
        lowerPadding.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 21) {
            lowerPadding.setZ(0); //Below
        }

        layoutTimeline.addView(upperPadding);
        layoutTimeline.addView(timeLineToday);
        layoutTimeline.addView(timeLineYesterday);
        layoutTimeline.addView(lowerPadding);

        scrollViewTimeline.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                // A programmatic scroll sets the block, and the first callback after it only
                // clears the block.
                if (blockScrollListener) { //scrolling
                    blockScrollListener = false;
                } else {
                    scrollViewDidScrollWithOffset(scrollViewTimeline.getScrollX());
                }
            }
        };
        scrollViewTimeline.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        // A drag cancels pending clip work. Releasing the drag requests a clip at the new
        // position, which does nothing while live.
        scrollViewTimeline.setOnScrollListener(new TimeLineScrollView.OnScrollListener() {

            @Override
            public void onBeginScroll(TimeLineScrollView scrollView) {
                hideLoading();
                cancelPreviousVideoClipRequests();
            }

            @Override
            public void onEndScroll(TimeLineScrollView scrollView) {
                getNextVideo(false, 0);
            }
        });

        // After about 100 ms the timeline is marked loaded, the bar is shown, and the screen goes
        // live or jumps to a pending event time from the intent. That event time is used once and
        // then cleared.
        CountDownTimer timer = new CountDownTimer(100, 100) {
            @Override
            public void onTick(long l) {
                btnGoLivePressed(null);
            }

            @Override
            public void onFinish() {
                timeLineLoaded = true;
                showingTopBar = false;
                singleTapped(null);
                btnGoLivePressed(null);

                if (jumpToEventUnixTime > 0) {
                    Date d = new Date();
                    d.setTime((long) jumpToEventUnixTime.doubleValue());
                    choseDate(d, true);
                    jumpToEventUnixTime = 0.0;
                } else {
                    btnGoLivePressed(null);
                }
            }

        };
        timer.start();
        lblTimelineDate.setText("LIVE: "+camera.name);
        scrollViewTimeline.removeCallbacks(reloadMoreTimeRunnable);
        reloadMoreTimeRunnable = new Runnable() {
            @Override
            public void run() {
                reloadMoreTime();
            }
        };
        // Every 60 s reloadMoreTime refreshes today's clips.
        scrollViewTimeline.postDelayed(reloadMoreTimeRunnable, 60000);


    }

    /**
     * Moves one section older. If the strip for that day does not exist yet it is created as the
     * day before its right neighbour and either drawn from cached clips or fetched. Newer strips
     * are cleared afterwards.
     */
    void loadTimeLineToLeft() {
        // The section can be at most the number of strips, so each call creates at most one new
        // strip. With keys "0" and "-1" and section 2, the section stays 2 and key "-2" is
        // created.
        if (++currentTimeLineSection > currentTimeLineViews.size()) {
            currentTimeLineSection = currentTimeLineViews.size();
        }
        Integer relativeDate = -currentTimeLineSection;

        if (currentTimeLineViews.get(String.valueOf(relativeDate)) == null) {
            int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLineWidth, getResources().getDisplayMetrics());
            TimeLineView timeLineView = new TimeLineView(getApplicationContext());
            timeLineView.currentTimeZone = currentNVRTimeZone;
            timeLineView.viewControllerParent = this;
            timeLineView.relativeDate = relativeDate;
            if (Build.VERSION.SDK_INT >= 21) {
                timeLineView.setZ(timeLineView.relativeDate + 10000); //Above
            }
            timeLineView.timeLineDate = DateHelper.previousDay(currentTimeLineViews.get(String.valueOf(relativeDate+1)).timeLineDate);
            timeLineView.setBackgroundColor(Color.TRANSPARENT);
            timeLineView.setLayoutParams(new ViewGroup.LayoutParams(defaultSize, ViewGroup.LayoutParams.MATCH_PARENT));
            // Inserted before the lower padding, at the left end of the right-to-left strip. This
            // pushes existing content right by one day width, so scrollX grows by the same amount
            // to keep the view still. The strip is laid out at once, so that this scroll and what
            // runs before the next frame read the new width and positions.
            layoutTimeline.addView(timeLineView, layoutTimeline.getChildCount()-1);
            layoutTimeline.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(layoutTimeline.getHeight(), View.MeasureSpec.EXACTLY));
            layoutTimeline.layout(layoutTimeline.getLeft(), layoutTimeline.getTop(), layoutTimeline.getLeft() + layoutTimeline.getMeasuredWidth(), layoutTimeline.getBottom());
            currentTimeLineViews.put(String.valueOf(relativeDate), timeLineView);
            scrollViewTimeline.setScrollX(scrollViewTimeline.getScrollX()+defaultSize);
            scrollViewTimeline.smoothScrollBy(0,0);
            // A known day is drawn at once. An unknown one starts a fetch three days either side,
            // and continueGetMoreClips redraws it when the data arrives.
            String key = TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(timeLineView.timeLineDate));
            if (videoClipData.keySet().contains(key)) {
                timeLineView.setupWithDate(timeLineView.timeLineDate, false);
            } else {
                startGetMoreClips(timeLineView.timeLineDate, timeLineView, false, 3);
            }

        } else {
            String key = TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(currentTimeLineViews.get(String.valueOf(relativeDate)).timeLineDate));
            if (videoClipData.keySet().contains(key)) {
                currentTimeLineViews.get(String.valueOf(relativeDate)).setupWithDate(currentTimeLineViews.get(String.valueOf(relativeDate)).timeLineDate, false);
            } else {
                startGetMoreClips(currentTimeLineViews.get(String.valueOf(relativeDate)).timeLineDate, currentTimeLineViews.get(String.valueOf(relativeDate)), false, 3);
            }
        }


        // With relativeDate -4, strips 0, -1 and -2 are cleared and -3 and older keep their
        // content.
        for (String i : currentTimeLineViews.keySet()) {
            if (Integer.valueOf(i) > relativeDate+1) {
                currentTimeLineViews.get(i).clearAllSubViews();
            }
        }
    }

    /**
     * Moves one section newer, never past section 1. From section 3 to 2 it clears strip "-3" and
     * redraws or fetches strip "-1", the strip now shown.
     */
    void loadTimeLineToRight() {
        if (currentTimeLineSection > 1) {
            --currentTimeLineSection;
            String farNext = String.valueOf(-currentTimeLineSection-1);
            String lastSegment = String.valueOf(-currentTimeLineSection+1);
            if (currentTimeLineViews.get(farNext) != null) {
                currentTimeLineViews.get(farNext).clearAllSubViews();
            }
            String key = TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(currentTimeLineViews.get(lastSegment).timeLineDate));
            if (videoClipData.keySet().contains(key)) {
                currentTimeLineViews.get(lastSegment).setupWithDate(currentTimeLineViews.get(lastSegment).timeLineDate, false);
            } else {
                startGetMoreClips(currentTimeLineViews.get(lastSegment).timeLineDate, currentTimeLineViews.get(lastSegment), false, 3);
            }
        }
    }

    /**
     * Appends a hidden strip for offset days ago, so offset 5 gives key "-5". Strip "-offset+1"
     * must already exist, because its date is the base for this one.
     */
    void addTimeLineWithDayOffset(Integer offset, Boolean loadData) {
        Integer dayOffset = -offset;
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLineWidth, getResources().getDisplayMetrics());
        TimeLineView timeLineView = new TimeLineView(getApplicationContext());
        timeLineView.currentTimeZone = currentNVRTimeZone;
        timeLineView.viewControllerParent = this;
        timeLineView.relativeDate = dayOffset;
        if (Build.VERSION.SDK_INT >= 21) {
            timeLineView.setZ(timeLineView.relativeDate + 10000); //Above
        }
        timeLineView.timeLineDate = DateHelper.previousDay(currentTimeLineViews.get(String.valueOf(dayOffset+1)).timeLineDate);
        timeLineView.setBackgroundColor(Color.TRANSPARENT);
        timeLineView.setLayoutParams(new ViewGroup.LayoutParams(defaultSize, ViewGroup.LayoutParams.MATCH_PARENT));
        timeLineView.setVisibility(View.INVISIBLE);

        Boolean showTimeline = false;

        // Only a strip with loadData gets clip data. Inside this branch loadData is true, so any
        // fetch uses a two-day range with setSection.
        if (loadData == true) {
            String key = TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(timeLineView.timeLineDate));
            if (videoClipData.keySet().contains(key)) {
                timeLineView.setupWithDate(timeLineView.timeLineDate, false);
                showTimeline = true;
            } else {
                Integer priority = loadData ? 2 : 1;
                startGetMoreClips(timeLineView.timeLineDate, timeLineView, loadData, priority);
            }
        }
        layoutTimeline.addView(timeLineView,layoutTimeline.getChildCount()-1);
        currentTimeLineViews.put(String.valueOf(dayOffset), timeLineView);

        Boolean finalShowNewTimelineNow = showTimeline;
        // Runs once, at the next layout pass after the strip is added. If cached data was drawn,
        // it sets the section, stops any fling and requests the clip there.
        scrollViewTimeline.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollViewTimeline.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (finalShowNewTimelineNow) {
                    currentTimeLineSection = -timeLineView.relativeDate+1;
                    blockScrollListener = true;
                    scrollViewTimeline.setScrollX(scrollViewTimeline.getScrollX());
                    scrollViewTimeline.setSmoothScrollingEnabled(false);
                    scrollViewTimeline.smoothScrollBy(0,0); //stop trackpad inertia
                    scrollViewTimeline.setSmoothScrollingEnabled(true);
                    getNextVideo(false, 0);
                    updateCurrentArchiveDateLabel(null);
                }
            }
        });


    }

    /**
     * Returns the first strip on the same UTC date, or null if none is loaded. Strips are scanned
     * in HashMap order.
     */
    TimeLineView getTimeLineForDate(Date date) {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            if (DateHelper.isSameUTCDate(date, currentTimeLineViews.get(k).timeLineDate)) {
                return currentTimeLineViews.get(k);
            }
        }
        return null;
    }
    TimeLineView getTimeLineForRelativeDate(Integer relativeDate) {
        Set<String> keys = currentTimeLineViews.keySet();
        for(String k : keys) {
            if (currentTimeLineViews.get(k).relativeDate == relativeDate.intValue()) {
                return currentTimeLineViews.get(k);
            }
        }
        return null;
    }

    /**
     * Returns the next newer strip, or today's strip itself when given today. Callers stop when
     * relativeDate does not change. The result is null if that newer strip was never created.
     */
    TimeLineView getNextTimeLine(TimeLineView timelineView) {
        return timelineView.relativeDate + 1 <= 0 ? getTimeLineForRelativeDate(timelineView.relativeDate + 1) : timelineView;
    }
    /**
     * For any strip at or before today this is a lookup of the day before, which gives null if
     * that strip has not been created.
     */
    TimeLineView getPreviousTimeLine(TimeLineView timelineView) {
        return timelineView.relativeDate - 1 <= 0 ? getTimeLineForRelativeDate(timelineView.relativeDate - 1) : timelineView;
    }
    /**
     * Moves today's strip to the current time and redraws it, keeping its visibility unchanged.
     */
    void addMoreTime() {
        TimeLineView timeLineToday = currentTimeLineViews.get("0");
        int visibility = timeLineToday.getVisibility();
        timeLineToday.timeLineDate = new Date(System.currentTimeMillis());
        timeLineToday.clearAllSubViews();
        timeLineToday.setupWithDate(timeLineToday.timeLineDate,true);
        timeLineToday.setVisibility(visibility);
    }

    /**
     * Every 60 s it fetches yesterday and today again, overwriting the stored arrays, redraws
     * today, and re-centres on now when live. The next run is scheduled whether or not this
     * request succeeds.
     */
    void reloadMoreTime() {
        Date todayDate = new Date(System.currentTimeMillis());
        long currentUnixTime = DateHelper.beginningOfUTCDate(todayDate).getTime() / 1000L;
        final double timeEnd = Math.floor(currentUnixTime + 86400L);
        final double timeStart = Math.floor(currentUnixTime - 86400L);
        WebService.getInstance().getClipTimes(camera.id, DateHelper.convertUnixTimeStampToISOString(timeStart), DateHelper.convertUnixTimeStampToISOString(timeEnd), true, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray allDaysInRange = response.getJSONArray("message");
                    for (int i = 0; i < allDaysInRange.length(); i++) {
                        JSONObject day = allDaysInRange.getJSONObject(i);
                        String dateString = day.getString("day");
                        dateString = DateHelper.convertGetClipTimesDateToKey(dateString);
                        JSONArray newClips = day.getJSONArray("clips");
                        videoClipData.put(dateString, newClips);
                    }
                    addMoreTime();
                    if (isLive) {
                        btnGoLivePressed(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable failure) {
            }
        });
        scrollViewTimeline.removeCallbacks(reloadMoreTimeRunnable);
        reloadMoreTimeRunnable = new Runnable() {
            @Override
            public void run() {
                reloadMoreTime();
            }
        };
        scrollViewTimeline.postDelayed(reloadMoreTimeRunnable, 60000);
    }


    /**
     * Runs after each user scroll. It loads sections when the viewport passes the midpoint of an
     * outer strip, snaps to live when the centre passes now, clamps at the oldest day, and leaves
     * live mode once the centre is more than a minute in the past.
     */
    public void scrollViewDidScrollWithOffset(int offset) {
        if (blockScrollListener || currentTimeLineViews.isEmpty()) {
            return;
        }

        scrollViewTimeline.removeCallbacks(hideTheBarRunnable);

        int width = scrollViewTimeline.getChildAt(0).getWidth();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLinePadding, getResources().getDisplayMetrics());
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLineWidth, getResources().getDisplayMetrics());



        // Number of day strips in the row. The row's width minus both spacers, divided by one
        // strip width, gives for example 2 after the initial build.
        int timelineCount = (width - (padding * 2)) / defaultWidth;

        int nextTimeLines = timelineCount - currentTimeLineSection;
        // With two strips at section 1, the left threshold is the middle of yesterday's strip,
        // padding plus half a strip. Scrolling left of it pins the scroll there and loads the next
        // older day, which shifts the row by a whole strip.
        if (scrollViewTimeline.getScrollX() < (padding + defaultWidth/2.0 + defaultWidth*(timelineCount-(currentTimeLineSection+1)))) {
            int desiredX = (int) (padding + defaultWidth/2.0 + defaultWidth*(timelineCount-(currentTimeLineSection+1)));
            if (currentTimeLineSection < maxDayDifference) {
                blockScrollListener = true;
                scrollViewTimeline.setSmoothScrollingEnabled(false);
                scrollViewTimeline.setScrollX(desiredX);
                scrollViewTimeline.smoothScrollBy(0,0); //stop trackpad inertia
                scrollViewTimeline.setSmoothScrollingEnabled(true);
                loadTimeLineToLeft();
            }
        } else if (scrollViewTimeline.getScrollX() > (padding + defaultWidth/2.0 + defaultWidth*(nextTimeLines))) {
            loadTimeLineToRight();
        }
        Date date = getCurrentTimeLineDateFromScrollView();
        Date todayDate = currentTimeLineViews.get("0").timeLineDate;
        long diffInMillis = date.getTime() - todayDate.getTime();
        long differenceInSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
        // A centre later than today's strip time is treated as now and snaps back to live.
        if (differenceInSeconds > 0) {
            setupForLive(true);
            timeLineForJump = currentTimeLineViews.get("0");
            currentTimeLineSection = 1;
            jumpToUnixTime(timeLineForJump.timeLineDate.getTime()/1000L);
            if (isLive == false) {
                setupForLive(true);
            }
        } else if (currentTimeLineSection >= maxDayDifference && scrollViewTimeline.getScrollX() <= padding-scrollViewTimeline.getWidth()/2) {
            blockScrollListener = true;
            scrollViewTimeline.smoothScrollBy(0,0); //stop trackpad inertia
            scrollViewTimeline.setScrollX(padding-scrollViewTimeline.getWidth()/2);
        } else if (isLive == true && differenceInSeconds < -60) { //more than one minute before now
            setupForArchive();
        }
        if (isLive == false  && !isPlaying) {
            updateCurrentArchiveDateLabel(null);
        } else if (isLive == true) {
            lblTimelineDate.setText("LIVE: "+camera.name);
        }
    }
    /**
     * Maps the viewport centre to a date. The distance in pixels from the left edge of the strip
     * row, at 4 dp per minute, gives minutes counted from the leftmost visible strip. The hours
     * are set relative to the shown strip's date minus 24, so the lenient calendar rolls into
     * earlier days. For example, 2160 minutes from a two-strip row gives hour 12 on the shown
     * date, and 360 minutes gives 06:00 the day before.
     */
    Date getCurrentTimeLineDateFromScrollView() {
        int width = scrollViewTimeline.getChildAt(0).getWidth();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLinePadding, getResources().getDisplayMetrics());
        int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, timeLineWidth, getResources().getDisplayMetrics());
        int timelineCount = (width - (padding * 2)) / defaultWidth;
        int offset = (timelineCount-(currentTimeLineSection+1));
        if (currentTimeLineViews.isEmpty()) {
            return null;
        }
        Date firstDate = currentTimeLineViews.get(String.valueOf(-currentTimeLineSection+1)).timeLineDate;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(firstDate);
        float conversion = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 4.0, getResources().getDisplayMetrics());
        float minutes = (scrollViewTimeline.getScrollX() - padding - offset*defaultWidth + scrollViewTimeline.getWidth()/2.0f) / conversion;
        double partialSeconds = Math.floor(minutes);
        // The fraction of a minute becomes seconds: 2160.5 minutes gives 30 seconds.
        double seconds = 60.0*(minutes-partialSeconds);
        int hours = (int) Math.floor(minutes/60);
        minutes = (int)minutes % 60;
        calendar.set(Calendar.HOUR_OF_DAY, hours-24);
        calendar.set(Calendar.MINUTE, (int)minutes);
        calendar.set(Calendar.SECOND, (int)seconds);
        return calendar.getTime();
    }

    /**
     * Centres the viewport on a time within timeLineForJump, which must be set. 06:00 is 21600 s,
     * or 360 minutes, so the strip's left edge plus 1440 dp in pixels, minus half the viewport
     * width.
     */
    void jumpToUnixTime(long unixTime) {
        TimeLineView timeLineView =  timeLineForJump;
        long unixStart = DateHelper.beginningOfUTCDate(timeLineView.timeLineDate).getTime() / 1000L;
        float conversion = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 4.0, getResources().getDisplayMetrics());
        float minutes = (unixTime - unixStart) * conversion / 60.0f;
        // The block makes the scroll callback caused by this jump be ignored.
        blockScrollListener = true;
        scrollViewTimeline.setScrollX(timeLineView.getLeft() + (int)minutes - scrollViewTimeline.getWidth()/2);
        scrollViewTimeline.smoothScrollBy(0,0); // removes android inertia
        updateCurrentArchiveDateLabel(null);
    }

    /**
     * Formats in the NVR time zone. With a null argument it shows the scroll-centre date instead.
     */
    void updateCurrentArchiveDateLabel(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d, yyyy h:mm:ss a");
        sdf.setTimeZone(currentNVRTimeZone);
        String timeLineDateString = date == null ? sdf.format(getCurrentTimeLineDateFromScrollView()) : sdf.format(date);
        lblTimelineDate.setText(timeLineDateString);
    }
    ScrollView scrollView;

    /**
     * Clears the prefetch queue and timer, cancels clip downloads in the web service, and stops
     * playback polling.
     */
    void cancelPreviousVideoClipRequests() {
        resetPrefetch();
        WebService.getInstance().cancelGetClips();
        hideLoading();
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
    }

    /**
     * Cancels every start-up request: time zone, clip times, events and archive days.
     */
    void cancelPreviousCameraLoad() {
        WebService.getInstance().cancelGetNVRTimeZone();
        WebService.getInstance().cancelGetClipTimes();
        WebService.getInstance().cancelGetCameraEvents();
        WebService.getInstance().cancelGetArchiveDays();
    }

    /**
     * Toggles the bar. Showing it fades four layouts in over 250 ms, sets their alpha to 1 at the
     * end, and schedules an auto-hide after 15 s. It does nothing until the timeline has loaded.
     */
    public void singleTapped(View view)
    {

        if (!timeLineLoaded) {
            return;
        }

        scrollViewTimeline.removeCallbacks(hideTheBarRunnable);


        if (showingTopBar) {
            hideTheBar();
            return;
        }
        // The flag is set before the fade begins, so a second tap during the animation hides the
        // bar again.
        showingTopBar = true;

        layoutBottom.setVisibility(View.VISIBLE);
        layoutTop.setVisibility(View.VISIBLE);
        layoutPTZControls.setVisibility(View.VISIBLE);
        layoutArchiveControls.setVisibility(View.VISIBLE);
        Animation fadein = new AlphaAnimation(0.0f, 1.0f);
        fadein.setInterpolator(new AccelerateInterpolator());
        fadein.setDuration(250);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutBottom.setAlpha(1.0f);
                layoutTop.setAlpha(1.0f);
                layoutPTZControls.setAlpha(1.0f);
                layoutArchiveControls.setAlpha(1.0f);
                btnMoreMenuCameraDetail.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutBottom.startAnimation(fadein);
        layoutTop.startAnimation(fadein);
        layoutPTZControls.startAnimation(fadein);
        layoutArchiveControls.startAnimation(fadein);
        hideTheBarRunnable = new Runnable() {
            @Override
            public void run() {
                hideTheBar();
            }
        };
        scrollViewTimeline.postDelayed(hideTheBarRunnable, 15000L);
    }



    /**
     * Fades the four layouts out over 250 ms, then makes them invisible so they stop showing. The
     * flag drops immediately, before the fade ends.
     */
    void hideTheBar() {
        if (!timeLineLoaded) {
            return;
        }
        if (showingTopBar) {
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutBottom.setAlpha(0.0f);
                    layoutTop.setAlpha(0.0f);
                    layoutPTZControls.setAlpha(0.0f);
                    layoutArchiveControls.setAlpha(0.0f);
                    layoutBottom.setVisibility(View.INVISIBLE);
                    layoutTop.setVisibility(View.INVISIBLE);
                    layoutPTZControls.setVisibility(View.INVISIBLE);
                    layoutArchiveControls.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            layoutBottom.startAnimation(fadeOut);
            layoutTop.startAnimation(fadeOut);
            layoutPTZControls.startAnimation(fadeOut);
            layoutArchiveControls.startAnimation(fadeOut);
            showingTopBar = false;
        }
    }


    /**
     * prefetchIndex goes back to -1, so the next prefetch file is video0.mp4.
     */
    void resetPrefetch() {
        scrollViewTimeline.removeCallbacks(cacheVideoRunnable);
        cacheVideoObjects.clear();
        prefetchIndex = -1;
        currVideo = null;
    }

    void getNextVideo(Boolean saveOnly, Integer seconds) {
        getNextVideo(saveOnly, seconds, null);
    }
    /**
     * Main archive request. It finds the clip covering the scroll centre or dateStart, follows it
     * across midnight, and then downloads it for playback or saving. When no clip exists there, it
     * retries 30 s later, or on today's strip goes live instead.
     */
    void getNextVideo(Boolean saveOnly, Integer seconds, Date dateStart) {
        cancelPreviousVideoClipRequests();
        stopVideo();
        // There is no archive clip while live. A save attempt shows a banner instead.
        if (isLive == true) {
            if (saveOnly) {
                showArchiveTimeout(true, "Can't save live video.\nScroll to an archive.");
            }
            return;
        }
        showLoading("Loading Archive...");
        if (saveOnly) {
            showLoading("Downloading video...");
        }
        Date dateDraw = getCurrentTimeLineDateFromScrollView();
        if (dateStart != null) {
            dateDraw = dateStart;
        }
        long startTime = (long)(Math.floor(dateDraw.getTime()/1000L));
        // This 30 s value is replaced below by the clip end that the strip reports.
        long endTime =  (long)(Math.floor(startTime + 30L));
        // get the clip times at the current timeline date
        timeLineForJump = getTimeLineForDate(dateDraw);
        if (timeLineForJump == null) {
            return;
        }

        // follow the clip into the next days' timelines while it continues past midnight
        Map<String, Object> allData = timeLineForJump.endVideoWithStart(1d*startTime);
        // next_day from the strip means the span continues into the next day, so the search goes
        // on in the next newer strip until there is none.
        while ((Boolean)allData.get("next_day")) {
            TimeLineView nextTimeLine = getNextTimeLine(timeLineForJump);
            if (nextTimeLine.relativeDate == timeLineForJump.relativeDate){
                break;
            }
            timeLineForJump = nextTimeLine;
            allData = timeLineForJump.endVideoWithStart(startTime + 1d);
        }

        // When the requested instant has no clip start, the view jumps to true_start before
        // requesting the clip.
        if (!(Boolean) allData.get("has_start")) {
            jumpToUnixTime((Integer)allData.get("true_start"));
        }
        startTime = (Integer) allData.get("true_start");
        endTime = (Integer) allData.get("true_end");

        // A save uses exactly the requested number of seconds from the clip start, for example
        // start + 30 for a 30 s save.
        if (saveOnly && endTime != 0) {
            endTime = startTime + seconds;
        }
        // true_end of 0 means no clip was found. On an older day the search moves 30 s forward by
        // calling this method again.
        if (endTime == 0) {

            if (timeLineForJump.relativeDate == 0) {
                btnGoLivePressed(null);
            } else {
                Date date = new Date();
                date.setTime((startTime + 30)*1000);
                getNextVideo(saveOnly, seconds, date);
            }
        } else {
            requestSpecificClip(camera.mac_address, startTime, endTime, saveOnly, false);
        }

    }

    /**
     * Asks the server for a clip's location for a start and end in Unix seconds, then hands it to
     * getSpecificClip with the same save and prefetch flags. A failure is only logged.
     */
    void requestSpecificClip(String cameraMac, final double startTime, final double endTime, final Boolean saveOnly, final Boolean doPrefetch) {
        String startTimeString = DateHelper.convertUnixTimeStampToISOString(startTime);
        String endTimeString = DateHelper.convertUnixTimeStampToISOString(endTime);
        Log.d("Video archive", "Getting archive location for camera "+cameraMac+" from "+String.valueOf((int)startTime)+" to "+String.valueOf((int)endTime) + " saveToRoll: " + saveOnly + ", isCache: " + doPrefetch);

        WebService.getInstance().getH264ArchiveClip(camera.id, startTimeString, endTimeString, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String videoURL = response.getJSONObject("message").getString("uri");
                    getSpecificClip(videoURL, startTime, endTime, saveOnly, doPrefetch);
                    Log.d("Video archive", response.getJSONObject("message").getString("uri"));


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Video archive", "fail");
                }
            }

            @Override
            public void onFailure(Throwable failure) {
                Log.d("Archive", "Failed to get archive location with error: "+failure.getMessage());
            }
        });

    }

    void cacheNextVideo() {
        cacheNextVideoFromDate(null);
    }

    /**
     * Queues the next clip after the last queued one, or after the playing one, but no earlier
     * than dateStart. It does nothing when the queue is full, a download is running, or no strip
     * is under the scroll centre.
     */
    void cacheNextVideoFromDate(final Date dateStart) {
        scrollViewTimeline.removeCallbacks(cacheVideoRunnable);
        Log.d("Archive", "Prefetching... Number in cache: "+String.valueOf(cacheVideoObjects.size()));
        if (cacheVideoObjects.size() >= prefetchSize || prefetching) {
            return;
        }
        double currentTime = 0;
        if (currVideo != null) {
            currentTime = currVideo.endTime;
        }
        if (cacheVideoObjects.size() > 0) {
            currentTime = cacheVideoObjects.get(cacheVideoObjects.size()-1).endTime;
        }

        if (dateStart != null) {
            long dateSeconds = dateStart.getTime() / 1000L;
            if (currentTime < dateSeconds) {
                currentTime = dateSeconds;
            }
        }

        TimeLineView timeLineView = getTimeLineForDate(getCurrentTimeLineDateFromScrollView());
        timeLineForJump = timeLineView;
        if (timeLineForJump == null) {
            return;
        }
        Map<String, Object> allData = timeLineForJump.endVideoWithStart(currentTime);
        while ((Boolean)allData.get("next_day")) {
            TimeLineView nextTimeLine = getNextTimeLine(timeLineForJump);
            if (nextTimeLine.relativeDate == timeLineForJump.relativeDate){
                break;
            }
            timeLineForJump = nextTimeLine;
            allData = timeLineForJump.endVideoWithStart(currentTime + 1);
        }

        int start = (Integer) allData.get("true_start");
        int end = (Integer) allData.get("true_end");

        // A span with no length means no further clip was found, so nothing is requested.
        if (end > start){
            Boolean doPrefetch = true;
            Boolean saveOnly = false;
            requestSpecificClip(camera.mac_address, start, end, saveOnly, doPrefetch);
        }
    }

    /**
     * Builds a gallery file name from UTC times: "video_", the start as
     * year-month-day_hour-minute-second, "_", the end as hour-minute-second, then ".mp4". A clip
     * from 13:05:00 to 13:05:30 ends in "_13-05-00_13-05-30.mp4".
     */
    private String generateFileNameForClip(double startTime, double endTime) {

        Date date1 = new Date();
        date1.setTime((long)(startTime*1000.0));
        Date date2 = new Date();
        date2.setTime((long)(endTime*1000.0));
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date1Str = sdf.format(date1);
        sdf = new SimpleDateFormat("HH-mm-ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date2Str = sdf.format(date2);

        String fileName = "video_"+date1Str+"_"+date2Str+".mp4";
        return fileName;
    }

    /**
     * A downloaded clip: its file name relative to the app files directory and its span in Unix
     * seconds.
     */
    private class CacheVideo {
        String videoURL;
        double startTime = 0;
        double endTime = 0;
    }
    /**
     * Downloads a clip and stores it under a name chosen by mode. Foreground downloads play at
     * once and become currVideo, and saves are copied to the gallery first. Prefetches join the
     * queue. Every successful download schedules the next prefetch.
     */
    void getSpecificClip(String videoURL, final double startTime, final double endTime, final Boolean saveOnly, final Boolean doPrefetch) {
        if (endTime <= startTime) {
            Math.floor(startTime + 30);
        }
        // Set for every download kind, so cacheNextVideoFromDate waits while a foreground download
        // runs as well.
        prefetching = true;
        Log.d("Archive", "Downloading archive at url "+videoURL+ " saveToRoll: " + saveOnly + " isCache: " + doPrefetch);
        WebService.getInstance().getArchiveVideoFromURL(videoURL, saveOnly, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Archive", "success");
                prefetching = false;
                try {
                    byte[] fileData = (byte[]) response.get("data");
                    if (fileData.length == 0) {
                        Log.d("video", "BLANK FILE!");
                    }
                    // Foreground playback reuses the single name video.mp4.
                    String filename = "video.mp4";
                    if (saveOnly) {
                        filename = generateFileNameForClip(startTime, endTime);
                    } else if (doPrefetch) {
                        // The index goes -1, 0, 1, 2, 3, 0, so prefetch files cycle through
                        // video0.mp4 to video3.mp4.
                        prefetchIndex = (prefetchIndex + 1) % (prefetchSize + 1);
                        filename = "video"+prefetchIndex+".mp4";
                    }
                    FileOutputStream fos =  openFileOutput(filename, Context.MODE_PRIVATE);
                    fos.write(fileData);
                    fos.close();
                    if (!doPrefetch) {
                        if (saveOnly) {
                            String absoluteURL = getFilesDir() + "/" + filename;
                            saveVideoToGallery(new File(absoluteURL));
                        }
                        hideLoading();
                        stopVideo();
                        playVideoAtCurrentRateandURL(filename);
                        currVideo = new CacheVideo();
                        currVideo.videoURL = filename;
                        currVideo.startTime = startTime;
                        currVideo.endTime = endTime;
                    } else {
                        CacheVideo cacheVideo = new CacheVideo();
                        cacheVideo.videoURL = filename;
                        cacheVideo.startTime = startTime;
                        cacheVideo.endTime = endTime;
                        // A prefetch that finishes after the queue has filled is written to disk
                        // but not queued.
                        if (cacheVideoObjects.size() < prefetchSize)
                            cacheVideoObjects.add(cacheVideo);
                    }
                    scrollViewTimeline.removeCallbacks(cacheVideoRunnable);
                    cacheVideoRunnable = new Runnable() {
                        @Override
                        public void run() {
                            cacheNextVideo();
                        }
                    };
                    scrollViewTimeline.postDelayed(cacheVideoRunnable, (long) prefetchInterval() * 1000L);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable failure) {
                prefetching = false;
                // Cancellation is silent except for saves.
                if (failure.getMessage().equals("Canceled") || failure.getMessage().equals("Socket closed")) {
                    if (saveOnly) {
                        showArchiveTimeout(true, "Download cancelled.");
                    }
                } else {
                    if (saveOnly) {
                        showArchiveTimeout(true, "Download failed.\nTry again.");
                        return;
                    }
                    // A failed foreground download starts a new clip search from the scroll
                    // centre. A failed prefetch simply tries the next prefetch.
                    if (!doPrefetch) {
                        showArchiveTimeout(true, "Archive timeout.\nTrying again...");
                        getNextVideo(saveOnly, 0);// try again;
                    } else {
                        cacheNextVideo();
                    }
                }
            }
        });
    }



    protected boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        return false;
    }

    /**
     * Points into the public Movies directory. It returns null when that directory does not exist,
     * because it is checked but never created.
     */
    protected File getVideoStorageDir(String videoFileName) {
        // File in the user's public movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), videoFileName);
        if (!file.getParentFile().exists()){
            Log.e("save video", "Failed to create directory for the video file.");
            return null;
        }
        return file;
    }


    /**
     * Copies the clip into the public Movies directory in 4 KB chunks and reports success or
     * failure with the banner. try-with-resources closes both streams even when the copy fails.
     */
    public void saveVideoToGallery(File file) {
        if (!isExternalStorageAvailable()) {
            Log.i("save video", "External storage is not available");
            showArchiveTimeout(true, "Failed to save video\nExternal storage not available");
            return;
        }

        File outputFile = getVideoStorageDir(file.getName());

        if (outputFile == null) {
            Log.i("save video", "Failed to create output file");
            showArchiveTimeout(true, "Failed to save video\nCan't create file");
            return;
        }

        try (FileInputStream in = new FileInputStream(file);
             FileOutputStream out = new FileOutputStream(outputFile)) {

            byte[] buff = new byte[1024*4];
            for (int read=0; (read = in.read(buff)) != -1;){
                out.write(buff,0,read);
            }
        }catch (Exception e){
            Log.e("save video", "Exception while writing video: ", e);
            showArchiveTimeout(true, "Failed to\nsave video");
            return;
        }

        showArchiveTimeout(false, "Video saved as\n" + file.getName());
    }
    public Boolean isSDPresent() {
        Boolean isSDPresentBoolean = false;
        isSDPresentBoolean = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return isSDPresentBoolean;
    }

    /**
     * The picker calls madeCameraChoice back. The popup is placed at the top of the screen, just
     * below the camera-name button.
     */
    public void btnCameraPressed(View view) {
        CameraSelectionView c = new CameraSelectionView(this, null);
        pWindow = new PopupWindow(c, cameraSelectionSize().x, cameraSelectionSize().y, true);
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        pWindow.setOutsideTouchable(true);
        pWindow.showAtLocation(c, Gravity.TOP, 0, btnCameraName.getHeight());
    }

    /**
     * The width is the screen width minus 60 dp. The height is 41 dp per camera, capped at the
     * screen height minus one and a half button heights. Five cameras at density 2.0 give 410 px.
     */
    public Point cameraSelectionSize() {
        Point size = new Point(0,0);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int y = screenSize.y;
        float maxWidth = 60;

        Resources research = getResources();

        float cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, research.getDisplayMetrics());

        int numberOfCells = camerasList.size();
        int x = screenSize.x-(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, research.getDisplayMetrics());
        y = Math.min(numberOfCells * (int)cellHeight, (int) (y - btnCameraName.getHeight()*1.5));
        size.set(x,y);
        return size;
    }

    /**
     * Dismisses the popup and loads the chosen camera.
     */
    public void madeCameraChoice(int choice) {
        pWindow.dismiss();
        currentCameraListIndex = choice;
        doNextCameras();
    }

    /**
     * Switches to the camera at currentCameraListIndex. An index of -1 wraps to the last camera
     * and an index past the end wraps to 0. The old state is wiped before setupWithData, so the
     * old channels are ignored before new listeners are added.
     */
    void doNextCameras() {
        // The bar is shown here while timeLineLoaded is still true; the wipe clears that flag
        // immediately afterwards.
        showingTopBar = false;
        singleTapped(null);
        currentNVRTimeZoneSet = false;
        if (currentCameraListIndex < 0) {
            currentCameraListIndex = camerasList.size()-1;
        } else if (currentCameraListIndex > camerasList.size()-1) {
            currentCameraListIndex = 0;
        }
        wipeViewForNextCamera();
        setupWithData(camerasList.get(currentCameraListIndex));
        // Passing false keeps the "Loading Timeline..." text that the wipe just set.
        setupForLive(false);
        showPTZControls();
        initialGetVideoClips();
        showLoading("Loading camera");
    }
    /**
     * Cancels all requests and timers, removes every strip, unsubscribes the live channels and
     * clears all cached clip, event, bookmark and archive-day data, so the next camera starts from
     * nothing.
     */
    void wipeViewForNextCamera() {
        timeLineLoaded = false;
        cancelPreviousVideoClipRequests();
        cancelPreviousCameraLoad();
        scrollViewTimeline.setScrollX(0);
        layoutTimeline.removeAllViews();

        hideTimelineAndMoreButton();
        scrollViewTimeline.removeCallbacks(reloadMoreTimeRunnable);
        scrollViewTimeline.removeCallbacks(checkCurrentPlayBackTimeRunnable);
        WebSocketService.getInstance().socket.emit("ignore", currentChannel);
        WebSocketService.getInstance().socket.emit("ignore", liveAudioChannel);
        imgPreview.setImageDrawable(null);
        stopVideo();
        currentTimeLineViews.clear();
        videoClipData.clear();
        motionData.clear();
        bookmarkData.clear();
        archiveDays.clear();
        lblTimelineDate.setText("Loading Timeline...");
    }

    public void btnMoreMenuPressed(View view) {
        scrollViewTimeline.removeCallbacks(hideTheBarRunnable);
        ArchiveToolSelectionView toolView = new ArchiveToolSelectionView(this, null);
        pWindow = new PopupWindow(toolView, moreMenuSelectionSize().x, moreMenuSelectionSize().y, true);
        pWindow.setBackgroundDrawable(new BitmapDrawable());
        pWindow.setOutsideTouchable(true);
        pWindow.showAtLocation(toolView, Gravity.TOP | Gravity.RIGHT, btnMoreMenuCameraDetail.getWidth()/2, btnMoreMenuCameraDetail.getHeight());
    }

    /**
     * The menu is a third of the screen wide on tablets and half on phones. Its height is 41 dp
     * per tool, capped the same way as the camera picker.
     */
    public Point moreMenuSelectionSize() {
        Point size = new Point(0,0);
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int y = screenSize.y;
        Resources research = getResources();
        float cellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, research.getDisplayMetrics());
        int numberOfCells = ArchiveToolSelectionView.numberOfTools;
        int x = MainActivity.isTablet(getApplicationContext()) ? screenSize.x/3 : screenSize.x/2;
        y = Math.min(numberOfCells * (int)cellHeight, (int) (y - btnMoreMenuCameraDetail.getHeight()*1.5));

        size.set(x,y);
        return size;
    }

    /**
     * The option number is the tool's row in the menu, from 0 for camera settings to 6 for PTZ
     * presets. Other values only dismiss the menu.
     */
    public void choseToolOption(int option) {
        pWindow.dismiss();
        resetHideTheBarRunnable();
        switch (option) {
            case 0: // camera settings
                toolCameraSettings();
                break;
            case 1: // adjust time jump
                toolAdjustTimeJumpPressed();
                break;
            case 2: //choose date
                toolChooseDatePressed();
                break;
            case 3: // save clip
                toolSaveClipPressed();
                break;
            case 4: // create bookmark
                toolCreateBookmarkPressed();
                break;
            case 5: // search bookmark
                toolSearchBookmarkPressed();
                break;
            case 6: // PTZ Presets
                ptzPresetsPressed();
                break;

        }

    }

    void toolCameraSettings() {
        Intent intent = new Intent(this, CameraSettingsActivity.class);
        intent.putExtra("cameraID", camera.id);
        intent.putExtra("cameraMac", camera.mac_address);
        startActivity(intent);
        // Makes onStart reload the camera when this screen comes back.
        pushedNewActivity = true;
    }

    /**
     * The picker is limited to dates from the earliest archive day to now, and its result arrives
     * in listener.
     */
    void toolChooseDatePressed() {
        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(listener)
                .setMinDate(lowestDate)
                .setMaxDate(new Date())
                .setInitialDate(new Date())
                .setTheme(SlideDateTimePicker.HOLO_DARK)
                .build()
                .show();
    }

    /**
     * The presets overlay is added over the main layout and removes itself through layoutParent. A
     * chosen preset comes back through gotoPTZPreset.
     */
    void ptzPresetsPressed() {
        PTZPresetsView presetsView = new PTZPresetsView(this, null);
        presetsView.layoutParent = layoutMain;
        presetsView.ptzPresets = camera.ptzPresets;
        layoutMain.addView(presetsView);
    }

    public void gotoPTZPreset(JSONObject presetData) {
        Log.d("PTZPreset", presetData.toString());
        // A preset goes to its stored absolute position.
        doPZTWithCommand("goto_absolute", "absolute", presetData);
    }

    void toolAdjustTimeJumpPressed() {
        AdjustTimeJumpView adjustView = new AdjustTimeJumpView(this, null);
        adjustView.layoutParent = layoutMain;
        layoutMain.addView(adjustView);
    }

    /**
     * Called by the adjust-time-jump overlay with the new step in seconds.
     */
    public void choseTimeJump(Integer time) {
        currentTimeJump = time;
        configureTimeJumpLabels();
    }

    void toolSaveClipPressed() {
        SaveClipView s = new SaveClipView(this, null);
        s.layoutParent = layoutMain;
        layoutMain.addView(s);
    }
    void toolCreateBookmarkPressed() {
        CreateBookmarkView c = new CreateBookmarkView(this, null);
        c.layoutParent = layoutMain;
        layoutMain.addView(c);
    }
    /**
     * The view keeps a reference to this screen's bookmark list. loadBookmarks with redraw later
     * gives it the new list and refreshes it.
     */
    void toolSearchBookmarkPressed() {
        searchBookmarkView = new SearchBookmarkView(this, null);
        searchBookmarkView.layoutParent = layoutMain;
        searchBookmarkView.bookmarkData = bookmarkData;
        searchBookmarkView.setupListView();
        layoutMain.addView(searchBookmarkView);
    }

    /**
     * The bookmark is deleted only after the user confirms.
     */
    public void deleteBookmark(final JSONObject bookmark) {
        AlertDialog.Builder b = new AlertDialog.Builder(DetailCameraActivity.this);
        b.setTitle("Remove bookmark?");
        b.setMessage("Are you sure you want to remove this bookmark?");
        b.setCancelable(true);
        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("remove bookmark", "no");
            }
        });
        b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                continueDeletingBookmark(bookmark);
            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * After a successful delete the bookmarks are reloaded with redraw set, which refreshes the
     * search view again as each window replies.
     */
    public void continueDeletingBookmark(JSONObject bookmark) {
        try {
            Integer bookmarkID = bookmark.getInt("id");
            WebService.getInstance().deleteEvent(camera.id, bookmarkID, new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    loadBookmarks(false, true);
                    if (searchBookmarkView != null) {
                        searchBookmarkView.bookmarkData = bookmarkData;
                        searchBookmarkView.refreshTable();
                    }
                }

                @Override
                public void onFailure(Throwable failure) {
                    Log.d("Delete bookmark", "failed");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Saves seconds of archive from the scroll centre. Without storage permission it only asks for
     * it, and the user has to start the save again.
     */
    public void makeVideo(int seconds) {
        int permissionCheck = ContextCompat.checkSelfPermission(DetailCameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        } else {
            if (isSDPresent()) {
                getNextVideo(true, seconds);
            } else {
                showArchiveTimeout(true, "No SD\n card found");
            }
        }
    }
    /**
     * Creates a zero-length bookmark event, type 8, at the scroll-centre time. On success the
     * reload shows the "Bookmark saved" banner.
     */
    public void makeBookmark(String bookmarkName) {

        Date currentDate = getCurrentTimeLineDateFromScrollView();
        String dateTime = DateHelper.convertDateToISOString(currentDate);
        WebService.getInstance().createEvent(camera.id, 8, dateTime, dateTime, bookmarkName, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                loadBookmarks(true, false);
            }

            @Override
            public void onFailure(Throwable failure) {
                hideLoading();
                showArchiveTimeout(true, "Failed to create\nbookmark");
            }
        });

    }
    /**
     * The index counts into bookmarkData as sorted, newest first.
     */
    public void searchBookMark(Integer index) {
        try {
            Date date = DateHelper.getDateFromUTCString(bookmarkData.get(index).getString("start_at"));
            choseDate(date, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Moves the view to an arbitrary date. Within 90 s of now it goes live. On an existing strip
     * it jumps directly. For an older day with no strip it creates the missing strips, loading
     * data only for the target day, whose layout callback then requests a clip. A date after today
     * goes live.
     */
    public void choseDate(Date date, Boolean setSection) {
        if (isLive) {
            setupForArchive();
        }
        cancelPreviousVideoClipRequests();

        int daysApart = DateHelper.daysBetweenDates(DateHelper.beginningOfUTCDate(date), DateHelper.beginningOfUTCDate(currentTimeLineViews.get("0").timeLineDate));
        dateArchiveJumpTo = date;
        if ((System.currentTimeMillis() - date.getTime())/1000L <= 90L) {
            btnGoLivePressed(null);
        } else if (getTimeLineForDate(date) != null) {
            Integer seconds_since_1970 = (int) Math.floor(date.getTime() / 1000L);
            timeLineForJump = getTimeLineForDate(date);
            if (setSection) {
                currentTimeLineSection = (-timeLineForJump.relativeDate + 1);
            }
            jumpToUnixTime(seconds_since_1970);
            hideAllTimelines();
            redrawTimelineAndNextTimeline(timeLineForJump, seconds_since_1970, true);
        } else {
            if (daysApart < 0) {
                btnGoLivePressed(null);
                return;
            } else {
                // With daysApart 5 and strips down to "-2", strips "-3" and "-4" are created
                // empty, and "-5" is created and loaded.
                for (int i = 1; i < daysApart+1; i++) {
                    if (currentTimeLineViews.get(String.valueOf(-i)) == null) {
                        Boolean load = false;
                        if (i == daysApart) {
                            load = true;
                        }
                        addTimeLineWithDayOffset(i, load);
                    }
                }
            }
        }
        redrawVisibleTimelines();

    }

    /**
     * The arrow, home and zoom buttons send a command word and its kind, with no preset data.
     */
    public void btnUpPressed(View view) {
        doPZTWithCommand("up", "tilt", null);
    }
    public void btnDownPressed(View view) {
        doPZTWithCommand("down", "tilt", null);
    }
    public void btnLeftPressed(View view) {
        doPZTWithCommand("left", "pan", null);
    }
    public void btnRightPressed(View view) {
        doPZTWithCommand("right", "pan", null);
    }
    public void btnCenterPressed(View view) {
        doPZTWithCommand("goto_home", "home", null);
    }
    public void btnZoomInPressed(View view) {
        doPZTWithCommand("zoom_in", "zoom", null);
    }
    public void btnZommOutPressed(View view) {
        doPZTWithCommand("zoom_out", "zoom", null);
    }

    /**
     * Sends a PTZ command to the server. Preset data is turned into a map of tilt, pan, zoom and
     * name, and a missing field leaves that map incomplete. The reply is ignored.
     */
    public void doPZTWithCommand(String command, String type, JSONObject presetData) {
        resetHideTheBarRunnable();
        if (type.equals("tilt")) {

        } else if (type.equals("pan")) {

        } else if (type.equals("zoom")) {

        }
        Map<String, Object> presetDataMap = null;
        if (presetData != null) {
            try {
                presetDataMap = new HashMap<String, Object>();
                presetDataMap.put("tilt", presetData.getInt("tilt"));
                presetDataMap.put("pan", presetData.getInt("pan"));
                presetDataMap.put("zoom", presetData.getInt("zoom"));
                presetDataMap.put("name", presetData.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WebService.getInstance().doPTZCameraCommand(camera.id, command, 30, 250, presetDataMap, new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onFailure(Throwable failure) {

            }
        });

    }

    /**
     * Pausing or resuming does not touch the poller. While paused, each poll updates the label
     * from the scroll position.
     */
    public void btnPlayPausePressed(View view) {
        resetHideTheBarRunnable();
        if (isPlaying) {
            isPlaying = false;
            videoView.pause();
        } else {
            isPlaying = true;
            videoView.play();
        }
        setPlayPauseButton();
    }
    /**
     * Steps the speed down one entry, stopping at 0.25.
     */
    public void btnSlowDownPressed(View view) {
        resetHideTheBarRunnable();
        currentPlayBackRateIndex -= 1;
        if (currentPlayBackRateIndex <= 0) {
            currentPlayBackRateIndex = 0;
        }
        updatePlayBackLabel();
    }
    /**
     * Steps the speed up one entry, stopping at 4.0.
     */
    public void btnSpeedUpPressed(View view) {
        resetHideTheBarRunnable();
        currentPlayBackRateIndex += 1;
        if (currentPlayBackRateIndex > playBackRates.size()-1) {
            currentPlayBackRateIndex = playBackRates.size()-1;
        }
        updatePlayBackLabel();
    }
    /**
     * Jumps back by currentTimeJump seconds from the scroll centre. With the default step, 10:00
     * becomes 10:00 the day before.
     */
    public void btnMinus24HPressed(View view) {
        stopVideo();
        showLoading("Loading Range...");
        lblTimelineDate.setText("Loading Timeline...");
        Date date = getCurrentTimeLineDateFromScrollView();
        date = DateHelper.addTimeToDate(date, -currentTimeJump);
        choseDate(date, true);
        resetHideTheBarRunnable();
    }
    /**
     * Jumps forward by currentTimeJump seconds. choseDate turns a result within 90 s of now, or
     * later, into live.
     */
    public void btnPlus24HPressed(View view) {
        stopVideo();
        showLoading("Loading Range...");
        lblTimelineDate.setText("Loading Timeline...");
        Date date = getCurrentTimeLineDateFromScrollView();
        date = DateHelper.addTimeToDate(date, currentTimeJump);
        choseDate(date, true);
        resetHideTheBarRunnable();
    }
    public void btnLivePressed(View view) {
        btnGoLivePressed(view);
        resetHideTheBarRunnable();
    }

    /**
     * Restarts the 15 s auto-hide timer. Control handlers call it so the bar stays up while it is
     * being used.
     */
    void resetHideTheBarRunnable() {
        scrollViewTimeline.removeCallbacks(hideTheBarRunnable);
        hideTheBarRunnable = new Runnable() {
            @Override
            public void run() {
                hideTheBar();
            }
        };
        scrollViewTimeline.postDelayed(hideTheBarRunnable, 15000L);
    }

    /**
     * Runs only when a publishable key is configured, and prompts only when the account has no
     * subscriptions. The stored count sets the schedule: 0 prompts at once and stores 3; 3 prompts
     * after 3 days and stores 7; 7 prompts after 7 days and stores 1. A stored 1 fails the
     * greater-than-1 test, so there are no further prompts.
     */
    void showSubscriptionPrompt() {
        if (SMVMellatorHelper.stripePublishableKey != null) {
            WebService.getInstance().getAllSubscriptions(new ApiResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray arr = response.getJSONObject("message").getJSONArray("data");
                        Integer numSubs = arr.length();

                        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                        float lastTrialPromptedDate = sharedPref.getFloat("SMVlastTrialPromptedDate", 0.0f);
                        int numberOfTrialsPrompted = sharedPref.getInt("SMVshowSubscriptionPrompt", 0);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        if (numSubs == 0) {
                            if (numberOfTrialsPrompted == 0 ||
                                    (numberOfTrialsPrompted > 1 && lastTrialPromptedDate != 0 && (System.currentTimeMillis() / 1000L)-lastTrialPromptedDate > 86400*numberOfTrialsPrompted)) {

                                if (numberOfTrialsPrompted == 0) {
                                    editor.putInt("SMVshowSubscriptionPrompt", 3);
                                } else if (numberOfTrialsPrompted == 3) {
                                    editor.putInt("SMVshowSubscriptionPrompt", 7);
                                } else {
                                    editor.putInt("SMVshowSubscriptionPrompt", 1);
                                }
                                // Seconds since 1970 are stored as a float, and elapsed time is
                                // compared against them.
                                editor.putFloat("SMVlastTrialPromptedDate", System.currentTimeMillis() / 1000L);
                                editor.commit();
                                showTrialPrompt();
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable failure) {
                    failure.printStackTrace();
                }
            });

        }
    }
    void showTrialPrompt() {
        AlertDialog.Builder b = new AlertDialog.Builder(DetailCameraActivity.this);
        b.setTitle("Free Trial");
        b.setMessage("Would you like to see up to 10 days of archive footage? Try our cloud storage free for 30 days! You can cancel anytime!");
        b.setCancelable(true);
        b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToPayments();
            }
        });
        b.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    /**
     * Makes onStart reload the camera when the payment screen closes.
     */
    void goToPayments() {
        Intent intent = new Intent(this, SMVPaymentActivity.class);
        startActivity(intent);
        pushedNewActivity = true;
    }

    @Override
    protected void onStop() {
        // Clearing focus stops reconnects from re-subscribing. The live channels are ignored and
        // the video paused while the screen cannot be seen.
        isInFocus = false;
        ignoreCamera();
        videoView.pause();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.v("MediaVideo", "onPause" );
        super.onPause();
        videoView.pause();
        isActivityRunning = false;
    }

    @Override
    protected void onDestroy() {
        Log.v("MediaVideo", "onDestroy" );
        // Removes the connect listener added in startSocket, so the shared socket no longer calls
        // back into this finished activity.
        WebSocketService.getInstance().socket.off(Socket.EVENT_CONNECT, connectListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.v("MediaVideo", "onResume" );
        super.onResume();
        videoView.play();
        // Allows stall detection again in checkCurrentPlayBackTime.
        isActivityRunning = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Set from the intent in the events-history mode. setupInitialTimeline uses it once and resets
     * it to 0.
     */
    Double jumpToEventUnixTime = 0.0;
    /**
     * Seconds from UTC midnight of the last event jumped to, or -1 for none. The event search
     * skips that value so repeated presses move past it.
     */
    Integer currentEventRelativeTimeStamp = -1;
    /**
     * Searches forward from the scroll centre, starting from the strip the last skip moved to, if
     * any.
     */
    public void btnNextEventPressed(View view) {
        resetHideTheBarRunnable();
        TimeLineView timeLine = getTimeLineForDate(getCurrentTimeLineDateFromScrollView());
        if (lastEventTimeline != null) {
            timeLine = lastEventTimeline;
        }
        skipEvent(true, timeLine);
    }

    public void btnPreviousEventPressed(View view) {
        resetHideTheBarRunnable();
        TimeLineView timeLine = getTimeLineForDate(getCurrentTimeLineDateFromScrollView());
        if (lastEventTimeline != null) {
            timeLine = lastEventTimeline;
        }
        skipEvent(false, timeLine);
    }

    /**
     * Finds the motion event nearest to the scroll centre in the chosen direction on the given
     * strip, then jumps to it and plays. If none is found, the search moves to the neighbouring
     * day. For a centre at 3600 s and events at 1200, 4000 and 5000, forward picks 4000 and
     * backward picks 1200.
     */
    void skipEvent(Boolean forward, TimeLineView timeLine) {
        // get the current timeline day, check back or forward on the timeline

        if (isLive) {
            setupForArchive();
        }
        stopVideo();
        cancelPreviousVideoClipRequests();
        Double unixTimeAtScrollEvent = (double)getCurrentTimeLineDateFromScrollView().getTime()/1000.0;

        Double dayStartUnixTime = (double)DateHelper.beginningOfUTCDate(timeLine.timeLineDate).getTime()/1000;
        // Seconds from the strip's UTC midnight to the scroll centre, rounded, in the same units
        // as the strip's motionEventData.
        Integer relativeSeconds = Math.round((float)(unixTimeAtScrollEvent-dayStartUnixTime));
        Integer foundEventToJumpTo = -1;
        Integer index = 0;
        Integer indexToJumpTo = 0;
        Boolean eventFound = false;
        Integer smallestDelta = -1;
        for (Integer eventTime : timeLine.motionEventData) {
            Integer delta = eventTime - relativeSeconds;
            // The four branches keep the smallest positive delta going forward, or the negative
            // delta closest to zero going backward. -1 in smallestDelta means nothing has been
            // found yet.
            if (forward && (eventTime > relativeSeconds) && (delta > 0) && (smallestDelta == -1) &&
                    (currentEventRelativeTimeStamp == -1 || (currentEventRelativeTimeStamp != -1 && eventTime != currentEventRelativeTimeStamp))) {
                eventFound = true;
                indexToJumpTo = index;
                smallestDelta = delta;
            } else if (forward && (eventTime > relativeSeconds) && (delta > 0) && (delta < smallestDelta) &&
                    (currentEventRelativeTimeStamp == -1 || (currentEventRelativeTimeStamp != -1 && eventTime != currentEventRelativeTimeStamp))) {
                eventFound = true;
                indexToJumpTo = index;
                smallestDelta = delta;
            } else if (!forward && (eventTime < relativeSeconds) && (delta < 0) && (smallestDelta == -1) &&
                    (currentEventRelativeTimeStamp == -1 || (currentEventRelativeTimeStamp != -1 && eventTime != currentEventRelativeTimeStamp))) {
                eventFound = true;
                indexToJumpTo = index;
                smallestDelta = delta;
            } else if (!forward && (eventTime < relativeSeconds) && (delta < 0) && (delta > smallestDelta) &&
                    (currentEventRelativeTimeStamp == -1 || (currentEventRelativeTimeStamp != -1 && eventTime != currentEventRelativeTimeStamp))) {
                eventFound = true;
                indexToJumpTo = index;
                smallestDelta = delta;
            }
            index += 1;
        }
        if (!eventFound && forward) {
            skipEventDateNext();
        } else if (!eventFound && !forward) {
            skipEventDatePrevious();
        } else {
            foundEventToJumpTo = timeLine.motionEventData.get(indexToJumpTo);
            currentEventRelativeTimeStamp = foundEventToJumpTo;
            timeLineForJump = timeLine;
            // The target is the strip's midnight plus the event's offset, so an event at 4000 s
            // lands 1 h 6 min 40 s into that day.
            jumpToUnixTime(dayStartUnixTime.intValue() + foundEventToJumpTo);
            redrawTimelineAndNextTimeline(timeLineForJump, dayStartUnixTime.intValue() + foundEventToJumpTo, false);
            getNextVideo(false, 0);
        }
    }

    void skipEventDateNext() {
        // continue the search on the following day's timeline, if there is one
        currentEventRelativeTimeStamp = -1;
        TimeLineView timeLine = getTimeLineForDate(getCurrentTimeLineDateFromScrollView());
        if (lastEventTimeline != null) {
            timeLine = lastEventTimeline;
        }
        TimeLineView nextTimeLine = getNextTimeLine(timeLine);

        // A section to the right is loaded unless the previous skip found no neighbouring strip.
        if (!skipNextTimelineLoadFromEventSkip) {
            loadTimeLineToRight();
        }
        // Today's strip has no newer day, so going forward from it goes live.
        if (timeLine.relativeDate == 0 && nextTimeLine.relativeDate == 0) {
            btnGoLivePressed(null);
        } else if (nextTimeLine == null) {
            skipNextTimelineLoadFromEventSkip = true;
        } else if (videoClipData.get(TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(nextTimeLine.timeLineDate))) != null) {
            skipNextTimelineLoadFromEventSkip = false;
            lastEventTimeline = nextTimeLine;
            skipEvent(true, lastEventTimeline);
            redrawVisibleTimelines();
        }
    }
    /**
     * Mirrors skipEventDateNext going back a day, except that reaching the oldest day does not go
     * live.
     */
    void skipEventDatePrevious() {
        currentEventRelativeTimeStamp = -1;
        TimeLineView timeLine = getTimeLineForDate(getCurrentTimeLineDateFromScrollView());
        if (lastEventTimeline != null) {
            timeLine = lastEventTimeline;
        }
        TimeLineView previousTimeLine = getPreviousTimeLine(timeLine);

        // A section to the left is loaded unless the previous skip found no neighbouring strip.
        if (!skipNextTimelineLoadFromEventSkip) {
            loadTimeLineToLeft();
        }
        if (previousTimeLine == null) {
            skipNextTimelineLoadFromEventSkip = true;
        } else if (videoClipData.get(TimeLineView.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(previousTimeLine.timeLineDate))) != null){
            skipNextTimelineLoadFromEventSkip = false;
            lastEventTimeline = previousTimeLine;
            skipEvent(false, lastEventTimeline);
            redrawVisibleTimelines();
        }
    }
}
