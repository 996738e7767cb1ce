package it.sauronsoftware.junique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JUniqueTest {
    @Test
    public void secondInstanceIsRefusedAndItsMessagesReachTheFirst() throws Exception {
        String id = "evrevia.test." + System.nanoTime();
        List<String> received = new ArrayList<>();
        JUnique.acquireLock(id, message -> {
            received.add(message);
            return "got " + message;
        });
        try {
            JUnique.acquireLock(id, message -> null);
            fail("a second lock on the same id was granted");
        } catch (AlreadyLockedException expected) {
            // the single-instance rule
        }
        assertEquals("got ARGS_START", JUnique.sendMessage(id, "ARGS_START"));
        assertEquals("got ARGS_END", JUnique.sendMessage(id, "ARGS_END"));
        assertEquals(List.of("ARGS_START", "ARGS_END"), received);
    }
}
