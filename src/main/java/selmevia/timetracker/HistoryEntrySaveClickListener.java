/*
 * Builds a history entry from the dialog's range, note and task keys and stores it through
 * DBHelperHistory, closing the helper in finally even if addEntry throws. It then has the project
 * and task recompute their total time, dismisses the dialog and refreshes the main activity's
 * project and history tabs.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.HistoryEntry;

public class HistoryEntrySaveClickListener implements View.OnClickListener {
    public final HistoryEntryDialogListener outer;

    public HistoryEntrySaveClickListener(HistoryEntryDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        HistoryEntry entry = new HistoryEntry(0);
        // The range's start and end become the entry's start and end.
        entry.startTime = outer.range.startMillis;
        entry.endTime = outer.range.endMillis;
        // The note is trimmed, so a note of only spaces is stored as an empty string.
        entry.note = outer.noteInput.getText().toString().trim();
        entry.projectKey = outer.task.projectKey;  //project key
        entry.taskKey = outer.task.taskKey;      //task key

        DBHelperHistory dbHelper = null;
        try {
            dbHelper = new DBHelperHistory(outer.context);
            dbHelper.addEntry(entry);
        } finally {
            if (dbHelper != null)
                dbHelper.close();
        }

        // Totals are recomputed after the insert so they include the new entry.
        if (outer.project != null) {
            outer.project.updateTotalTime(outer.context);
        }
        if (outer.task != null) {
            outer.task.updateTotalTime(outer.context);
        }

        outer.dialog.dismiss();
        if (App.mainActivity != null) {
            App.mainActivity.refreshProjectTab();
            App.mainActivity.refreshHistoryTab();
        }
    }
}
