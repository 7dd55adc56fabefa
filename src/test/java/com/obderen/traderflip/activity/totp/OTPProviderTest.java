/*
 * Checks OTPProvider's current code against a clock fixed at chosen seconds, using RFC 6238 test
 * times, and checks that a secret which is not Base32 is refused with OTPSourceException.
 */
package com.obderen.traderflip.activity.totp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OTPProviderTest {
    // RFC 6238's SHA-1 key, "12345678901234567890", in Base32
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private static String codeAt(final long seconds) throws OTPSourceException {
        // The overridden clock returns the given seconds as milliseconds, so each code depends
        // only on the argument.
        TOTPClock clock = new TOTPClock(null) {
            @Override
            public long currentTimeMillis() {
                return seconds * 1000;
            }
        };
        return new OTPProvider(clock).getCurrentCode(SECRET);
    }

    @Test
    public void givesTheLastSixDigitsOfTheRfc6238Vectors() throws OTPSourceException {
        // The expected codes are six digits long, including leading zeros as in "081804".
        assertEquals("287082", codeAt(59));
        assertEquals("081804", codeAt(1111111109L));
        assertEquals("050471", codeAt(1111111111L));
        assertEquals("005924", codeAt(1234567890L));
        assertEquals("279037", codeAt(2000000000L));
        assertEquals("353130", codeAt(20000000000L));
    }

    @Test(expected = OTPSourceException.class)
    public void refusesASecretThatIsNotBase32() throws OTPSourceException {
        new OTPProvider(new TOTPClock(null)).getCurrentCode("not base32!");
    }
}
