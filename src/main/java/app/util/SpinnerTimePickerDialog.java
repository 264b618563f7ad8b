/*
 * A TimePickerDialog that, on API 24 (Android 7.0) only, makes the picker honour a theme that asks
 * for spinner mode. Both constructors build the dialog normally and then call fixSpinnerMode with
 * the same time and 24-hour setting. That method reads the theme's timePickerMode through the
 * platform's internal styleable arrays by reflection. If spinner mode is requested while the
 * TimePicker holds a different delegate, it swaps in a TimePickerSpinnerDelegate built by
 * reflection. findField locates the private fields this needs.
 */
package app.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class SpinnerTimePickerDialog extends TimePickerDialog {
    public SpinnerTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        fixSpinnerMode(context, hourOfDay, minute, is24HourView);
    }

    public SpinnerTimePickerDialog(Context context, int themeResId, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
        fixSpinnerMode(context, hourOfDay, minute, is24HourView);
    }

    /**
     * Tries the exact field name first, then the first declared field of the given type. It
     * returns null when neither exists; the null then fails inside fixSpinnerMode's try block and
     * becomes a RuntimeException.
     */
    public static Field findField(Class<?> objectClass, Class<?> fieldClass, String expectedName) {
        try {
            Field f = objectClass.getDeclaredField(expectedName);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ignored) {}

        for (Field field : objectClass.getDeclaredFields()) {

            if (field.getType() == fieldClass) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    public final void fixSpinnerMode(Context context, int hourOfDay, int minute, boolean is24HourView)  {
        // On every other API level this returns at once and keeps the stock picker.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
            return;
        }

        try {
            Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
            Field timePickerStyleableField = styleableClass.getField("TimePicker");
            int[] timePickerStyle = (int[]) timePickerStyleableField.get(null);
            final TypedArray typedArray = context.obtainStyledAttributes(null, timePickerStyle, android.R.attr.timePickerStyle, 0);
            Field timePickerModeStyleableField = styleableClass.getField("TimePicker_timePickerMode");
            // 1 is the spinner value and also the default, so a theme that sets no mode is treated
            // as spinner.
            int modeSpinner = 1;
            int mode = typedArray.getInt(timePickerModeStyleableField.getInt(null), modeSpinner);
            // Recycled as soon as the mode is read, since the typed array is not used after this.
            typedArray.recycle();

            if (mode == modeSpinner)  {
                Field field = findField(TimePickerDialog.class, TimePicker.class, "mTimePicker");
                TimePicker timePicker = (TimePicker) field.get(this);
                Field delegateField = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
                Object delegate = delegateField.get(timePicker);
                Class<?> spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");

                // If the delegate is already a spinner delegate, nothing is replaced.
                if(delegate.getClass() != spinnerDelegateClass) {

                    delegateField.set(timePicker, null); // throw out the TimePickerClockDelegate!
                    timePicker.removeAllViews(); // remove the TimePickerClockDelegate views
                    Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    spinnerDelegateConstructor.setAccessible(true);

                    // Set up the TimePicker again, with the TimePickerSpinnerDelegate
                    delegate = spinnerDelegateConstructor.newInstance(timePicker, context, null, android.R.attr.timePickerStyle, 0);
                    delegateField.set(timePicker, delegate);
                    // The new delegate starts with its own state, so the 24-hour setting, the time
                    // and the dialog's change listener are all applied again.
                    timePicker.setIs24HourView(is24HourView);
                    timePicker.setCurrentHour(hourOfDay);
                    timePicker.setCurrentMinute(minute);
                    timePicker.setOnTimeChangedListener(this);
                }
            }
        } catch (Exception e) {
            // Any reflection failure, including a missing class or field, surfaces as a
            // RuntimeException thrown from the constructor.
            throw new RuntimeException(e);
        }
    }
}
