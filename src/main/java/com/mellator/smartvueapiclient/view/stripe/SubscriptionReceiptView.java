/*
 * Shows a receipt for purchased subscriptions: the card text, a total, and one row per plan name
 * with its count and subtotal. The caller sets strCard and subscriptionsPurchased, then calls
 * setupTableData. That method groups the purchases by plan name, sums their amounts, and refreshes
 * the list, whose adapter reads the groups through mapKeys.
 */
package com.mellator.smartvueapiclient.view.stripe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.StripePlanData;
import com.mellator.smartvueapiclient.model.Beans.StripeSubscriptionData;
import com.mellator.smartvueapiclient.view.archiveviews.BaseArchiveView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SubscriptionReceiptView extends BaseArchiveView {
    TextView lblTotal;
    TextView lblDate;
    TextView lblCard;

    ListView listPlans;

    public String strCard;
    public List<StripeSubscriptionData> subscriptionsPurchased = new ArrayList<>();

    /**
     * Maps each plan name to the plans bought under it; insertion order keeps the rows in
     * first-purchase order.
     */
    public LinkedHashMap<String, List<StripePlanData>> receiptDataMap = new LinkedHashMap<>();
    /**
     * Maps a row position to a map key, filled after grouping because the map has no lookup by
     * index.
     */
    List<String> mapKeys = new ArrayList<>();

    public SubscriptionReceiptView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.subscription_receipt_view, this);
        setupView();
    }

    @Override
    public void setupView() {
        super.setupView();

        listPlans = findViewById(R.id.listPlans);
        listPlans.setAdapter(new SubscriptionReceiptAdapter(getContext()));

        lblDate = findViewById(R.id.lblDate);
        lblCard = findViewById(R.id.lblCard);
        lblTotal = findViewById(R.id.lblTotal);
    }

    /**
     * Adds to receiptDataMap and mapKeys without clearing them, so it expects one call per set of
     * purchases.
     */
    public void setupTableData() {
        lblCard.setText(strCard);

        double total = 0;
        for (StripeSubscriptionData subData : subscriptionsPurchased) {
            // intValue drops any fraction. Amounts of 999 and 1999 give a total of 2998, shown as
            // $29.98.
            total += subData.plan.amount.intValue();

            // Grouping is by name only; plans that share a name are merged, and their row is
            // priced at the first plan's amount.
            if (receiptDataMap.containsKey(subData.plan.name)) {
                receiptDataMap.get(subData.plan.name).add(subData.plan);
            } else {
                List<StripePlanData> planDatas = new ArrayList<>();
                planDatas.add(subData.plan);
                receiptDataMap.put(subData.plan.name, planDatas);
            }
        }
        // Amounts are in cents
        String totalStr = String.format("$%.2f", total / 100);
        lblTotal.setText(totalStr);

        for (String key : receiptDataMap.keySet()) {
            mapKeys.add(key);
        }

        ((SubscriptionReceiptAdapter)listPlans.getAdapter()).notifyDataSetChanged();
        listPlans.invalidateViews();
        listPlans.invalidate();
    }

    public class SubscriptionReceiptAdapter extends BaseAdapter
    {
        private Context context;

        public SubscriptionReceiptAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mapKeys.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.stripe_receipt_cell, null);
            }

            List<StripePlanData> planDatas = receiptDataMap.get(mapKeys.get(position));

            TextView lblPlanName = (TextView) convertView.findViewById(R.id.lblPlanName);
            TextView lblQuantity = (TextView) convertView.findViewById(R.id.lblQuantity);

            // The label shows the plan name and the number bought, so a plan bought twice reads
            // "name (2)".
            lblPlanName.setText(planDatas.get(0).name + " (" + String.valueOf(planDatas.size()) + ")");

            // The subtotal is the first plan's amount in cents times the count; 999 times 3 gives
            // 2997, shown as $29.97.
            Double total = (double)(planDatas.get(0).amount.intValue() * planDatas.size());
            String totalStr = String.format("$%.2f", total / 100);

            lblQuantity.setText(totalStr);

            return convertView;
        }
    }
}
