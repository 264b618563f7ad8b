package selmevia.timetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * The shared TestData rule runs around each test.
     */
    @Rule
    public final TestData.Reset reset = new TestData.Reset();

    @Test
    public void showsVersionCopyrightLicenceAndPrivacyLink() {
        MainActivity main = TestData.startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        String version = ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString();
        // The line must read "1.0" then a bracketed pair of sizes and a three-part tag, e.g. "1.0
        // (320x470dp / 320x470px / en-us-x)".
        assertTrue(version, version.matches("1\\.0 \\(\\d+x\\d+dp / \\d+x\\d+px / [a-z]*-[a-z]*-\\w*\\)"));
        // The year is read from the clock when the test runs, so the check does not age.
        assertEquals("Copyright \u00A9 " + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) about.findViewById(R.id.tvBy)).getText().toString());

        about.findViewById(R.id.tvLicense).performClick();
        // The latest dialog is the one the licence click just opened.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.component_license), shadowOf(licence).getTitle().toString());
        assertTrue(shadowOf(licence).getMessage().toString().contains("Licensed under the Apache License, Version 2.0"));

        TextView privacy = about.findViewById(R.id.tvPrivacyPolicy);
        privacy.performClick();
        // The privacy item opens a VIEW intent with the URL from resources instead of a dialog.
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(about.getString(R.string.privacy_policy_url)), link.getData());
    }
}
