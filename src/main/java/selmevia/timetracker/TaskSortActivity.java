package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mobeta.android.dslv.DragSortListView;

import com.mobeta.android.dslv.DragSortController;
import app.util.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskSortActivity extends AppCompatActivity {
    public TextView emptyView;
    public SortAdapter adapter;
    public DragSortListView listView;
    public Context context = this;

    public View placeholder;
    public List<Task> tasks = new ArrayList<>();
    public boolean dragging = false;
    public int floatBackgroundColor = Color.parseColor("#55cccccc");
    public boolean changed = false;
    public int projectId = 0;

    /**
     * Reads the "projectIdpk" extra, where -1 means the extra is absent. In that case onCreate
     * finishes the activity.
     */
    private boolean loadProjectId() {
        Intent intent = getIntent();
        if (intent != null) {
            projectId = intent.getIntExtra("projectIdpk", -1);
            if (projectId != -1) {
                return true;
            }
        }

        return false;
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.sort_task));
    }

    private void loadTasks() {
        if (context == null)
            return;
        DBHelperTask dbHelper = null;
        try {
            dbHelper = new DBHelperTask(context);
            // Reassigns tasks. SortAdapter reads this field, so the new list shows after
            // notifyDataSetChanged.
            tasks = dbHelper.getTasksByProjectIds(projectId + "");

        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupDragSort() {
        if (listView != null) {
            listView.setDragListener(new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    dragging = true;
                }
            });
            listView.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    dragging = false;
                    // A drop in place writes nothing. Reloading after reorderTask rebuilds the
                    // list in the new order.
                    if (from != to) {
                        try {
                            reorderTask(from, to);

                            loadTasks();

                        } catch (Exception e) {
                            Log.d("Timetracker", "Dragsort error:" + e.getMessage());
                            e.printStackTrace();

                        }
                    }
                }
            });

            listView.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int position) {
                }
            });

            DragSortController controller = new DragSortController(listView);
            controller.setDragHandleId(R.id.ivSort);
            controller.setRemoveEnabled(false);
            controller.setSortEnabled(true);
            controller.setDragInitMode(DragSortController.ON_DRAG);
            controller.setBackgroundColor(floatBackgroundColor);
            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            listView.setDragEnabled(true);
        }
    }

    private void setupViews() {
        loadTasks();

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (DragSortListView) findViewById(R.id.lvTask);
        listView.setEmptyView(emptyView);
        adapter = new SortAdapter(this, R.layout.task_sort_list_row);
        listView.setAdapter(adapter);
        setupDragSort();
    }

    /**
     * Reorders by rewriting orderNum, the sort value, of the moved task and, where needed, the
     * rows after it. The arithmetic assumes tasks is in ascending orderNum order and that from
     * and to are list positions. Any exception is printed and leaves changed unset.
     */
    private void reorderTask(int from, int to) {
        if (context == null)
            return;
        // reorder
        DBHelperTask dbHelper = null;
        try {
            dbHelper = new DBHelperTask(context);

            Task movedTask = tasks.get(from);
            Task tempTask;
            if (from < to) {
                tempTask = tasks.get(to);

                if (to == tasks.size() - 1) {// If dragged to the current last position
                    // When dropped at the end, the moved task takes one past the last value, e.g.
                    // last 30 gives 31.
                    movedTask.orderNum = (int) tempTask.orderNum + 1;
                    dbHelper.update(movedTask);
                } else {// dragged to a middle position
                    tempTask = tasks.get(to + 1);
                    // Gap case: with target 20 and next 25, the moved task gets 21 and nothing
                    // else is written.
                    if (tasks.get(to).orderNum + 1 < tempTask.orderNum) {
                        // dragged to a position such that there is a gap
                        // between it and its next item.
                        // Just move the dragged item right after the target
                        // but before the next item.

                        movedTask.orderNum = (int) tasks.get(to).orderNum + 1;
                        dbHelper.update(movedTask);
                    } else {
                        // no gap between it and its next item.
                        // Therefore, the following items need to be moved forward
                        // so that the sort values stay spaced by gaps of 1

                        int order = 0;
                        // Move dragged item to right after the target
                        order = (int) tasks.get(to).orderNum + 1;
                        // No gap: with target 20 followed by 21 and 22, the moved task gets 21 and
                        // the rest become 22 and 23.
                        movedTask.orderNum = order;
                        dbHelper.update(movedTask);
                        // Move the rest of items by gaps of 1 so that
                        // their sort values won't overlap each other
                        for (int arrayIndex = to + 1; arrayIndex != tasks
                                .size(); arrayIndex++) {
                            tempTask = tasks.get(arrayIndex);
                            tempTask.orderNum = ++order;
                            dbHelper.update(tempTask);
                        }
                    }
                }
            } else {
                // Moving up: the moved task takes the target's value, and every row from the
                // target onward shifts by one. For example, with values 10, 11, 12, 13 and from 3,
                // to 1, the moved task gets 11 and the others get 12 and 13.
                tempTask = tasks.get(to);
                // from is not equal to to here (from > to)
                int order = 0;
                // Move dragged item to the target position
                movedTask.orderNum = (int) tasks.get(to).orderNum;
                dbHelper.update(movedTask);


                // Move the rest of items by gaps of 1 so that
                // their sort values won't overlap each other
                order = (int) tasks.get(to).orderNum + 1;
                for (int arrayIndex = to; arrayIndex != tasks.size(); arrayIndex++) {
                    tempTask = tasks.get(arrayIndex);
                    // The moved task keeps its new value. The counter still advances past it,
                    // leaving a gap that does not affect the order.
                    if (tempTask.taskKey != movedTask.taskKey) {
                        tempTask.orderNum = order;
                        dbHelper.update(tempTask);
                    }
                    order++;
                }

                Log.d("Timetracker", "From: " + from + ", TO: " + to);
            }
            // This is reached only when every update succeeded, and it marks the order as changed
            // for the caller.
            changed = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    public void refresh() {
        loadTasks();
    }

    // ViewHolder: To contain views of each row and only init once on row added
    public static class SortViewHolder {
        public TextView nameView;
        public ImageView handleView;

        public SortViewHolder(View base) {
            this.nameView = (TextView) base.findViewById(R.id.tvTaskName);
            this.handleView = (ImageView) base.findViewById(R.id.ivSort);
        }
    }

    // Task Adapter
    public class SortAdapter extends ArrayAdapter<Task> {
        public Context context;
        public int layoutId;

        public SortAdapter(Context context, int resource) {
            super(context, resource, tasks);
            this.context = context;
            layoutId = resource;
        }

        @Override
        public int getCount() {
            if (tasks == null) {
                return 0;
            }
            return tasks.size();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            SortViewHolder holder;
            if (row == null) {
                row = View.inflate(getContext(), layoutId, null);
                holder = new SortViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (SortViewHolder) row.getTag();
            }
            // Set data
            Task obj = tasks.get(position);
            holder.nameView.setText(obj.name);

            return row;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (loadProjectId()) {
            setupActionBar();
            initLayout();

        } else {
            finish();
        }
    }

    private void initLayout() {
        setContentView(R.layout.activity_sort_task);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only after a reorder was saved.
        if (changed) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Same result rule as the Back button.
                if (changed) {
                    setResult(RESULT_OK);
                }

                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
