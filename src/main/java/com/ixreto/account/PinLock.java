package com.ixreto.account;

/**
 * Pin Lock
 * Holds a pin and an attempt count
 */
public class PinLock {

    private String pin;
    private int attempts;

    public int getAttempts() {
        return this.attempts;
    }

    public String getPin() {
        return this.pin;
    }

    /**
     * Stores the count as given. No bound or sign check is applied.
     */
    public void setAttempts(int recalculatedNumberOfAttempts) {
        this.attempts = recalculatedNumberOfAttempts;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
