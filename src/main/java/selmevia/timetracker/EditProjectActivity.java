/*
 * Screen that either creates a new project or shows and edits a stored one, covering its name,
 * colour, notes, tags, total time and task list. onCreate reads the project key from the launching
 * intent and, from it, builds an empty project in add mode or loads the project and its tasks from
 * the database. It then binds the views and applies view or edit state. Text watchers, the colour
 * picker and chip removal write straight into the shared project object and set dirty, and back,
 * home, the save menu item and the fab turn that object into an insert or update through
 * saveProject. Static helpers delete, archive and unarchive projects and check the free task
 * limit, and an EventBus subscription reloads the tasks when a task-update message arrives.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import ads.AdConfig;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.util.AppPreferences;
import app.util.Project;
import app.util.Task;
import it.gmariotti.android.example.colorpicker.Utils;
import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog;
import it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditProjectActivity extends BaseActivity {

    public static final int MODE_ADD = 0; // adding a new project
    public static final int MODE_EDIT = 1; // editing an existing project
    public static final int REQUEST_UPGRADE = 2; // request code of the upgrade screen

    public TextView projectNameView;
    public FloatingActionButton fab;
    public EditText descriptionView;
    public Button addTaskButton;
    public TextView totalTimeView;
    public TaskFragment taskFragment;

    public EditText tagInput;
    public ChipGroup tagGroup;
    /**
     * Tags in chip order; addTag and loadTags keep out duplicates, and buildTagString mirrors the
     * list into project.tagLine.
     */
    public ArrayList<String> tags = new ArrayList<>();

    public ImageView iconView;
    public ImageView colorPickerView;

    /**
     * Switches from MODE_ADD to MODE_EDIT once a new project has been inserted through the
     * add-task button, so later saves update instead of inserting again.
     */
    public int mode = MODE_ADD;
    /**
     * The one project object every listener writes into; saveProject persists it as it stands.
     */
    public Project project = null;
    public TextView archivedMessageView;
    public MenuItem editMenuItem;
    /**
     * True while the inputs are enabled; chip close icons and the fab check it before changing
     * anything.
     */
    public boolean editing = false;
    /**
     * Set by any edit of name, notes, colour or tags and cleared by a successful save; back and
     * home skip saving while it is false.
     */
    public boolean dirty = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_project_edit);

        // A false result means there is no key in the intent, or the stored project could not be
        // loaded, so the screen closes with a cancelled result.
        if (loadProjectFromIntent()) {
            initViews();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_project, menu);
        editMenuItem = menu.findItem(R.id.action_edit_project);
        // The menu can be created after initViews has already set the edit state, so the edit
        // item's visibility is applied here as well as in setEditMode.
        updateMenuItemVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and back behave alike: pending tag text is committed first, then the screen closes
        // at once when nothing changed, or only after a save succeeds. A blank name makes
        // saveProject fail, so the screen stays open with the error shown.
        if (id == android.R.id.home) {
            commitTagInput();
            if (!dirty) {
                finish();
            } else {
                if (saveProject())
                    finish();
            }

        } else if (id == R.id.action_edit_project) {
            setEditMode(true);
        } else if (id == R.id.action_save_project) {
            commitTagInput();
            if (saveProject())
                finish();
        } else if (id == R.id.action_remove_project) {
            confirmDeleteProject();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        commitTagInput();
        if (!dirty) {
            finish();
        } else {
            if (saveProject())
                finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        AppUtils.hideKeyboard(this, projectNameView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the upgrade screen opened by openUpgrade reloads the
        // preferences.
        if (requestCode == REQUEST_UPGRADE && resultCode == RESULT_OK) {
            AppPreferences prefs = AppPreferences.getInstance(this);
            prefs.loadAll();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts from onStart to onStop, so task-update events are handled only
        // while the screen is visible.
        registerEventBus();
    }

    @Override
    public void onStop() {
        Log.d("Timetracker", "*** onStop");
        unregisterEventBus();
        super.onStop();
    }

    // -------- Public --------

    public void refreshTaskFragment() {
        // The fragment is null until showTaskFragment has run for a loaded project.
        if (taskFragment != null)
            taskFragment.refresh();
    }

    // -------- Private --------
    private void initViews() {
        // Views are bound before the task fragment, total time and archive message are shown,
        // because those steps write into the bound views; setEditMode comes last so it can enable
        // or disable every input.
        updateActionBar();
        bindViews();

        showTaskFragment();
        showTotalTime();
        showArchivedMessage();

        setEditMode(editing);
    }

    // -------- EventBus --------

    public final void registerEventBus() {
        try {
            // EventBus throws when the same subscriber is registered twice; the exception is
            // logged and the existing registration stays.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unregisterEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateActionBar() {
        // toolbar title and close icon
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (mode == MODE_ADD) {
            this.setTitle(getString(R.string.add_project));
        } else {
            this.setTitle(getString(R.string.edit_project));
            // Archived means archivedNum above 0, the same test as isArchived.
            if (project != null && project.archivedNum > 0) {
                this.setTitle(getString(R.string.edit_project) + " (" + getString(R.string.arhived) + ")");
            }
        }
    }

    private void loadBannerAd() {
        // The purchase flags decide only when hasAdFreeAccess returns true; when it returns false
        // buyFullApp becomes true and the ad layout is hidden.
        boolean buyFullApp = AppPreferences.buyFullApp == true || AppPreferences.buyRemoveAd == true ? true : false;
        buyFullApp = AppUtils.hasAdFreeAccess(this) == true ? buyFullApp : true;

        if (AdConfig.adFree || buyFullApp) {
            hideAdLayout(R.id.adRelativeLayout);

        } else {
            // The banner loads only from the first callback given to checkConsent; the second
            // callback does nothing.
            checkConsent(this, new Runnable() {
                @Override
                public void run() {
                    loadAds(EditProjectActivity.this, R.id.adRelativeLayout, AdFormat.BANNER, null);
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            }, null, true, true);
        }
    }

    private boolean loadProjectFromIntent() {
        // The result starts as cancelled, so leaving before any save reports no change;
        // saveProject and deleteProjectAndFinish switch it to RESULT_OK.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        if (intent != null) {
            // An "idpk" of -999 opens add mode, a missing extra gives -1 and fails, and any other
            // value is looked up as a stored project key.
            int projectKey = intent.getIntExtra("idpk", -1);
            editing = intent.getBooleanExtra("edit", false);

            if (projectKey == -999) {
                hideAdLayout(R.id.adRelativeLayout);
                mode = MODE_ADD;
                project = new Project();

                // A new project always starts editable, whatever the "edit" extra said.
                editing = true;
                return true;
            } else if (projectKey != -1) {
                // Ads are loaded only when a stored project opens read-only; setEditMode hides the
                // ad layout in edit mode.
                if(!editing) {
                    loadBannerAd();
                }
                mode = MODE_EDIT;

                // If getProject returns null, assigning tasks throws; the catch logs it and
                // project stays null, so the method returns false and the screen closes.
                try {
                    DBHelperProject dbHelperProject = null;
                    try {
                        dbHelperProject = new DBHelperProject(this);
                        project = dbHelperProject.getProject(projectKey);
                    } finally {
                        if (dbHelperProject != null)
                            dbHelperProject.close();
                    }

                    DBHelperTask dbHelperTask = null;
                    try {
                        dbHelperTask = new DBHelperTask(this);
                        ArrayList<Task> tasks = dbHelperTask.getTasksByProjectId(projectKey);
                        project.tasks = tasks;
                    } finally {
                        if (dbHelperTask != null)
                            dbHelperTask.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (project != null)
                    return true;
            }
        }

        return false;
    }

    private void bindViews() {
        projectNameView = (TextView) findViewById(R.id.txtProjectName);
        totalTimeView = (TextView) findViewById(R.id.tvTotalTime);
        iconView = (ImageView) findViewById(R.id.btnIcon);
        colorPickerView = (ImageView) findViewById(R.id.ivColorPicker);
        descriptionView = (EditText) findViewById(R.id.txtDescription);
        tagInput = (EditText) findViewById(R.id.txtTag);
        addTaskButton = (Button) findViewById(R.id.btnAddTask);
        tagGroup = (ChipGroup) findViewById(R.id.chipGroup);
        fab = (FloatingActionButton) findViewById(R.id.fabSaveProject);

        // Archived projects cannot gain tasks, so their add button is removed from the layout;
        // setEditMode enables it later without making it visible again.
        if (isArchived()) {
            addTaskButton.setVisibility(View.GONE);
        } else {
            addTaskButton.setVisibility(View.VISIBLE);
        }

        // The stored name and notes are filled in before the text watchers below are attached, so
        // loading them does not set dirty.
        if (mode == MODE_EDIT) {
            projectNameView.setText(project.name);
            descriptionView.setText(project.notes);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Timetracker", "*** press fab");
                // In add mode the fab does nothing; setEditMode hides it there, and a new project
                // is saved through the menu, back or the add-task button.
                if (mode == MODE_EDIT) {
                    if (!editing) {
                        return;
                    }

                    commitTagInput();

                    if (dirty == false) {
                        finish();
                    } else {
                        if (saveProject())
                            finish();
                    }
                }
            }
        });

        projectNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                updateAddTaskButton();
            }
        });
        // Re-checks the add-task button on every keystroke, so in add mode it turns on as soon as
        // the name holds a non-blank character.
        projectNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAddTaskButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The picker opens with entry 9 of the default colour array pre-selected; the one-element
        // array lets the anonymous listener read the value.
        final int[] colors = {Color.parseColor(getResources().getStringArray(R.array.default_color_choice_values)[9])};
        colorPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is given the app's colour choices, the pre-selected colour, 5
                // columns, and 1 on tablets or 2 otherwise as its last argument.
                ColorPickerDialog d = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                        Utils.ColorUtils.colorChoice(EditProjectActivity.this),
                        colors[0],
                        5,
                        Utils.isTablet(EditProjectActivity.this) ? 1 : 2);

                d.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        if (project != null) {
                            // The chosen colour is stored as its decimal int text; for example,
                            // the int -16776961 becomes the string "-16776961", which
                            // updateNameColor parses back.
                            project.colour = "" + color;
                        }
                        updateNameColor();
                        dirty = true;
                    }
                });

                d.show(getFragmentManager(), "color");
            }
        });

        projectNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (project != null) {
                    // The name is stored trimmed, so "  Work " is saved as "Work"; any edit marks
                    // the screen dirty, even one that changes only spaces.
                    project.name = projectNameView.getText().toString().trim();
                    dirty = true;
                }
            }
        });
        descriptionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (project != null) {
                    project.notes = descriptionView.getText().toString().trim();
                    dirty = true;
                }
            }
        });

        addTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check Task limit
                boolean res = isWithinTaskLimit(EditProjectActivity.this, project.projectKey);
                // A project over the limit is blocked only while the full app has not been bought.
                if (res == false && AppPreferences.buyFullApp == false) {
                    showTaskLimitDialog();
                    return;
                }

                // In add mode a blank name blocks the click. updateAddTaskButton keeps the button
                // disabled until a name is typed.
                if (TextUtils.isEmpty(projectNameView.getText().toString().trim()) && mode == MODE_ADD) {
                    updateAddTaskButton();
                    projectNameView.requestFocus();
                    return;
                }

                // A new project must exist in the database before tasks can reference it, so it is
                // inserted here and the task list is pointed at its new key.
                if (mode == MODE_ADD) {
                    saveProject();
                    // When the key still equals -999 the fragment is not pointed at it and the
                    // tasks are not reloaded.
                    if (project != null && project.projectKey != -999) {
                        taskFragment.setProjectId(project.projectKey);

                        reloadTasks();
                    }

                    // The project now has a row, so the next saveProject updates it instead of
                    // inserting a second copy.
                    mode = MODE_EDIT;
                }

                AppUtils.openAddTaskInEditor(EditProjectActivity.this, project.projectKey);
            }
        });

        // Tag binding comes after the other listeners; updateNameColor needs project.colour, and
        // focusProjectName only has an effect in add mode.
        bindTagInput();

        updateNameColor();

        focusProjectName();
    }

    /**
     * Rebuilds every chip from tags; the chips are collected before any is removed, so removing
     * them does not shift the indexes being walked, and child views that are not chips stay in the
     * group.
     */
    public final void redrawTags() {
        for (final String tag : tags) {
            Log.d("Timetracker", " *** tag: " + tag);
        }

        // remove the chips from the group
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < tagGroup.getChildCount(); i++) {
            View v = tagGroup.getChildAt(i);
            if (v instanceof Chip) {
                views.add(v);
            }
        }
        for (View v : views) {
            tagGroup.removeView(v);
        }

        // then add them again
        for (String tag : tags) {
            // Passing false skips the filters and the list insert, so redrawing neither duplicates
            // entries in tags nor drops any.
            addTag(tag, false);
        }
    }

    /**
     * Only add mode ties the button to the name; in edit mode its state comes from setEditMode and
     * is left alone here.
     */
    public final void updateAddTaskButton() {
        if (mode == MODE_ADD) {
            if (projectNameView != null && addTaskButton != null) {
                if (TextUtils.isEmpty(projectNameView.getText().toString().trim())) {
                    addTaskButton.setEnabled(false);
                } else {
                    addTaskButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * A new project opens with the cursor in the name field; editing an existing one leaves focus
     * unchanged.
     */
    public final void focusProjectName() {
        if (mode == MODE_ADD && projectNameView != null) {
            projectNameView.requestFocus();
        }
    }

    public final void bindTagInput() {
        // Tags are loaded before the watcher is attached, so the setText("") calls made while
        // drawing the stored chips do not set dirty.
        loadTags();

        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing a comma, space or semicolon at the end commits the text before it as a
                // tag; for example, "work," becomes the tag "work". When the field has just been
                // emptied, charAt(-1) throws and the catch swallows it.
                try {
                    // a separator typed at the end commits the tag
                    String text = tagInput.getText().toString();
                    char last = text.charAt(text.length() - 1);
                    if (last == ',' || last == ' ' || last == ';') {
                        addTag(tagInput.getText().toString().trim(), true);
                        dirty = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the tag field marks the screen dirty, including the clearing that
                // addTag does after committing a tag.
                dirty = true;
            }
        });
        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    addTag(tagInput.getText().toString().trim(), true);
                }

                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of Done or Next still runs after the tag is committed.
                return false;
            }
        });
        tagInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Leaving the tag field commits whatever text is still in it.
                        if (!b) {
                            addTag(tagInput.getText().toString().trim(), true);
                        }
                    }
                }
        );
    }

    public final void showTotalTime() {
        // project.totalTime is formatted by AppUtils.formatElapsed; saveProject recalculates it
        // but does not redraw this view.
        String text = AppUtils.formatElapsed(this, project.totalTime);
        totalTimeView.setText(text);
    }

    private void updateMenuItemVisibility() {
        if (editMenuItem != null) {
            // The edit item shows only in view mode, since it exists to switch into editing.
            if (editing == false) {
                editMenuItem.setVisible(true);
            } else {
                editMenuItem.setVisible(false);
            }
        }
    }

    public final void commitTagInput() {
        // Blank text is ignored here; otherwise the text becomes a tag, project.tagLine is
        // rebuilt, and the screen is marked dirty even when addTag rejects the text.
        if (TextUtils.isEmpty(tagInput.getText().toString()))
            return;

        addTagFromInput();

        buildTagString();
        dirty = true;
    }

    public final void addTagFromInput() {
        String text = tagInput.getText().toString().trim();
        addTag(text, true);
        dirty = true;
    }

    public final void updateNameColor() {
        // project.colour may be the empty string for a project created without picking a colour;
        // AppUtils.parseColour gets it as stored.
        projectNameView.setTextColor(AppUtils.parseColour(project.colour));
    }

    public final void showArchivedMessage() {
        if (mode == MODE_EDIT) {
            // Only an archived stored project gets the message; tvSpecialMessage is looked up here
            // rather than in bindViews, because other screens never use it.
            if (project != null && project.archivedNum > 0) {
                archivedMessageView = (TextView) findViewById(R.id.tvSpecialMessage);
                // archivedNum holds the archive time in epoch milliseconds, so it is formatted
                // directly as a date and time.
                String dateText = DateUtils.formatDateTime(this, project.archivedNum, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                dateText = String.format(getString(R.string.archived_at), dateText);
                archivedMessageView.setText(dateText);
            }
        }
    }

    private void setEditMode(boolean edit) {
        editing = edit;

        int c;
        int color;
        // Edit mode sets the editing toolbar colour, enables every input and hides the ad layout;
        // the fab appears only for a stored project.
        if (edit) {
            this.setTitle(getString(R.string.edit_project));
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.editing_toolbar_color)));
            projectNameView.setEnabled(true);
            tagInput.setEnabled(true);
            descriptionView.setEnabled(true);
            addTaskButton.setEnabled(true);
            iconView.setEnabled(true);
            colorPickerView.setEnabled(true);

            hideAdLayout(R.id.adRelativeLayout);

            if (mode == MODE_EDIT) {
                fab.show();
            } else {
                fab.hide();
            }

        } else {
            this.setTitle(getString(R.string.project));
            if (project != null && project.archivedNum > 0) {
                this.setTitle(getString(R.string.archived_project_title));
            }
            // View mode colours the toolbar with the theme's colorPrimary, falling back to
            // blue_300 when the theme lacks that attribute.
            c = android.R.attr.colorPrimary;
            color = getResources().getColor(R.color.blue_300);
            int pc = MaterialColors.getColor(this, c, color);

            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(pc));
            projectNameView.setEnabled(false);
            tagInput.setEnabled(false);
            descriptionView.setEnabled(false);
            addTaskButton.setEnabled(false);
            iconView.setEnabled(false);
            colorPickerView.setEnabled(false);

            fab.hide();
        }

        // Keeps the edit menu item in step with the new state; it does nothing until the menu
        // exists.
        updateMenuItemVisibility();
    }

    public final boolean isArchived() {
        // Archived means a stored archive time above 0; unarchiveProject resets it to 0.
        return project != null && project.archivedNum > 0;
    }

    /**
     * Strips one trailing ',' or ';', rejects empty text, and when fromInput is true also rejects
     * single-punctuation tags and duplicates before adding to tags. It then appends a chip, clears
     * the input field and rebuilds project.tagLine. Every rejected case clears the input field
     * too.
     */
    public final void addTag(String text, boolean fromInput) {
        try {
            if (text.endsWith(",") || text.endsWith(";")) {
                text = text.substring(0, text.length() - 1);
            }

            if (TextUtils.isEmpty(text)) {
                tagInput.setText("");
                return;
            }

            if (fromInput == true) {
                // Text that, trimmed, equals exactly one of the listed characters is thrown away,
                // and so is any of the second list written as Unicode escapes; longer text that
                // merely contains them is kept, so "a-b" stays while "-" alone is dropped.
                if (text.trim().equals(",")
                        || text.trim().equals("!")
                        || text.trim().equals("?")
                        || text.trim().equals("#")
                        || text.trim().equals("`")
                        || text.trim().equals("/")
                        || text.trim().equals("\\")
                        || text.trim().equals("<")
                        || text.trim().equals(">")
                        || text.trim().equals(":")
                        || text.trim().equals(";")
                        || text.trim().equals("'")
                        || text.trim().equals("\"")

                        || text.trim().equals("-")
                        || text.trim().equals("=")
                        || text.trim().equals("$")
                        || text.trim().equals("@")
                        || text.trim().equals("%")
                        || text.trim().equals("_")
                        || text.trim().equals("{")
                        || text.trim().equals("}")
                        || text.trim().equals("[")
                        || text.trim().equals("]")
                        || text.trim().equals("|")
                        || text.trim().equals("~")
                        || text.trim().equals("\u2026")
                ) {
                    tagInput.setText("");
                    return;
                } else if (text.trim().equals("\uff0c")
                        || text.trim().equals("\u3002")
                        || text.trim().equals("\uff1b")
                        || text.trim().equals("\uff1a")
                        || text.trim().equals("\uff01")
                        || text.trim().equals("\u300c")
                        || text.trim().equals("\u300d")
                        || text.trim().equals("\u300e")
                        || text.trim().equals("\u300f")

                        || text.trim().equals("\u2500")
                        || text.trim().equals("\u2026")
                        || text.trim().equals("\uff08")
                        || text.trim().equals("\uff09")
                        || text.trim().equals("\u3014")
                        || text.trim().equals("\u3015")
                        || text.trim().equals("\u300a")
                        || text.trim().equals("\u300b")
                        || text.trim().equals("\u3008")
                        || text.trim().equals("\u3009")

                        || text.trim().equals("\uff0e")
                        || text.trim().equals("\uff04")
                        || text.trim().equals("\uff03")
                        || text.trim().equals("\uff05")
                        || text.trim().equals("\uff06")
                        || text.trim().equals("\uff0a")
                        || text.trim().equals("\u3001")
                ) {
                    tagInput.setText("");
                    return;
                } else {
                    // avoid 2 same tags
                    if (tags.contains(text)) {
                        tagInput.setText("");
                        return;
                    } else { // add
                        tags.add(text);
                    }
                }
            }

            // create Chip and add to ChipGroup
            final Chip chip = new Chip(this);
            // The close icon removes the tag, but only while editing; in view mode a toast asks
            // the user to edit the project first.
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!editing) {
                        Toast.makeText(EditProjectActivity.this, getString(R.string.please_edit_project_first), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String text = chip.getText().toString();

                    // Every entry equal to the chip's text is removed through the iterator, which
                    // lets the list change while it is being walked.
                    Iterator<String> e = tags.iterator();
                    while (e.hasNext()) {
                        String s = e.next();
                        if (s.equals(text)) {
                            e.remove();
                        }
                    }

                    // The chips are rebuilt from the list instead of removing this one chip, and
                    // tagLine is regenerated to match.
                    redrawTags();
                    dirty = true;

                    buildTagString();
                }
            });
            chip.setText(text);

            // Inserts the chip before the group's last child, so that child stays at the end of
            // the group.
            tagGroup.addView(chip, tagGroup.getChildCount() - 1);
            tagInput.setText("");

            buildTagString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads project.tagLine into tags and draws the chips; for example, "work;home;" splits into
     * "work" and "home", because String.split drops trailing empty strings. Duplicate entries are
     * kept once and an empty tagLine clears the list.
     */
    public final void loadTags() {
        if (project != null) {
            if (!TextUtils.isEmpty(project.tagLine)) {
                tags.clear();
                String s[] = project.tagLine.split(";");
                for (String str : s
                ) {
                    if (!tags.contains(str)) {
                        tags.add(str);
                    }
                }
            } else {
                tags.clear();
            }

            redrawTags();
        }
    }

    /**
     * Writes each trimmed tag followed by ';', for example ["work", "home"] becomes "work;home;",
     * the form loadTags splits back apart. An empty list stores "".
     */
    public final void buildTagString() {
        if (project == null) {
            return;
        }

        if (tags.size() == 0) {
            project.tagLine = "";
            return;
        }

        StringBuffer buffer = new StringBuffer();
        for (String s : tags) {
            buffer.append(s.trim());
            buffer.append(";");
        }
        // trim only removes outer whitespace, so the trailing ';' survives.
        project.tagLine = buffer.toString().trim();
    }

    /**
     * Deletion happens only from the dialog's OK button; cancel leaves everything as it was.
     */
    private void confirmDeleteProject() {
        AppUtils.showConfirmDialog(this,
                getString(R.string.action_remove),
                getString(R.string.confirm_delete_project_desc),
                getString(R.string.ok),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        deleteProjectAndFinish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
    }

    public final void deleteProjectAndFinish() {
        if (project != null) {
            deleteProject(EditProjectActivity.this, project);
            // RESULT_OK tells the caller the project list changed.
            setResult(RESULT_OK);
            finish();
        }
    }

    // Deletes the history, the tasks and the project itself from the db
    public static void deleteProject(Context context, Project project) {
        if (context == null || project == null)
            return;

        // History goes first, then tasks, then the project row. Each helper is closed in its
        // finally block even when its delete throws, but such an exception propagates and skips
        // the later steps.
        DBHelperHistory dbHelperHistory = null;
        try {
            dbHelperHistory = new DBHelperHistory(context);
            dbHelperHistory.deleteByProject(project.projectKey);
        } finally {
            if (dbHelperHistory != null)
                dbHelperHistory.close();
        }

        DBHelperTask dbHelperTask = null;
        try {
            dbHelperTask = new DBHelperTask(context);
            dbHelperTask.deleteByProjectId(project.projectKey);
        } finally {
            if (dbHelperTask != null)
                dbHelperTask.close();
        }

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);
            dbHelperProject.deleteProject(project);
        } finally {
            if (dbHelperProject != null)
                dbHelperProject.close();
        }
    }

    // Marks the project as archived with the current time
    public static void archiveProject(Context context, Project project) {
        // The project is updated in place as well as in the database, so the caller's object shows
        // the new archive state.
        if (context == null || project == null)
            return;

        // The archive time doubles as the archived flag: any archivedNum above 0 counts as archived,
        // and unarchiveProject resets it to 0.
        project.archivedNum = Calendar.getInstance().getTimeInMillis();

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);
            dbHelperProject.updateProject(project);
        } finally {
            if (dbHelperProject != null)
                dbHelperProject.close();
        }
    }

    public static void unarchiveProject(Context context, Project project) {
        if (context == null || project == null)
            return;

        // Zero is the value isArchived and the archive checks on this screen read as not archived.
        project.archivedNum = 0L;

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);
            dbHelperProject.updateProject(project);
        } finally {
            if (dbHelperProject != null)
                dbHelperProject.close();
        }
    }

    /**
     * Returns false, and saves nothing, when there is no project or the name is blank. Edit mode
     * updates the row and recalculates totals, while add mode inserts a new row and copies its id
     * into projectKey. Both successful paths set RESULT_OK and clear dirty.
     */
    public final boolean saveProject() {
        if (project == null)
            return false;

        if (mode == MODE_EDIT) {
            if (!validateProjectName())

                return false;

            DBHelperProject dbHelperProject = null;
            try {
                dbHelperProject = new DBHelperProject(EditProjectActivity.this);
                dbHelperProject.updateProject(project);
            } finally {
                if (dbHelperProject != null)
                    dbHelperProject.close();
            }
            // The goal is the sum of the task goals, which the task dialogs may have changed since
            // this screen loaded the project.
            ProjectFragment.updateProjectTotal(this, project.projectKey);

            // Project and task totals are refreshed from the database after the update so the
            // in-memory project matches what was stored.
            project.updateTotalTime(this);
            if (project.tasks != null)
                for (Task task : project.tasks) {
                    task.updateTotalTime(this);
                }

            setResult(RESULT_OK);
            dirty = false;
            return true;
        } else if (mode == MODE_ADD) {
            if (!validateProjectName()) {
                return false;
            }

            DBHelperProject dbHelperProject = null;
            try {
                dbHelperProject = new DBHelperProject(EditProjectActivity.this);
                // A new project is given the next order number so it is sorted after the existing
                // ones.
                project.orderNum = dbHelperProject.getNextOrderNum();

                // Null colour and tag fields are replaced with empty strings before the insert.
                if (project.colour == null) {
                    project.colour = "";
                }

                if (project.tagLine == null) {
                    project.tagLine = "";
                }

                // An id of -1 leaves projectKey unchanged; the method still reports success in
                // that case.
                long projectId = dbHelperProject.insertProject(project);
                if (projectId != -1) {
                    project.projectKey = (int)projectId;
                }
            } finally {
                if (dbHelperProject != null)
                    dbHelperProject.close();
            }

            setResult(RESULT_OK);
            dirty = false;
            return true;
        }

        return false;
    }

    private boolean validateProjectName() {
        // The check reads the field rather than project.name, though the name watcher keeps both
        // trimmed to the same value.
        String name = projectNameView.getText().toString().trim();

        if (name.equals("")) {
            projectNameView.setError(getString(R.string.please_enter_project_name));
            return false;
        }
        return true;
    }

    public final void showTaskFragment() {
        if (project != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            taskFragment = TaskFragment.newInstance(getString(R.string.tab_task), project.projectKey);
            // Replacing the fragment tagged "TASK" swaps it out if this runs again instead of
            // stacking a second list.
            transaction.replace(R.id.container_task, taskFragment, "TASK");
            transaction.commit();
        }
    }

    // -------- EventBus --------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void stringEvent(final String message) {
        // process the data
        try
        {
            // Only the exact string "event_update_task_result" triggers a reload; every other
            // string event is ignored.
            if (message == null)
                return;

            if (message.equals("event_update_task_result")) {
                reloadTasks();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // -------- Assistants --------

    public static boolean isWithinTaskLimit(Context context, int projectKey) {
        // A missing context counts as over the limit, while a key of 0 or below, such as a project
        // not yet inserted, is never limited.
        if (context == null)
            return false;

        if (projectKey <= 0)
            return true;

        // Projects whose key is below 3 are never limited. Others may hold at most 6 tasks: 5
        // stored tasks gives true, 6 gives false.
        if (projectKey < 3)
            return true;

        ArrayList<Task> tasks;
        DBHelperTask dbHelperTask = null;
        try {
            dbHelperTask = new DBHelperTask(context);
            tasks = dbHelperTask.getTasksByProjectId(projectKey);
        } finally {
            if (dbHelperTask != null)
                dbHelperTask.close();
        }
        // The limit counts every stored task of the project.
        return tasks.size() < 6;
    }

    public void showTaskLimitDialog() {
        if (AppPreferences.buyFullApp == false) {
            // The 6 passed into the message matches the count checked in isWithinTaskLimit.
            AppUtils.showConfirmDialog(this,
                    getString(R.string.task_restriction),
                    getString(R.string.free_task_restriction, 6),
                    getString(R.string.upgrade),
                    getString(R.string.buy_later),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openUpgrade();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }
    }

    public final void openUpgrade() {
        Intent intent = new Intent();
        intent.setClass(this, UpgradeActivity.class);
        // The REQUEST_UPGRADE code lets onActivityResult reload preferences when the upgrade
        // finishes with RESULT_OK.
        startActivityForResult(intent, EditProjectActivity.REQUEST_UPGRADE);
    }

    public void showTaskCreatedToast() {
        Toast.makeText(this, getString(R.string.task_created), Toast.LENGTH_SHORT).show();
    }

    public final void reloadTasks() {
        try {
            if (project == null)
                return;
            DBHelperTask dbHelperTask = null;
            try {
                dbHelperTask = new DBHelperTask(this);
                // Replaces project.tasks with a fresh query so the next save recalculates totals
                // for the current tasks; exceptions are logged and the old list stays.
                ArrayList<Task> tasks = dbHelperTask.getTasksByProjectId(project.projectKey);
                project.tasks = tasks;
            } finally {
                if (dbHelperTask != null)
                    dbHelperTask.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
