/*
 * Lets the user reorder unarchived projects by dragging rows of a DragSortListView. initViews
 * loads the projects, binds the adapter and sets up the drag controller. On each drop, reorder
 * writes new orderNum values through DBHelperProject and loadProjects reads the list back.
 * resultChanged records that a reorder completed, so leaving by back or home returns RESULT_OK to
 * the caller.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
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

import app.util.Project;

import java.util.ArrayList;
import java.util.List;

public class ProjectSortActivity extends AppCompatActivity {

    public Context context = this;
    public View contentView;

    public List<Project> projects = new ArrayList<>();
    public ProjectAdapter adapter;
    public DragSortListView listView;
    public TextView emptyView;
    public boolean dragging = false;
    /**
     * ARGB colour with alpha 0x55, used as the background of the floating row while it is dragged.
     */
    public int highlightColor = Color.parseColor("#55cccccc");

    public boolean resultChanged = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();
        setupLayout();

    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.sort_project));
    }

    private void setupLayout() {
        setContentView(R.layout.activity_sort_project);
        initViews();
    }

    private void loadProjects() {
        if (context == null)
            return;

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);
            // Replaces the list object; the adapter reads this field rather than the list it was
            // built with, so notifying it is enough.
            projects = dbHelperProject.getProjectsByArchived(false);
        } finally {
            if (dbHelperProject != null) dbHelperProject.close();
        }

        // adapter is still null on the first call from initViews, because the adapter is created
        // after loading.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void setupDragSort() {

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

                    // Dropping a row back in its own place writes nothing; reorder catches its own
                    // errors, so the reload still runs.
                    if (from != to) {
                        try {
                            // Note: from/to 0 based
                            reorder(from, to);
                            // Reload so list positions match the stored orderNum values before
                            // the next drag.
                            loadProjects();
                        } catch (Exception ex) {
                            Log.d("Timetracker", "Dragsort error:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            });

            listView.setRemoveListener(new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // items are not removed here
                }
            });

            // Drags start only from the ivSort handle of a row, and removal is off; the controller
            // serves as both float-view manager and touch listener.
            com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(listView);
            controller.setDragHandleId(R.id.ivSort);
            controller.setRemoveEnabled(false);
            controller.setSortEnabled(true);
            controller.setDragInitMode(com.mobeta.android.dslv.DragSortController.ON_DRAG);
            controller.setBackgroundColor(highlightColor);
            listView.setFloatViewManager(controller);
            listView.setOnTouchListener(controller);
            listView.setDragEnabled(true);
        }
    }

    public final void initViews() {
        // Loading first means the adapter is created over the loaded list.
        loadProjects();

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (DragSortListView) findViewById(R.id.lvProject);
        listView.setEmptyView(emptyView);
        adapter = new ProjectAdapter(this, R.layout.project_sort_list_row);
        listView.setAdapter(adapter);

        setupDragSort();
    }

    public void reload() {
        loadProjects();
    }

    /**
     * The new order is written only as orderNum values. Moving down puts source just after
     * dest; moving up gives source dest's value and shifts the rest.
     */
    public final void reorder(int from, int to) {
        if (context == null)
            return;

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);

            // from and to index projects as last loaded, matching the rows the user saw while
            // dragging.
            Project sourcePrj = projects.get(from);
            Project destPrj = projects.get(to);

            if (from < to) {
                // Moving down onto the last row gives the source dest+1; with orderNums 1,2,3,
                // dragging index 0 to 2 sets it to 4, so the order becomes 2,3,4.
                if (to == projects.size() - 1) {
                    sourcePrj.orderNum = (int) destPrj.orderNum + 1;
                    dbHelperProject.updateProject(sourcePrj);
                } else {
                    Project nextPrj = projects.get(to + 1);
                    // If a gap follows dest, only the source changes: dest 2 and next 5 give the
                    // source 3.
                    if (destPrj.orderNum + 1 < nextPrj.orderNum) {
                        sourcePrj.orderNum = (int) destPrj.orderNum + 1;
                        dbHelperProject.updateProject(sourcePrj);
                    } else {
                        // With no gap, the source takes dest+1 and rows from dest+1 onward are
                        // renumbered upward; orders 1,2,3,4 with index 0 dropped on 1 give B 2, A
                        // 3, C 4, D 5.
                        int order = (int) destPrj.orderNum + 1;
                        sourcePrj.orderNum = order;
                        dbHelperProject.updateProject(sourcePrj);

                        for (int i = to + 1; i != projects.size(); i++) {
                            order++;
                            Project p = projects.get(i);
                            p.orderNum = order;
                            dbHelperProject.updateProject(p);
                        }
                    }
                }

            } else {
                // Moving up, the source takes dest's value and rows from dest onward, except the
                // source, get the following values; with 1,2,3,4 and index 3 dropped on 1, the
                // result is A 1, D 2, B 3, C 4.
                int order = (int) destPrj.orderNum;
                sourcePrj.orderNum = order;
                dbHelperProject.updateProject(sourcePrj);

                for (int i = to; i != projects.size(); i++) {
                    order++;
                    Project p = projects.get(i);
                    if (p.projectKey != sourcePrj.projectKey) {
                        p.orderNum = order;
                        dbHelperProject.updateProject(p);
                    }
                }
                Log.d("Timetracker", "From: " + from + ", TO: " + to);
            }

            // Reached only when every update succeeded; an exception skips it, so a failed reorder
            // alone does not set RESULT_OK.
            resultChanged = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close has its own try so that a failure there is logged and not thrown into the
            // drop listener.
            try {
                if (dbHelperProject != null) dbHelperProject.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class ProjectAdapter extends ArrayAdapter<Project> {

        public Context context;
        public int layoutId;

        public ProjectAdapter(Context context, int layoutId) {
            super(context, layoutId, projects);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            if (projects == null)
                return 0;
            else
                return projects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RowHolder holder = null;

            // Each newly inflated row gets one RowHolder kept in its tag, and recycled rows reuse
            // it to avoid repeated findViewById calls.
            if (row == null) {
                row = View.inflate(getContext(), layoutId, null);

                holder = new RowHolder(row);
                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            // Only the name is bound; the drag handle comes from the row layout.
            Project project = projects.get(position);
            holder.nameView.setText(project.name);

            return row;
        }
    }

    public static class RowHolder {

        public TextView nameView;
        public ImageView sortHandle;

        public RowHolder(View row) {

            nameView = row.findViewById(R.id.tvProjectName);
            sortHandle = row.findViewById(R.id.ivSort);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {

        switch (mi.getItemId()) {
            case android.R.id.home:
                // Without a reorder, no result is set and the caller gets the default cancelled
                // result.
                if (resultChanged) {
                    setResult(Activity.RESULT_OK);
                }
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(mi);
    }

    @Override
    public void onBackPressed() {

        if (resultChanged) {
            setResult(Activity.RESULT_OK);
        }

        super.onBackPressed();

        this.finish();
    }
}
