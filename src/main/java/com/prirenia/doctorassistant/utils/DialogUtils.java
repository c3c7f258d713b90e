/*
 * Builds the app's alert and confirmation dialogs from string resources. Most methods funnel into
 * two bases: showAlertMessage builds a one-button DialogNotify, and showDialog builds a two-button
 * one. The last two methods use MaterialDialog builders directly. Every call constructs and shows
 * a new dialog, so the Context must be able to resolve resources and host a dialog.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Context;
import android.text.Spanned;

import com.afollestad.materialdialogs.MaterialDialog;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.dialogs.DialogNotify;

public class DialogUtils {

    /**
     * The one-button base. The button text fills the first button slot and the second slot gets an
     * empty string; the given callback is handed to DialogNotify unchanged.
     */
    public static void showAlertMessage(Context context, String title, String description, String okBtnText, DialogNotify.NotifyCallBack notifyCallBack) {
        new DialogNotify(context, DialogNotify.TYPE_ONE_BUTTON, title, description, okBtnText, "", notifyCallBack).show();
    }

    /**
     * Shortcut that fills in the localized ok label for the four-argument overload.
     */
    public static void showAlertMessageWithOk(Context context, String title, String description) {
        showAlertMessage(context, title, description, context.getString(R.string.ok));
    }

    /**
     * Supplies a callback whose two handlers do nothing, so the dialog only informs. Use the
     * five-argument overload when the caller must act after the tap.
     */
    public static void showAlertMessage(Context context, String title, String description, String okBtnText) {
        showAlertMessage(context, title, description, okBtnText, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnLeftCallBack() {

            }

            @Override
            public void btnRightCallBack() {

            }
        });
    }

    /**
     * Fixed logout notice; the tap triggers no caller code.
     */
    public static void showLogoutAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.logout_alert_title), context.getString(R.string.logout_alert_message), context.getString(R.string.ok));
    }

    /**
     * Fixed required-field notice with an ok button and no reaction.
     */
    public static void showFieldRequiredAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.field_required_alert_title), context.getString(R.string.field_required_alert_message), context.getString(R.string.ok));
    }

    /**
     * Fixed patient-sync notice, informational only.
     */
    public static void showPatientSyncAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.patient_sync_alert_title), context.getString(R.string.patient_sync_alert_message), context.getString(R.string.ok));
    }

    /**
     * Shares its title resource with showMeasurementsUnavailableDialog, but this one uses a
     * different message and has a single ok button.
     */
    public static void showMeasurementsUnavailableAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.measurements_unavailable_alert_title), context.getString(R.string.measurements_unavailable_alert_message), context.getString(R.string.ok));
    }

    /**
     * Fixed sync-in-progress notice, informational only.
     */
    public static void showSyncInProgressAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.sync_in_progress_alert_title), context.getString(R.string.sync_in_progress_alert_message), context.getString(R.string.ok));
    }

    /**
     * The title is fixed; the caller provides the message text.
     */
    public static void showInvalidEntryAlertMessage(Context context, String message) {
        showAlertMessage(context, context.getString(R.string.invalid_entry_alert_title), message, context.getString(R.string.ok));
    }

    /**
     * Shares the validation title with showEmailValidationAlertMessage; here the caller supplies
     * the message.
     */
    public static void showValidationAlertMessage(Context context, String message) {
        showAlertMessage(context, context.getString(R.string.validation_alert_title), message, context.getString(R.string.ok));
    }

    /**
     * Same title as showValidationAlertMessage, with a fixed e-mail message.
     */
    public static void showEmailValidationAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.validation_alert_title), context.getString(R.string.email_validation_alert_message), context.getString(R.string.ok));
    }

    public static void showInvalidEmailAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.invalid_email_alert_title), context.getString(R.string.invalid_email_alert_message), context.getString(R.string.ok));
    }

    public static void showEmailNotExistsAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.email_not_exists_alert_title), context.getString(R.string.email_not_exists_alert_message), context.getString(R.string.ok));
    }

    /**
     * Uses the fixed login-failure message; the overload below takes the caller's message under
     * the same title.
     */
    public static void showUnableToLoginAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.unable_to_login_alert_title), context.getString(R.string.unable_to_login_alert_message), context.getString(R.string.ok));
    }

    /**
     * Same title as the fixed-message overload, with the caller's text in place of the stored
     * message.
     */
    public static void showUnableToLoginAlertMessage(Context context, String message) {
        showAlertMessage(context, context.getString(R.string.unable_to_login_alert_title), message, context.getString(R.string.ok));
    }

    public static void showQuestionSetAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.question_set_alert_title), context.getString(R.string.question_set_alert_message), context.getString(R.string.ok));
    }

    public static void showCheckinNotCompletedGalleryAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.checkin_not_completed_gallery_alert_title), context.getString(R.string.checkin_not_completed_gallery_alert_message), context.getString(R.string.ok));
    }

    public static void showGalleryNotEnabledAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.gallery_not_enabled_alert_title), context.getString(R.string.gallery_not_enabled_alert_message), context.getString(R.string.ok));
    }

    public static void showPasswordsRequiredAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.passwords_required_alert_title), context.getString(R.string.passwords_required_alert_message), context.getString(R.string.ok));
    }

    /**
     * The title reuses the create_account string, as showNotValidEmailAlertMessage does.
     */
    public static void showAllFieldsRequiredAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.create_account), context.getString(R.string.all_fields_are_required_alert_message), context.getString(R.string.ok));
    }

    /**
     * Also titled with create_account, with a fixed invalid-address message.
     */
    public static void showNotValidEmailAlertMessage(Context context) {
        showAlertMessage(context, context.getString(R.string.create_account), context.getString(R.string.not_valid_email_alert_message), context.getString(R.string.ok));
    }

    /**
     * The caller supplies the description text under a fixed title.
     */
    public static void showPasswordNotValidAlertMessage(Context context, String description) {
        showAlertMessage(context, context.getString(R.string.password_not_valid_alert_title), description, context.getString(R.string.ok));
    }

    /**
     * Passes the caller's callback through, so the caller can continue once the user taps ok.
     */
    public static void showBlurredImageAlertMessage(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        showAlertMessage(context, context.getString(R.string.blurred_image_alert_title), context.getString(R.string.blurred_image_alert_message), context.getString(R.string.ok), notifyCallBack);
    }

    /**
     * The caller's callback is passed through, as with the blurred-image alert.
     */
    public static void showTrackingLostAlertMessage(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        showAlertMessage(context, context.getString(R.string.tracking_lost_alert_title), context.getString(R.string.tracking_lost_alert_message), context.getString(R.string.ok), notifyCallBack);
    }

    /**
     * Passes the caller's callback through, so the caller can react to the tap.
     */
    public static void showSurfaceAreaMeasurementAlertMessage(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        showAlertMessage(context, context.getString(R.string.surface_area_measurement_alert_title), context.getString(R.string.surface_area_measurement_alert_message), context.getString(R.string.ok), notifyCallBack);
    }

    /**
     * Labels the single button with got_it instead of ok; the caller provides the body text.
     */
    public static void showDisclaimerAlertMessage(Context context, String disclaimerText, DialogNotify.NotifyCallBack notifyCallBack) {
        showAlertMessage(context, context.getString(R.string.disclaimer_alert_title), disclaimerText, context.getString(R.string.got_it), notifyCallBack);
    }

    /**
     * Here the caller chooses the title while the message is fixed; the reverse of most helpers
     * above.
     */
    public static void showInvalidDateAlertMessage(Context context, String title, DialogNotify.NotifyCallBack notifyCallBack) {
        showAlertMessage(context, title, context.getString(R.string.invalid_date_alert_message), context.getString(R.string.ok), notifyCallBack);
    }

    /**
     * The two-button base. The cancel text goes in the first button slot and the ok text in the
     * second; these are the same slots the one-button form fills with its text and an empty
     * string.
     */
    public static void showDialog(Context context, String title, String description, String cancelBtnText, String okBtnText, DialogNotify.NotifyCallBack notifyCallBack) {
        new DialogNotify(context, DialogNotify.TYPE_TWO_BUTTONS, title, description, cancelBtnText, okBtnText, notifyCallBack).show();
    }

    public static void showAbortCreationDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Puts no in the first slot and yes in the second.
        showDialog(context, context.getString(R.string.abort_creation_title), context.getString(R.string.abort_creation_message), context.getString(R.string.no), context.getString(R.string.yes), notifyCallBack);
    }

    public static void showMeasurementsUnavailableDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Puts abort in the first slot and manual_measurements in the second. The three dialogs
        // below use the opposite order, with manual_measurements first and retry second, so
        // callbacks must be matched to each helper's order.
        showDialog(context, context.getString(R.string.measurements_unavailable_alert_title), context.getString(R.string.measurements_unavailable_dialog_message), context.getString(R.string.abort), context.getString(R.string.manual_measurements), notifyCallBack);
    }

    public static void showGeometricCalibrationDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // manual_measurements comes first and retry second, in the reverse order from
        // showMeasurementsUnavailableDialog.
        showDialog(context, context.getString(R.string.geometric_calibration_dialog_title), context.getString(R.string.geometric_calibration_dialog_message), context.getString(R.string.manual_measurements), context.getString(R.string.retry), notifyCallBack);
    }

    public static void showSurfaceAreaCalculationDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Shares its title resource with showNoStickerDialog; only the message differs.
        showDialog(context, context.getString(R.string.surface_area_calculation_dialog_title), context.getString(R.string.surface_area_calculation_dialog_message), context.getString(R.string.manual_measurements), context.getString(R.string.retry), notifyCallBack);
    }

    public static void showNoStickerDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Uses the surface-area calculation title with a different message, and the same
        // manual_measurements / retry order.
        showDialog(context, context.getString(R.string.surface_area_calculation_dialog_title), context.getString(R.string.no_sticker_dialog_message), context.getString(R.string.manual_measurements), context.getString(R.string.retry), notifyCallBack);
    }

    public static void showSurfaceAreaErrorDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // more_info takes the first slot and ok the second.
        showDialog(context, context.getString(R.string.surface_area_error_dialog_title), context.getString(R.string.surface_area_error_dialog_message), context.getString(R.string.more_info), context.getString(R.string.ok), notifyCallBack);
    }

    public static void showLogoutDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Same no / yes order as showAbortCreationDialog.
        showDialog(context, context.getString(R.string.logout_dialog_title), context.getString(R.string.logout_dialog_message), context.getString(R.string.no), context.getString(R.string.yes), notifyCallBack);
    }

    public static void showPasswordErrorDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // forgot_password fills the first slot and try_again the second.
        showDialog(context, context.getString(R.string.password_error_dialog_title), context.getString(R.string.password_error_dialog_message), context.getString(R.string.forgot_password), context.getString(R.string.try_again), notifyCallBack);
    }

    public static void showAbortCheckinDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // abort_button_text fills the first slot and continue_button_text the second.
        showDialog(context, context.getString(R.string.checkin_abort_dialog_title), context.getString(R.string.checkin_abort_dialog_message), context.getString(R.string.abort_button_text), context.getString(R.string.continue_button_text), notifyCallBack);
    }

    public static void showStartCheckinDialog(Context context, DialogNotify.NotifyCallBack notifyCallBack) {
        // Puts cancel first and continue_anyway second.
        showDialog(context, context.getString(R.string.start_checkin_dialog_title), context.getString(R.string.start_checkin_dialog_message), context.getString(R.string.cancel_button_text), context.getString(R.string.continue_anyway), notifyCallBack);
    }

    /**
     * Builds the dialog directly with MaterialDialog instead of DialogNotify. The Spanned content
     * keeps the caller's text styling, and each button gets its own callback: positive means use
     * the patient, negative means go back.
     */
    public static void showDuplicatePatientDialog(Context context, Spanned description, MaterialDialog.SingleButtonCallback positiveCallback,
            MaterialDialog.SingleButtonCallback negativeCallback) {
        new MaterialDialog.Builder(context)
                .title(R.string.duplicate_patient_dialog_title)
                .content(description)
                .positiveText(R.string.use_patient)
                .negativeText(R.string.go_back)
                .onPositive(positiveCallback)
                .onNegative(negativeCallback)
                .show();
    }

    /**
     * Only the positive button gets a handler. The negative button triggers no caller code.
     */
    public static void showSkipPhotoDialog(Context context, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(context)
                .title(R.string.skip_photo_dialog_title)
                .content(R.string.skip_photo_dialog_message)
                .positiveText(R.string.skip_photo_dialog_positive_button_text)
                .negativeText(R.string.skip_photo_dialog_negative_button_text)
                .onPositive(callback)
                .show();

    }
}
