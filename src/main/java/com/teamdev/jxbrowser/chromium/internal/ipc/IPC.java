package com.teamdev.jxbrowser.chromium.internal.ipc;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.ChromiumArchiveProvider;
import com.teamdev.jxbrowser.chromium.internal.ChromiumExtractor;
import com.teamdev.jxbrowser.chromium.internal.ChromiumVerifier;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChromiumProcessListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ServerListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ShutdownMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inter Process Communications.
 */
public class IPC implements Sender {

    /**
     * Name of the system property for the external IPC mode.
     * On Mac OS X the shutdown hook is registered and <code>stop()</code> takes effect only
     * when this property is set.
     */
    public static final String EXTERNAL_IPC_PROPERTY = "jxbrowser.ipc.external";
    /**
     * IPC logger.
     */
    static final Logger logger = LoggerProvider.getIPCLogger();
    /**
     * List of Browsers created in the current process.
     */
    private static final List<Browser> browsers =
            Collections.synchronizedList(new ArrayList<Browser>());
    /**
     * Server instance.
     */
    final Server server;
    /**
     * Chromium process.
     */
    private final ChromiumProcess process;
    /**
     * List of connected server channels.
     */
    private final List<Channel> channels;
    /**
     * Server listener which invokes when channel has been connected or disconnected.
     */
    private final ServerListener serverListener;
    /**
     * Reference to the main channel.
     */
    private Channel mainChannel;
    /**
     * Flag indicates that shutting down process has been initiated.
     */
    private boolean shutdownInitiated;

    /**
     * List of IPCChannelListeners.
     */
    private final List<IPCChannelListener> ipcChannelListeners;

    /**
     * Indicates how many times IPC has been started and not yet stopped.
     */
    private final AtomicInteger startCount;

    /**
     * A plain list, unlike the other listener lists; notifyMainProcessTerminated iterates over a
     * copy so a listener may remove itself in onTerminated.
     */
    private final List<ChromiumMainProcessListener> mainProcessListeners;

    /**
     * Creates the new IPC instance.
     */
    public IPC(Server server) {
        // Environment checks and binary extraction run before the Chromium process object is
        // created from the same directory. If any of them throws, no shutdown hook is registered.
        StartupChecker.getInstance().check();
        Environment.traceEnvironment();
        Environment.checkEnvironment();
        final ChromiumExtractor extractor = new ChromiumExtractor(
                BrowserPreferences.getChromiumDir(),
                ChromiumArchiveProvider.getChromiumArchives(),
                new ChromiumVerifier());
        extractor.extractChromiumBinariesIfNecessary();
        this.server = server;
        process = ChromiumProcessFactory.create(BrowserPreferences.getChromiumDir());
        serverListener = new ChannelTracker();
        channels = new CopyOnWriteArrayList<Channel>();
        ipcChannelListeners = new CopyOnWriteArrayList<IPCChannelListener>();
        mainProcessListeners = new ArrayList<ChromiumMainProcessListener>();
        startCount = new AtomicInteger();
        // The shutdown hook is skipped on Mac unless the external IPC property is set. stop() uses
        // the same condition, so on Mac without the property neither path ever tears IPC down.
        if (!Environment.isMac() || Boolean.getBoolean(EXTERNAL_IPC_PROPERTY)) {
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    shutdown();
                }
            }));
        }
    }

    /**
     * Returns single instance of IPC.
     */
    public static synchronized IPC getDefault() {
        // The first call triggers Holder initialization, which runs the full constructor including
        // extraction.
        return Holder.instance;
    }

    /**
     * Creates the new IPC instance.
     */
    public static synchronized IPC create() {
        Server server = new Server();
        return new IPC(server);
    }

    /**
     * Adds the given Browser instance to the list of created Browsers in the current process.
     */
    public static synchronized void addBrowser(Browser browser) {
        browsers.add(browser);
    }

    /**
     * Removes the given Browser instance from the list of created Browsers in the current process.
     */
    public static synchronized void removeBrowser(Browser browser) {
        browsers.remove(browser);
    }

    /**
     * @return list of browsers created in the current process or empty list.
     */
    public static synchronized List<Browser> getBrowsers() {
        return new ArrayList<Browser>(browsers);
    }

    /**
     * @return the main channel if IPC started or <code>null</code> otherwise.
     */
    public synchronized Channel getMainChannel() {
        return mainChannel;
    }

    /**
     * @return <code>true</code> if the IPC server is started, otherwise
     * <code>false</code>.
     */
    public synchronized boolean isStarted() {
        return server.isStarted();
    }

    /**
     * Starts the IPC server and the Chromium process and waits until the main channel
     * is connected.
     */
    public synchronized void start() {
        // Counted before any check, so even a start() that throws must be balanced by a stop() for
        // the real shutdown to happen.
        startCount.incrementAndGet();
        logger.info("Starting IPC...");
        // shutdownInitiated is never cleared, so after initiateShutdown() every start() throws.
        if (shutdownInitiated) {
            String message;
            if (server.isStarted()) {
                message = "IPC cannot be started, because shutting down process has been initiated.";
            } else {
                message = "IPC cannot be started, because it has been already shut down.";
            }
            throw new IPCException(message);
        }
        // Server already running: if the Chromium process has died, only the process is
        // relaunched, on the server's existing port. The ChannelTracker stays registered from the
        // first start.
        if (server.isStarted()) {
            logger.info("IPC is already started.");
            if (!process.isStarted()) {
                logger.info("Chromium process is dead. Restarting IPC...");
                mainChannel = startMainChannel(false);
            }
            return;
        }
        // ChannelTracker is registered only after the main channel has connected.
        mainChannel = startMainChannel(true);
        server.addServerListener(serverListener);
        logger.info("IPC is started.");
    }

    /**
     * The shared latch is released by whichever comes first: the main channel connecting, the
     * process thread ending, or the server failing to start. errorRef tells failure from success.
     */
    private Channel startMainChannel(boolean startServer) {
        final AtomicReference<Channel> mainChannelRef = new AtomicReference<Channel>();
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<IPCException> errorRef = new AtomicReference<IPCException>();

        MainChannelListener mainListener = new MainChannelListener(this, mainChannelRef, latch);
        server.addServerListener(mainListener);
        logger.finest("Main channel listener added");

        int port;

        if (startServer) {
            final AtomicReference<IPCException> error = errorRef;
            final CountDownLatch channelLatch = latch;

            final IPC ipc = this;

            logger.info("Starting IPC Server...");
            // -1 means no port was reported. The server thread leaves it at -1 when Server.start
            // throws, having already set the error and released the channel latch.
            final AtomicInteger portRef = new AtomicInteger(-1);
            final CountDownLatch serverStarted = new CountDownLatch(1);

            final Thread serverThread = new Thread(new ServerThreadRunnable(ipc, portRef,
                    serverStarted, error, channelLatch));
            serverThread.setName("IPC Server Thread");
            serverThread.setDaemon(true);
            serverThread.start();
            // Bounded wait for the server thread. On timeout a RuntimeException wrapping
            // TimeoutException is thrown.
            LatchUtil.await(serverStarted, new RuntimeException(new TimeoutException()), 15);

            port = portRef.get();
            // With no port the process is not launched. The latch below is already released and
            // the stored error is rethrown.
            if (port != -1) {
                startProcess(latch, errorRef, port);
            }
        } else {
            startProcess(latch, errorRef, server.getPort());
        }

        try {
            LatchUtil.await(latch, new IPCException("Failed to initialize IPC. " +
                    "Remote process doesn't respond."));
        } finally {
            logger.finest("Remove main channel listener");
            // Removed even on timeout, so a later main channel connect cannot touch this finished
            // attempt's latch or reference.
            server.removeServerListener(mainListener);
        }
        // A non-zero exit or launch failure before the main channel connects surfaces here as the
        // stored IPCException.
        final IPCException ipcException = errorRef.get();
        if (ipcException != null) {
            throw ipcException;
        }

        Channel channel = mainChannelRef.get();
        logger.finest(" Firing onMainChannelAdded: main channel is " + channel);
        for (IPCChannelListener listener : getIPCChannelListeners()) {
            listener.onMainChannelAdded(channel);
        }
        return channel;
    }

    private void startProcess(final CountDownLatch latch, final AtomicReference<IPCException> error,
                              final int port) {
        logger.info("Starting IPC Process...");
        Thread processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.finest("Starting IPC Process Thread...");
                try {
                    // Returns the exit code, so this thread lives as long as the Chromium process.
                    // The countDown at the end is a no-op if the main channel already connected.
                    int exitCode = process.start(port);
                    String message = "IPC process exited. Exit code: " + exitCode;
                    logger.finest(message);
                    if (ExitCode.isNotOK(exitCode)) {
                        error.set(new IPCException(message));
                        // Main process listeners hear only about non-OK exit codes, not about
                        // exceptions from launching.
                        notifyMainProcessTerminated();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to start IPC process.", e);
                    error.set(new IPCException("Failed to start IPC process.", e));
                }
                logger.finest("IPC Process Thread terminating...");
                latch.countDown();
                logger.finest("IPC Process Thread terminated.");
            }
        });
        processThread.setName("IPC Process Thread");
        processThread.setDaemon(true);
        processThread.start();
    }

    /**
     * Initiates shutting down process.
     */
    public synchronized void initiateShutdown() {
        // Only sets the flag; running channels and the server are left as they are.
        shutdownInitiated = true;
    }

    /**
     * Shuts down the IPC without waiting until all channels will be disconnected.
     * Used, for example, in the shutdown hook.
     *
     * @see #stop()
     */
    public synchronized void shutdown() {
        // Unlike stop(), this ignores startCount and the Mac guard, and does not wait for channels
        // to disconnect.
        if (server.isStarted()) {
            // Must run while the server is still started, because send() throws
            // IllegalStateException otherwise.
            stopMainChannel();
            server.removeServerListener(serverListener);
            server.stop();
            waitProcessExit();
        }
    }

    /**
     * Shuts down IPC. Stops all sockets and waits until all channels will be disconnected.
     * In the case when <code>start()</code> was called multiple times, this method will
     * be invoked real shut down process after last <code>stop()</code> call.
     *
     * @see #start()
     */
    public synchronized void stop() {
        // More stop() calls than start() calls drive the count to zero or below, and each of them
        // proceeds to the real shutdown.
        int count = startCount.decrementAndGet();
        if (count > 0) {
            return;
        }
        if (Environment.isMac() && !Boolean.getBoolean(EXTERNAL_IPC_PROPERTY)) {
            return;
        }
        logger.info("Stopping IPC...");
        if (!server.isStarted()) {
            logger.info("IPC is already stopped.");
            return;
        }
        // Order matters. The shutdown message needs a started server. ChannelTracker must stay
        // registered until waitChannelsDisconnected returns, because only it empties the channel
        // list.
        stopMainChannel();
        server.stop();
        waitChannelsDisconnected();
        server.removeServerListener(serverListener);
        waitProcessExit();
        logger.info("IPC is stopped.");
    }

    private void stopMainChannel() {
        // No-op when there is no main channel or it is already closed, so shutdown() after stop()
        // skips this step.
        if (mainChannel == null || mainChannel.isClosed()) {
            return;
        }
        logger.info("Stopping main channel...");
        final CountDownLatch latch = new CountDownLatch(1);
        final long channelId = mainChannel.getChannelId();
        ServerListener listener = new MainChannelStopListener(this, channelId, latch);
        server.addServerListener(listener);
        // The latch is released by MainChannelStopListener when the main channel disconnects in
        // reply.
        send(new ShutdownMessage());
        try {
            LatchUtil.await(latch, new IPCException("Failed to execute shutdown post message."));
        } finally {
            server.removeServerListener(listener);
        }
        try {
            for (IPCChannelListener ipcChannelListener : getIPCChannelListeners()) {
                ipcChannelListener.onMainChannelRemoved(mainChannel);
            }
        } finally {
            // Cleared even if an onMainChannelRemoved listener throws.
            mainChannel = null;
        }
    }

    private void waitProcessExit() {
        logger.info("Waiting process exit...");
        final CountDownLatch latch = new CountDownLatch(1);
        ChromiumProcessListener processListener = new ChromiumProcessListener() {
            private CountDownLatch exitLatch = latch;

            @Override
            public void onExit(long exitCode) {
                logger.info(
                        "Chromium process exited with code: " + exitCode);
                exitLatch.countDown();
            }
        };
        // The listener is added before the isStarted check, so an exit between the two still
        // releases the latch or makes the wait unnecessary.
        process.addChromiumProcessListener(processListener);
        try {
            if (process.isStarted()) {
                LatchUtil.await(latch,
                        new IPCException("Chromium process hasn't been exited because of timeout."));
            }
        } finally {
            process.removeChromiumProcessListener(processListener);
        }
    }

    /**
     * Polls every 500 ms with no upper bound until ChannelTracker has removed every channel. It
     * runs under the IPC monitor already held by stop().
     */
    private synchronized void waitChannelsDisconnected() {
        while (!channels.isEmpty()) {
            logger.info("Waiting for channels disconnection...");
            List<Channel> notClosedChannels = getChannels();
            for (Channel notClosedChannel : notClosedChannels) {
                logger.info("\tWaiting for channel: " + notClosedChannel);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Adds IPC Channel listener.
     */
    public void addIPCChannelListener(IPCChannelListener listener) {
        // Duplicate registrations are ignored.
        if (!ipcChannelListeners.contains(listener)) {
            ipcChannelListeners.add(listener);
        }
    }

    /**
     * Removes IPC Channel listener.
     */
    public void removeIPCChannelListener(IPCChannelListener listener) {
        ipcChannelListeners.remove(listener);
    }


    /**
     * @return list of IPC Channel listeners.
     */
    public List<IPCChannelListener> getIPCChannelListeners() {
        return new ArrayList<IPCChannelListener>(ipcChannelListeners);
    }

    /**
     * Returns channel with given parameters.
     *
     * @return connected channel with given channelId and type or null, if channel hasn't been
     * connected yet of there isn't channel with given parameters at all.
     */
    public Channel getChannel(long channelId, ChannelType type) {
        // Returns the first channel matching both id and type. The id alone is not used as a key.
        List<Channel> channels = getChannels();
        for (Channel c : channels) {
            boolean idFound = (c.getChannelId() == channelId);
            boolean typeFound = (c.getType() == type);
            if (idFound && typeFound) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return true if channel with given channel id and type exists.
     */
    public boolean hasChannel(long channelId, ChannelType type) {
        List<Channel> channels = getChannels();
        for (Channel c : channels) {
            boolean idFound = (c.getChannelId() == channelId);
            boolean typeFound = (c.getType() == type);
            if (idFound && typeFound) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits channel with given channelId and type.
     */
    public void waitChannel(final long channelId, final ChannelType type) {
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener is registered before the hasChannel check, so a channel connecting between
        // the two still releases the latch.
        IPCChannelListener listener = new IPCClosure7(this, channelId, type, latch);
        addIPCChannelListener(listener);
        if (hasChannel(channelId, type)) {
            removeIPCChannelListener(listener);
            return;
        }
        try {
            LatchUtil.await(latch,
                    new IPCException("Failed to get Browser channel " + channelId));
        } finally {
            removeIPCChannelListener(listener);
        }
    }

    /**
     * Channels obtained in the onChannelConnected() callback from the IPC server.
     *
     * @return list of all connected to the server channels from all processes.
     */
    public List<Channel> getChannels() {
        return new ArrayList<Channel>(channels);
    }

    /**
     * @return render channel associated with given Browser Channel.
     */
    public Channel findRenderChannel(Channel browserChannel) {
        // Returns the first render channel with the same browser id, or null if there is none.
        for (Channel channel : getChannels()) {
            boolean isRenderChannel = channel.getType() == ChannelType.Render;
            boolean isSameBrowser =
                    channel.getBrowserId() == browserChannel.getBrowserId();
            if (isRenderChannel && isSameBrowser) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Sends the given message to the remote client using main channel.
     */
    @Override
    public synchronized void send(Message message) {
        // Throws IllegalStateException when the server is not started.
        if (!isStarted()) {
            throw new IllegalStateException("IPC isn't started.");
        }
        mainChannel.send(message);
    }

    /**
     * Sends the given message to the remote client using main channel.
     */
    @Override
    public synchronized <T extends Message> T post(T message) {
        if (!isStarted()) {
            throw new IllegalStateException("IPC isn't started.");
        }
        return mainChannel.post(message);
    }

    /**
     * @return Chromium process used in current IPC communication.
     */
    public ChromiumProcess getProcess() {
        return process;
    }

    /**
     * Adds listener for Chromium main process.
     */
    public void addChromiumMainProcessListener(ChromiumMainProcessListener listener) {
        if (!mainProcessListeners.contains(listener)) {
            mainProcessListeners.add(listener);
        }
    }

    /**
     * Removes listener for Chromium main process.
     */
    public void removeChromiumMainProcessListener(ChromiumMainProcessListener listener) {
        mainProcessListeners.remove(listener);
    }

    /**
     * Notifies Chromium main process listeners that the process has terminated.
     */
    private void notifyMainProcessTerminated() {
        List<ChromiumMainProcessListener> listeners =
                new ArrayList<ChromiumMainProcessListener>(mainProcessListeners);
        for (ChromiumMainProcessListener listener : listeners) {
            listener.onTerminated();
        }
    }

    /**
     * Lazy holder of the default IPC instance.
     */
    static final class Holder {
        /**
         * Created on first access to Holder, which happens through getDefault().
         */
        private static final IPC instance = IPC.create();
    }

    /**
     * When channels obtained in the onChannelConnected() callback from the IPC server,
     * they becomes available in the <code>getChannels()</code> method.
     */
    final class ChannelTracker extends ServerAdapter {
        private IPC ipc;

        private ChannelTracker() {
            ipc = IPC.this;
        }

        /**
         * Adds channel to the channel list when it has been connected.
         */
        @Override
        public void onChannelConnected(Channel channel) {
            // A channel already tracked under the same id and type is ignored, so onChannelAdded
            // fires once per channel.
            if (ipc.hasChannel(channel.getChannelId(), channel.getType())) {
                return;
            }
            ipc.channels.add(channel);
            logger.info("Channel is connected: " + channel);
            List<IPCChannelListener> listeners = ipc.getIPCChannelListeners();
            for (IPCChannelListener listener : listeners) {
                listener.onChannelAdded(channel);
            }
        }

        /**
         * Removes channel from the channel list when it has been disconnected.
         */
        @Override
        public void onChannelDisconnected(Channel channel) {
            // Only channels that were actually tracked produce onChannelRemoved.
            if (ipc.channels.remove(channel)) {
                logger.info("Channel is disconnected: " + channel);
                List<IPCChannelListener> listeners = ipc.getIPCChannelListeners();
                for (IPCChannelListener listener : listeners) {
                    listener.onChannelRemoved(channel);
                }
            }
        }
    }
}
