/*
 * Checks a new password live against server-supplied PasswordRulesResponse rules, reports each
 * rule's result to a PasswordFormView, and submits the change through SenderTaskLauncher with this
 * object as the PageIndexListener. onPasswordChanged is meant to run on each edit. It scans the
 * new password once for the required character classes, compares it with the confirmation and with
 * the old password, and then sets an overall valid flag. rules must be non-null whenever the view
 * is, because onPasswordChanged reads it without a check.
 */
package com.ixreto.pinlock.view.listener;

import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.android.uem2.application.rest.response.PasswordRulesResponse;
import com.ixreto.msa.v3.application.presentation.views.activities.ConnectableActivity;
import com.ixreto.pinlock.view.BaseListener;
import com.ixreto.core.app.domain.ui.interactor.launcher.SenderTaskLauncher;
import com.ixreto.i.c.a.a.a.a.callbacks.PageIndexListener;
import com.ixreto.util.text.LevenshteinDistance;

public class PasswordRulesPresenter extends BaseListener implements PageIndexListener {
    private final PasswordFormView view;
    private final SenderTaskLauncher validator;
    private PasswordRulesResponse rules;

    public PasswordRulesPresenter(PasswordFormView view, PasswordRulesResponse rules){
        this.view = view;
        this.validator = new SenderTaskLauncher();
        this.rules = rules;
    }

    @Override
    public void onIndexChanged(int remaining){
        if (this.view != null){
            this.view.showAttempts(remaining);
        }
    }

    public void submit(ConnectableActivity ctx, Entity account, String currentPassword, String newPassword){
        if (this.validator != null && this.view != null) {
            // showMatch runs right after starting, without waiting for the result.
            this.validator.start(ctx, account, currentPassword, newPassword, this);
            this.view.showMatch();
        }
    }

    public void cancel(){
        if (this.validator != null) {
            this.validator.cancel();
        }
    }

    public void onPasswordCleared(CharSequence oldPassword, CharSequence currentPassword){
        if (this.view != null){
            this.view.showEmpty();
        }
    }

    public void onPasswordChanged(CharSequence oldPassword, CharSequence currentPassword, CharSequence confirmPassword){
        if (this.view != null) {
            boolean lengthValid = true;
            boolean lowercaseValid = rules.getPasswordLowerChar() ? false : true;  //start with true if not required
            boolean uppercaseValid = rules.getPasswordUpperChar() ? false : true; //start with true if not required
            boolean numericValid = rules.getPasswordNumericChar() ? false : true; //start with true if not required
            boolean specialValid = rules.getPasswordSpecialChar() ? false : true;  //start with true if not required
            boolean mismatchValid = true;
            boolean newValid = true;

            if (currentPassword != null && currentPassword.length() > 0) {
                if (rules.getMinPasswordLength() <= currentPassword.length()){
                    lengthValid = true;
                }
                else {
                    lengthValid = false;
                }

                mismatchValid = currentPassword != null && confirmPassword != null && currentPassword.toString().equals(confirmPassword.toString());

                // The scan stops early once every required class has been seen; characters outside
                // the range from space to U+00FF count toward no class.
                for (int n = 0; n < currentPassword.length() && (lowercaseValid == false || uppercaseValid == false ||
                        numericValid == false || specialValid == false); n++) {
                    char c = currentPassword.charAt(n);
                    if(' ' <= c && '\u00ff' >= c){
                        if (lowercaseValid == false && 'a' <= c && 'z' >= c) {
                            lowercaseValid = true;
                        }
                        if (uppercaseValid == false && 'A' <= c && 'Z' >= c) {
                            uppercaseValid = true;
                        }
                        if (numericValid == false && '0' <= c && '9' >= c) {
                            numericValid = true;
                        }
                        // '!' to '/' is supported
                        if (specialValid == false && ('!' <= c && '/' >= c)
                                // ':' to '@' is supported
                                || (':' <= c && '@' >= c)
                                // '[' to '`' is supported
                                || ('[' <= c && '`' >= c)
                                // '{' to U+00BF is supported
                                || ('{' <= c && '\u00bf' >= c)
                                // multiplication sign is supported
                                || ('\u00d7' == c)
                                // division sign is supported
                                || ('\u00f7' == c)) {
                            specialValid = true;
                        }
                    }
                }
                String passOld = ( oldPassword != null ) ? oldPassword.toString() : null;
                String newPass = currentPassword.toString();

                // Both passwords are cut to 100 characters, which bounds the quadratic cost of the
                // distance calculation.
                if ( passOld != null && 100 < passOld.length() )
                    passOld = passOld.substring(0, 100);
                if (newPass != null && 100 < newPass.length())
                    newPass = newPass.substring(0, 100);

                // The new password must differ from the old one by more than 3 edits, and a null
                // old password fails. Example: "summer2020" to "summer2021" is 1 edit and fails;
                // four or more edits pass.
                if (passOld != null && newPass != null && !passOld.equals(newPass)
                        && 3 < LevenshteinDistance.distance(passOld, newPass)) {
                    newValid = true;
                }
                else {
                    newValid = false;
                }

                if (rules.getMinPasswordLength() > 0) {
                    // Setters for rules that are not in force are never called.
                    this.view.setLengthError(lengthValid);
                }

                if (rules.getPasswordLowerChar()) {
                    this.view.setLowerCaseError(lowercaseValid);
                }
                if (rules.getPasswordUpperChar()) {
                    this.view.setUpperCaseError(uppercaseValid);
                }
                if (rules.getPasswordNumericChar()) {
                    this.view.setNumericError(numericValid);
                }
                if (rules.getPasswordSpecialChar()) {
                    this.view.setSpecialError(specialValid);
                }

                // With an empty confirmation, clearErrors runs instead of reporting a mismatch,
                // yet mismatchValid stays false, so the form is still invalid.
                if (confirmPassword != null && confirmPassword.length() > 0) {
                    this.view.setMatchError(mismatchValid);
                }
                else {
                    this.view.clearErrors();
                }

                this.view.setChangedError(newValid);

                // Overall validity also needs a non-empty old password, and every individual check
                // must pass.
                if (oldPassword != null && oldPassword.length() > 0 && lengthValid && lowercaseValid && uppercaseValid && numericValid
                        && specialValid && mismatchValid && newValid) {
                    this.view.setValid(true);
                }
                else {
                    this.view.setValid(false);
                }
            }
            else {
                // An empty new password resets the form to its hint, with all rule flags false.
                this.view.showRulesHint();
                this.view.clearErrors();
                this.view.setLengthError(false);
                this.view.setLowerCaseError(false);
                this.view.setUpperCaseError(false);
                this.view.setNumericError(false);
                this.view.setSpecialError(false);
            }
        }
    }
}
