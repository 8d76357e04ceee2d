/*
 * Runs a fingerprint prompt on Android M and later and shows its progress in an icon and a status
 * text view. startListening makes sure a keystore key exists under a fixed alias, checks for
 * hardware, enrolled fingerprints, the permission and a secure lock screen, then hands a cipher
 * from that key to FingerprintManager.authenticate with the callback it is given. The overridden
 * callbacks share resetHintRunnable: failures, help and errors show a red message that reverts to
 * the hint after 1600 ms, while success cancels that revert, turns green and notifies the listener
 * after 1300 ms. stopListening cancels the current signal and sets a flag so that later error
 * reports are ignored.
 */
package com.ixreto.msa.v3.application.gui.view.security;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixreto.R;
import com.ixreto.security.KeystoreApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Limited to API 23 because FingerprintManager and KeyPermanentlyInvalidatedException first exist
 * there.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * onFingerprintSuccess is called 1300 ms after a match, and onFingerprintReset 1600 ms after
     * an error that did not come from stopListening.
     */
    public interface FingerprintListener {
        void onFingerprintSuccess();

        void onFingerprintReset();

    }

    private final KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    /**
     * Set by stopListening and cleared by each startListening; cancelling a signal makes the
     * framework report an error, and this flag keeps that report off the screen.
     */
    private boolean cancelled;
    private Context context;
    private ImageView iconView;

    private TextView statusView;
    private FingerprintListener listener;

    private final KeystoreApi keyStoreHelper;

    /**
     * Restores the hint colour, text and icon; showError schedules it, and success removes it so a
     * pending reset cannot overwrite the success state.
     */
    Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {

            statusView.setTextColor(context.getResources().getColor(R.color.fingerprint_hint_color, null));
            statusView.setText(context.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public FingerprintAuthCallback(FingerprintManager fingerprintManager, Context context,
            ImageView iconView, TextView statusView, FingerprintListener listener,
            KeystoreApi keyStoreHelper, KeyguardManager keyguardManager) {
        this.fingerprintManager = fingerprintManager;
        this.context = context;
        this.iconView = iconView;
        this.statusView = statusView;
        this.listener = listener;
        this.keyStoreHelper = keyStoreHelper;
        this.keyguardManager = keyguardManager;
    }

    /**
     * Each call removes any pending reset before posting a new one, so errors at 0 ms and 1000 ms
     * bring the hint back at 2600 ms rather than 1600 ms.
     */
    private void showError(CharSequence error) {
        if (statusView == null || iconView == null) {
            return;
        }
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);

        statusView.setTextColor(statusView.getResources()
                .getColor(android.R.color.holo_red_light, null));
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    public void startListening(FingerprintManager.AuthenticationCallback callback) {
        try {
            // The key must exist before getCipher is called; if creating it fails, the method
            // returns before any hardware check and nothing is listened for.
            if (!keyStoreHelper.hasKey("FingerPrintKeyStore")) {
                keyStoreHelper.createKey("FingerPrintKeyStore");
            }
        } catch (CertificateException | NoSuchAlgorithmException | IOException
                | KeyStoreException | NoSuchProviderException
                | InvalidAlgorithmParameterException e) {
            Log.e("FingerprintUIHelper",
                    "startListening: something went wrong when creating a symmetric key pair", e);
            return;
        }

        // Each unmet condition makes the method return without starting authentication, and the
        // caller gets no signal that it happened.
        if (fingerprintManager == null
                || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!keyguardManager.isKeyguardSecure()) {
            return;
        }


        // A fresh signal per call, kept so that stopListening can cancel this attempt.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        try {
            final Cipher cipher = keyStoreHelper
                    .getCipher("FingerPrintKeyStore");

            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, callback, null);
        } catch (KeyPermanentlyInvalidatedException e) {
            try {
                if (keyStoreHelper.hasKey("FingerPrintKeyStore")) {
                    keyStoreHelper.deleteKey("FingerPrintKeyStore");
                    keyStoreHelper.createKey("FingerPrintKeyStore");
                    final Cipher cipher = keyStoreHelper
                            .getCipher("FingerPrintKeyStore");

                    fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0, callback, null);
                }

            } catch (CertificateException | NoSuchAlgorithmException
                    | IOException | KeyStoreException | NoSuchProviderException
                    | InvalidAlgorithmParameterException | NoSuchPaddingException
                    | UnrecoverableKeyException | InvalidKeyException e1) {
                Log.e("FingerprintUIHelper", "startListening: we tried to re-create a key, as a " +
                        "fingerprint was most likely removed, but something failed.", e1);
            }
        } catch (NoSuchPaddingException | NoSuchAlgorithmException
                | KeyStoreException | CertificateException | IOException
                | UnrecoverableKeyException | InvalidKeyException e) {
            Log.e("FingerprintUIHelper", "startListening: something went wrong with creating the " +
                    "cipher, or authenticating the biometrics", e);
        }
    }

    /**
     * Safe to call repeatedly: after the first call the signal is null and nothing further
     * happens.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Errors that follow stopListening are dropped, so neither the message nor the reset
        // callback fires for a deliberate cancel.
        if (!cancelled) {
            showError(errString);
            if (iconView != null) {
                // The listener reset uses the same 1600 ms delay as the hint reset, so both happen
                // together.
                iconView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFingerprintReset();
                        }
                    }
                }, 1600);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A fingerprint that does not match only shows a message; the sensor keeps listening for
        // another attempt.
        showError(context.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (statusView == null || iconView == null) {
            return;
        }
        // Without this, a reset posted by an earlier failure could replace the success text with
        // the hint.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.setTextColor(statusView.getResources()
                .getColor(android.R.color.holo_green_dark, null));
        statusView.setText(context.getResources().getString(R.string.fingerprint_success));
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        // The 1300 ms delay leaves the green success state on screen before the listener moves on.
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFingerprintSuccess();
                }
            }
        }, 1300);
    }
}
