/*
 * Activity base that, on creation, may restore billing purchases, records first-launch rate and
 * unlock flags, and decides whether to show a store-rating prompt. onCreate runs these in a fixed
 * order: restoreOrders when AppUtils.shouldRestoreOrders allows it, then initUnlockState, then
 * checkRateDue. restoreOrders keeps its billing client in a field so onDestroy can end that
 * connection. Both buttons of the rate prompt call setAskRate(false), and checkRateDue only goes
 * on while AppPreferences.askRate is true.
 */
package selmevia.timetracker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.Calendar;
import java.util.List;

import app.util.AppPreferences;

public class RateAndUnlockActivity extends AdActivity {
    /**
     * Holds the activity itself; the preference, dialog and setup helpers receive it as their
     * Context.
     */
    public Context appContext = this;
    /**
     * Stays null unless restoreOrders has run, which is why disconnectBilling checks it.
     */
    public BillingClient billingClient = null;
    /**
     * rateDue and proUnlocked live only in this instance; they are set true solely on the
     * first-launch path of initUnlockState and are read back through the getters.
     */
    public boolean rateDue = false;
    public boolean proUnlocked = false;

    public final void checkRateDue() {
        if (AppPreferences.askRate) {
            long lastDate = AppUtils.getRateBaseTime(appContext);
            Calendar today = Calendar.getInstance();
            Calendar lastCal = Calendar.getInstance();
            lastCal.setTimeInMillis(lastDate);

            // Day difference as computed by AppUtils.daysBetween from now and the stored base
            // time; the prompt needs a value of 3 or more, so 2 shows nothing and 3 shows the
            // dialog when shouldAskRate also agrees.
            long dayDiff = AppUtils.daysBetween(today.getTime(), lastCal.getTime());
            if (AppUtils.shouldAskRate(this) && dayDiff >= 3) {
                showRatePrompt();
            }
        }
    }

    public final void restoreOrders() {
        Log.d("Timetracker", "*** Restoring orders...");
        // Purchase updates are ignored here; this client is only used to restore existing
        // purchases once the connection is set up.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            }
        }).enablePendingPurchases().build();
        this.billingClient.startConnection(new BillingClientStateListener() {
            // A dropped connection is not retried, so restoration simply does not happen in that
            // case.
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // 0 is the Billing Library's OK response code; any other setup result skips
                // restoration.
                if (responseCode == 0) {
                    RateAndUnlockActivity rateAndUnlockActivity = RateAndUnlockActivity.this;
                    // Passes this activity and the connected client; the last argument is left
                    // null.
                    UpgradeActivity.restorePurchases(rateAndUnlockActivity, rateAndUnlockActivity.billingClient, null);
                }
            }
        });
    }

    public boolean isProUnlocked() {
        return proUnlocked;
    }

    public boolean isRateDue() {
        return rateDue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(appContext);
        // The billing connection completes asynchronously, so purchases may be restored after
        // initUnlockState and checkRateDue have already run.
        if (AppUtils.shouldRestoreOrders(this)) {
            restoreOrders();
        }
        initUnlockState();
        checkRateDue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectBilling();
    }

    public final void disconnectBilling() {
        try {
            // Null when restoreOrders never ran; exceptions from ending the connection are only
            // printed, so destruction continues.
            if (this.billingClient != null) {
                this.billingClient.endConnection();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void initUnlockState() {
        if (AppPreferences.firstLaunch) {
            // Both helpers re-check AppPreferences.firstLaunch and do nothing when it is false, so
            // they are called before setFirstLaunch(false).
            markRateDueIfNeeded();
            markUnlocked();
            AppPreferences.getInstance(appContext).setFirstLaunch(false);
        }
    }

    public final void markRateDueIfNeeded() {
        // rateDue is set only on first launch and only when AppUtils.canRate permits it; otherwise
        // it keeps its previous value.
        if (!AppPreferences.firstLaunch || !AppUtils.canRate()) {
            return;
        }
        rateDue = true;
    }

    public final void markUnlocked() {
        if (!AppPreferences.firstLaunch) {
            return;
        }
        proUnlocked = true;
    }

    public void showRatePrompt() {
        String title = getString(R.string.rate);
        String message = getString(R.string.do_you_rate);
        String positive = getString(R.string.yes);
        String negative = getString(R.string.no);
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri parse = Uri.parse("market://details?id=" + RateAndUnlockActivity.this.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, parse);
                try {
                    RateAndUnlockActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                AppPreferences.getInstance(appContext).setAskRate(false);
            }
        };
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining also stops future prompts, exactly as accepting does.
                AppPreferences.getInstance(appContext).setAskRate(false);
            }
        };
        AppUtils.showConfirmDialog(appContext, title, message, positive, negative, positiveButtonListener, negativeButtonListener);

    }
}
