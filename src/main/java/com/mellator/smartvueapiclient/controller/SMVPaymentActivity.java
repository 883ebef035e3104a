/*
 * Takes the user from a chosen plan and a typed card through a chain of asynchronous steps:
 * purchase makes a card token, attachCard adds it to the customer and sets it as the default, and
 * subscribe creates the subscription and shows a receipt. Each step starts the next only from its
 * success callback, so a failure anywhere stops the chain. The progress HUD is shown once at the
 * start of a chain, and each failing branch and the final success dismiss it. plans and
 * subscriptions are filled in step with their adapters, so a row position indexes straight into
 * the matching data list.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.StripePlanData;
import com.mellator.smartvueapiclient.model.Beans.StripeSubscriptionData;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;
import com.mellator.smartvueapiclient.view.stripe.SubscriptionReceiptView;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys a cloud-recording subscription with a card, or cancels one. The card becomes a Stripe
 * token, which is attached to the customer and made the default source; the chosen plan is then
 * subscribed (for the camera of the optional "cameraMac" extra) and a receipt is shown. Tapping a
 * current subscription offers to cancel it.
 */
public class SMVPaymentActivity extends AppCompatActivity {

    RelativeLayout layoutMain;
    ListView listPaymentPlans;
    ListView listPaymentSubscriptions;
    EditText editTextCardNumber;
    EditText editTextCardExpMonth;
    EditText editTextCardExpYear;
    EditText editTextCardCVC;
    Button btnPurchase;

    /**
     * Shown while a network chain runs; each callback that ends the chain dismisses it.
     */
    private KProgressHUD hud;

    /**
     * Kept in the same order as plansAdapter's rows, as subscriptions is with
     * subscriptionsAdapter's rows, so a row position is an index into the list.
     */
    List<StripePlanData> plans = new ArrayList<>();
    List<StripeSubscriptionData> subscriptions = new ArrayList<>();
    ArrayAdapter<String> plansAdapter;
    ArrayAdapter<String> subscriptionsAdapter;

    /**
     * Read once in onCreate and used by subscribe to tag the new subscription with that camera.
     */
    String cameraMacToAssign = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smv_payment);

        // May be null; when present the new subscription is made for that camera.
        cameraMacToAssign = getIntent().getStringExtra("cameraMac");

        hud = SMVHUD.getSMVHUD(this);
        // Dismissed at once so no progress indicator is up until a request chain calls show.
        hud.dismiss();

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        editTextCardNumber = (EditText) findViewById(R.id.editTextCardNumber);
        editTextCardExpMonth = (EditText) findViewById(R.id.editTextCardExpMonth);
        editTextCardExpYear = (EditText) findViewById(R.id.editTextCardExpYear);
        editTextCardCVC = (EditText) findViewById(R.id.editTextCardCVC);

        listPaymentPlans = (ListView) findViewById(R.id.listPaymentPlans);
        // Starts empty and is filled by getPlans. The single-choice row layout and
        // CHOICE_MODE_SINGLE give one checkable row, which purchase reads back through
        // getCheckedItemPosition.
        plansAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listPaymentPlans.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listPaymentPlans.setAdapter(plansAdapter);

        listPaymentSubscriptions = (ListView) findViewById(R.id.listPaymentSubscriptions);
        subscriptionsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listPaymentSubscriptions.setAdapter(subscriptionsAdapter);
        listPaymentSubscriptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes subscriptions directly because getSubscriptions adds
                // to both lists together.
                confirmCancelSubscription(subscriptions.get(position));
            }
        });

        btnPurchase = (Button) findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });

        // The two loads run independently and each fills only its own list, so their answers may
        // arrive in either order.
        getPlans();
        getSubscriptions();
    }

    /**
     * Lists every plan but the one named "DEFAULT", which only holds the default metadata.
     */
    void getPlans() {
        WebService.getInstance().getSubscriptionPlans(new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                // The data list and the adapter are cleared before refilling so they stay aligned;
                // if parsing fails midway, the plans read so far stay listed.
                plans.clear();
                plansAdapter.clear();
                try {
                    JSONArray array = object.getJSONObject("message").getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        StripePlanData plan = new StripePlanData(array.getJSONObject(i));
                        // The name is upper-cased first, so "default" and "Default" are skipped
                        // too.
                        if (plan.name.toUpperCase().compareTo("DEFAULT") != 0) {
                            plans.add(plan);
                            // The amount is divided by 100 for display, so 999 shows as $9.99,
                            // followed by the plan's interval.
                            plansAdapter.add(plan.name + " - " + String.format("$%.2f", plan.amount / 100.0) + " / " + plan.interval);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                plansAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                showError("Could not load the plans.");
            }
        });
    }

    /**
     * Lists the active and trialing subscriptions, which can be cancelled.
     */
    void getSubscriptions() {
        WebService.getInstance().getAllSubscriptions(new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                // Cleared together for the same alignment as in getPlans; a reload after a cancel
                // or a purchase rebuilds the whole list.
                subscriptions.clear();
                subscriptionsAdapter.clear();
                try {
                    JSONArray array = object.getJSONObject("message").getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        StripeSubscriptionData sub = new StripeSubscriptionData(array.getJSONObject(i));
                        // Any other status is left out, so those subscriptions are neither shown
                        // nor offered for cancelling here.
                        if (sub.status.compareTo("active") == 0 || sub.status.compareTo("trialing") == 0) {
                            subscriptions.add(sub);
                            // A subscription without a plan object has a null plan and gets a
                            // fixed label instead of a name.
                            subscriptionsAdapter.add((sub.plan == null ? "No plan selected" : sub.plan.name) + " (" + sub.status + ")");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subscriptionsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed load is only logged and the previous list stays; String.valueOf turns a
                // null message into the text null.
                Log.d("SMV Payment Error", String.valueOf(error.getMessage()));
            }
        });
    }

    void confirmCancelSubscription(final StripeSubscriptionData sub) {
        new AlertDialog.Builder(this)
                .setTitle("Cancel Subscription")
                .setMessage("Cancel this subscription?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The HUD covers the cancel request, and both outcomes dismiss it.
                        hud.show();
                        WebService.getInstance().cancelSubscription(sub.id, new ApiResponse() {
                            @Override
                            public void onResponse(JSONObject object) {
                                hud.dismiss();
                                // Reloads from the server so the list shows the subscription's new
                                // state.
                                getSubscriptions();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                hud.dismiss();
                                showError("The subscription could not be cancelled.");
                            }
                        });
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    void purchase() {
        int position = listPaymentPlans.getCheckedItemPosition();
        // INVALID_POSITION means no row is checked; the size check also covers a checked position
        // left over after a reload shrank the list.
        if (position == ListView.INVALID_POSITION || position >= plans.size()) {
            showError("Choose a plan.");
            return;
        }
        final StripePlanData plan = plans.get(position);
        final Card card;
        try {
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric month or
            // year, which returns early; the number and CVC are passed on as typed, with no checks
            // here.
            card = new Card(editTextCardNumber.getText().toString().trim(),
                    Integer.valueOf(editTextCardExpMonth.getText().toString().trim()),
                    Integer.valueOf(editTextCardExpYear.getText().toString().trim()),
                    editTextCardCVC.getText().toString().trim());
        } catch (NumberFormatException e) {
            showError("Enter the card's expiry month and year.");
            return;
        }

        // From here the HUD stays up across the token, attach, default source and subscribe steps,
        // until the chain ends.
        hud.show();
        // Token creation is asynchronous; its callbacks either continue the chain or end it.
        new Stripe(this, SMVMellatorHelper.stripePublishableKey).createToken(card, new TokenCallback() {
            @Override
            public void onError(Exception error) {
                hud.dismiss();
                showError(error.getMessage());
            }

            @Override
            public void onSuccess(Token token) {
                // Only the card's last four digits are carried forward, as the label for the
                // receipt.
                attachCard(token, plan, "Card ending in " + card.getLast4());
            }
        });
    }

    /**
     * The attached card's id comes back as message.id and becomes the default source.
     */
    void attachCard(Token token, final StripePlanData plan, final String strCard) {
        WebService.getInstance().attachStripeSource(token, new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                // If the answer has no message object the id is an empty string, and that string
                // is still sent as the default source.
                String sourceId = object.optJSONObject("message") != null ? object.optJSONObject("message").optString("id") : "";
                WebService.getInstance().selectStripeDefaultSource(sourceId, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject object) {
                        // The subscription is created only after the new card has become the
                        // default source.
                        subscribe(plan, strCard);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        hud.dismiss();
                        showError("The card could not be used.");
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                hud.dismiss();
                showError("The card could not be used.");
            }
        });
    }

    void subscribe(StripePlanData plan, final String strCard) {
        Map<String, Object> params = new HashMap<>();
        // With a cameraMac extra the body is {"plan": id, "metadata": {"camera": mac}}; without
        // the extra only the plan id is sent.
        params.put("plan", plan.id);
        if (cameraMacToAssign != null) {
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("camera", cameraMacToAssign);
            params.put("metadata", metadata);
        }
        WebService.getInstance().createSubScription(plan.id, params, new ApiResponse() {
            @Override
            public void onResponse(JSONObject object) {
                hud.dismiss();
                // The receipt view is built in code and given layoutMain as its parent and the
                // card label, then it is added to layoutMain.
                SubscriptionReceiptView receiptView = new SubscriptionReceiptView(SMVPaymentActivity.this, null);
                receiptView.layoutParent = layoutMain;
                receiptView.strCard = strCard;
                JSONObject message = object.optJSONObject("message");
                // A receipt row is added only when the answer's message carries a plan object;
                // otherwise the receipt has no purchased subscription.
                if (message != null && message.optJSONObject("plan") != null) {
                    receiptView.subscriptionsPurchased.add(new StripeSubscriptionData(message));
                }
                layoutMain.addView(receiptView);
                receiptView.setupTableData();
                // Refreshes the current list so the new subscription appears.
                getSubscriptions();
            }

            @Override
            public void onFailure(Throwable error) {
                hud.dismiss();
                showError("The subscription could not be created.");
            }
        });
    }

    /**
     * Used by each failing step of the purchase and cancel chains; the dialog only informs and
     * leaves the screen as it is.
     */
    void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Payment")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
