/*
 * Draws one UTC day as a horizontal timeline at 4 dp per minute. A white base line and the hour
 * and half-hour text labels are added as child views, while minute ticks, motion markers and
 * bookmark markers are painted in onDraw. setupWithDate pulls the day's video clips, motion
 * entries and bookmarks from the parent activity held in viewControllerParent, which must be
 * assigned first. Video clips are reduced synchronously to a set of minute indexes. Motion and
 * bookmark entries are turned into second offsets from UTC midnight by AsyncTasks that hold a
 * write lock while onDraw reads under the matching read lock, and each task invalidates the view
 * when it finishes. endVideoWithStart picks a playable window from the same clip data.
 */
package com.mellator.smartvueapiclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.controller.DetailCameraActivity;
import com.mellator.smartvueapiclient.model.Helpers.DateHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineView extends RelativeLayout {
  // Local Vars
  public Date timeLineDate;
  /**
   * A value below zero makes drawTimeLine show the whole day instead of stopping at the given
   * date's time of day.
   */
  public int relativeDate                 = 0;
  /**
   * Number of minutes drawn. onDraw paints ticks up to this value, and the base line is this many
   * times 4 dp wide.
   */
  public int currentTotalMinutes          = 0;
  /**
   * Passed to DateHelper.createTimeStamp for the label text only. The positions on the timeline
   * are always computed in UTC.
   */
  public TimeZone currentTimeZone         = TimeZone.getTimeZone( "UTC" );
  /**
   * Raw clip objects with start_at and end_at in epoch seconds, replaced by setupWithDate. It may
   * be null when the parent returns nothing for the day's key, and both processVideoClipData and
   * endVideoWithStart handle that.
   */
  public JSONArray videoClipData          = new JSONArray();
  // Each entry in processedVideoClipData is a minute for the currently stored day
  public List<Integer> processedVideoClipData = new ArrayList<Integer>();
  // Each entry in motionEventData is a second offset for the currently stored day
  public List<Integer> motionEventData    = new ArrayList<Integer>();
  /**
   * Bookmark objects for this day, each carrying an added normalizedTime in seconds from UTC
   * midnight. The list is guarded by lockBookmarkData.
   */
  public List<JSONObject> bookMarkData    = new ArrayList<>();
  Paint                   whitePaint;


  /**
   * Each list that a background task writes and onDraw reads has its own lock, so the two kinds of
   * data don't block each other.
   */
  private final ReadWriteLock lockBookmarkData = new ReentrantReadWriteLock();
  private final ReadWriteLock lockMotionData = new ReentrantReadWriteLock();

  public DetailCameraActivity viewControllerParent;

  // Constructors
  public TimeLineView(Context context) {
    super(context);

    setClipChildren( false );
    setClipToPadding( false );
    whitePaint = new Paint();
    whitePaint.setColor( Color.WHITE );
    whitePaint.setStrokeWidth( 2 );
  }

  // Public Methods
  public void setupWithDate( Date subjectDate, Boolean reset ) {
    // The key comes from UTC midnight of the date, so any time within the same UTC day selects the
    // same clips.
    String storedKeyForDate = DateHelper.getKeyFromNormalizedDate(DateHelper.beginningOfUTCDate(subjectDate));
    videoClipData           = viewControllerParent.videoClipData.get( storedKeyForDate );
    // Motion and bookmark processing start asynchronously and redraw when they finish, while the
    // clip minutes and labels are built synchronously in between. All of them use the timeLineDate
    // field, not subjectDate.
    processMotionEventData();
    drawTimeLine( subjectDate, reset );
    processBookmarkData();
  }

  public void drawTimeLine( Date sourceTimeLineDate, Boolean reset ) {
    // Clip minutes are computed before invalidate so that the first draw already has them.
    processVideoClipData( reset );

    setVisibility( View.VISIBLE );
    Calendar sourceTimeLineCalendar = Calendar.getInstance(); // creates calendar
    sourceTimeLineCalendar.setTimeZone( TimeZone.getTimeZone( "UTC") );
    sourceTimeLineCalendar.setTime( sourceTimeLineDate );
    // Example: 14:25 UTC gives 14*60+25 = 865 minutes, so the timeline stops at that minute.
    Integer currentTotalMinutes     = sourceTimeLineCalendar.get( Calendar.HOUR_OF_DAY ) * 60 + sourceTimeLineCalendar.get( Calendar.MINUTE );
    if( relativeDate < 0 )
      currentTotalMinutes           = 24*60; // If date is before today default to the end of the day.

    this.currentTotalMinutes        = currentTotalMinutes;

    invalidate();

    // The base line is a 1 dp white child view whose width covers every drawn minute. Its vertical
    // centre is only known after layout.
    final View viewAcross           = new View( getContext().getApplicationContext() );
    viewAcross.setBackgroundColor(Color.WHITE);
    viewAcross.setX( 0 );

    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      viewAcross.setZ( 1 );
    }

    getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removing the listener makes this run once per drawTimeLine call. The mHeight set here is
        // what onDraw uses to centre the ticks and place the markers, so any draw before the first
        // layout uses 0.
        getViewTreeObserver().removeGlobalOnLayoutListener( this );
        viewAcross.setY( getMeasuredHeight() / 2 );
        mHeight                   = getMeasuredHeight();
        invalidate();
      }
    });

    // Each minute takes 4 DP of width
    viewAcross.setLayoutParams( new ViewGroup.LayoutParams( getPixelFromDP( currentTotalMinutes * 4 ), getPixelFromDP( 1 ) ) );
    addView( viewAcross );

    // Labels go on every full hour and every half-hour strictly before currentTotalMinutes. For
    // example, 865 minutes gives labels at 0, 30, …, 840.
    for (int i = 0; i < currentTotalMinutes ; ++i ) {
      if ( i % 30 == 0 && i % 60 != 0 )
        add30MinuteLabel( i, null );
      else if ( i % 60 == 0 )
        add60MinuteLabel( i, null );
    }
  }

  /**
   * Converts dp to pixels using the display density and truncates the result, e.g. 240 dp at
   * density 2.0 is 480 px.
   */
  int getPixelFromDP( int inputDP ) {
    return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, inputDP, getResources().getDisplayMetrics() );
  }

  void add30MinuteLabel( int i, View lastView ) {
    // i / 60 is integer division, so the hour is the number of whole hours in i, e.g. i = 90 gives
    // hour 1 with minute 30.
    String timeStamp                = DateHelper.createTimeStamp(  (int) Math.floor( i / 60 ),  30, false, timeLineDate, currentTimeZone );

    final TextView txtView          = new TextView(getContext());
    txtView.setText(timeStamp);
    txtView.setTextSize( 10 );
    txtView.setTextColor( Color.WHITE );

    // The new label has not been measured yet, so this x is just the tick position. The layout
    // listener later centres the label on it.
    final int xPos                  = getPixelFromDP( i * 4 ) - txtView.getWidth();
    txtView.setX( xPos );

    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      txtView.setZ( 1 );
    }

    getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        getViewTreeObserver().removeGlobalOnLayoutListener( this );
        int childWidth      = txtView.getMeasuredWidth();
        int txtViewHeight   = txtView.getMeasuredHeight();
        int selfHeight      = getMeasuredHeight();
        txtView.setX( xPos - ( childWidth / 2 ) );
        // Places the label's top half its own height below the middle of the timeline, so it sits
        // under the base line.
        txtView.setY( ( selfHeight / 2 ) + ( txtViewHeight / 2 ) );
      }
    });

    addView(txtView);
  }

  void add60MinuteLabel( int i, View lastView ) {
    // Hour labels pass minute 0 and true as the third argument, and use larger text than half-hour
    // labels.
    String timeStamp                = DateHelper.createTimeStamp(  (int) Math.floor( i / 60 ),  0, true, timeLineDate, currentTimeZone );

    final TextView txtView          = new TextView(getContext());
    txtView.setText(timeStamp);
    txtView.setTextSize( 12 );
    txtView.setTextColor( Color.WHITE );

    final int xPos                  = getPixelFromDP( i * 4 ) - txtView.getWidth();
    txtView.setX( xPos );

    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      txtView.setZ( 1 );
    }

    getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        getViewTreeObserver().removeGlobalOnLayoutListener( this );
        int childWidth      = txtView.getMeasuredWidth();
        int txtViewHeight   = txtView.getMeasuredHeight();
        int selfHeight      = getMeasuredHeight();
        txtView.setX( xPos - ( childWidth / 2 ) );
        txtView.setY( ( selfHeight / 2 ) + ( txtViewHeight / 2 ) );
      }
    });

    addView(txtView);
  }

  void processVideoClipData( Boolean reset ) {
    // Without reset, minutes from earlier calls stay in the list, and the deduplication below
    // keeps each of them only once.
    if ( reset )
      processedVideoClipData.clear();

    if ( videoClipData == null )
      return;

    for ( int i = 0; i < videoClipData.length(); i++ ) {
      try {
        JSONObject videoDataSet         = videoClipData.getJSONObject( i );
        Double rawStartAt               = videoDataSet.getDouble( "start_at" );
        Double rawEndAt                 = videoDataSet.getDouble( "end_at" );

        // Midnight of timeLineDate in epoch seconds. Clip times are shifted to seconds since that
        // midnight.
        Double uxTimeStampNormalization = (double) ( DateHelper.beginningOfUTCDate( timeLineDate ).getTime() / 1000 );

        Integer startSecond             = (int) Math.round(rawStartAt - uxTimeStampNormalization);
        Integer endSecond               = (int) Math.round(rawEndAt - uxTimeStampNormalization);

        // Every second from start to end inclusive maps to its minute. For example, offsets
        // 125..250 add minutes 2, 3 and 4, many times over before deduplication.
        for( int s = startSecond; s < endSecond + 1; s++ ) {
          processedVideoClipData.add( s / 60 );
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // Passing through a HashSet removes duplicates but gives no guaranteed order. onDraw only
    // calls contains, so order doesn't matter.
    Set<Integer> set                = new HashSet<>();
    set.addAll( processedVideoClipData );
    processedVideoClipData.clear();
    processedVideoClipData.addAll( set );
  }

  public void processMotionEventData( ) {
    processMotionEventDataAsync motionEventAsync     = new processMotionEventDataAsync();
    motionEventAsync.execute();
  }

  void drawMotionEvents() {
    invalidate();
  }

  public void processBookmarkData( ) {
    processBookmarkDataAsync bookMarkAsync          = new processBookmarkDataAsync();
    bookMarkAsync.execute();
  }

  void drawBookmarks() {
    invalidate();
  }

  public int mHeight;

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw( canvas );
    if ( this.getVisibility() == View.INVISIBLE )
      return;

    // Ticks are 10 dp on quarter hours, 4 dp otherwise and 20 dp on hours. A tick is drawn only on
    // a half-hour, an hour, or a minute covered by video. Example: minute 45 without video is
    // skipped, minute 30 draws 10 dp and minute 60 draws 20 dp.
    for (int i = 0; i < currentTotalMinutes; i++) {
      Boolean dontSkip              = false;

      int tickHeight;
      if ( i % 15 == 0 )
        tickHeight              = 10;
      else
        tickHeight              = 4;

      if ( i % 30 == 0 && i % 60 != 0 )
        dontSkip                      = true;
      else if ( i % 60 == 0 ) {
        dontSkip                      = true;
        tickHeight                    = 20;
      }

      // contains on a List is a linear scan, done for every minute on every draw.
      if ( processedVideoClipData.contains( Integer.valueOf( i ) ) )
        dontSkip                      = true;

      int tickHeightPx                = getPixelFromDP( tickHeight );

      if ( dontSkip )
        canvas.drawLine(getPixelFromDP( i * 4 ), mHeight / 2 - tickHeightPx / 2, getPixelFromDP( i * 4 ), mHeight / 2 + tickHeightPx / 2, whitePaint );
    }

    // Draw Motion Data
    final Lock motionDataLock         = lockMotionData.readLock();
    // The read lock keeps the background task from changing motionEventData while it is iterated
    // here.
    motionDataLock.lock();

    Drawable detectionCircle          = getResources().getDrawable(R.drawable.motionmarker);
    for(Integer motionSecond : motionEventData) {
      // Seconds become minutes, then dp at 4 dp per minute. For example, second 3600 is minute 60
      // at 240 dp, so the marker spans 230..250 dp in the bottom 20 dp band.
      Double minuteValue             = (double) motionSecond / (double) 60;

      Double pixelValue             = minuteValue * 4;

      detectionCircle.setBounds(
          getPixelFromDP( (int) ( pixelValue - 10 ) ),
          mHeight - getPixelFromDP( 20 ),
          getPixelFromDP( (int) ( pixelValue + 10 ) ),
          mHeight
      );
      detectionCircle.draw(canvas);
    }
    motionDataLock.unlock();

    // Draw BookMarkData
    final Lock bookmarkDataLock   = lockBookmarkData.readLock();
    bookmarkDataLock.lock();

    Drawable bookMarkCircle       = getResources().getDrawable( R.drawable.bookmark );
    for (JSONObject bookmark : bookMarkData ) {
      try {
        // normalizedTime is added by processBookmarkDataAsync. A bookmark without it throws, is
        // logged and skipped, and drawing continues. Bookmarks are drawn 2..22 dp from the top.
        Integer timeStamp     = bookmark.getInt( "normalizedTime" );

        Double minuteValue     = (double) timeStamp / (double) 60;

        Double pixelValue     = minuteValue * 4;

        bookMarkCircle.setBounds(
            getPixelFromDP( (int) ( pixelValue - 10 ) ),
            getPixelFromDP( 2 ),
            getPixelFromDP( (int) ( pixelValue + 10 ) ),
            getPixelFromDP( 22 )
        );
        bookMarkCircle.draw(canvas);
      } catch ( JSONException e ) {
        e.printStackTrace();
      }
    }
    bookmarkDataLock.unlock();
  }

  public static String getKeyFromNormalizedDate( Date inputDate ) {
    // Formats the calendar date in UTC as yyyy-MM-dd whatever the device time zone is.
    SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd" );
    dateFormatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
    return dateFormatter.format( inputDate );
  }

  public void redrawTimeline() {
    // Old labels and the old base line are removed first, because drawTimeLine adds new child
    // views on each call. Passing reset false keeps the clip minutes already computed.
    clearAllSubViews();
    setVisibility( View.VISIBLE );
    setupWithDate( timeLineDate, false );
    invalidate();
  }

  public void clearAllSubViews() {
    // INVISIBLE makes onDraw return early, so no ticks are painted until the timeline is redrawn.
    setVisibility( View.INVISIBLE );
    removeAllViews();
    invalidate();
  }

  public Map<String,Object> endVideoWithStart( Double inputSeconds ) {
    Boolean hasStart              = false;

    // Used as the result start if no clip qualifies. Later loop passes overwrite it even when
    // their clip is then skipped.
    int trueStart                 = inputSeconds.intValue();

    if ( videoClipData != null ) {
      // Clips are checked in array order. The first clip that ends at or after the input and
      // leaves a window of more than 3 seconds wins.
      for (int i = 0; i < videoClipData.length(); i++) {
        try {
          JSONObject videoDataSet = videoClipData.getJSONObject(i);
          Double rawStartAt = videoDataSet.getDouble("start_at");
          Double rawEndAt = videoDataSet.getDouble("end_at");

          if (rawEndAt < inputSeconds)
            continue;

          hasStart            = rawStartAt < inputSeconds;

          // Example: input 1000 with a clip 990..1020 gives has_start true, true_start 1000 and
          // true_end 1020. A clip 990..1002 leaves only 2 seconds and is skipped.
          trueStart           = (int) Math.max(rawStartAt, inputSeconds);

          // Make sure the stream is long enough to warrant grabbing a frame
          int trueEnd         = (int) Math.min(rawEndAt, trueStart + 30);

          if ((trueEnd - trueStart) <= 3)
            continue;

          Map<String, Object> result = new HashMap<>();
          result.put("next_day", false);
          result.put("has_start", hasStart);
          result.put("true_start", trueStart);
          result.put("true_end", trueEnd);

          return result;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    // When no clip qualifies, next_day is true and true_end is 0. true_start keeps the last value
    // computed in the loop, or the truncated input.
    Map<String,Object> result = new HashMap<>();
    result.put( "next_day", true );
    result.put( "has_start", false );
    result.put( "true_start", trueStart );
    result.put( "true_end", 0 );
    return result;
  }

  // Inner Classes
  private class processMotionEventDataAsync extends AsyncTask<String, Integer, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      // The write lock is held for the whole pass, so an onDraw call on the UI thread waits on its
      // read lock until this finishes.
      final Lock motionDataLock     = lockMotionData.writeLock();
      motionDataLock.lock();

      List<JSONObject> dataWorkCopy = new ArrayList<>(viewControllerParent.motionData);
      List<JSONObject> dataReturn   = new ArrayList<>();

      // Normalize entries of this day into seconds since the start of the day
      for ( JSONObject motionEntry : dataWorkCopy ) {
        try {
          String dateString       = motionEntry.getString("start_at");
          Date normalizedDate     = DateHelper.getDateFromUTCString( dateString );
          if ( DateHelper.isSameUTCDate( timeLineDate, normalizedDate ) ) {
            Long dateSeconds      = normalizedDate.getTime() / 1000;
            Long referenceSeconds = DateHelper.beginningOfUTCDate( timeLineDate ).getTime() / 1000;
            // Example: a start at 01:02:03 UTC gives 3723 seconds.
            Integer processedMark = Math.round( dateSeconds - referenceSeconds );

            motionEventData.add( processedMark );
          }
          else
            dataReturn.add( motionEntry );
        } catch ( JSONException e ) {
          e.printStackTrace();
        }
      }

      // The parent's list is replaced by the entries from other days, so each entry for this day
      // is consumed once. The set below also removes repeated offsets.
      viewControllerParent.motionData=dataReturn;

      Set<Integer> set              = new HashSet<>();
      set.addAll( motionEventData );
      motionEventData.clear();
      motionEventData.addAll( set );

      motionDataLock.unlock();
      return "complete";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // onPostExecute runs on the UI thread, where invalidate schedules a redraw that includes the
      // new markers.
      drawMotionEvents();
    }
  }

  private class processBookmarkDataAsync extends AsyncTask<String, Integer, String> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
      final Lock bookmarkDataLock       = lockBookmarkData.writeLock();
      bookmarkDataLock.lock();
      // The list is rebuilt from scratch on every run, unlike the motion data.
      bookMarkData.clear();
      if ( bookMarkData.isEmpty() ) {
        for (JSONObject viewBookMarkData : viewControllerParent.bookmarkData ) {
          try {
            Date sourceDate             = DateHelper.getDateFromUTCString(viewBookMarkData.getString("start_at"));
            if( DateHelper.isSameUTCDate( timeLineDate, sourceDate ) ) {
              Long dateSeconds          = sourceDate.getTime() / 1000;
              Long referenceSeconds     = DateHelper.beginningOfUTCDate( timeLineDate ).getTime() / 1000;
              Integer processedMark     = Math.round( dateSeconds - referenceSeconds );
              // Writes normalizedTime into the parent's own JSON object. That same object is added
              // to bookMarkData, so the parent and this view share it.
              viewBookMarkData.put( "normalizedTime", Integer.valueOf( processedMark ) );
              bookMarkData.add( viewBookMarkData );
            }
          }
          catch ( JSONException e ) {
            e.printStackTrace();
          }
        }
      }

      bookmarkDataLock.unlock();
      return "complete";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      drawBookmarks();
    }
  }
}
