/*
 * Starts the desktop wallet as a single instance. It prints JVM details, then tries to take a
 * JUnique lock named after the package. The first process holds the lock; any later process
 * forwards its arguments to the first one as a framed message sequence and exits. The first
 * process parses its flags, runs App.init and initializeApplicationComponents, creates the wallet
 * application, shows the main window and only then starts network connections.
 */
package com.evrevia.desktop;

import com.evrevia.app.AppConfig;
import com.evrevia.app.WalletApplication;
import com.evrevia.desktop.windows.AppWindow;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;
import it.sauronsoftware.junique.MessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Desktop Wallet Class
 *
 */
public class EvreviaWallet {
    private static final Logger log = LoggerFactory.getLogger(EvreviaWallet.class);

    public static void main(String[] args) {

        // print system data
        System.out.format("**************************************************\n\n");
        System.out.format("Java Spec Version: %s\n", System.getProperty("java.vm.specification.version"));
        System.out.format("Java Version: %s\n", System.getProperty("java.version"));
        System.out.format("Java Vendor: %s\n", System.getProperty("java.vm.vendor"));
        System.out.format("Java Name: %s\n", System.getProperty("java.vm.name"));
        System.out.format("\n**************************************************\n");

        // Open a new own instance
        String applicationId = EvreviaWallet.class.getPackage().getName();
        boolean applicationAlreadyRunning = false;

        try {
            // The handler runs in the lock owner whenever a later process sends messages. Only the
            // closing ARGS_END marker acts, by bringing the existing window forward; ARGS_START
            // and the arguments themselves just print a fixed line.
            JUnique.acquireLock(applicationId, new MessageHandler() {
                @Override
                public String handle(String message) {
                    System.out.println("Message from newly started process");
                    if (message != null && message.equals("ARGS_END")) {
                        AppWindow.getInstance().showWindow();
                    }
                    // A return value is optional.
                    return null;
                }
            });
        } catch (AlreadyLockedException ale) {
            applicationAlreadyRunning = true;
        }

        if (applicationAlreadyRunning) {
            System.out.println("There is an open Application instance");
            // Arguments are framed by start and end markers so the running instance knows when the
            // sequence is complete.
            JUnique.sendMessage(applicationId, "ARGS_START");
            for (int i = 0; i < args.length; i++) {
                JUnique.sendMessage(applicationId, args[i]);
            }
            JUnique.sendMessage(applicationId, "ARGS_END");
            return;
        } else {
            // only one instance can arrive here
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    // Flags match case-insensitively and unknown arguments are ignored. --debug
                    // also turns on AppConfig.DEVELOP, which initializeApplicationComponents needs
                    // for tracing.
                    if (args[i].equalsIgnoreCase("--debug")) {
                        App.DEBUG = true;
                        AppConfig.DEVELOP = true;
                    }
                    if (args[i].equalsIgnoreCase("--local")) {
                        App.LOCAL_UI = true;
                    }
                    if (args[i].equalsIgnoreCase("--emulateTx")) {
                        App.EMULATE_BRODCAST_TRANSACTION = true;
                    }

                }
            }

            // init basic variables and dirs
            App.init();

            App.initializeApplicationComponents();

            // start the application
            WalletApplication.factory();
            // The application object is created before the window appears, and connections are
            // started only after the window is visible.
            AppWindow.getInstance().showWindow();
            WalletApplication.factory().startConnections();
        }
    }
}
