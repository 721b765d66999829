/*
 * Runs the application-update dialog as a state machine: `state` holds a value from 1 to 7,
 * `setState` stores a changed value, and `updateUi` redraws the waiting view, update frame and
 * buttons for it, sometimes advancing the state itself. The first render moves from state 1 to 2,
 * which starts the update check through `WebStageController`. The `checkResult` field is then
 * turned into a no-update, error, confirm-update, install or download screen. While the dialog is
 * resumed, a receiver for the update job's broadcasts feeds progress, completion, failure and
 * cancellation back into `state` and the listener. The hosting activity must implement
 * `UpdateDialogListener` and supply its parameters as intent extras, from which the analytics
 * reporter is built once the web stage loads.
 */
package com.melravo.pras.sdk.views.update;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.DeviceInfo;
import com.melravo.pras.sdk.network.models.PrasSdkRequestParams;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;

import app.config.ApkInstaller;
import app.config.Logger;
import app.config.PrefsStore;
import common.result.Analytics;
import common.result.ApiCategory;
import app.update.ui.AppUpdateStageListener;
import app.update.ui.DownloadClickListener;
import app.update.ui.LaterClickListener;
import app.update.ui.RetryClickListener;
import app.update.IntArrayUtils;
import app.update.WebStageController;
import app.update.UpdateChecker;
import app.update.WebStageListener;

import java.io.File;

/**
 * Implements DialogInterface so that `cancel()` can pass the fragment itself to `onCancel`;
 * `dismiss()` is satisfied by DialogFragment's own public `dismiss()`.
 */
public class AppUpdateDialog extends DialogFragment implements DialogInterface {
    public static final int PLACEHOLDER_ID = 0;

    // state values run from 1 to 7; IntArrayUtils.decrement() maps them to 0..6
    public int state = 1;
    /**
     * Read only when `updateUi` handles state 3; a null value there is shown as a failed check
     * with a single OK button.
     */
    public CheckAppUpdateResult checkResult = null;
    /**
     * Set from the host context in `onAttach` and cleared in `onDetach`, so the null checks in
     * `onCancel` and the download path skip it once detached.
     */
    public UpdateDialogListener listener;

    public Button closeButton;
    public Button primaryButton;
    public Button secondaryButton;
    public Button linkButton;

    /**
     * Supplies the right, left and link buttons and the progress container in `onViewCreated`;
     * they are cached in the button fields and `progressContainer`.
     */
    public AppUpdateFrame updateFrame;
    public View progressContainer;
    public WaitingView waitingView;
    public TextView titleView;

    /**
     * Stays null until the web stage listener in `onViewCreated` reports either outcome;
     * `reportResult` and the receiver's failure branch send nothing before that.
     */
    public Analytics analytics;
    public String applicationName;

    public UpdateChecker updateChecker;
    /**
     * Created anew in each `onResume`, then unregistered and nulled in `onPause`, so broadcasts
     * reach the dialog only while it is resumed.
     */
    public BroadcastReceiver updateStateReceiver;

    /**
     * Matches the job broadcasts handled by the receiver built in `onResume`; the TYPE extra then
     * picks the branch.
     */
    public final IntentFilter updateStateFilter = new IntentFilter("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
    /**
     * Last progress value shown; a PROGRESS broadcast equal to it, or lacking the extra, leaves
     * the view untouched.
     */
    public int progress = 0;

    /**
     * Restores the state saved by `onSaveInstanceState`: the loop takes the first value from
     * `copyPrefix(7)` whose decremented form equals the saved ordinal, and `state` stays 1 when
     * none matches; a missing key reads as ordinal 0.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            int ord = savedInstanceState.getInt("pras_sdk_check_update_dialog_state", 0);
            this.state = 1;
            for (int value : IntArrayUtils.copyPrefix(7)) {
                if (IntArrayUtils.decrement(value) == ord) {
                    this.state = value;
                    break;
                }
            }
        }
    }

    /**
     * Repeats the restore done in `onCreate` with the same key, then configures the dialog window.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int ord = savedInstanceState.getInt("pras_sdk_check_update_dialog_state", 0);
            this.state = 1;
            for (int value : IntArrayUtils.copyPrefix(7)) {
                if (IntArrayUtils.decrement(value) == ord) {
                    this.state = value;
                    break;
                }
            }
        }
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        // A touch outside never cancels the dialog; the back key still can, except in state 4,
        // where the key listener consumes it.
        dialog.setCanceledOnTouchOutside(false);
        // Every key event in state 4, the download screen, is consumed and moves to the cancel
        // confirmation, state 5; returning false in other states keeps default key handling such
        // as back cancelling.
        dialog.setOnKeyListener((i, code, event) -> {
            if (state == 4) {
                // while updating, a key press asks whether to cancel
                setState(5);
                return true;
            }
            return false;
        });
        return dialog;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Stores the decremented ordinal, e.g. state 4 is saved as 3 and the restore loop maps 3
        // back to 4.
        outState.putInt("pras_sdk_check_update_dialog_state", IntArrayUtils.decrement(this.state));
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds only the close button, waiting view, title and frame here; the frame's own buttons and
     * progress container are fetched in `onViewCreated`.
     */
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.app_update_dialog_fragment, container, false);
        this.closeButton = view.findViewById(R.id.update_dialog_close_button);
        this.waitingView = view.findViewById(R.id.update_dialog_waiting_view);
        this.titleView = view.findViewById(R.id.update_dialog_title);
        this.updateFrame = view.findViewById(R.id.update_dialog_frame);
        // Closing during a download asks for confirmation first, as the key listener does; in
        // every other state it cancels at once.
        this.closeButton.setOnClickListener((sender) -> {
            if (state == 4) {
                setState(5);
                return;
            }
            cancel();
        });
        return view;
    }

    /**
     * Sends one event tagged with the dialog's screen name and the update-dialog category, and
     * drops it silently while `analytics` is still null.
     */
    public final void reportResult(String event) {
        if (analytics != null) {
            analytics.sendEvent(analytics.createEvent(
                    event, "applicationUpdateDialog", ApiCategory.APP_UPDATE_DIALOG
            ), false);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applicationName = getActivity().getIntent().getStringExtra("widget_params_application_name");
        // A missing or empty extra falls back to the literal name shown in titles.
        if (TextUtils.isEmpty(applicationName)) {
            applicationName = "Application";
        }
        // The primary button is the frame's right button and the secondary button is its left one.
        this.primaryButton = updateFrame.getRightButton();
        this.secondaryButton = updateFrame.getLeftButton();
        this.linkButton = updateFrame.getLinkButton();
        progressContainer = updateFrame.getProgressContainer();

        // Both callbacks build the same shared reporter from the activity's intent extras; only
        // `onStage` also gives it the event stream URL and starts it.
        WebStageListener stageListener = new WebStageListener() {
            @Override
            public final void onStage(WebStage stage) {
                PrasSdkRequestParams requestParams = getActivity().getIntent()
                        .getBundleExtra("widget_params_purchase_request_extra_params_bundle")
                        .getParcelable("widget_params_purchase_request_extra_params");
                DeviceInfo deviceInfo = getActivity().getIntent()
                        .getBundleExtra("widget_params_device_info_bundle")
                        .getParcelable("widget_params_device_info");
                String stageName = getActivity().getIntent().getStringExtra("widget_params_stage_name");
                int sdkVersionCode = requestParams.getSdkVersionCode();
                String packageName = requestParams.getPackageName();
                String appUserId = requestParams.getAppUserId();
                String appSessionId = requestParams.getAppSessionId();
                Analytics reporter;
                // The singleton is created or reconfigured under the class lock, so callers
                // locking here never create two instances; an existing one is reconfigured with
                // these values instead.
                synchronized (Analytics.class) {
                    Analytics current = Analytics.instance;
                    if (current == null) {
                        Analytics.instance = new Analytics(sdkVersionCode, deviceInfo, stageName,
                                packageName, appUserId, appSessionId, false);
                    } else {
                        current.configure(sdkVersionCode, deviceInfo, stageName, packageName, appUserId,
                                appSessionId, false);
                    }
                    reporter = Analytics.instance;
                }
                analytics = reporter;
                // The URL comes from the loaded stage and is set before `start` is called.
                reporter.setEventStreamUrl(stage.getEsUrl());
                reporter.start();
            }

            // Without a stage the reporter is still configured and assigned, so `reportResult` can
            // use it, but no URL is set and `start` is not called.
            @Override
            public final void onFailure() {
                PrasSdkRequestParams requestParams = getActivity().getIntent()
                        .getBundleExtra("widget_params_purchase_request_extra_params_bundle")
                        .getParcelable("widget_params_purchase_request_extra_params");
                DeviceInfo deviceInfo = getActivity().getIntent()
                        .getBundleExtra("widget_params_device_info_bundle")
                        .getParcelable("widget_params_device_info");
                String stageName = getActivity().getIntent().getStringExtra("widget_params_stage_name");
                int sdkVersionCode = requestParams.getSdkVersionCode();
                String packageName = requestParams.getPackageName();
                String appUserId = requestParams.getAppUserId();
                String appSessionId = requestParams.getAppSessionId();
                Analytics reporter;
                synchronized (Analytics.class) {
                    Analytics current = Analytics.instance;
                    if (current == null) {
                        Analytics.instance = new Analytics(sdkVersionCode, deviceInfo, stageName,
                                packageName, appUserId, appSessionId, false);
                    } else {
                        current.configure(sdkVersionCode, deviceInfo, stageName, packageName, appUserId,
                                appSessionId, false);
                    }
                    reporter = Analytics.instance;
                }
                analytics = reporter;
            }
        };
        // The listener above receives the outcome of loading the stage under the dialog's screen
        // name.
        WebStageController.getInstance().load(stageListener, "applicationUpdateDialog");
    }

    /**
     * Leaves only the primary button, labelled OK, which cancels the dialog; the no-update and
     * error screens use it.
     */
    public final void showOkButton() {
        this.secondaryButton.setVisibility(View.GONE);
        this.linkButton.setVisibility(View.GONE);
        this.primaryButton.setVisibility(View.VISIBLE);
        this.primaryButton.setText(R.string.okButtonLabel);
        this.primaryButton.setOnClickListener((v) -> cancel());

    }

    /**
     * Redraws only when the value changes, so a call with the current state does nothing;
     * `updateUi` may call back here to advance further.
     */
    public final void setState(int state) {
        if (state != this.state) {
            this.state = state;
            updateUi();
        }
    }

    public final void updateUi() {
        // When the fragment is not added or not resumed, nothing is drawn; `onResume` calls
        // `updateUi`, so a state set in the meantime is shown then.
        if (isAdded() && isResumed()) {
            switch (IntArrayUtils.decrement(state)) {
                case 0: // not started yet
                    // Moving from 1 to 2 re-enters `updateUi` and lands in the checking branch, so
                    // the first resume starts the check.
                    setState(2);
                    break;
                case 1: { // checking for updates
                    String message = getString(R.string.checking_for_update_message);
                    waitingView.setWaitingMessage(message);
                    waitingView.setVisibility(View.VISIBLE);
                    updateFrame.setVisibility(View.GONE);
                    // The check is started through `WebStageController` with a listener that holds
                    // this dialog; this branch itself only shows the waiting message.
                    AppUpdateStageListener stageListener = new AppUpdateStageListener(this);
                    WebStageController.getInstance().load(stageListener, "applicationUpdateDialog");
                }
                break;
                case 2: // the check for updates has finished
                    if (checkResult == null) {
                        // the check returned no result
                        titleView.setText(getString(R.string.update_dialog_version_title, applicationName));
                        updateFrame.setDescription(R.string.app_update_check_update_error_text);
                        showOkButton();
                        waitingView.setWaitingMessage(0);
                        waitingView.setVisibility(View.GONE);
                        updateFrame.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Any value other than `RESULT_UPDATE_AVAILABLE` counts as up to date and gets
                    // the no-update screen.
                    if (checkResult.getResult().getUpdateAvailable() == AppUpdateDto.RESULT_UPDATE_AVAILABLE) {
                        // an update is available. Check if the user wants to be asked about updates
                        boolean manualConfirmation = getActivity().getIntent().getBooleanExtra("widget_params_user_confirmation", true);
                        if (manualConfirmation) {
                            titleView.setText(R.string.update_dialog_update_available_title);
                            updateFrame.setDescription(getString(R.string.app_update_check_update_update_available_text, applicationName));
                            this.secondaryButton.setVisibility(View.GONE);

                            this.linkButton.setText(R.string.laterButtonLabel);
                            this.linkButton.setVisibility(View.VISIBLE);
                            // This button uses the listener from `app.update.ui`, while the cancel
                            // confirmation screen uses this package's `CancelClickListener`.
                            this.linkButton.setOnClickListener(new app.update.ui.CancelClickListener(this));

                            this.primaryButton.setText(R.string.updateButtonLabel);
                            this.primaryButton.setOnClickListener(new DownloadClickListener(this));
                            this.primaryButton.setVisibility(View.VISIBLE);
                            waitingView.setWaitingMessage(0);
                            waitingView.setVisibility(View.GONE);
                            updateFrame.setVisibility(View.VISIBLE);
                            return;
                        }

                        // update is available and no confirmation is required,
                        // so check whether the .apk file of this very version has already been downloaded
                        // if the file exists in the local storage with the expected size, then start installer
                        AppUpdateDto info = checkResult.getResult();
                        // The expected name joins package name and version code, e.g. package
                        // com.example.app at version 42 gives com.example.app_42.apk in the app's
                        // files directory.
                        File apkFile = new File(getContext().getFilesDir(), info.getPackageName() + "_" + info.getVersionCode() + ".apk");
                        boolean ok = false;
                        if (apkFile.exists()) {
                            try {
                                long length = apkFile.length();
                                // Only an exact size match counts as complete: a 1000-byte file
                                // when 2000 bytes are expected leaves `ok` false, and a download
                                // is requested instead.
                                if (length == info.getSize()) {
                                    ok = true;
                                }
                            } catch (Exception ex) {
                                if (Logger.getInstance().enabled) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        if (ok) {
                            // apk file is already downloaded. proceed with the installation
                            ApkInstaller.installApk(apkFile, getActivity().getApplication());
                            int versionCode = info.getVersionCode();
                            try {
                                // A failure to store the version code is only logged and does not
                                // stop the success report or the cancel.
                                PrefsStore.getInstance().setLastDownloadedVersionCode(versionCode);
                            } catch (IllegalStateException ise) {
                                Logger.error(ise.getMessage());
                            }
                            reportResult("result_app_downloading_success");
                            cancel();
                        } else {
                            // apk file is not ready. So show downloading interface
                            waitingView.setWaitingMessage(0);
                            waitingView.setVisibility(View.GONE);
                            updateFrame.setVisibility(View.VISIBLE);
                            // Without a listener no download is requested or reported, yet the
                            // state still moves to 4.
                            if (listener != null) {
                                reportResult("result_app_downloading_start");
                                listener.onDownloadRequested(checkResult.getResult());
                            }
                            // Changing from 3 to 4 redraws at once into the download screen.
                            setState(4);
                        }
                    } else { // the version code on device is up to date
                        titleView.setText(getString(R.string.update_dialog_version_title, applicationName));
                        updateFrame.setDescription(R.string.app_update_check_update_no_updates_text);
                        showOkButton();
                        waitingView.setWaitingMessage(0);
                        waitingView.setVisibility(View.GONE);
                        updateFrame.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3: // update is being downloaded in background
                    titleView.setVisibility(View.GONE);
                    // The download screen hides the title and description; the state 7 error
                    // screen makes the title visible again.
                    updateFrame.descriptionText.setVisibility(View.GONE);

                    progressContainer.setVisibility(View.VISIBLE);

                    this.secondaryButton.setVisibility(View.GONE);
                    this.linkButton.setVisibility(View.GONE);

                    // Primary becomes the cancel button, while secondary and link stay hidden
                    // until the confirmation screen.
                    this.primaryButton.setText(R.string.cancelButtonLabel);
                    this.primaryButton.setOnClickListener(new LaterClickListener(this));
                    break;
                case 4: // user has asked to cancel the download
                    updateFrame.setDescription(getString(R.string.app_update_cancelling_text, applicationName));
                    // INVISIBLE rather than GONE keeps the progress area's space reserved while
                    // confirming.
                    progressContainer.setVisibility(View.INVISIBLE);

                    this.secondaryButton.setVisibility(View.VISIBLE);
                    this.secondaryButton.setText(R.string.cancelUpdateButtonLabel);
                    this.secondaryButton.setOnClickListener(new CancelClickListener(this));

                    this.linkButton.setVisibility(View.GONE);
                    this.primaryButton.setText(R.string.doNotCancelUpdateButtonLabel);
                    // The secondary button gets the confirm-cancel label and the primary button
                    // the do-not-cancel label, each with its own click listener.
                    this.primaryButton.setOnClickListener(new RetryClickListener(this));
                    break;
                // State 7, set by the receiver on a FAILURE broadcast; the progress area is
                // removed and only OK remains.
                case 6:
                    // unfortunately a general error has occurred while an attempt to download
                    titleView.setText(getString(R.string.update_dialog_version_title, applicationName));
                    titleView.setVisibility(View.VISIBLE);
                    updateFrame.setDescription(R.string.app_update_error_text);

                    progressContainer.setVisibility(View.GONE);

                    showOkButton();
                    break;
                // State 6 shows the same screen as a null check result.
                case 5: // an error has occurred while checking for update
                    titleView.setText(getString(R.string.update_dialog_version_title, applicationName));
                    updateFrame.setDescription(R.string.app_update_check_update_error_text);
                    showOkButton();
                    waitingView.setWaitingMessage(0);
                    waitingView.setVisibility(View.GONE);
                    updateFrame.setVisibility(View.VISIBLE);
                    break;
                default:
                    // never happens
                    break;
            }
        }
    }

    /**
     * Calls `onCancel` directly rather than dismissing, so the listener's `onDialogCancelled` is
     * what reacts.
     */
    @Override
    public final void cancel() {
        onCancel(this);
    }

    /**
     * The host must implement `UpdateDialogListener`; any other context makes attach throw.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UpdateDialogListener) {
            this.listener = (UpdateDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        UpdateDialogListener l = this.listener;
        if (l != null) {
            l.onDialogCancelled();
        }
    }

    /**
     * Drops the checker reference together with the views.
     */
    @Override
    public final void onDestroyView() {
        updateChecker = null;
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    /**
     * Removes the receiver registered in `onResume`, so progress and result broadcasts are not
     * handled while paused.
     */
    @Override
    public final void onPause() {
        getContext().unregisterReceiver(updateStateReceiver);
        updateStateReceiver = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Built on each resume so it can read and change this dialog's state directly.
        updateStateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE");
                // Types not listed fall through without effect.
                switch (type) {
                    case "com.melravo.pras.sdk.ApplicationUpdateJobService.COMPLETED":
                        // A missing VERSION_CODE reads as 0 and is stored as such.
                        int versionCode = intent.getIntExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.VERSION_CODE", 0);
                        try {
                            PrefsStore.getInstance().setLastDownloadedVersionCode(versionCode);
                        } catch (IllegalStateException ise) {
                            Logger.error(ise.getMessage());
                        }
                        reportResult("result_app_downloading_success");
                        cancel();
                        break;
                    case "com.melravo.pras.sdk.ApplicationUpdateJobService.FAILURE":
                        String message = intent.getStringExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.ERROR_MESSAGE");
                        // A null message becomes empty before it is tracked.
                        if (message == null) {
                            message = "";
                        }
                        if (analytics != null) {
                            analytics.trackError("result_app_downloading_error", "applicationUpdateDialog", message, ApiCategory.CATEGORY_APP_UPDATE_DIALOG_EXCEPTIONS);
                        }
                        // Moves to the download error screen, ordinal 6 in `updateUi`.
                        setState(7);
                        break;
                    case "com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS":
                        // The current progress is the default, so a broadcast without the extra
                        // changes nothing; values arriving outside state 4 are ignored and not
                        // stored.
                        int value = intent.getIntExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS", progress);
                        if ((state == 4) && (value != progress)) {
                            progress = value;
                            updateFrame.setProgressValue(value);
                        }
                        break;
                    case "com.melravo.pras.sdk.ApplicationUpdateJobService.CANCELED":
                        // Cancellation reported by the job is reported and closes the dialog like
                        // the completed case.
                        reportResult("result_app_downloading_cancel");
                        cancel();
                        break;
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getContext(), updateStateReceiver, updateStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Redraws after registering so that the initial state 1, or a state reached while paused,
        // is shown now.
        updateUi();
    }

    /**
     * Implemented by the hosting context, as `onAttach` enforces.
     */
    public interface UpdateDialogListener {
        /**
         * Called on the no-confirmation path with the check result when no complete apk is stored
         * yet.
         */
        void onDownloadRequested(AppUpdateDto info);

        /**
         * Called from `onCancel`, which every `cancel()` leads to.
         */
        void onDialogCancelled();

        /**
         * Receives the checked update's package name from `CancelClickListener`.
         */
        void onEvent(String packageName);
    }
}
