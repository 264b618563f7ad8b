/*
 * A button that adds no behaviour to AppCompatButton; its three constructors pass their arguments
 * straight through, so it can be built in code or inflated from layouts.
 */
package selmevia.timetracker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

public class TrackButton extends AppCompatButton {
    public TrackButton(@NonNull Context context) {
        super(context);
    }

    public TrackButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
