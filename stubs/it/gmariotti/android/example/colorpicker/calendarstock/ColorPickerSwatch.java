// Stands in for ColorPickerSwatch of the gmariotti colour picker (it.gmariotti.android.example.colorpicker,
// not served by any registry here): one round colour swatch that reports its colour when tapped.
// Written from the app's callers.
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final boolean checked;
    private final OnColorSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.checked = checked;
        this.listener = listener;
        setOnClickListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            // The current colour gets a centre dot that contrasts with it.
            int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            paint.setColor(brightness < 128 ? Color.WHITE : Color.BLACK);
            canvas.drawCircle(cx, cy, radius / 3f, paint);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onColorSelected(color);
    }
}
