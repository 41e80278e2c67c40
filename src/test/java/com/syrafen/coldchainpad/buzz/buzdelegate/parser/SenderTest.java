/*
 * Checks AcumaCodeSender's bookkeeping. increaseIndex counts the info, set and query replies from
 * -1 upward and ignores other commands and null. resetSendStatus clears the counts and the message
 * numbering. The check methods compare an echo with the last values sent, ignoring case.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    private final AcumaCodeSender sender = new AcumaCodeSender();

    @Test
    public void countsInfoSetAndQueryRepliesUntilReset() {
        // Counts go from -1 upward: one info gives 0, two sets give 1 and three queries give 2.
        // report, syn and null change nothing.
        for (String cmd : new String[]{"info", "set", "set", "query", "query", "query", "report", "syn", null}) {
            sender.increaseIndex(cmd);
        }
        assertEquals(0, sender.getInfoIndex());
        assertEquals(1, sender.getSetIndex());
        assertEquals(2, sender.getQueryIndex());
        sender.sendGetInfoCmd();
        // The reset also restarts the msgId count, so the next command sends msgId 0 even after
        // sendGetInfoCmd used a number.
        sender.resetSendStatus();
        assertEquals(-1, sender.getInfoIndex());
        assertEquals(-1, sender.getSetIndex());
        assertEquals(-1, sender.getQueryIndex());
        assertTrue(new String(sender.sendConnectCmd().parse()).contains("\"msgId\":0"));
        assertFalse(sender.checkMsisdnCmd(""));
    }

    @Test
    public void echoChecksMatchWhatWasSetIgnoringCase() {
        // Before any set, and for a null echo, the check is false. After a set, only a matching
        // echo passes.
        assertFalse(sender.checkMsisdnCmd("1440000000001"));
        sender.sendSetMsisdnCmd("1440000000001a");
        assertTrue(sender.checkMsisdnCmd("1440000000001A"));
        assertFalse(sender.checkMsisdnCmd("1440000000002a"));
        assertFalse(sender.checkMsisdnCmd(null));

        assertFalse(sender.checkBleCmd("0", "0", "0"));
        sender.sendSetBleCmd("fda5", "101", "7");
        assertTrue(sender.checkBleCmd("FDA5", "101", "7"));
        assertFalse(sender.checkBleCmd("fda5", "101", "8"));
        assertFalse(sender.checkBleCmd("fda5", "102", "7"));
        assertFalse(sender.checkBleCmd("fda5", null, "7"));
    }
}
