/*
 * Closes the duration dialog without touching the entry; DurationShowListener attaches it to the
 * dialog's negative button.
 */
package selmevia.timetracker;

import android.view.View;

public class DurationCancelListener implements View.OnClickListener
{
    public final DurationShowListener showListener;

    public DurationCancelListener(DurationShowListener showListener)
    {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view)
    {
        showListener.dialog.dismiss();
    }
}
