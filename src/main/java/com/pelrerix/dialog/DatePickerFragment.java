/*
 * Date picker dialog in the device default light dialog theme with a custom title view: one text
 * view shows a fixed heading and the other a description built from the chosen date, formatted in
 * English.
 */
package com.pelrerix.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pelrerix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerFragment extends DatePickerDialog {

    private TextView txtTitle;
    private TextView txtDescription;

    public DatePickerFragment(Context context, OnDateSetListener callBack, int year, int month, int day) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog, callBack, year, month, day);
    }

    private void setCustomTitle() {
        // Instantiate layout
        LayoutInflater mInflater = getLayoutInflater();
        View dialogTitle = mInflater.inflate(R.layout.dialog_title, null);


        txtTitle = dialogTitle.findViewById(R.id.dialog_title_name);
        txtDescription = dialogTitle.findViewById(R.id.dialog_title_description);

        //sets a custom title view for the date picker dialog
        setCustomTitle(dialogTitle);
    }

    /**
     * Needs setCustomTitle to have run first; before that txtTitle and txtDescription are null and
     * this throws a NullPointerException.
     */
    private void updateTitle(int year, int month, int day) {

        txtTitle.setText(getContext().getResources().getString(R.string.date_picker_title));

        // The month is zero-based, as in DatePicker callbacks, so month 0 is January.
        Calendar calendar = new GregorianCalendar(year, month, day);

        SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy",
                Locale.ENGLISH);

        String dateForrmated = formatter.format(calendar.getTime());
        // The description resource serves as a format string and gets the date text as its single
        // argument, with the month abbreviation fixed to English by Locale.ENGLISH whatever the
        // device language.
        txtDescription.setText(String.format(getContext().getResources().getString(R.string.date_picker_title_description), dateForrmated));


    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
    }

    @Override
    public void updateDate(int year, int month, int day) {
        super.updateDate(year, month, day);

    }
}
