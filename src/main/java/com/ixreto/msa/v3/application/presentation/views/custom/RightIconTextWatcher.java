/*
 * Shows the edit text's right icon while it holds non-blank text, and hides it when the text is
 * empty or whitespace only, after every change.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

public class RightIconTextWatcher implements TextWatcher {


  protected MEditTextPlus editText;


  public RightIconTextWatcher(MEditTextPlus editText) {
    this.editText = editText;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {

    int inputType = editText.getInputType();
    // Only an input type exactly equal to TYPE_CLASS_PHONE is skipped; a phone type with any flags
    // added still toggles the icon.
    if ((inputType == InputType.TYPE_CLASS_PHONE)) {
      return;
    }

    if (editText.getText().toString().trim().isEmpty()) {
      editText.getRightIcon().setVisibility(View.GONE);
    } else {
      editText.getRightIcon().setVisibility(View.VISIBLE);
    }
  }
}
