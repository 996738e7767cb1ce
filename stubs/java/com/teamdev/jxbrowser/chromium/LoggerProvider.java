// Stand-in for JxBrowser 6 (com.teamdev.jxbrowser.chromium.LoggerProvider): the java.util.logging loggers of the browser and of the IPC.
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.internal.IPCLogger;

import java.util.logging.Logger;

public final class LoggerProvider {
    private static final Logger BROWSER_LOGGER = Logger.getLogger("com.teamdev.jxbrowser.chromium");
    private static final Logger IPC_LOGGER = new IPCLogger("com.teamdev.jxbrowser.chromium.internal.ipc");

    private LoggerProvider() {
    }

    public static Logger getBrowserLogger() {
        return BROWSER_LOGGER;
    }

    public static Logger getIPCLogger() {
        return IPC_LOGGER;
    }
}
