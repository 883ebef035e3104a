package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.modules.ExtensionCordModule;
import com.quasalor.techtronic.modules.Module;
import com.quasalor.techtronic.util.GarageDoor;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.util.ArrayList;

/**
 * The activity is responsible for finding a port for the user where a power cord reel module can be added.  It will
 * also inform the user if the ports are full.
 */
public class AddModuleActivity extends FragmentActivity {
	public static final String TAG = "AddModule";
	public static final String GARAGE_DOOR = "module_map_garage_door";
	public static final int MODULE_ADDED_RESULT = 4;

	private GarageDoor garageDoor;
	private LinearLayout moduleContainerLayout;
	private RelativeLayout numberPickerOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_add_module);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

		TextView headerText = findViewById(R.id.titlebar_header_text);
		headerText.setText(R.string.activity_add_module);

		numberPickerOverlay = findViewById(R.id.add_module_numberPickerLayout);

		// Check that a GDO has been sent to this activity - finish out of activity if not.
		if (!getIntent().hasExtra(GARAGE_DOOR)) {
			finish();
			return;
		}

		garageDoor = (GarageDoor) getIntent().getExtras().getSerializable(GARAGE_DOOR);

		// Check that the GDO we have received is not null, leave this activity if its null.
		if (null == garageDoor) {
			finish();
			return;
		}

		moduleContainerLayout = findViewById(R.id.add_module_moduleContainerLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setAvailableModules();
	}

	public void backButtonPressed(View view) {
		onBackPressed();
	}

	/**
	 * Look at the ports of the current modules in the system and extrapolate the ports that are available
	 * for new modules.
	 *
	 * @return An array of Strings of available ports
	 */
	private String[] getAvailablePorts() {
		ArrayList<Module> modules = garageDoor.getModuleList();

		ArrayList<String> ports = new ArrayList<>();

		// Ports come in pairs (ids 0-1, 2-3, 4-5), and a pair is free only when no module uses
		// either id.
		boolean anyAvailable12 = true;
		boolean anyAvailable34 = true;
		boolean anyAvailable56 = true;
		for (Module module : modules) {
			if (module.getPortId() == 0 || module.getPortId() == 1) {
				anyAvailable12 = false;
			}

			if (module.getPortId() == 2 || module.getPortId() == 3) {
				anyAvailable34 = false;
			}

			if (module.getPortId() == 4 || module.getPortId() == 5) {
				anyAvailable56 = false;
			}
		}

		if (anyAvailable12) {
			ports.add("1-2");
		}

		// A door module id of 11 offers the 3-4 pair; any other id offers 5-6 instead, never both.
		if (garageDoor.getDoorModuleId() == 11) {
			if (anyAvailable34) {
				ports.add("3-4");
			}
		} else {
			if (anyAvailable56) {
				ports.add("5-6");
			}
		}

		// An empty array means every offered pair is taken.
		String[] returnPorts = new String[ports.size()];
		return ports.toArray(returnPorts);
	}

	/**
	 * Show a simple overlay containing a NumberPicker, which we can use to get information from the user
	 * regarding port selection.
	 *
	 * @param ports Array of ports that will be displayed as options for the user
	 */
	private void showPickerOverlay(String[] ports) {
		numberPickerOverlay.setVisibility(View.VISIBLE);

		Button doneButton = findViewById(R.id.add_module_doneButton);
		final NumberPicker numberPicker = findViewById(R.id.add_module_numberPicker);
		// The range is set before the labels because NumberPicker rejects a label array shorter
		// than max - min + 1.
		numberPicker.setMaxValue(ports.length - 1);
			numberPicker.setMinValue(0);
		numberPicker.setDisplayedValues(ports);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Send the correct command to the server based on what the user selected
				numberPickerOverlay.setVisibility(View.GONE);
				// Each label maps to the first port id of its pair, e.g. "3-4" sends "2".
				if (numberPicker.getDisplayedValues()[numberPicker.getValue()].equals("1-2")) {
					sendAddModuleCommand("0");
				} else if (numberPicker.getDisplayedValues()[numberPicker.getValue()].equals("3-4")) {
					sendAddModuleCommand("2");
				} else if (numberPicker.getDisplayedValues()[numberPicker.getValue()].equals("5-6")) {
					sendAddModuleCommand("4");
				}
			}
		});
	}

	/**
	 * Initialize the items inside the moduleContainerLayout
	 */
	private void setAvailableModules() {
		// onResume runs on every return to this screen, so old rows are cleared to avoid inflating
		// duplicates.
		moduleContainerLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.mapped_module_add_layout, moduleContainerLayout, true);
		// Retrieve available ports.  If there are no available ports left, then show an alert, and end the activity
		if (getAvailablePorts().length == 0) {
			showAlertDialog(getString(R.string.activity_add_module_full), getString(R.string.activity_add_module_full_message));
			return;
		}

		// Replace add module layout items with reel info, set the onclicklistener over when the user selects the
		// "Edit" button
		for (int i = 0; i < moduleContainerLayout.getChildCount(); i++) {
			View v = moduleContainerLayout.getChildAt(i);
			final TextView moduleEditText = v.findViewById(R.id.add_module_portTextView);
			moduleEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			moduleEditText.setTextColor(getResources().getColor(R.color.text_click_blue));
			((ImageView) v.findViewById(R.id.add_module_moduleImage)).setImageResource(R.drawable.power_cord);
			((TextView) v.findViewById(R.id.add_module_nameTextView)).setText(getString(R.string.activity_settings_power_cord_reel));
			moduleEditText.setText(getString(R.string.activity_add_module_edit));
			moduleEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPickerOverlay(getAvailablePorts());
				}
			});
		}
	}

	private void sendAddModuleCommand(final String portString) {
		// portString is always one of "0", "2" or "4", so parsing cannot fail.
		final int portId = Integer.parseInt(portString);

		if (Constants.DEBUG) {
			Log.d(TAG, "Should send server new module with port: " + portId);
		}

		TalmeDor.sharedInstance().addCordReelModule(garageDoor.getVarName(), portString, new ResponseObject<String>() {
			@Override
			public void success(String response) {
				// Add the new module locally, and pass back back to the original activity
				String moduleName = "extCord_" + portString;
				garageDoor.getModuleList().add(new ExtensionCordModule(moduleName, portId, 8));

				Intent intent = new Intent();
				intent.putExtra(GARAGE_DOOR, garageDoor);
				// The caller gets the door with the new module added under MODULE_ADDED_RESULT
				// (4).
				setResult(MODULE_ADDED_RESULT, intent);
				finish();
			}

			@Override
			public void failed(String error) {
				// On failure nothing changes locally, the overlay is already hidden and the
				// activity stays open.
				if (Constants.DEBUG) {
					Log.d(TAG, "Failure.  Error: " + error);
				}
			}
		});
	}

	private void showAlertDialog(String title, String message) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Any earlier "alert" fragment is removed first so two dialogs never stack.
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
	}
}
