/*
 * Checks that the upgrade screen is reached from the store menu item and from both limit dialogs,
 * and that only a completed purchase switches the full app on. The limit tests store three
 * projects and the free number of tasks before the main screen starts. Each of those paths ends in
 * openUpgrade, which takes the intent the main screen started and builds the upgrade screen from
 * it.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.util.AppPreferences;
import app.util.Project;

/**
 * The upgrade screen from the store menu item and the free-limit dialogs, and the purchase
 * restore at start; the store answers unpaid here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Also ends each test unbought.
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    /**
     * The class-name check fails the test if the next started screen is anything other than
     * UpgradeActivity.
     */
    private UpgradeActivity openUpgrade(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return upgrade;
    }

    /** Three active projects; the third (key 3) gets the 6 free tasks. */
    private void fillFreeLimits() {
        for (String name : new String[]{"First", "Second", "Third"}) {
            Project project = new Project();
            project.name = name;
            new DBHelperProject(context).insertProject(project);
        }
        for (int i = 0; i < MainActivity.FREE_TASK_LIMIT; i++) {
            // Every task goes to project key 3, the third project inserted.
            AppUtils.insertTask(context, "Task " + i, "", 30L, 0, 3, 0);
        }
    }

    /**
     * The latest dialog's title must match before its positive button is pressed; the looper then
     * runs so that the started screen is queued.
     */
    private void clickUpgradeIn(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth first for a view with this id whose tag is the Project with that key, so the
     * right row's icon is found wherever it is laid out; returns null when no view matches.
     */
    private static View findTagged(View view, int id, int projectKey) {
        return TestData.find(view, v -> v.getId() == id && v.getTag() instanceof Project
                && ((Project) v.getTag()).projectKey == projectKey);
    }

    @Test
    public void storeMenuItemOpensUpgradeWhereNothingCanBeBought() {
        MainActivity main = TestData.startMain();
        // Purchases were looked up at start; the store did not answer, so nothing is bought.
        assertNotNull(main.billingClient);

        shadowOf(main).clickMenuItem(R.id.action_store);
        UpgradeActivity upgrade = openUpgrade(main);

        // With the store unavailable, the status text shows and both buy buttons are disabled.
        assertEquals(context.getString(R.string.store_unavailable), upgrade.tvStoreStatus.getText().toString());
        assertEquals(View.VISIBLE, upgrade.tvStoreStatus.getVisibility());
        assertFalse(upgrade.btnBuyFullApp.isEnabled());
        assertFalse(upgrade.btnRemoveAd.isEnabled());
        // Clicking the disabled buy button changes nothing: the static flag and the stored
        // preference stay false, and there is no OK result.
        upgrade.btnBuyFullApp.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(AppPreferences.buyFullApp);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppPreferences.KEY_BUY_FULL_APP, false));
        assertNotEquals(UpgradeActivity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    @Test
    public void projectLimitDialogLeadsToUpgrade() {
        fillFreeLimits();
        MainActivity main = TestData.startMain();

        main.findViewById(R.id.fabAddProject).performClick();
        // A fourth active project is refused, and the add button shows the free-project dialog.
        clickUpgradeIn(context.getString(R.string.free_active_project));

        openUpgrade(main);
    }

    @Test
    public void taskLimitDialogLeadsToUpgrade() {
        fillFreeLimits();
        MainActivity main = TestData.startMain();

        // Project 3 already has the free number of tasks, so its add icon shows the task limit
        // dialog.
        findTagged(main.getWindow().getDecorView(), R.id.ivAddTask, 3).performClick();
        clickUpgradeIn(context.getString(R.string.task_restriction));

        openUpgrade(main);
    }

    @Test
    public void onlyACompletedPurchaseCountsAsBought() throws Exception {
        // Built without an intent, because only applyPurchases and the screen's buttons are used
        // here.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Purchase pending = new Purchase("{\"productId\":\"full_app\",\"purchaseState\":4,"
                + "\"purchaseToken\":\"p\",\"acknowledged\":false}", "");

        // The purchase the test calls pending leaves the full app unbought.
        UpgradeActivity.applyPurchases(upgrade, upgrade.billingClient, Arrays.asList(pending));
        assertFalse(AppPreferences.buyFullApp);

        // Only here, about the bought branch, does the test itself hand over a completed purchase.
        Purchase bought = new Purchase("{\"productId\":\"full_app\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"b\",\"acknowledged\":true}", "");
        UpgradeActivity.applyPurchases(upgrade, upgrade.billingClient, Arrays.asList(bought));
        // After onPurchasesChanged the screen is expected to show the full app as owned, with its
        // buy button off and the result OK.
        upgrade.onPurchasesChanged();

        assertTrue(AppPreferences.buyFullApp);
        // Only the full-app product was bought, so the ad removal stays off.
        assertFalse(AppPreferences.buyRemoveAd);
        assertFalse(upgrade.btnBuyFullApp.isEnabled());
        assertEquals(UpgradeActivity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }
}
