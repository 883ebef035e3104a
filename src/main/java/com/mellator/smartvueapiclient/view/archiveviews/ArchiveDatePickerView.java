/*
 * A popup that inflates the date-picker layout and gets the shared backdrop, colour and animation
 * behaviour from BaseArchiveView's setupView. It holds a SlideDateTimeListener whose set and
 * cancel callbacks do nothing.
 */
package com.mellator.smartvueapiclient.view.archiveviews;

import android.content.Context;
import android.util.AttributeSet;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.mellator.smartvueapiclient.R;

import java.util.Date;

public class ArchiveDatePickerView extends BaseArchiveView {

    public ArchiveDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.archive_date_picker_view, this);
        setupView();
    }

    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
        }

        @Override
        public void onDateTimeCancel()
        {
        }
    };
}
