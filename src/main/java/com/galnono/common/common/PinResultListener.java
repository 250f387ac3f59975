package com.galnono.common.common;

/**
 * Result of a PinCheckDialog: result is true when the PIN was accepted; the string is then the
 * entered PIN, otherwise an error text.
 */
public interface PinResultListener {
    void onResult(boolean result, String enteredPinOrError);
}
