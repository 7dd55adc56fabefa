/*
 * Checked exception for OTP source failures, carrying a message and optionally the underlying
 * cause.
 */
package com.obderen.traderflip.activity.totp;

/**
 * Exception thrown by OTP source operations.
 */
public class OTPSourceException extends Exception {
    public OTPSourceException(String message){
        super(message);
    }
    public OTPSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
