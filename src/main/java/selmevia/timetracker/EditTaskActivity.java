/*
 * Opens the task editing screen for the task whose key arrives in the "idpk" extra. onCreate calls
 * loadTask, which reads the task and then that task's project. If the extra is missing, a lookup
 * gives null, or an exception is thrown, the activity finishes with RESULT_CANCELED and builds no
 * view. Otherwise initView sets the layout and the action bar, and the title depends on the mode
 * that loadTask set.
 */
package selmevia.timetracker;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.util.Project;
import app.util.Task;

public class EditTaskActivity extends AppCompatActivity {

    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

    /**
     * loadTask switches this to MODE_EDIT once a key is present. setupActionBar reads it, so
     * loadTask must run before initView.
     */
    public int mode = MODE_ADD;
    public Task task = null;
    public Project project = null;


    private void initView() {
        setContentView(R.layout.activity_task_edit);

        setupActionBar();
    }

    /**
     * The result is set to canceled first, so every early return leaves the caller with a canceled
     * result. -1 is the default that signals a missing extra.
     */
    private boolean loadTask() {
        boolean valid = false;
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent == null) return false;
        int taskIdPK = intent.getIntExtra("idpk", -1);
        if (taskIdPK == -1) return false;
        mode = MODE_EDIT;

        DBHelperTask dbHelperTask = null;

        try {
            dbHelperTask = new DBHelperTask(EditTaskActivity.this);
            task = dbHelperTask.getTask(taskIdPK);
            dbHelperTask.close();

            DBHelperProject dbHelperProject = null;
            try {
                dbHelperProject = new DBHelperProject(EditTaskActivity.this);
                // If getTask gives null, reading projectKey throws inside the try. The catch
                // prints the exception and the null check below returns false.
                project = dbHelperProject.getProject((int)task.projectKey);
            } finally {
                if (dbHelperProject != null) {
                    dbHelperProject.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelperTask != null) {
                dbHelperTask.close();
            }
        }

        // The load succeeds only when both the task and its project were found.
        if ((task == null) || (project == null)) return false;

        valid = true;
        return valid;
    }

    private void setupActionBar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mode == MODE_ADD) {
            setTitle(getString(R.string.add_task));
        } else {
            setTitle(getString(R.string.edit_task));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppUtils.setupActivity runs before the load, so it also applies to an activity that
        // finishes at once.
        AppUtils.setupActivity(this);

        boolean valid = loadTask();
        if (!valid) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        initView();

    }

    private void clearCache() {
    }

    private void clearState() {
    }

}
