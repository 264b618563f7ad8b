package selmevia.timetracker;

import android.view.View;

/**
 * Copies the picked deadline from source to target and shows it on valueButton, if one is given.
 */
public class DateTimeSetClickListener implements View.OnClickListener {
    public final DateTimeResetDialogListener outer;

    public DateTimeSetClickListener(DateTimeResetDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.target.deadlineNum = outer.source.deadlineNum;
        if (outer.valueButton != null) {
            String s = AppUtils.formatDateTime(outer.context, outer.target.deadlineNum);
            // 0 means not set, which is shown with the not-set text instead of a formatted date.
            if (outer.target.deadlineNum == 0)
                outer.valueButton.setText(outer.context.getString(R.string.not_set_2));
            else
                outer.valueButton.setText(s);
        }
        outer.dialog.dismiss();
    }
}
