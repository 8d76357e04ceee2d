/*
 * Wraps an EditText between an optional left icon and a right action icon, configured from the
 * MEditTextPlus XML attributes. The constructor inflates the layout and applies colours and the
 * hint. It turns the inputKind string into a kind code from 1 to 4, stores that code in inputType,
 * and hands the result of InputTypes.toInputType to the EditText. The right icon clears the text
 * for kinds other than 3 and toggles password visibility for kind 3; onClick handles both. Its
 * visibility is recomputed by updateRightIconVisibility, which setEnabled and setText call and
 * which callers can also invoke, since nothing here reacts to typing.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreto.R;

public class MEditTextPlus extends LinearLayout implements View.OnClickListener {
    private EditText editText;
    private ImageView leftIcon;
    private ImageView rightIcon;
    /**
     * Holds the kind code from 1 to 4, not the EditText input type value; "textPassword" stores 3
     * here while the EditText receives 129.
     */
    private int inputType;
    /**
     * Only used for kind 3; it starts false to match the constructor, which applies type 129 and
     * the ic_visibility icon.
     */
    private boolean passwordVisible = false;

    public MEditTextPlus(Context context) {
        this(context, null);
    }

    public MEditTextPlus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MEditTextPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_edit_text_plus, this, true);

        leftIcon = findViewById(R.id.edit_text_plus_icon_left);
        rightIcon = findViewById(R.id.edit_text_plus_action_BT);
        // The EditText is looked up by tag rather than by id.
        editText = (EditText) findViewWithTag("edit_text_plus_ET");

        // Attributes are read by index into R.styleable.MEditTextPlus. The colour defaults apply
        // when the XML leaves an attribute out.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MEditTextPlus, defStyleAttr, 0);

        int leftBottomIconColor = a.getColor(R.styleable.MEditTextPlus_leftIconColor, this.getResources().getColor(android.R.color.background_light));
        int rightBottomIconColor = a.getColor(R.styleable.MEditTextPlus_rightIconColor, this.getResources().getColor(android.R.color.background_light));
        int textColor = a.getColor(R.styleable.MEditTextPlus_textColor, this.getResources().getColor(android.R.color.background_light));

        // -1 means "no left icon"; the left icon's visibility is then whatever the layout defines.
        int leftBottomResId = a.getResourceId(R.styleable.MEditTextPlus_leftIcon, -1);
        // Without a rightIcon attribute the right icon defaults to ic_cancel_white_24dp, which
        // fits its clear-text role.
        int rightBottomResId = a.getResourceId(R.styleable.MEditTextPlus_rightIcon, R.drawable.ic_cancel_white_24dp);

        String hint = a.getString(R.styleable.MEditTextPlus_hint);
        String type = a.getString(R.styleable.MEditTextPlus_inputKind);

        // Recycled only after every attribute has been read, since the TypedArray must not be used
        // afterwards.
        a.recycle();

        if (leftBottomResId != -1) {
            leftIcon.setVisibility(VISIBLE);
            leftIcon.setImageResource(leftBottomResId);
            leftIcon.setColorFilter(leftBottomIconColor, PorterDuff.Mode.SRC_ATOP);
        }

        rightIcon.setImageResource(rightBottomResId);
        rightIcon.setColorFilter(rightBottomIconColor, PorterDuff.Mode.SRC_ATOP);

        editText.setTextColor(textColor);

        if (hint != null && !hint.isEmpty()){
            editText.setHint(hint);
        }

        // A missing, empty or unrecognised inputKind falls back to kind 1, so an unknown value
        // such as "phone" behaves like "text".
        if (type != null && !type.isEmpty()) {

            if (type.equals("text")){

                inputType = 1;
                setInputType(InputTypes.toInputType(1));

            } else if (type.equals("textEmailAddress")){

                // Example: "textEmailAddress" stores kind 2, and toInputType(2) hands 33 to the
                // EditText.
                inputType = 2;
                setInputType(InputTypes.toInputType(2));

            } else if (type.equals("textPassword")) {

                inputType = 3;
                setInputType(InputTypes.toInputType(3));

                // Password fields replace the default clear icon with the visibility toggle icon,
                // tinted with the same right icon colour.
                rightIcon.setImageResource(R.drawable.ic_visibility);
                rightIcon.setColorFilter(rightBottomIconColor, PorterDuff.Mode.SRC_ATOP);
            } else if (type.equals("number")) {
                inputType = 4;
                setInputType(InputTypes.toInputType(4));
            } else {
                inputType = 1;
                setInputType(InputTypes.toInputType(1));
            }

        } else {
            inputType = 1;
            setInputType(InputTypes.toInputType(1));
        }

        // The icon starts hidden even for password fields; updateRightIconVisibility is what shows
        // it.
        rightIcon.setOnClickListener(this);
        rightIcon.setVisibility(GONE);
    }

    /**
     * Returns the kind code from 1 to 4, not the value currently set on the EditText.
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * Takes a raw EditText input type, resets the typeface to the default and puts the cursor
     * after the existing text.
     */
    private void setInputType(int type) {
        editText.setInputType(type);
        editText.setTypeface(Typeface.DEFAULT);
        editText.setSelection(editText.getText().length());
    }

    public void setEditorActionListener(TextView.OnEditorActionListener actionListener) {
        if (editText != null) {
            editText.setOnEditorActionListener(actionListener);
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        if (editText != null) {
            editText.addTextChangedListener(textWatcher);
        }
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * The given context is used for the InputMethodManager lookup. The hide request runs 100 ms
     * later on the EditText's queue, and nothing happens when context or editText is null.
     */
    public void hideKeyboard(Context context) {
        if (context != null && editText != null) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }, 100);
        }
    }

    /**
     * Focuses the EditText if needed, then 100 ms later asks the input method to show the keyboard
     * implicitly, using the view's own context.
     */
    public void showKeyboard() {
        if (editText != null) {
            if (!editText.isFocused()) {
                editText.requestFocus();
                editText.setFocusableInTouchMode(true);
            }
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 100);
        }
    }

    /**
     * Kind 3 keeps the toggle visible in every state. Otherwise the clear icon shows only when the
     * view is enabled and the text is non-empty; for example, a disabled field with text gets
     * GONE.
     */
    public void updateRightIconVisibility() {
        if (getInputType() != 3) {
            if (isEnabled()) {
                if (editText.getText().toString().isEmpty()) {
                    rightIcon.setVisibility(GONE);
                } else {
                    rightIcon.setVisibility(VISIBLE);
                }
            } else {
                rightIcon.setVisibility(GONE);
            }
        } else {
            rightIcon.setVisibility(VISIBLE);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getLeftIcon() {
        return leftIcon;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the right icon are handled, matched by view id.
        if (rightIcon != null && view.getId() == rightIcon.getId()) {
            if (editText == null) {
                return;
            }

            // For passwords, each click flips between input type 0x91 with ic_visibility_off and
            // type 129 with ic_visibility. The first click, with passwordVisible false, applies
            // 0x91.
            if (inputType == 3) {
                if (passwordVisible) {
                    rightIcon.setImageResource(R.drawable.ic_visibility);
                    setInputType(129);
                } else {
                    rightIcon.setImageResource(R.drawable.ic_visibility_off);
                    setInputType(0x91);
                }
                editText.setSelection(editText.getText().length());
                passwordVisible = !passwordVisible;
            } else  {
                // For any other kind the icon acts as a clear button and empties the text.
                editText.setText("");
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabled fields draw the EditText and left icon at half opacity. The right icon gets no
        // alpha change, because updateRightIconVisibility hides it unless the kind is 3.
        float alpha = 0.5f;

        if (enabled) {
            alpha = 1;
        }

        editText.setEnabled(enabled);
        rightIcon.setEnabled(enabled);
        updateRightIconVisibility();
        editText.setAlpha(alpha);
        leftIcon.setAlpha(alpha);

    }

    public void setText(String string) {
        // Visibility is recomputed from the text as it stands before the new string is set.
        updateRightIconVisibility();
        editText.setText(string);
    }

    /**
     * Maps kind codes 1 to 4 to EditText input type values; any other code returns 1, the same as
     * kind 1.
     */
    public static class InputTypes {

        public static int toInputType(int inputType) {
            switch (inputType) {
                case 1:
                    return 1;
                case 2:
                    return 33;
                case 3:
                    return 129;
                case 4:
                    return 2;
            }
            return 1;
        }
    }
}
