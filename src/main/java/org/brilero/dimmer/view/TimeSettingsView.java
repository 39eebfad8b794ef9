/*
 * Shows a labelled button holding a time of day in a horizontal row. Tapping the button opens a
 * dark radial time picker; choosing a time stores the hour and minute, tells the listener, then
 * rewrites the button text in the device's 12- or 24-hour style. The constructor reads the label
 * text from the layout attribute, and init applies it once the child views are bound.
 * setOnTimeChangedListener should be called before any tap, because it also supplies the fragment
 * manager the picker is shown with.
 */
package org.brilero.dimmer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.brilero.dimmer.R;

@EViewGroup(R.layout.time_settings_layout)
public class TimeSettingsView extends LinearLayout {

    private int hour;
    private int minute;
    private FragmentManager fragmentManager;
    private Context context;
    private String title;
    public interface OnTimeChangedListener {
        public void onTimeChanged(int hour, int minute);
    }

    /**
     * The default listener does nothing, so a time can be picked before any listener is set
     * without a null check.
     */
    private OnTimeChangedListener onTimeChangedListener = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(int hour, int minute) {

        }
    };

    @ViewById
    Button time;
    @ViewById
    TextView label;

    @Click(R.id.time)
    void onClick() {
        RadialTimePickerDialog rtpd = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minuteOfHour) {
                        hour = hourOfDay;
                        minute = minuteOfHour;
                        // The listener gets the new values before the button text is updated.
                        onTimeChangedListener.onTimeChanged(hour, minute);
                        setTime(hour, minute);

                    }
                }, hour, minute,
                DateFormat.is24HourFormat(context)
        );
        rtpd.setThemeDark(true);
        rtpd.setDoneText("Set");
        rtpd.show(fragmentManager,"");
    }

    @AfterViews
    void init() {
        label.setText(title);
    }

    public TimeSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
         int padding = context.getResources().getDimensionPixelSize(R.dimen.fourDP);
         setPadding(padding, 0, padding, 0);
        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeSettingsView);
        if (a != null) {
            // The title stays null if the layout gives no label attribute.
            title = a.getString(R.styleable.TimeSettingsView_label);
            a.recycle();
        }
        this.context = context;
    }

     public void setTime(int hour, int minute) {

        this.minute = minute;
        this.hour = hour;
        Calendar c = Calendar.getInstance();
        // Starting from epoch zero leaves only the hour and minute meaningful. For example, hour
        // 14 and minute 5 show as "14:05", or as "02:05 PM" on a 12-hour device.
        c.setTimeInMillis(0);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.HOUR_OF_DAY, hour);
        String format = "HH:mm";
        if (!DateFormat.is24HourFormat(getContext())) {
            format = "hh:mm a";
        }
        SimpleDateFormat df = new SimpleDateFormat(format);
        time.setText(df.format(new Date(c.getTimeInMillis())));

    }

    /**
     * The array needs at least two elements, hour first and minute second.
     */
    public void setTime(int [] time) {
        setTime(time[0], time[1]);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener, FragmentManager fragmentManager) {
        this.onTimeChangedListener = onTimeChangedListener;
        this.fragmentManager = fragmentManager;
    }

    /**
     * This returns the formatted button text, not the stored numbers.
     */
    public String getTime() {
       return time.getText().toString();
    }
}
