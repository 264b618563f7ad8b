/*
 * Decides on the launch path whether consent or age verification is needed before the main screen
 * opens. When skipping is allowed and no verification is required, it marks consent done,
 * initializes the ad SDK and goes straight on. Otherwise it shows its layout and runs a consent
 * flow, passing one action that initializes the SDK and one that opens the main screen. If
 * starting the flow throws, it falls back to the same steps as the skip path.
 */
package selmevia.timetracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ads.AdConfig;
import ads.AdConfig2;
import ads.AdHandle;
import ads.AdLoader;
import ads.AgeVerifier;
import app.util.AppLovinInit;

public class AgeActivity extends AppCompatActivity {
    public Button okButton;

    public AdHandle mediationState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean shallShow = AgeVerifier.isRequired(this);

        // Returning here skips setContentView entirely, so the layout is never inflated on this
        // path.
        if(AdConfig2.allowSkip
                && !shallShow){
            AdConfig.consentDone = true;
            AppLovinInit.init(getApplicationContext());
            startMainActivity();
            return;
        }

        setupOkButton();

        checkAndLoadAd();
    }

    // -- private methods --

    private void setupOkButton() {
        setContentView(R.layout.activity_age);
        okButton = findViewById(R.id.btnOK);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Exits the whole process with status -1 after finishing the activity; the button
                // starts hidden.
                System.exit(-1);
            }
        });

        okButton.setVisibility(View.GONE);
    }

    public final void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(AgeActivity.this, MainActivity.class);

        // remove exit and enter transition animations
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
        // Called after startActivity and again after finish, so neither the opening nor the
        // closing transition animates.
        overridePendingTransition(0, 0);
        finish();

        // remove exit and enter transition animations
        overridePendingTransition(0, 0);
    }

    public final void checkAndLoadAd() {
        final Runnable initAction = new Runnable() {
            @Override
            public void run() {
                AppLovinInit.init(getApplicationContext());
            }
        };

        final Runnable launchAction = new Runnable() {
            @Override
            public void run() {
                launchMainActivity(AgeActivity.this);
            }
        };

        // Refreshes the flag read next, which chooses between the two consent flows.
        AdConfig2.refresh();

        try {
            if (AdConfig2.useAdLoader) {
                mediationState =
                        AdLoader.showConsent(
                                AgeActivity.this,
                                initAction,
                                launchAction);
            } else {
                AdConfig.showConsent(
                        AgeActivity.this,
                        initAction,
                        launchAction);
            }
        }catch(Exception e){
            // On failure, consent is treated as done, so the app still initializes the SDK and
            // reaches the main screen.
            AdConfig.consentDone =true;
            AppLovinInit.init(getApplicationContext());
            launchAction.run();
        }
    }

    public static void launchMainActivity(AgeActivity context) {
        context.startMainActivity();
    }
}
