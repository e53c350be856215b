/*
 * Checks three utilities under Robolectric. DESCoder must round-trip data and reject a different
 * key. SettingUtil must share the JPHD preferences file that the test opens directly, and
 * isValidIP must accept only four dotted numbers up to 255.
 */
package com.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    /**
     * Eight bytes, the length that DESKeySpec takes.
     */
    private static final byte[] KEY = "CHANGEME".getBytes();

    @Test
    public void desRoundTripsAndAWrongKeyFails() throws Exception {
        byte[] plain = "channel://live-0012".getBytes(StandardCharsets.UTF_8);
        byte[] secret = DESCoder.encrypt(plain, KEY);
        // ISO-8859-1 maps each byte to one char, so this searches the raw ciphertext bytes for the
        // plaintext word.
        assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("live"));
        assertArrayEquals(plain, DESCoder.decrypt(secret, KEY));
        try {
            // fail() throws an AssertionError, which is an Error and not an Exception, so the
            // catch below does not swallow it and a successful decrypt still fails the test.
            DESCoder.decrypt(secret, "WRONGKEY".getBytes());
            fail("a wrong key decrypted");
        } catch (Exception expected) {
            // the padding does not check out
        }
    }

    @Test
    public void settingsReadWhatTheJphdPreferencesHold() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("JPHD", Context.MODE_PRIVATE).edit()
                .putString("decodeindex", "3").putBoolean("autologin", false).apply();
        assertEquals("3", SettingUtil.getConfig(context, "decodeindex", "-1"));
        assertFalse(SettingUtil.getConfig(context, "autologin", true));
        // A key that was never written returns the default passed in.
        assertEquals("1.0", SettingUtil.getConfig(context, "fontsize", "1.0"));
        SettingUtil.setConfig(context, "uid", "demo");
        assertEquals("demo", context.getSharedPreferences("JPHD", Context.MODE_PRIVATE).getString("uid", ""));
    }

    @Test
    public void validIpsAreFourNumbersUpTo255() {
        assertTrue(NetHelper.isValidIP("127.0.0.1"));
        assertTrue(NetHelper.isValidIP("255.255.255.255"));
        assertFalse(NetHelper.isValidIP("256.1.1.1"));
        assertFalse(NetHelper.isValidIP("1.2.3"));
        assertFalse(NetHelper.isValidIP("1.2.3.4.5"));
        // This splits into four parts, so it fails on the empty part, not on the count.
        assertFalse(NetHelper.isValidIP("1.2..4"));
        assertFalse(NetHelper.isValidIP("a.b.c.d"));
        assertFalse(NetHelper.isValidIP("localhost"));
        assertFalse(NetHelper.isValidIP(null));
    }
}
