// Stand-in for JUnique (it.sauronsoftware.junique.MessageHandler): receives the messages that later-started
// instances send to the instance holding the lock.
package it.sauronsoftware.junique;

public interface MessageHandler {
    /** Handles a message from another instance; the returned String (may be null) goes back to the sender. */
    String handle(String message);
}
