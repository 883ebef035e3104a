/*
 * Signup step where the user opts in to three kinds of email. Both Skip and Back lead forward: the
 * user name and password are copied unchanged from the incoming intent, and the three checkbox
 * states are added under the keys AccountCreatedActivity reads. This screen is then closed.
 */
package com.quasalor.techtronic.activities.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.util.GDOActivity;

public class AddedBenefitsActivity extends GDOActivity {

	public static final int REQUEST_CODE = 13;

	Button skipButton;
	CheckBox informationCheckbox, researchCheckbox, promotionsCheckbox;
	private final String TAG = "AddedBenefits";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_added_benefits;
		super.onCreate(savedInstanceState);
		setImageHeaderVisible(false);
		disableNavigationDrawer();
		hideBackButton();
		setTitle(getString(R.string.activity_added_benefits));
		setListeners();
	}

	@Override
	public void onBackPressed() {
		// Back does not return to the previous signup step. After the default handling, it still
		// forwards the checkbox choices to AccountCreatedActivity.
		super.onBackPressed();
		sendToSuccessActivity();
		finish();
	}

	private void setListeners() {
		skipButton = (Button) findViewById(R.id.added_benefits_skipButton);
	}

	public void skipButtonPressed(View view) {
		AddedBenefitsActivity.this.onBackPressed();
	}

	/**
	 * The extra keys here must match the ones AccountCreatedActivity reads in onCreate and
	 * doneButtonPressed.
	 */
	private void sendToSuccessActivity() {
		String username = getIntent().getStringExtra("user_extra");
		String password = getIntent().getStringExtra("password_extra");
		Intent intent = new Intent(AddedBenefitsActivity.this, AccountCreatedActivity.class);
		intent.putExtra("user_extra", username);
		intent.putExtra("password_extra", password);
		boolean info = ((CheckBox) findViewById(R.id.added_benefits_productInfoCheckbox)).isChecked();
		boolean research = ((CheckBox) findViewById(R.id.added_benefits_productResearchCheckbox)).isChecked();
		boolean promotions = ((CheckBox) findViewById(R.id.added_benefits_promotionsCheckbox)).isChecked();
		intent.putExtra("receiveProductInfo", info);
		intent.putExtra("productResearchInvitations", research);
		intent.putExtra("homeDepotPromotions", promotions);
		startActivity(intent);
		finish();
	}
}
