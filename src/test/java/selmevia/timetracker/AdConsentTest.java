/*
 * Walks a first run from AgeActivity to the main screen, opens a project to reach a banner place,
 * and answers the consent dialog with each of its three buttons. Checks then read the choice
 * stored under "gdpr_consent", the static GdprConsentManager flags, whether a MaxAdView was put
 * into the ad place, and the visibility of the update-consent menu item. setUp and tearDown put
 * the static flags back, because they outlive each test in the same process.
 */
package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.mediation.ads.MaxAdView;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppPreferences;
import app.util.Project;

/**
 * The consent dialog at the first ad place of a first run, the stored choice, the "update
 * consent" menu item; the ad places stay empty.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConsentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Its reset() also sets what these tests rest on: outsideEea true and no birthdate stored.
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Before
    public void setUp() {
        // Static fields in App, AdConfig and GdprConsentManager are not cleared between tests, so
        // each test sets them to a state where no consent has been asked for.
        App.sdkInitConfiguration = null;
        ads.AdConfig.consentDone = false;
        GdprConsentManager.gdprFlowStarted = false;
        GdprConsentManager.personalConsent = false;
        GdprConsentManager.consentPending = true;
        // The consent library singleton needs a context before its dialog and stored choice can be
        // used.
        GDPR.getInstance().init(context);
    }

    @After
    public void tearDown() {
        GdprConsentManager.gdprFlowStarted = false;
        GdprConsentManager.personalConsent = false;
        GdprConsentManager.consentPending = true;
    }

    /** A first run as the launcher starts it: AgeActivity hands on to the main screen. */
    private MainActivity firstRun() {
        Activity age = Robolectric.buildActivity(AgeActivity.class).setup().get();
        // AgeActivity starts the next screen itself; that intent becomes the main screen's launch
        // intent.
        return TestData.startMain(shadowOf(age).getNextStartedActivity());
    }

    /** Taps the demo project's name: its screen opens in view mode, the place with a banner. */
    private EditProjectActivity openProject(MainActivity main) {
        View name = TestData.find(main.getWindow().getDecorView(),
                v -> v.getId() == R.id.tvProjectName && v.getTag() instanceof Project);
        name.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        EditProjectActivity project = Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
        // Lets posted work, such as showing the consent dialog, run before the checks.
        ShadowLooper.idleMainLooper();
        return project;
    }

    private static AlertDialog consentDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // The dialog is told apart by the start of its message; any other dialog, or none
            // showing, gives null.
            if (message != null && message.getText().toString().startsWith("This app is free because it shows ads")) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void choose(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets work posted by the button's handler run.
        ShadowLooper.idleMainLooper();
    }

    private String storedConsent() {
        SharedPreferences prefs = context.getSharedPreferences("gdpr_consent", Context.MODE_PRIVATE);
        return prefs.getString("consent", null);
    }

    @Test
    public void firstRunAsksAtTheFirstAdPlaceAndKeepsThePersonalChoice() {
        MainActivity main = firstRun();
        // The main screen alone holds no ad place, so nothing is asked yet.
        assertNull(consentDialog());

        EditProjectActivity project = openProject(main);
        AlertDialog dialog = consentDialog();
        assertNotNull(dialog);
        // Not cancelable: the back key cannot skip the choice.
        assertFalse(shadowOf(dialog).isCancelable());
        choose(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(GDPRConsent.PERSONAL_CONSENT.name(), storedConsent());
        assertTrue(GdprConsentManager.personalConsent);
        // The banner is asked for, but no ad ever comes: the place keeps its placeholder text.
        ViewGroup adPlace = project.findViewById(R.id.adRelativeLayout);
        assertEquals(View.VISIBLE, adPlace.getVisibility());
        boolean requested = false;
        for (int i = 0; i < adPlace.getChildCount(); i++) {
            requested |= adPlace.getChildAt(i) instanceof MaxAdView;
        }
        // A MaxAdView child shows that a banner was requested.
        assertTrue(requested);
        assertEquals(View.VISIBLE, project.findViewById(R.id.tvAdText).getVisibility());
        project.finish();

        openProject(main);
        // The stored choice keeps the dialog from showing on the second open.
        assertNull(consentDialog());
    }

    @Test
    public void noConsentLoadsNoAdAndIsAskedAgainNextTime() {
        MainActivity main = firstRun();
        EditProjectActivity project = openProject(main);
        choose(consentDialog(), DialogInterface.BUTTON_NEGATIVE);

        // A fresh "no" is taken as it is: the dialog does not come back at once.
        assertNull(consentDialog());
        // A refusal leaves consentPending true, which is why the next open asks again.
        assertTrue(GdprConsentManager.consentPending);
        ViewGroup adPlace = project.findViewById(R.id.adRelativeLayout);
        for (int i = 0; i < adPlace.getChildCount(); i++) {
            assertFalse(adPlace.getChildAt(i) instanceof MaxAdView);
        }
        project.finish();

        openProject(main);
        assertNotNull(consentDialog());
    }

    @Test
    public void updateConsentMenuItemAsksAgainAndStoresTheNewChoice() {
        MainActivity main = firstRun();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // With no stored choice the item stays hidden.
        assertFalse(menu.findItem(R.id.update_consent).isVisible());

        // The dialog shows over the project screen and still takes a choice after that screen
        // finishes.
        openProject(main).finish();
        choose(consentDialog(), DialogInterface.BUTTON_POSITIVE);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.update_consent).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.update_consent));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = consentDialog();
        assertNotNull(dialog);
        // Asking again clears the stored choice until a new button is pressed.
        assertNull(storedConsent());
        choose(dialog, DialogInterface.BUTTON_NEUTRAL);

        assertEquals(GDPRConsent.NON_PERSONAL_CONSENT_ONLY.name(), storedConsent());
        assertFalse(GdprConsentManager.personalConsent);
        // Non-personalised ads ask for the date of birth once.
        DatePickerDialog birthdate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month values here are zero-based.
        birthdate.updateDate(1990, 4, 17);
        birthdate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.isBirthdateSaved());
        // With a birthdate stored at or above the limit, ads may show.
        assertTrue(AdEligibility.isEligible());
    }
}
