/*
 * Builds the About screen by reading the app's version name, adding an Up button to the action
 * bar, and filling four text views. The version line also carries the screen size in dp and pixels
 * and the default locale's language, country and script, so it doubles as a short device summary.
 * The license text comes from the bundled license.txt asset and goes with a summary string to
 * AppUtils.setupContentLink. Each locale and package helper catches its own exceptions and falls
 * back to an empty string.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
    public Context context = this;

    /**
     * Empty until loadVersionName runs; onCreate calls it before setupViews reads it.
     */
    public String versionName = "";

    public TextView tvVersionName;
    public TextView tvBy;
    public TextView tvLicense;
    public TextView tvPrivacyPolicy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);

        loadVersionName();

        setupActionBar();

        setupViews();
    }

    // -- set up views --

    private void setupViews() {
        // The layout must be inflated before the findViewById calls below; otherwise they return
        // null and the setText calls throw.
        setContentView(R.layout.activity_about);
        tvVersionName = findViewById(R.id.tvVersionName);
        tvBy = findViewById(R.id.tvBy);
        tvLicense = findViewById(R.id.tvLicense);
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);

        // by
        tvBy.setText(getString(R.string.copyright_notice, Calendar
                .getInstance().get(Calendar.YEAR)));
        final float scale = getResources().getConfiguration().fontScale;

        // version name
        String version = versionName;
        // Example: version name 1.2 on an English US device with no script gives "1.2 (360x640dp /
        // 1440x2560px / en-us-)". The last dash is left bare because the script is empty.
        version = version + " (" + getScreenDpSize() + " / "
                + getScreenPixelSize() + " / " + getLanguageCode() + "-"
                + getCountryCode() + "-" + getScriptName() + ")";

        tvVersionName.setText(version);

        // license
        String text = readLicenseText();
        String licenseSummary = context.getString(R.string.component_license);

        // The summary string and the full license text go to AppUtils.setupContentLink together;
        // if the asset could not be read, text is empty here.
        AppUtils.setupContentLink(tvLicense,
                licenseSummary,
                text,
                context,
                12);

        AppUtils.setupUrlLink(tvPrivacyPolicy,
                context.getString(R.string.privacy_policy_url),
                context);
    }

    // -- set up action bar --
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and then the Up
        // button and title are skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.about));
        }
    }

    // -- utilities --

    public final String getLanguageCode() {
        String result = "";
        try {
            result = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public final String getCountryCode() {
        String result = "";
        try {
            // Lowercasing with Locale.US keeps the result independent of the device's own case
            // rules, so the country reads like the language code, e.g. "us" rather than "US".
            result = Locale.getDefault().getCountry()
                    .toLowerCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public final String getScreenDpSize() {
        // ie. 360x640dp
        String result = AppUtils.getScreenWidthDp(this) + "x"
                + AppUtils.getScreenHeightDp(this) + "dp";
        return result;
    }

    public final String getScreenPixelSize() {
        // ie. 1440x2560px
        DisplayMetrics displayMetrics = new DisplayMetrics();
        AboutActivity.this.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return width + "x" + height + "px";
    }

    public final String getScriptName() {
        // ie. Hans
        String strResult = "";
        try {
            strResult = Locale.getDefault().getScript();
            // The null check keeps the version line from ever containing the word null.
            if (strResult == null) {
                strResult = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    public final void loadVersionName() {
        try {
            // Flags 0 asks only for basic package info; versionName is reset to empty if the
            // lookup throws.
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
    }

    public final String readLicenseText() {
        String strResult = "";
        try {
            // If the asset cannot be opened, the outer catch leaves the result empty.
            InputStream is = context.getAssets().open("license.txt");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                // Reads one byte at a time until read returns -1 at the end of the stream; a read
                // error stops the loop and keeps whatever bytes were already buffered.
                int nextByte = is.read();

                while (nextByte != -1) {
                    buffer.write(nextByte);
                    nextByte = is.read();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // toString decodes the collected bytes with the platform default charset.
            strResult = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strResult;
    }

    // -- overrides --

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
