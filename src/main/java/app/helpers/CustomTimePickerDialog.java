package app.helpers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * 24-hour picker that allows whole hours only.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    /**
     * Set before the minute is reset to 0, so the change this triggers is ignored.
     */
    boolean ignoreNextChange = false;

    /**
     * Constructs a new 24-hour time picker dialog.
     *
     * @param context   Parent.
     * @param onTimeSet Callback to invoke when the time is set.
     * @param hour      The initial hour.
     * @param minute    The initial minute.
     */
    public CustomTimePickerDialog(Context context, OnTimeSetListener onTimeSet, int hour, int minute) {
        super(context, onTimeSet, hour, minute, true);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay,
                              int minute) {
        if (ignoreNextChange) {
            ignoreNextChange = false;
            return;
        }
        ignoreNextChange = minute != 0;
        // A non-zero minute snaps back to 0. This call then fires onTimeChanged once more, and
        // that second call only consumes the flag.
        view.setCurrentMinute(0);
    }
}
