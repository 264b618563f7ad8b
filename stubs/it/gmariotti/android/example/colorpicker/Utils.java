// Stands in for the Utils class of the gmariotti colour picker (it.gmariotti.android.example.colorpicker,
// not served by any registry here). Written from the app's callers.
package it.gmariotti.android.example.colorpicker;

import android.content.Context;
import android.graphics.Color;

import app.util.ColorUtils2;
import selmevia.timetracker.R;

public class Utils {

    /** Large and extra-large screens; the app's ColorUtils2 already tells this. */
    public static boolean isTablet(Context context) {
        return ColorUtils2.isLargeScreen(context);
    }

    public static class ColorUtils {

        /** The picker's colours, from R.array.default_color_choice_values ("#RRGGBB" strings). */
        public static int[] colorChoice(Context context) {
            String[] values = context.getResources().getStringArray(R.array.default_color_choice_values);
            int[] colors = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                colors[i] = Color.parseColor(values[i]);
            }
            return colors;
        }
    }
}
