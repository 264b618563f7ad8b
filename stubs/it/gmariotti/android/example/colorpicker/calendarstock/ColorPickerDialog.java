// Stands in for ColorPickerDialog of the gmariotti colour picker (it.gmariotti.android.example.colorpicker,
// not served by any registry here): a dialog of colour swatches that reports the chosen colour and closes.
// Written from the app's callers.
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment {

    private ColorPickerSwatch.OnColorSelectedListener listener;

    /** size: 1 = large swatches (tablets), 2 = small. */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        float density = activity.getResources().getDisplayMetrics().density;
        int swatchSize = (int) ((args.getInt("size") == 1 ? 64 : 48) * density);
        int margin = (int) (4 * density);
        int selectedColor = args.getInt("selected_color");

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(args.getInt("columns"));
        int padding = (int) (16 * density);
        grid.setPadding(padding, padding, padding, padding);

        // A null colour array throws here, while the library's dialog shows a progress bar until
        // colours are given.
        for (int color : args.getIntArray("colors")) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(activity, color, color == selectedColor,
                    new ColorPickerSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int chosen) {
                            // Only the listener set here learns the choice, while the library's
                            // dialog also tells a target fragment that implements the listener.
                            if (listener != null) listener.onColorSelected(chosen);
                            dismiss();
                        }
                    });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        return new AlertDialog.Builder(activity)
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .create();
    }
}
