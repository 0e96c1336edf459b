/*
 * Shows a date picker that cannot go past today, opening on a preset date or twenty years before
 * today, and reports the chosen day to a DateSelectionListener. Call setListener before the dialog
 * is shown, since onDateSet calls it unconditionally.
 */
package com.talbevan.meet4u;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class BirthDatePickerFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Date selectedDate;
    private DateSelectionListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year;
        int month;
        int day;
        if (selectedDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            final Calendar c = Calendar.getInstance();
            // Opens on the same month and day twenty years back, e.g. today minus 20 years.
            year = c.get(Calendar.YEAR) - 20;
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setMaxDate exists only from Honeycomb on; older devices get no upper limit.
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        return picker;
    }

    public void setListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Only the date fields are set, so the resulting Date keeps the current time of day.
        c.set(year, month, day);
        listener.onDateSelected(c.getTime());
    }
}
