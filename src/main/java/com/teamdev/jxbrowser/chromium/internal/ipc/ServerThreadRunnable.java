/*
 * Runs on the daemon IPC Server Thread that startMainChannel creates: it registers a
 * ServerThreadListener built from itself and then calls Server.start. The port holder, both
 * latches and the error reference are shared with startMainChannel, which waits first on
 * serverStarted and then on channelLatch.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Starts the IPC server in the IPC Server Thread.
 */
final class ServerThreadRunnable implements Runnable {
    final IPC ipc;
    final AtomicInteger portRef;
    final CountDownLatch serverStarted;
    private AtomicReference<IPCException> errorRef;
    private CountDownLatch channelLatch;

    ServerThreadRunnable(IPC ipc, final AtomicInteger port, final CountDownLatch serverStarted,
                         final AtomicReference<IPCException> errorRef,
                         final CountDownLatch channelLatch) {
        this.ipc = ipc;
        portRef = port;
        this.serverStarted = serverStarted;
        this.errorRef = errorRef;
        this.channelLatch = channelLatch;
    }

    @Override
    public void run() {
        IPC.logger.finest("Starting IPC Server Thread...");
        ServerThreadListener serverListener = new ServerThreadListener(this);
        IPC.logger.finest("Adding server listener in IPC Server Thread...");
        // The listener is registered before Server.start so it is in place for events raised
        // during startup.
        ipc.server.addServerListener(serverListener);
        try {
            IPC.logger.finest("Calling Server.start");
            ipc.server.start();
        } catch (Exception e) {
            String message = "Failed to start IPC server.";
            IPC.logger.log(Level.FINEST, message, e);
            // Both latches are released so startMainChannel stops waiting. If portRef still holds
            // -1, no process is started, and startMainChannel throws this error.
            errorRef.set(new IPCException(message, e));
            channelLatch.countDown();
            serverStarted.countDown();
        }
        IPC.logger.finest("IPC Server Thread terminated.");
    }
}
