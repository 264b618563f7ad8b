/*
 * Sells two one-time products through the billing client and records what was bought in
 * AppPreferences. onCreate wires the two buttons, draws them with no product details, then
 * connects; a successful setup starts both a restore of held purchases and a query for product
 * details. Each of those results ends in updateButtons on the UI thread, which reads the details
 * fields and the bought flags. New purchases arrive in onPurchasesUpdated and go through the same
 * applyPurchases as the restore. The static restorePurchases and applyPurchases take any Activity
 * and an already connected client, so they can run outside this screen.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.List;

import app.util.AppPreferences;

/**
 * The screen to buy the full app or to remove ads through Google Play. The bought state is only
 * written when the store reports a purchase; without a store connection both buttons stay off.
 */
public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Product ids sent in the details query and matched against the skus of each purchase; an id
     * the store does not return leaves its details null and its button off.
     */
    public static final String SKU_FULL_APP = "full_app";
    public static final String SKU_REMOVE_AD = "remove_ad";

    /**
     * Created in connectBilling and ended in onDestroy; it stays null until connectBilling runs,
     * which launchPurchase checks for.
     */
    public BillingClient billingClient;
    /**
     * Set only in the details callback on the UI thread; while null, the matching button is
     * disabled and shows its title without a price.
     */
    public SkuDetails fullAppDetails;
    public SkuDetails removeAdDetails;

    public TextView tvStoreStatus;
    public Button btnBuyFullApp;
    public Button btnRemoveAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);

        setupActionBar();

        setContentView(R.layout.activity_upgrade);
        tvStoreStatus = findViewById(R.id.tvStoreStatus);
        btnBuyFullApp = findViewById(R.id.btnBuyFullApp);
        btnRemoveAd = findViewById(R.id.btnRemoveAd);

        btnBuyFullApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchase(fullAppDetails);
            }
        });
        btnRemoveAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchase(removeAdDetails);
            }
        });

        // Runs before any store reply, so both buttons start disabled and priceless.
        updateButtons();
        // Must follow the view lookups, because it writes tvStoreStatus at once.
        connectBilling();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.upgrade));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public final void connectBilling() {
        tvStoreStatus.setText(R.string.store_connecting);
        // setListener(this) routes the results of every launched purchase flow to
        // onPurchasesUpdated; the library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A connection lost later shows the unavailable message, while buttons keep
                // whatever state they had.
                showStoreUnavailable();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any code but OK ends here with both details still null, so both buttons stay
                // off.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    showStoreUnavailable();
                    return;
                }
                // The restore and the details query run side by side; both finish in updateButtons
                // reading the same fields, so their order does not change the final button state.
                restorePurchases(UpgradeActivity.this, billingClient, new Runnable() {
                    @Override
                    public void run() {
                        onPurchasesChanged();
                    }
                });
                querySkuDetails();
            }
        });
    }

    public final void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(SKU_FULL_APP, SKU_REMOVE_AD))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> list) {
                // A failed query or a null list leaves the details null; views are touched only
                // through runOnUiThread, which runs at once when already on the UI thread.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                    showStoreUnavailable();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skus other than the two ids are ignored, and a missing one keeps its
                        // details null.
                        for (SkuDetails details : list) {
                            if (SKU_FULL_APP.equals(details.getSku())) {
                                fullAppDetails = details;
                            } else if (SKU_REMOVE_AD.equals(details.getSku())) {
                                removeAdDetails = details;
                            }
                        }
                        // Hidden only on success; showStoreUnavailable makes it visible again if
                        // the connection drops later.
                        tvStoreStatus.setVisibility(View.GONE);
                        updateButtons();
                    }
                });
            }
        });
    }

    public final void showStoreUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStoreStatus.setVisibility(View.VISIBLE);
                tvStoreStatus.setText(R.string.store_unavailable);
            }
        });
    }

    /**
     * A button is on only when the store offers the item and it is not bought yet; the full app
     * includes the removal of ads. The price is shown on the button.
     */
    public final void updateButtons() {
        btnBuyFullApp.setEnabled(fullAppDetails != null && !AppPreferences.buyFullApp);
        // Example: with buyFullApp true, both buttons are off even when removeAdDetails is loaded.
        btnRemoveAd.setEnabled(removeAdDetails != null && !AppPreferences.buyRemoveAd && !AppPreferences.buyFullApp);
        btnBuyFullApp.setText(buttonText(R.string.buy_full_app, fullAppDetails));
        btnRemoveAd.setText(buttonText(R.string.remove_ads, removeAdDetails));
    }

    public final String buttonText(int titleId, SkuDetails details) {
        String title = getString(titleId);
        // With details whose price string is P, the remove-ads title T becomes "T (P)"; without
        // details, just T.
        return details == null ? title : title + " (" + details.getPrice() + ")";
    }

    public final void launchPurchase(SkuDetails details) {
        // A tap before details arrive, or with no client, does nothing.
        if (details == null || billingClient == null) {
            return;
        }
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed flows and a null list change nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // The bought flags are written on the listener's thread; only the button refresh is
            // posted to the UI thread.
            applyPurchases(this, billingClient, purchases);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPurchasesChanged();
                }
            });
        }
    }

    /**
     * EditProjectActivity reloads its preferences on RESULT_OK.
     */
    public final void onPurchasesChanged() {
        // With neither flag set, the result is left at its default, so the caller sees no change.
        if (AppPreferences.buyFullApp || AppPreferences.buyRemoveAd) {
            setResult(RESULT_OK);
        }
        updateButtons();
    }

    /**
     * Asks the connected client for the purchases the store holds and stores their bought state.
     * onDone, if given, then runs on the UI thread.
     */
    public static void restorePurchases(final Activity activity, final BillingClient billingClient, final Runnable onDone) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // On a failed query the stored flags stay as they were, yet onDone below still
                // runs so the screen refreshes.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    applyPurchases(activity, billingClient, purchases);
                }
                if (onDone != null) {
                    activity.runOnUiThread(onDone);
                }
            }
        });
    }

    /**
     * Only completed purchases count; a pending one is picked up by a later restore. Google Play
     * refunds purchases that are not acknowledged, so each new one is acknowledged.
     */
    public static void applyPurchases(Activity activity, BillingClient billingClient, List<Purchase> purchases) {
        AppPreferences preferences = AppPreferences.getInstance(activity);
        for (Purchase purchase : purchases) {
            // A pending purchase is skipped here and not acknowledged, since only PURCHASED ones
            // reach the code below.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // One purchase may list several skus; unknown ones are ignored, and flags are only
            // ever set to true here, never cleared.
            for (String sku : purchase.getSkus()) {
                if (SKU_FULL_APP.equals(sku)) {
                    preferences.setBuyFullApp(true);
                } else if (SKU_REMOVE_AD.equals(sku)) {
                    preferences.setBuyRemoveAd(true);
                }
            }
            if (!purchase.isAcknowledged()) {
                // The token from the purchase identifies which purchase the store marks as
                // acknowledged.
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
        }
    }
}
