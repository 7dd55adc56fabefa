/*
 * Computes six-digit time-based codes from a Base32 secret. The injected clock's time in seconds
 * goes through a 30-second step counter, that step number is HMAC-SHA1'd with the decoded secret,
 * and four bytes of the hash become the code. Each call reads the clock anew and builds its own
 * Mac, so the only state is the two final fields set at construction.
 */
package com.obderen.traderflip.activity.totp;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time codes (RFC 6238): HMAC-SHA1 over 30-second steps, 6 digits.
 */
public class OTPProvider {
    /**
     * Passed to the counter as the step length; the code changes once per step.
     */
    private static final int TIME_STEP_SECONDS = 30;
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final TOTPClock mClock;
    private final TOTPCounter mCounter = new TOTPCounter(TIME_STEP_SECONDS);

    public OTPProvider(TOTPClock clock) {
        mClock = clock;
    }

    /**
     * The code for the current time step, for a Base32 secret.
     */
    public String getCurrentCode(String secret) throws OTPSourceException {
        // A secret of only spaces or dashes gets past this check and is refused later in
        // decodeBase32.
        if (secret == null || secret.isEmpty()) {
            throw new OTPSourceException("No secret");
        }
        // Milliseconds become whole seconds before the counter turns them into a step number.
        long counter = mCounter.getValueAtTime(mClock.currentTimeMillis() / 1000);
        byte[] message = new byte[8];
        // Writes the counter big-endian into 8 bytes, low byte last: a counter of 258 gives six
        // zero bytes, then 0x01, 0x02.
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        byte[] hash;
        try {
            // A failure to get or key the HMAC comes out as OTPSourceException.
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(decodeBase32(secret), "HmacSHA1"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new OTPSourceException("Cannot compute code", e);
        }
        // The low four bits of the last byte pick a start from 0 to 15; a last byte of 0x5A reads
        // bytes 10 to 13. A 20-byte SHA-1 hash always has those four bytes.
        int offset = hash[hash.length - 1] & 0x0f;
        // The 0x7f mask clears the top bit, so the 31-bit value is never negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // Keeps the last six decimal digits and pads with zeros, so 42 becomes 000042.
        return String.format(Locale.US, "%06d", binary % 1000000);
    }

    private static byte[] decodeBase32(String secret) throws OTPSourceException {
        // "jbsw-y3dp" decodes like "JBSWY3DP".
        String text = secret.trim().replace(" ", "").replace("-", "").replace("=", "")
                .toUpperCase(Locale.US);
        // Five bits per character, rounded down: 16 characters give 10 bytes, and trailing bits
        // that don't fill a byte are dropped.
        byte[] out = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (char c : text.toCharArray()) {
            int value = BASE32_ALPHABET.indexOf(c);
            if (value < 0) {
                throw new OTPSourceException("Invalid secret");
            }
            // The cast below keeps only the 8 bits just completed, so bits left higher in the int
            // by earlier shifts never reach the output.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        // An empty or one-character secret yields no bytes and is refused here.
        if (out.length == 0) {
            throw new OTPSourceException("Invalid secret");
        }
        return out;
    }
}
