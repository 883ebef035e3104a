/*
 * Compound view that inflates the home menu layout into itself and attaches a HomeMenuAdapter to
 * its list. When SMVMellatorHelper.navigationBarColor is set, the background layout is tinted with
 * it once at construction.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

public class HomeMenuSelectionView extends RelativeLayout {

    /**
     * Static and mutable: the adapter's getCount reads it, so it sets the row count for every
     * instance.
     */
    public static int numberOfOptions = 2;
    ListView listViewHomeSelection;
    RelativeLayout layoutBack;

    public HomeMenuSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root attaches the children, which the findViewById calls
        // below rely on.
        inflate(getContext(), R.layout.home_menu_selection, this);

        this.listViewHomeSelection = (ListView) findViewById(R.id.listViewHomeSelection);
        this.listViewHomeSelection.setAdapter(new HomeMenuAdapter(getContext()));

        this.layoutBack = (RelativeLayout) findViewById(R.id.layoutBack);

        // Runs only once here, so later changes to the helper colour do not reach an existing
        // view.
        setColors();
    }

    void setColors() {
        // When no colour is set, the layout keeps its own background.
        if (SMVMellatorHelper.navigationBarColor != null) {
            this.layoutBack.setBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }
    }
}
