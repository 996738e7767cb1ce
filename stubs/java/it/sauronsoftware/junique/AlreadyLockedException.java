// Stand-in for JUnique (it.sauronsoftware.junique.AlreadyLockedException): the lock id is held by another instance.
package it.sauronsoftware.junique;

public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
