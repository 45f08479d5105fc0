/*
 * Checks that Msg fills a bundle text with its argument, wraps an unknown key in dollar signs, and
 * that hasMsg tells known keys from unknown ones.
 */
package com.inet.guilib.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MsgTest {

    @Test
    public void looksUpBundleTextsAndMarksUnknownKeys() {
        assertEquals("Press 'Escape' to cancel", Msg.getMsg("CancelMsg", "'Escape'"));
        assertEquals("$NoSuchKey$", Msg.getMsg("NoSuchKey"));
        assertTrue(Msg.hasMsg("CancelMsg"));
        assertFalse(Msg.hasMsg("NoSuchKey"));
    }
}
