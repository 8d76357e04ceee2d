/*
 * A PIN keypad view with six dot images, whose buttons are wired in onFinishInflate once the
 * layout's children exist. Each digit press fills the next dot and appends the button's label to
 * passcode; once the count reaches pinLength, passcode goes to presenter.onPinEntered after 100 ms
 * and the keypad clears. The clear button removes the last digit and disables itself at zero, and
 * the reset button asks the presenter for confirmation. setPresenter must run before a PIN is
 * completed or reset is tapped, since presenter is used without a null check.
 */
package com.ixreto.msa.v3.application.gui.view.security;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixreto.R;
import com.ixreto.pin.view.PinInput;

public class PinlockKeypadView extends LinearLayout
{
    private PinInput presenter;

    /**
     * passcode and enteredCount move together: each digit adds one character and one to the count,
     * and clear removes one of each.
     */
    private String passcode = "";
    private int enteredCount = 0;
    /**
     * Defaults to six; setPinNDigits changes it, but the guard in the digit handler also stops
     * entry once all six dots are filled.
     */
    private int pinLength = 6;

    private static int[] numberButtonIds = {
            R.id.uem_pinlock_number_0,
            R.id.uem_pinlock_number_1,
            R.id.uem_pinlock_number_2,
            R.id.uem_pinlock_number_3,
            R.id.uem_pinlock_number_4,
            R.id.uem_pinlock_number_5,
            R.id.uem_pinlock_number_6,
            R.id.uem_pinlock_number_7,
            R.id.uem_pinlock_number_8,
            R.id.uem_pinlock_number_9
    };

    /**
     * The number of dots caps how many digits can be entered, whatever pinLength says.
     */
    private static int[] passcodeImageIds = {
            R.id.uem_pinlock_passcode_1,
            R.id.uem_pinlock_passcode_2,
            R.id.uem_pinlock_passcode_3,
            R.id.uem_pinlock_passcode_4,
            R.id.uem_pinlock_passcode_5,
            R.id.uem_pinlock_passcode_6
    };

    public PinlockKeypadView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void setupKeypad()
    {

        // num button setup
        for( final int id : numberButtonIds )
        {
            Button btn = this.findViewById( id );
            btn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View view ) {

                    view.setSelected( false );

                    // Rejects a press once the PIN is complete, for example when pinLength is 4
                    // and 4 digits are in, which also covers presses during the 100 ms before
                    // clearing; the clear button is disabled at that point.
                    if( enteredCount < 0 || enteredCount > (pinLength - 1) || enteredCount >= passcodeImageIds.length )
                    {
                        ImageView clearBtn = findViewById( R.id.uem_pinlock_cancel );
                        if( clearBtn != null )
                        {
                            clearBtn.setEnabled( false );
                        }
                        return;
                    }

                    // mark the next passcode dot as typed and append the digit
                    ImageView image = findViewById( passcodeImageIds[enteredCount] );
                    image.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
                    image.setImageResource( R.drawable.pinlock_char_typed );
                    enteredCount += 1;
                    // The digit comes from the button's label text, not from its id.
                    passcode += ((Button) view).getText();

                    // enable the clear button, if it was disabled
                    ImageView clearBtn = findViewById( R.id.uem_pinlock_cancel );
                    if( clearBtn != null )
                    {
                        clearBtn.setEnabled( true );
                    }

                    // once all digits are entered, make the callback after a short delay
                    if( enteredCount == pinLength )
                    {
                        // The delay lets the last dot draw as typed before clearPasscode resets
                        // every dot.
                        view.postDelayed( new Runnable() {
                            @Override public void run() {
                                // send back to presenter
                                presenter.onPinEntered( passcode );
                                // reset keypad
                                clearPasscode();
                            }
                        }, 100);
                    }

                }
            } );

            btn.setClickable( true );
            btn.setTextColor( getResources().getColor( android.R.color.white ) );
        }

        // clear action button click setup
        ImageView clearBtn = this.findViewById( R.id.uem_pinlock_cancel );
        clearBtn.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {

                // Nothing to remove; this also prevents the count from going negative.
                if( enteredCount == 0 ) return;

                enteredCount -= 1;
                // The else branch covers a one-character or empty passcode, which substring would
                // otherwise reduce to the empty string.
                if( passcode.length() > 1 )
                {
                    passcode = passcode.substring( 0, passcode.length() - 1 );
                }
                else
                {
                    passcode = "";
                }

                // After the decrement the count indexes the last filled dot: a count of 3 becomes
                // 2 and untypes the third dot.
                ImageView img = findViewById( passcodeImageIds[enteredCount] );
                img.setImageResource( R.drawable.pinlock_char_untyped );
                v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );

                // The button disables itself at zero, and the next digit press enables it again.
                if( enteredCount <= 0 )
                {
                    v.setEnabled( false );
                }
            }
        } );

        clearBtn.setClickable( true );
        // Full opacity; disableKeypad dims the icon to an alpha of 153.
        clearBtn.getDrawable().setAlpha( 255 );

        // reset button click setup
        Button resetBtn = this.findViewById( R.id.uem_pinlock_reset );
        resetBtn.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                // send back to presenter
                presenter.requestConfirm();
                Log.d( "db", "reset");
                v.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
            }
        } );
        resetBtn.setText( getResources().getString( R.string.uem_pinlock_reset_text ) );
    }

    /**
     * Clears the dots and turns off the clear and digit buttons; the reset button keeps its
     * current state.
     */
    public void disableKeypad()
    {
        // clear the dots
        clearPasscode();

        // disable clear button
        ImageView clearBtn = this.findViewById( R.id.uem_pinlock_cancel );
        if( clearBtn != null )
        {
            clearBtn.setClickable( false );
            clearBtn.setEnabled( false );
            clearBtn.getDrawable().setAlpha( 153 );
        }

        // disable key buttons
        for( final int id : numberButtonIds )
        {
            Button btn = this.findViewById( id );
            btn.setClickable( false );
            btn.setEnabled( false );
            btn.setTextColor( getResources().getColor( R.color.main_menu_text_disabled ) );
        }
    }

    /**
     * Resets only the count, the text and the dots; the clear button's enabled state is left
     * unchanged.
     */
    public void clearPasscode()
    {
        enteredCount = 0;
        passcode = "";
        for (final int id : passcodeImageIds)
        {
            ImageView image = findViewById( id );
            image.setImageResource( R.drawable.pinlock_char_untyped );
        }
        performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
    }

    public void shakeKeypad()
    {
        // Does nothing when the layout has no keypad table.
        TableLayout tl = this.findViewById( R.id.pinlockKeypad );
        if (tl != null)
        {
            Animation shake = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
            tl.startAnimation( shake );
        }
    }

    /**
     * setupKeypad looks up child views, which only exist after inflation, so the wiring is done
     * here rather than in the constructor.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        setupKeypad();
    }

    /**
     * When disabled, the button stays in place with an empty label.
     */
    public void setEnableResetPasscode( boolean enabled )
    {
        Button btn = this.findViewById( R.id.uem_pinlock_reset );
        if( btn != null )
        {
            btn.setText( enabled ? getResources().getString( R.string.uem_pinlock_reset_text ) : "" );
            btn.setEnabled( enabled );
        }
    }

    public void setMessage( String msg )
    {
        TextView msgView = this.findViewById( R.id.uem_pinlock_msg );
        if( msgView != null )
        {
            msgView.setVisibility( VISIBLE );
            msgView.setText( msg );
        }
    }

    /**
     * Only a value of 6 makes every dot visible; other values change the length and leave the
     * dots' visibility as the layout set it.
     */
    public void setPinNDigits( int numDigits )
    {
        pinLength = numDigits;

        if( numDigits == 6 )
        {
            for (final int id : passcodeImageIds)
            {
                ImageView image = findViewById( id );
                image.setVisibility( VISIBLE );
            }
        }
    }

    public void setPresenter(PinInput mMDM_FlowController)
    {
        this.presenter = mMDM_FlowController;
    }

    public void setTitle( String title )
    {
        TextView msgView = this.findViewById( R.id.uem_pinlock_title );
        if( msgView != null )
        {
            msgView.setVisibility( VISIBLE );
            msgView.setText( title );
        }
    }

}
