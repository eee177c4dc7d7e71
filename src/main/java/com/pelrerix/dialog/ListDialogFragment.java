/*
 * Lists times from a start to an end time at a fixed step in a single-choice dialog and hands the
 * picked time to a callback. The constructor parses the default time before building the list,
 * since building compares each item against it to choose the preselected row.
 */
package com.pelrerix.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.pelrerix.R;
import com.pelrerix.callback.KACallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ListDialogFragment extends AlertDialog.Builder {

    private final int minHour;
    private final int maxHour;
    private final int minMinute;
    private final int maxMinute;
    private final int timeInterval;
    private final boolean is24HoursFormat;
    private final KACallback kaCallback;
    /**
     * Minutes since midnight; stays 0 when no default is given, so a list starting at 00:00
     * preselects its first row.
     */
    private int defaultTime;
    private String[] listItems;
    private int defSelectionIndex = -1;

    public ListDialogFragment(Context context, final int minHour, final int minMinute, final int maxHour, final int maxMinute, final int timeInterval,
                              final String defaultTimeString, final boolean is24HoursFormat, final KACallback kaCallback) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        this.kaCallback = kaCallback;
        this.minHour = minHour;
        this.maxHour = maxHour;
        this.minMinute = minMinute;
        this.maxMinute = maxMinute;
        this.timeInterval = timeInterval;
        this.is24HoursFormat = is24HoursFormat;
        final String title = context.getResources().getString(R.string.time_dialog_title);
        setTitle(title);
        calculateDefaultTime(defaultTimeString);
        calculateListItems();
    }

    // On selecting an option this method will be called
    private void onItemSelected(final DialogInterface dialog, final int position) {
        //calling back with the selected time, then closing the dialog
        String value;
        if (!is24HoursFormat)
            try {
                value = listItems[position];
                SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                // Turns the shown label back into 24-hour text, e.g. "02:30 PM" becomes "14:30:00"
                // in an English locale; in 24-hour mode a label such as "14:30" is passed as is,
                // so the two modes call back in different formats.
                value = _24HourSDF.format(_12HourSDF.parse(value));
            } catch (Exception e) {
                // A parse failure still calls back, with a null value.
                value = null;
                e.printStackTrace();
            }
        else
            value = listItems[position];
        kaCallback.onItemClick(null, value);
        dialog.dismiss();
    }

    private void calculateDefaultTime(final String defaultTime) {
        if (defaultTime != null && !defaultTime.isEmpty()) {
            final String timeArray[] = defaultTime.split(":");
            // Only the first two parts count, so "09:30" and "09:30:00" both give 9*60+30 = 570; a
            // string with no colon or with non-digits throws out of the constructor.
            this.defaultTime = Integer.parseInt(timeArray[0]) * 60 + Integer.parseInt(timeArray[1]);
        }
    }

    private void calculateListItems() {
        try {
            //calculating all showing items
            int min = minMinute;
            final int totalMin = Math.abs(maxHour * 60 + maxMinute) - Math.abs(minHour * 60 + minMinute);
            // the remainder that does not fill a whole interval shifts the first item
            if (totalMin % timeInterval != 0) {
                // Pushes the leftover minutes onto the first item so the last one lands on the end
                // time: 9:00 to 10:00 every 25 minutes gives 60 minutes, remainder 10, items 9:10,
                // 9:35, 10:00.
                min = min + totalMin % timeInterval;
            }

            // A zero timeInterval has already thrown at the remainder check; a negative count,
            // from an end before the start, throws here; both are caught below and leave listItems
            // null.
            final int itemCount = (totalMin / timeInterval) + 1;
            listItems = new String[itemCount];

            final Calendar cal = Calendar.getInstance();
            for (int i = 0; i < itemCount; i++) {
                final int _itemMin = min + (timeInterval * i);
                final int _hour = minHour;
                final int _itemTime = _hour * 60 + _itemMin;
                cal.set(Calendar.HOUR_OF_DAY, _hour);
                // The hour stays at minHour and minutes past 59 roll into later hours, as Calendar
                // is lenient by default, so 9:00 plus 90 minutes shows 10:30.
                cal.set(Calendar.MINUTE, _itemMin);
                SimpleDateFormat sdf;
                if (is24HoursFormat)
                    sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                else
                    sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

                listItems[i] = sdf.format(cal.getTime());
                if (defaultTime == _itemTime) {
                    defSelectionIndex = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public AlertDialog create() {
        setSingleChoiceItems(listItems, defSelectionIndex, (dialog, which) -> onItemSelected(dialog, which));
        setCancelable(true);
        final AlertDialog dialog = super.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
