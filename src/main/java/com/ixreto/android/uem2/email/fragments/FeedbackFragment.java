/*
 * Collects a feedback subject and body from the user, appends device, account and capability
 * diagnostics, and sends the result as a plain-text email through a background task. The toolbar
 * send item is styled enabled only while the subject field holds non-blank text, and choosing it
 * calls sendFeedback. sendFeedback sets the sending flag, shows a loading view and submits the
 * task to TaskManager. The task callback passes the result to onSendFinished, which hides the
 * loading view, clears the flag and, when ApiErrorHandler accepts the state, shows a toast and
 * finishes the activity. onDestroyView cancels a pending send by its handle, and onStop releases
 * the flag when the activity reports a credential error.
 */
package com.ixreto.android.uem2.email.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreto.AppConstants;
import com.ixreto.R;
import com.ixreto.android.uem2.application.containers.EmailMessage;
import com.ixreto.android.uem2.application.rest.response.AddressResponse;
import com.ixreto.api.task.SendMessageApiCallTask;
import com.ixreto.account.async.TaskCallback;
import com.ixreto.account.async.TaskManager;
import com.ixreto.ui.menu.MenuItemStyler;
import com.ixreto.account.AccountSettings;
import com.ixreto.account.MessageInfo;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.keyboard.ManagedAppConfig;
import com.ixreto.device.DevicePlatform;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.core.common.util.DeviceInfo;
import com.ixreto.logsubmit.SubmitLogsTask;
import com.ixreto.msa.v3.application.presentation.extras.ApiErrorHandler;
import com.ixreto.msa.v3.application.presentation.views.activities.ApiActivity;
import com.ixreto.msa.v3.application.presentation.views.custom.ToastUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that owns the feedback form and its single in-flight send. Because onCreateView calls
 * setRetainInstance(true), the fields below outlive activity recreation while the view is rebuilt.
 */
public class FeedbackFragment extends Fragment {

    /**
     * When true, sendFeedback also submits a SubmitLogsTask and the body says "Logs uploaded". It
     * starts true, and no shown code assigns it.
     */
    private boolean logsUploaded = true;
    /**
     * Handle returned by TaskManager.submitTask for the send, kept so onDestroyView can pass it to
     * cancelTask.
     */
    private String taskHandle;
    /**
     * Non-null only between submission and either onSendFinished or a cancel in onDestroyView,
     * which reads it as the sign that a send is still pending.
     */
    private SendMessageApiCallTask sendTask = null;
    /**
     * Held in a field so onDestroyView can drop the reference when it cancels the send.
     */
    private TaskCallback<Void, Void> taskCallback;
    /**
     * Guards against a second submit while one is running. It is cleared in onSendFinished, in
     * onDestroyView when a send is cancelled and, on a credential error, in onStop.
     */
    private boolean sending = false;
    /**
     * Cancelled and cleared in onDestroyView if it was set.
     */
    private Dialog dialog;

    /**
     * Null until onCreateOptionsMenu runs, so the subject TextWatcher checks it before restyling.
     */
    private MenuItem sendMenuItem;
    /**
     * By the end of onCreateView this refers to the subject field; it supplies the subject line,
     * receives initial focus and drives the send item's state.
     */
    private EditText subjectEdit;

    /**
     * Runs from the task callback with the task's result state and the activity captured when the
     * send began. Send state is reset first, so a later send can start even when the error handler
     * rejects the state.
     */
    private void onSendFinished(int state, Context context) {
        //When the feedback is sent, update the state tracking
        sendTask = null;
        sending = false;

        // The view may already be gone if the task finishes after onDestroyView.
        if (getView() != null) {
            getView().findViewById(R.id.uem_feedback_loading).setVisibility(View.GONE);
        }

        // The send counts as successful only when handleApiError returns true; otherwise the
        // screen stays open with the loading view hidden.
        if (ApiErrorHandler.handleApiError(context, state)) {
            Activity uemDashboardActivity = getActivity();
            // A finishing activity is skipped, so no toast is shown and finish is not called
            // twice.
            if (uemDashboardActivity != null && !uemDashboardActivity.isFinishing()) {
                ToastUtils.showToast(uemDashboardActivity, getString(R.string.msa_message_sent_notification),
                        false);
                uemDashboardActivity.finish();
            }
        }
    }

    /**
     * Builds the feedback email from the form and the device, then submits it. It reads getView()
     * without a null check, so it must run while the view exists, as it does when called from the
     * toolbar.
     */
    public void sendFeedback() {
        // Don't send if already sending
        if (sending) {
            return;
        }
        
        //When sending, let's mark state and disable controls
        sending = true;
        //Disable or feedback view
        getView().setEnabled(false);

        Activity activity = getActivity();

        String feedback = ((EditText) getView().findViewById(R.id.uem_feedback_body)).getText().toString();
        // The log upload is submitted with no callback, so the send does not wait for it or learn
        // its outcome.
        if (logsUploaded) {
            //Submit logs if we need to
            SubmitLogsTask submitTask = new SubmitLogsTask(activity, AuthRegistry.getInstance().getAccount());
            TaskManager.getInstance().submitTask(submitTask, null);
        }
        //Let's prepare the email 
        // get the recipient message entry
        AuthRegistry authRegistry = AuthRegistry.getInstance();
        // The servers map and the account settings map are both keyed by the lowercased account
        // key.
        Entity account = authRegistry.getAccount();
        MessageInfo info = authRegistry.getServers().get(account.getKey().toLowerCase());
        String username = null;
        // Get login credential settings
        AccountSettings accountSettings = null;
        // With an empty key, username stays null, so the body prints "username: null", and
        // accountSettings stays null, so the capabilities section is left out.
        if (account.getKey() != null && account.getKey().length() > 0) {
            username = account.getKey();
            // The cast requires the account to be a MailAccount; any other Entity throws
            // ClassCastException here.
            MailAccount mailAccount = (MailAccount) account;
            mailAccount.getServerHost();

            accountSettings = authRegistry.getAccountSettings().get(account.getKey().toLowerCase());
        }
        EmailMessage feedbackMessage = new EmailMessage();
        // QA builds get a "(Mobile QA)  " prefix on the subject line, with two spaces before the
        // user text.
        boolean mobileQa = ((AppConstants.platform == DevicePlatform.EAndroidQA));

        // The message has exactly one recipient.
        List<AddressResponse> tos = new ArrayList<>();
        tos.add(new AddressResponse("feedback@support.example", "Mobile App Feedback"));
        feedbackMessage.setTos(tos);
        String subject = "";
        if (((EditText) getView().findViewById(R.id.uem_feedback_subject)).getText().toString().length() > 0) {
            subject = ((EditText) getView().findViewById(R.id.uem_feedback_subject)).getText().toString();
        } else {
            subject = getResources().getString(R.string.uem_feedback_make_a_suggestion);
        }

        String user_recipient = "";
        // Without server info the recipient part is empty. Example: subject text "Crash",
        // recipient "R", key "k" gives "Crash - R k Via Android"; with info null it gives "Crash -
        // k Via Android".
        if (info != null) {
            user_recipient = info.getRecipient() + " ";
        }
        // The subject comes straight from subjectEdit, untrimmed.
        if (mobileQa) {
            feedbackMessage.setSubject("(Mobile QA)  " + subjectEdit.getText().toString() + " - " +
                    user_recipient + account.getKey() + " Via " + "Android");
        } else {
            feedbackMessage.setSubject(subjectEdit.getText().toString() + " - " +
                    user_recipient + account.getKey() + " Via " + "Android");
        }
        // Create send mail body
        String messageBody = feedback;

        // Add user diagnostics to body
        messageBody += "\r\n";
        if (logsUploaded) {
            messageBody += "\nLogs uploaded: \r\n";
        } else {
            messageBody += "\nLogs NOT uploaded: \r\n";
        }
        messageBody += "username: " + username + "\r\n";

        messageBody += "deviceId: " + DeviceInfo.getInstance().getDeviceId(activity) + "\r\n";
        // The pattern gives weekday and month abbreviations, day, four-digit year and 24-hour
        // time. Locale.ENGLISH keeps the names in English whatever the device language.
        DateFormat cDF = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm", Locale.ENGLISH);
        messageBody += "date: " + cDF.format(Calendar.getInstance(Locale.ENGLISH).getTime()) + "\r\n";

        // Calendar.getInstance uses the default time zone, so this is the device's zone.
        TimeZone tz = Calendar.getInstance(Locale.ENGLISH).getTimeZone();
        Date now = new Date();
        boolean isDayTime = tz.inDaylightTime(now);
        // The short display name follows the daylight flag, and the offset is getOffset in
        // milliseconds divided by 1000. Example: 7200000 ms gives "Europe/Berlin(CEST) offset 7200
        // (Daylight)".
        String timezone = tz.getID() + "(" + tz.getDisplayName(isDayTime, TimeZone.SHORT)
                + ")" + " offset " + (tz.getOffset(now.getTime()) / 1000) + (isDayTime
                ? " (Daylight)" : "");
        String make = DeviceInfo.getInstance().getManufacturer();
        String model = DeviceInfo.getInstance().getModel();
        model.startsWith(make);
        // Manufacturer and model joined by a single space.
        String deviceName = make + " " + model;


        messageBody += "Application: " + ManagedAppConfig.getInstance(activity).getAppName() + "\r\n";
        // The device block is written as braced "key = value;" lines indented with tabs, with a
        // nested "additional" block for name, time and zone.
        messageBody += "\nDevice Settings: \r\n {\r\n";
        messageBody += "\tadditional = \r\n\t {\r\n";
        messageBody += "\t\tDeviceName = \"" + deviceName + "\";\r\n";
        messageBody += "\t\tDeviceTime = \"" + cDF.format(Calendar.getInstance(Locale.ENGLISH).getTime()) +
                "\";\r\n";
        messageBody += "\t\tDeviceTimeZone = \"" + timezone + "\";\r\n  \t};\r\n";
        // The current time is formatted again here with the same pattern, so it can differ from
        // the "date:" line if the minute changes between the two calls.
        messageBody += "\tbitness = " + DeviceInfo.getInstance().getHardware() + ";\r\n";
        messageBody += "\tdeviceId = \"" + DeviceInfo.getInstance().getDeviceId(activity) + "\";\r\n";
        messageBody += "\tlanguage = \"" + DeviceInfo.getInstance().getLanguage2() + "\";\r\n";
        messageBody += "\tmanufacturer = " + DeviceInfo.getInstance().getManufacturer() + ";\r\n";
        messageBody += "\tmodel = " + DeviceInfo.getInstance().getModel() + "\r\n";
        messageBody += "\tplatformInfo = \"" + DeviceInfo.getInstance().getOsVersion() + "\";\r\n";
        messageBody += "\tproductCode = " + ManagedAppConfig.getInstance(activity).getAppName() + ";\r\n";
        messageBody += "\tproductInfo = Mobile App;\r\n";
        messageBody += "\tsoftwareVersion = \"" + DeviceInfo.getInstance().getAppVersion(activity) + "\";\r\n";
        messageBody += "}\r\n";

        /*
         * This info is product/cloud dependent
         */
        if (accountSettings != null) {
            // Each capability line reads "name : ENABLED" or "name : DISABLED", according to
            // accountSettings.isEnabled for that key.
            messageBody += "Capabilities:\r\n";
            messageBody += "Archive.Search.Basic : "
                    + (accountSettings.isEnabled("Archive.Search.Basic") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transport.CCM.V2 : "
                    + (accountSettings.isEnabled("Gateway.Transport.CCM.V2") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.OnHoldItems.Personal : "
                    + (accountSettings.isEnabled("Gateway.OnHoldItems.Personal") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Block.Domain : "
                    + (accountSettings.isEnabled("Gateway.Block.Domain") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Folders : "
                    + (accountSettings.isEnabled("Archive.Folders") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Email.Compose : "
                    + (accountSettings.isEnabled("Gateway.Email.Compose") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Continuity.Mailbox.ReceivedItems : "
                    + (accountSettings.isEnabled("Continuity.Mailbox.ReceivedItems") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.Manage : "
                    + (accountSettings.isEnabled("Archive.Search.Manage") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Block.ReportSpam : "
                    + (accountSettings.isEnabled("Gateway.Block.ReportSpam") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.SpamPhishing.OneButtonExperience : "
                    + (accountSettings.isEnabled("Gateway.SpamPhishing.OneButtonExperience")
                    ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.Advanced : "
                    + (accountSettings.isEnabled("Archive.Search.Advanced") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.OnHoldItems.Moderated : "
                    + (accountSettings.isEnabled("Gateway.OnHoldItems.Moderated") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Block.ManagedSenders : "
                    + (accountSettings.isEnabled("Gateway.Block.ManagedSenders") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Permit.Address : "
                    + (accountSettings.isEnabled("Gateway.Permit.Address") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Block.Address : "
                    + (accountSettings.isEnabled("Gateway.Block.Address") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Email.Compose.ReplyAll : "
                    + (accountSettings.isEnabled("Gateway.Email.Compose.ReplyAll") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transport.Attachments.StripLink : "
                    + (accountSettings.isEnabled("Gateway.Transport.Attachments.StripLink")
                    ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transport.Stationery : "
                    + (accountSettings.isEnabled("Gateway.Transport.Stationery") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transport.Attachments.Convert : "
                    + (accountSettings.isEnabled("Gateway.Transport.Attachments.Convert")
                    ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Folders.Fullview : "
                    + (accountSettings.isEnabled("Archive.Folders.Fullview") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            // The queried key here is the end-user scope string from ManagedAppConfig, not a fixed
            // name.
            messageBody += "End User Caps : "
                    + (accountSettings.isEnabled(ManagedAppConfig.getInstance
                    (getActivity()).getEndUserScope()) ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Continuity.Mailbox.SentItems : "
                    + (accountSettings.isEnabled("Continuity.Mailbox.SentItems") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.Recent : "
                    + (accountSettings.isEnabled("Archive.Search.Recent") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.OnHoldItems.Block : "
                    + (accountSettings.isEnabled("Gateway.OnHoldItems.Block") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.Quick : "
                    + (accountSettings.isEnabled("Archive.Search.Quick") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Email.Compose.Forward : "
                    + (accountSettings.isEnabled("Gateway.Email.Compose.Forward") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Email.Compose.Reply : "
                    + (accountSettings.isEnabled("Gateway.Email.Compose.Reply") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Permit.Domain : "
                    + (accountSettings.isEnabled("Gateway.Permit.Domain") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Stationery.AllowNoStationery : "
                    + (accountSettings.isEnabled("Stationery.AllowNoStationery") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.Favourite : "
                    + (accountSettings.isEnabled("Archive.Search.Favourite") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Archive.Search.SmartTags : "
                    + (accountSettings.isEnabled("Archive.Search.SmartTags") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            // The queried key here is the export-files scope string from ManagedAppConfig.
            messageBody += "File Export : "
                    + (accountSettings.isEnabled(ManagedAppConfig.getInstance(getActivity()).
                    getExportFilesScope()) ? "ENABLED" : "DISABLED") + "\r\n";
            // The printed label differs from the key actually queried.
            messageBody += "PseudoCap.AllowFeedback : "
                    + (accountSettings.isEnabled("mso4.allowfeedback") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.OnHoldItems.Release : "
                    + (accountSettings.isEnabled("Gateway.OnHoldItems.Release") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transfer.BounceView : "
                    + (accountSettings.isEnabled("Gateway.Transfer.BounceView") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "Gateway.Transfer.RejectionView : "
                    + (accountSettings.isEnabled("Gateway.Transfer.RejectionView") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "HELD_EDIT : "
                    + (accountSettings.isEnabled("HELD_EDIT") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "HELD_QUEUE_CONTENT_VIEW : "
                    + (accountSettings.isEnabled("HELD_QUEUE_CONTENT_VIEW") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            messageBody += "HELD_READ : "
                    + (accountSettings.isEnabled("HELD_READ") ? "ENABLED" : "DISABLED")
                    + "\r\n";
            // Spacer
            messageBody += "\r\n";
        }

        feedbackMessage.setPlainText(messageBody);
        // Captured now so the callback still has a context after the fragment detaches; the
        // callback does nothing if it was null at send time.
        Activity callbackActivity = getActivity();
        taskCallback = new TaskCallback<Void, Void>() {
            @Override
            public void onTaskInProgress(Void progress) {
                // Progress updates are ignored.
                return;
            }

            @Override
            public void onTaskFinished(int state, Void result) {
                if (callbackActivity != null) {
                    onSendFinished(state, callbackActivity);
                }
            }
        };
        sendTask = new SendMessageApiCallTask(activity, feedbackMessage, false);
        // The handle is stored so onDestroyView can cancel this exact task.
        taskHandle = TaskManager.getInstance().submitTask(sendTask, taskCallback);
        // Shortly after sending, hide the keyboard and clear the body focus
        getView().findViewById(R.id.uem_feedback_body).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity feedbackActivity = getActivity();
                if (feedbackActivity != null) {
                    // Hide the keyboard and ...
                    InputMethodManager imm = (InputMethodManager) feedbackActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Grab window token from the new view that was created
                    imm.hideSoftInputFromWindow(getView().findViewById(R.id.uem_feedback_body).getWindowToken(), 0);
                }
                // The view may be gone by the time the delayed runnable fires.
                if (getView()!=null && getView().findViewById( R.id.uem_feedback_body )!=null)
                    getView().findViewById( R.id.uem_feedback_body ).clearFocus();
            }
        }, 50);
        // The loading view stays visible until onSendFinished or onStop hides it.
        getView().findViewById(R.id.uem_feedback_loading).setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns without inflating when the activity is missing, finishing or the fragment is not
     * added. The send item starts disabled when the subject is empty. Unlike the TextWatcher, this
     * check does not trim, so a subject of only spaces starts enabled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getActivity() == null || getActivity().isFinishing() || !isAdded()){
            return;
        }

        inflater.inflate(R.menu.activity_feedback_toolbar, menu);

        sendMenuItem = menu.findItem(R.id.action_send_feedback);
        if (sendMenuItem != null && subjectEdit.getText().toString().isEmpty()) {
            MenuItemStyler.applyMenuItemState(getResources(), sendMenuItem, false);
        } else {
            MenuItemStyler.applyMenuItemState(getResources(), sendMenuItem, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps sendTask, taskHandle and sending across configuration changes, while the view is
        // inflated again.
        setRetainInstance(true);

        View rootView = null;

        rootView = inflater.inflate(R.layout.feedback, container, false);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // The body field stops its parent from intercepting touches while the finger is down, so
        // drags scroll the field rather than the parent. The request is released on ACTION_UP, and
        // ACTION_MASK strips the pointer-index bits. Returning false lets the EditText still
        // handle the touch.
        subjectEdit = ((EditText) rootView.findViewById(R.id.uem_feedback_body));
        subjectEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.uem_feedback_body) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                return false;
            }
        });

        // From here on subjectEdit is the subject field.
        subjectEdit = ((EditText) rootView.findViewById(R.id.uem_feedback_subject));

        // Returning true for IME_ACTION_NEXT or an Enter key-down consumes the action, so the
        // default handling, such as moving focus, does not happen.
        subjectEdit.setOnEditorActionListener
                (
                        new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                return (actionId == EditorInfo.IME_ACTION_NEXT) ||
                                        (event != null && (event.getAction() == KeyEvent.ACTION_DOWN && event
                                                .getKeyCode
                                                        () == KeyEvent.KEYCODE_ENTER));
                            }
                        }
                );

        subjectEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a subject of only whitespace leaves the send item disabled.
                boolean isEmpty = s.toString().trim().isEmpty();

                // The menu may not be created yet when text first changes.
                if (sendMenuItem != null) {
                    MenuItemStyler.applyMenuItemState(getResources(), sendMenuItem, !isEmpty);
                }
            }
        });

        // Show the keyboard once the subject field gains focus
        subjectEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    subjectEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded())
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(subjectEdit, InputMethodManager.SHOW_FORCED);
                        }
                    }, 50);
                }
            }
        });

        // Posted so requestFocus runs after the view is attached. The focus it gains triggers the
        // listener above and brings up the keyboard.
        subjectEdit.post(new Runnable() {
            @Override
            public void run() {
                subjectEdit.requestFocus();
            }
        });

        return rootView;
    }

    /**
     * A non-null sendTask means the send has not finished, so it is cancelled by its handle and
     * the send state is reset for a later view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Clean up any running task
        if (sendTask != null) {
            //Stop task
            TaskManager.getInstance().cancelTask(taskHandle);
            sendTask = null;
            sending = false;
            taskCallback = null;
        }
        //Clean up the dialog
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the send item is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.action_send_feedback) {
            sendFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On a credential error the loading view is hidden and the flag released, so the user can send
     * again later; sendTask is not cleared here. onStop runs before onDestroyView, so the view
     * still exists at this point.
     */
    @Override
    public void onStop() {
        if(getActivity() instanceof ApiActivity && ((ApiActivity) getActivity()).hasCredentialError()) {
            getView().findViewById(R.id.uem_feedback_loading).setVisibility(View.GONE);
            sending = false;
        }
        super.onStop();
    }
}
