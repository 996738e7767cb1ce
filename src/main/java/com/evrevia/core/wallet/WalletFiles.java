package com.evrevia.core.wallet;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves a wallet to its file: at once with {@link #saveNow()}, or once after a delay for all
 * {@link #saveLater()} calls made within it; never while its accounts are still loading. Each
 * save writes a temporary file beside the wallet file and then moves it over, so a crash never
 * leaves half a wallet file.
 */
public class WalletFiles {
    private static final Logger log = LoggerFactory.getLogger(WalletFiles.class);

    /** Autosave callbacks. */
    public interface Listener {
        /** Called on the saving thread after each save. */
        void onAfterAutoSave(File newlySavedFile);
    }

    private final Wallet mWallet;
    private final File mFile;
    private final long mDelay;
    private final TimeUnit mDelayUnit;
    private final ScheduledExecutorService mExecutor;
    /**
     * True from the moment a delayed save is scheduled until it runs or saveNow takes over. Any
     * number of saveLater calls in between schedule only one save.
     */
    private final AtomicBoolean mSavePending = new AtomicBoolean(false);
    @Nullable private volatile Listener mListener;

    public WalletFiles(Wallet wallet, File file, long delay, TimeUnit delayUnit) {
        mWallet = Preconditions.checkNotNull(wallet);
        mFile = Preconditions.checkNotNull(file);
        mDelay = delay;
        mDelayUnit = Preconditions.checkNotNull(delayUnit);
        // A single thread runs the delayed saves one at a time. The thread is a daemon and does
        // not keep the process alive, so shutdownAndWait writes any pending save itself.
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat("wallet-autosave-%d").setDaemon(true).build());
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public File getFile() {
        return mFile;
    }

    /** Saves now (and drops a pending delayed save); while the wallet's accounts still load, later. */
    public void saveNow() throws IOException {
        if (!mWallet.isInitialized()) {
            saveLater();
            return;
        }
        // Clearing the flag first makes an already scheduled task return without writing a second
        // time.
        mSavePending.set(false);
        save();
    }

    /** Saves after the delay, unless a save is already waiting (or the autosave stopped). */
    public void saveLater() {
        if (mExecutor.isShutdown() || mSavePending.getAndSet(true)) return;
        mExecutor.schedule(() -> {
            // Clears the flag before writing, so a change made during the write schedules a
            // further save. A false flag means saveNow has already written.
            if (!mSavePending.getAndSet(false)) return;
            if (!mWallet.isInitialized()) {
                // a file written now would lack the accounts not loaded yet
                saveLater();
                return;
            }
            try {
                save();
            } catch (IOException e) {
                CrashReporter.getInstance().logException(e);
            }
        }, mDelay, mDelayUnit);
    }

    /** Stops, writing a pending save at once. */
    public void shutdownAndWait() {
        // Drops the queued task without running it, so its flag stays set and the save below
        // writes it on this thread. The wait lets a save already running finish first.
        mExecutor.shutdownNow();
        try {
            mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mSavePending.getAndSet(false) && mWallet.isInitialized()) {
            try {
                save();
            } catch (IOException e) {
                CrashReporter.getInstance().logException(e);
            }
        }
    }

    /**
     * Synchronized so that a save on the caller's thread and one on the autosave thread never
     * write the file at once.
     */
    private synchronized void save() throws IOException {
        WalletProtobufSerializer.writeToFile(WalletProtobufSerializer.toProtobuf(mWallet), mFile);
        log.info("Saved wallet {} to {}", mWallet.getIdShort(), mFile);
        Listener listener = mListener;
        if (listener != null) {
            listener.onAfterAutoSave(mFile);
        }
    }
}
