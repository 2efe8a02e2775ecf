/*
 * DialogFragment that shows a 24-hour CustomTimePickerDialog and, when the user picks a new hour,
 * passes it to a target object through reflection. init must be called first with the target, the
 * starting hour and minute, and the label to update.
 */
package app.helpers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.TimePicker;

import it.emr.arpa.meteo.App;

import java.lang.reflect.Method;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    private Object target;
    private int hour;
    private int minute;
    private TextView timeLabel;

    public void init(Object o, int h, int m, TextView t){
        this.target = o;
        this.hour = h;
        this.minute = m;
        this.timeLabel = t;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //use current time as default
        Calendar calendar = Calendar.getInstance();

        // 100 for both hour and minute means no time was preset, so the current time is used
        // instead.
        if(this.hour == 100 && this.minute == 100){
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }

        return new CustomTimePickerDialog(getActivity(), this, this.hour, this.minute);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        //only react when the hour changes
        if(hourOfDay != this.hour){
            this.hour = hourOfDay;
            this.minute = minute;
            String hour_str;
            // Pads the hour to two digits, so 7 becomes "07" and the label reads "h 07 : 00".
            if(hourOfDay < 10)
                hour_str = "0"+hourOfDay;
            else
                hour_str = ""+hourOfDay;

            // Calls public sendDateToController(String) on the target, then updates the label,
            // then calls render(). If a method is missing or throws, that step is silently
            // skipped.
            try {
                Method method = this.target.getClass().getMethod("sendDateToController",String.class);
                method.invoke(this.target,hour_str);
                App.log("[timepicker] called "+this.target.getClass().getName()+".sendDateToController");
            } catch (Exception e) {}

            this.timeLabel.setText("h "+hour_str+" : 00");

            try {
                Method method = this.target.getClass().getMethod("render");
                method.invoke(this.target);
                App.log("[timepicker] called "+this.target.getClass().getName()+".render");
            } catch (Exception e) {}
        }
    }
}
