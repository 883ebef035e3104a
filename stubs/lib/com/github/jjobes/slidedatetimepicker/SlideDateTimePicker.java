// Stand-in for SlideDateTimePicker (com.github.jjobes:slidedatetimepicker), which no registry
// serves: a plain date picker followed by a time picker (Android's DatePickerDialog and
// TimePickerDialog), within the given bounds, that reports to its SlideDateTimeListener.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    public static final int HOLO_DARK = 1;

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date minDate;
    private Date maxDate;
    private Date initialDate;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show() {
        PickerFragment fragment = new PickerFragment();
        fragment.picker = this;
        fragment.show(fragmentManager, "SlideDateTimePicker");
    }

    public static class Builder {
        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setMinDate(Date date) {
            picker.minDate = date;
            return this;
        }

        public Builder setMaxDate(Date date) {
            picker.maxDate = date;
            return this;
        }

        public Builder setInitialDate(Date date) {
            picker.initialDate = date;
            return this;
        }

        /** The plain pickers use the app's own theme. */
        public Builder setTheme(int theme) {
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    /** Hosts the date dialog; the time dialog follows once a day is chosen. */
    public static class PickerFragment extends DialogFragment {
        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = requireActivity();
            if (picker == null) {
                // Recreated by the system without its picker: nothing to report to.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return new Dialog(context);
            }
            final Calendar calendar = Calendar.getInstance();
            if (picker.initialDate != null) {
                calendar.setTime(picker.initialDate);
            }
            DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    calendar.set(year, month, day);
                    showTimeDialog(context, calendar, picker);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            if (picker.minDate != null) {
                dateDialog.getDatePicker().setMinDate(picker.minDate.getTime());
            }
            if (picker.maxDate != null) {
                dateDialog.getDatePicker().setMaxDate(picker.maxDate.getTime());
            }
            return dateDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (picker != null && picker.listener != null) {
                picker.listener.onDateTimeCancel();
            }
        }

        static void showTimeDialog(Context context, final Calendar calendar, final SlideDateTimePicker picker) {
            // The time dialog here is always 24-hour, while the library's Builder offers
            // setIs24HourTime and otherwise follows the device's time format.
            TimePickerDialog timeDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    Date date = calendar.getTime();
                    // The chosen moment is kept within the picker's bounds.
                    if (picker.minDate != null && date.before(picker.minDate)) {
                        date = picker.minDate;
                    }
                    if (picker.maxDate != null && date.after(picker.maxDate)) {
                        date = picker.maxDate;
                    }
                    if (picker.listener != null) {
                        picker.listener.onDateTimeSet(date);
                    }
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (picker.listener != null) {
                        picker.listener.onDateTimeCancel();
                    }
                }
            });
            timeDialog.show();
        }
    }
}
