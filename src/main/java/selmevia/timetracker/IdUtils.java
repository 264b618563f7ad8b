package selmevia.timetracker;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

public class IdUtils {
    /**
     * The goal text and progress of a search row are drawn as on the project tab.
     */
    public static void updateGoalText(Context context, TextView goalText, ProgressBar progressBar, Project project, Task task, HistoryEntry entry) {
        ProjectFragment.updateGoalText(context, goalText, progressBar, project, task, entry);
    }
}
