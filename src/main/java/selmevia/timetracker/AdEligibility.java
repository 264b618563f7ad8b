package selmevia.timetracker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

import app.util.AppPreferences;

/**
 * The birthdate check for ads. The birthdate is stored in AppPreferences.birthdateTimestamp
 * (Long.MAX_VALUE while none is stored).
 */
public class AdEligibility {
    /**
     * The age of consent to data processing under the GDPR, at its highest.
     */
    public static final int MIN_AGE = 16;

    /**
     * True only when a stored birthdate is at least MIN_AGE years ago.
     */
    public static boolean isEligible() {
        if (!AppPreferences.isBirthdateSaved()) {
            return false;
        }
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -MIN_AGE);
        return AppPreferences.birthdateTimestamp <= limit.getTimeInMillis();
    }

    /**
     * Asks for the birthdate and stores it; then, like GdprConsentManager.checkConsent with a saved
     * birthdate, runs onConsent and then onDone (isEligible decides about the ads later).
     * Cancelling stores nothing and runs only onDone. The question is the same for the paid and the
     * free version, so isPaidVersion changes nothing here.
     */
    public static void showConsentFlow(final Context context, final Runnable onConsent, final Runnable onDone, boolean isPaidVersion) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar birthdate = Calendar.getInstance();
                birthdate.clear();
                birthdate.set(year, month, dayOfMonth);
                AppPreferences.getInstance(context).setBirthdateTimestamp(birthdate.getTimeInMillis());

                GdprConsentManager.runCallback(onConsent);
                GdprConsentManager.runCallback(onDone);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(context.getString(R.string.age_check_title));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                GdprConsentManager.runCallback(onDone);
            }
        });
        dialog.show();
    }
}
