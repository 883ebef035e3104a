/*
 * Compound view that inflates the archive tool selection layout into itself, attaches an
 * ArchiveToolSelectionAdapter to its list, and tints its back layout with the shared navigation
 * bar color when one is set.
 */
package com.mellator.smartvueapiclient.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;

public class ArchiveToolSelectionView extends RelativeLayout {

    /**
     * Public and mutable: the adapter uses it as its row count, so it has to match the number of
     * cases the adapter fills.
     */
    public static int numberOfTools = 7;
    RelativeLayout layoutBack;

    ListView listViewArchiveToolSelection;

    public ArchiveToolSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.archive_tool_selection, this);

        listViewArchiveToolSelection = (ListView) findViewById(R.id.listArchiveToolSelection);
        listViewArchiveToolSelection.setAdapter(new ArchiveToolSelectionAdapter(this.getContext()));

        layoutBack = (RelativeLayout) findViewById(R.id.layoutBack);
        setColors();
    }

    void setColors() {
        // Without a configured color the layout keeps the background given in XML.
        if (SMVMellatorHelper.navigationBarColor != null) {
            layoutBack.setBackgroundColor(SMVMellatorHelper.navigationBarColor);
        }
    }

}
