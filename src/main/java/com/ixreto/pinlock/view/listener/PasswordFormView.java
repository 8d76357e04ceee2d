/*
 * View contract driven by PasswordRulesPresenter: each rule setter receives true when that rule is
 * met, and setValid reports whether the whole form passes.
 */
package com.ixreto.pinlock.view.listener;

public interface PasswordFormView {
    void setUpperCaseError(boolean p);
    void setNumericError(boolean p);
    void setMatchError(boolean p);
    void showMatch();
    void setSpecialError(boolean p);
    void showRulesHint();
    void setLengthError(boolean p);
    void showAttempts(int p);
    void setLowerCaseError(boolean p);
    void setValid(boolean p);
    void showEmpty();
    void clearErrors();
    void setChangedError(boolean p);
}
