/*
 * Edits the camera motion-detection notification triggers of the garage door passed in the intent.
 * onCreate collects every trigger whose type is "MotionDetect", loads the first one's subscription
 * flag, start time, duration and door state into the switches and pickers, and keeps those values
 * as the originals. On back, valuesHaveChanged compares the widgets against the originals; if
 * anything changed, each trigger is first re-subscribed when the enable switch changed, then
 * updated through putCameraMotionDetectValues, and the activity finishes once the last trigger's
 * update succeeds. Any server failure shows an alert whose dismissal also finishes the activity.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.TimeZoneUtil;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

public class CameraMotionDetectionActivity extends FragmentActivity {
	private final String TAG = "CamMotionNotif";
	public static final String GDO_TAG = "garage_door_tag";
	/**
	 * Snapshot of the first trigger's values taken in onCreate; valuesHaveChanged compares the
	 * current widgets against these.
	 */
	int originalTime, originalDuration;
	boolean originalSwitchSetting;
	String[] numberPickerDisplayNames;
	String originalDoorState;
	/**
	 * Door-state strings read from and sent back as the trigger's door state; getDoorState returns
	 * an empty string when neither notify switch is on.
	 */
	final String OPEN = "doorOpen", CLOSED = "doorClosed", ANY = "any";

	GarageDoor garageDoor;

	NumberPicker numberPicker;
	TimePicker timePicker;
	Switch isTriggeredSwitch, notifyOpenSwitch, notifyClosedSwitch;
	ArrayList<TiWiTrigger> cameraMotionTriggers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_camera_motion_detection);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

		TextView headerText = findViewById(R.id.titlebar_header_text);
		headerText.setText(R.string.activity_notifications_edit);

		garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);

		timePicker = findViewById(R.id.motion_timePicker);
		isTriggeredSwitch = findViewById(R.id.motion_enableSwitch);
		notifyOpenSwitch = findViewById(R.id.motion_notifyOpenedSwitch);
		notifyClosedSwitch = findViewById(R.id.motion_notifyClosedSwitch);
		numberPicker = findViewById(R.id.motion_numberPicker);

		numberPickerDisplayNames = new String[]{"5 min", "10 min", "15 min", "20 min", "25 min", "30 min",
				"35 min", "40 min", "45 min", "50 min", "55 min", "1 Hour", "2 Hour", "3 Hour", "4 Hour",
				"5 Hour", "6 Hour", "7 Hour", "8 Hour", "9 Hour", "10 Hour", "11 Hour", "12 Hour",
				"13 Hour", "14 Hour", "15 Hour", "16 Hour", "17 Hour", "18 Hour", "19 Hour", "20 Hour",
				"21 Hour", "22 Hour", "23 Hour", "24 Hour"};

		double offsetTime = TimeZoneUtil.getOffsetForTimeZone();

		try {
			// A failure to send the time zone is only printed, so the screen still loads.
			TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setTimeZone(garageDoor.getVarName(), offsetTime));
		} catch (IOException e) {
			e.printStackTrace();
		}

		Collection<TiWiTrigger> triggers = garageDoor.getTriggerMap().values();
		cameraMotionTriggers = new ArrayList<>();

		// Find Camera Motion Triggers
		for (TiWiTrigger trigger : triggers) {
			if (trigger.getTriggerType().equals("MotionDetect")) {
				cameraMotionTriggers.add(trigger);
			}
		}

		// Only the first matching trigger fills the widgets, but on save the same values are
		// written to every matching trigger; with none found the activity closes.
		if (cameraMotionTriggers.size() > 0) {
			boolean isTriggered = cameraMotionTriggers.get(0).isSubscribed();
			int movementAfterTime = cameraMotionTriggers.get(0).getStart();
			int movementBeforeTime = cameraMotionTriggers.get(0).getDuration();
			String doorState = cameraMotionTriggers.get(0).getDoorState();
			setDoorState(doorState);

			Log.d(TAG, "movementAfterTime: " + movementAfterTime + ", Duration: " + movementBeforeTime);

			originalSwitchSetting = isTriggered;
			originalTime = movementAfterTime;
			originalDuration = movementBeforeTime;

			setStartValues(movementAfterTime);
			// Read back from the switches rather than copied from the trigger, so an unrecognised
			// server value is stored as "" and compares equal to the unchecked switches.
			originalDoorState = this.getDoorState();

			isTriggeredSwitch.setChecked(isTriggered);
			setStartValues(movementAfterTime);
			setDurationValues(movementBeforeTime);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (Constants.DEBUG) {
			Log.d(TAG, "Have Values Changed: " + valuesHaveChanged());
		}
		final String doorState = this.getDoorState();

		// Switch state is folded into door state, so you dont need to worry about switch state
		if (doorState.equals("")) {
			isTriggeredSwitch.setChecked(false);
		}

		if (valuesHaveChanged()) {
			final int startValue = getTimePickerTimeInMilliseconds();
			final int durationValue = getDurationFromOffset();

			if (Constants.DEBUG) {
				Log.d(TAG, "Have Values Changed: " + valuesHaveChanged());
			}

			// Subscription runs only when the enable switch differs from the original; the value
			// update is then chained inside each success callback so it follows the subscription
			// for that trigger.
			if (isTriggeredSwitch.isChecked() != originalSwitchSetting) {
				Log.d(TAG, "startValue: " + startValue + ", durationValue: " + durationValue);

				for (int i = 0; i < cameraMotionTriggers.size(); i++) {

					// Only the callback for the last trigger in the list closes the activity.
					final boolean lastTrigger = i == cameraMotionTriggers.size() - 1;

					final String fullVarName = cameraMotionTriggers.get(i).getFullVarName();
					TalmeDor.sharedInstance().subscribeToTrigger(fullVarName, isTriggeredSwitch.isChecked(), new ResponseObject<String>() {
						@Override
						public void success(String response) {
							changeTriggerValues(fullVarName, startValue, durationValue, doorState, lastTrigger);
						}

						@Override
						public void failed(String error) {
							Log.d("OpenAfter", "Trigger Update Error: " + error);
							showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
						}
					}, true);
				}
			} else {
				for (int i = 0; i < cameraMotionTriggers.size(); i++) {
					boolean lastTrigger = i == cameraMotionTriggers.size() - 1;
					changeTriggerValues(cameraMotionTriggers.get(i).getFullVarName(), startValue, durationValue, doorState, lastTrigger);
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sends start, duration and door state for one trigger; success finishes the activity only
	 * when lastTrigger is true, failure shows the error alert.
	 */
	private void changeTriggerValues(String fullVarName, int startValue, int durationValue, String doorState, final boolean lastTrigger) {
		TalmeDor.sharedInstance().putCameraMotionDetectValues(fullVarName, startValue, durationValue, doorState, new ResponseObject<String>() {
			@Override
			public void success(String response) {
				if (Constants.DEBUG) {
					Log.d("OpenAfter", "Updated CamMotion Trigger Value: " + response);
				}

				if (lastTrigger) {
					finish();
				}
			}

			@Override
			public void failed(String error) {
				Log.d("OpenAfter", "Trigger Update Error: " + error);
				showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
			}
		});
	}

	public void backButtonPressed(View view) {
		onBackPressed();
	}

	private boolean valuesHaveChanged() {
		// Start time is compared as server milliseconds, so the picker value is converted back
		// through getTimePickerTimeInMilliseconds first.
		return (isTriggeredSwitch.isChecked() != originalSwitchSetting
				|| originalTime != getTimePickerTimeInMilliseconds()
				|| originalDuration != getDurationFromOffset()
				|| !getDoorState().equals(originalDoorState));
	}

	private void setDoorState(String doorState) {
		Log.d(TAG, "Trigger doorState: " + doorState);
		// The ANY case checks both switches, and any other value, including "", clears both.
		switch (doorState) {
			case OPEN:
				notifyOpenSwitch.setChecked(true);
				break;

			case CLOSED:
				notifyClosedSwitch.setChecked(true);
				break;

			case ANY:
				notifyOpenSwitch.setChecked(true);
				notifyClosedSwitch.setChecked(true);
				break;

			default:
				notifyOpenSwitch.setChecked(false);
				notifyClosedSwitch.setChecked(false);
				break;

		}
	}

	private String getDoorState() {
		boolean notifyOpen = notifyOpenSwitch.isChecked(), notifyClosed = notifyClosedSwitch.isChecked();
		if (notifyOpen && notifyClosed) {
			return ANY;
		} else if (notifyOpen) {
			return OPEN;
		} else if (notifyClosed) {
			return CLOSED;
		} else {
			return "";
		}
	}

	/**
	 * Set the hour and minute of the time picker to the correct time, based on the offset passed in
	 *
	 * @param value the server time value, which corresponds to the offset time from GMT in milliseconds
	 */
	private void setStartValues(int value) {
		// Local offset is taken for the current instant, so daylight saving at the time of viewing
		// applies.
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(new Date().getTime());
		value += offset;

		if (Constants.DEBUG) {
			Log.d(TAG, "Value After Offset: " + value);
		}

		// Wraps into one day. Example: server 3600000 (01:00 UTC) with offset -18000000 gives
		// -14400000, plus 86400000 is 72000000, which shows as 20:00.
		if (value < 0) {
			value += 86400000;
		}

		if (value > 86399999) {
			value -= 86400000;
		}

		int hours = value / 3600000;
		int minutes = (Math.abs(value) % 3600000) / 60000;

		if (hours < 0) {
			hours += 24;
		}

		timePicker.setCurrentHour(hours);
		timePicker.setCurrentMinute(minutes);
	}

	/**
	 * This method takes a duration in milliseconds and selects the matching entry of the duration picker
	 *
	 * @param duration The duration in milliseconds
	 */
	private void setDurationValues(int duration) {
		// The picker runs from 1 to 35, one position per display name, and the stored duration is
		// mapped to a position in minutes.
		int offsetPos = getOffset(duration / 60000);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setMaxValue(numberPickerDisplayNames.length);
		numberPicker.setMinValue(1);
		numberPicker.setDisplayedValues(numberPickerDisplayNames);
		numberPicker.setValue(offsetPos);
	}

	private int getTimePickerTimeInMilliseconds() {
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(new Date().getTime());
		// Inverse of setStartValues. Example: 20:00 local with offset -18000000 gives 90000000,
		// which wraps to 3600000.
		int value = (timePicker.getCurrentHour() * 3600000 + timePicker.getCurrentMinute() * 60000) - offset;

		if (value < 0) {
			value += 86400000;
		}

		if (value > 86399999) {
			value -= 86400000;
		}

		return value;
	}

	private void showAlertDialog(String title, String message) {
		// Any exception while showing the dialog is swallowed and only printed in debug builds.
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// An existing "alert" fragment is removed first so only one dialog is shown at a time.
			Fragment previous = getSupportFragmentManager().findFragmentByTag("alert");
			if (previous != null) {
				ft.remove(previous);
				ft.commit();
			}
			final GDODialogFragment dialogFragment = GDODialogFragment.newInstance(title, message);
			dialogFragment.setOnDismissListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			dialogFragment.show(getSupportFragmentManager(), "alert");
		} catch (Exception e) {
			if (Constants.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps picker positions to minutes: 1 to 11 step by 5 (5 to 55 min), 12 to 35 step by an hour
	 * (12 gives 60, 35 gives 1440), then converts to milliseconds.
	 */
	private int getDurationFromOffset() {
		int value = numberPicker.getValue();

		if (value <= 11) {
			value *= 5;
		} else {
			value -= 11;
			value *= 60;
		}

		return value * 60000;
	}

	/**
	 * Walks candidate minute values down from 1440 alongside positions from 35 and returns the
	 * first position whose value is at or below duration, rounding down. Example: 90 minutes fails
	 * at 120 (position 13) and matches 60, giving 12 ("1 Hour"). Durations from 0 to 4 minutes, or
	 * negative ones, return 0.
	 */
	private int getOffset(int duration) {
		int offsetPos = 35;
		for (int offset = 1440; offset >= 0; ) {
			if (duration >= offset) {
				return offsetPos;
			}
			if (offset > 60) {
				offset -= 60;
			} else {
				offset -= 5;
			}
			offsetPos--;
		}
		return 0;
	}
}
