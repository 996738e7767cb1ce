/*
 * An immutable endpoint value: equals and hashCode cover all four fields, so two addresses differ
 * even when only the path or the TLS flag differs, and toString gives the form StratumClient puts
 * in its log and error messages.
 */
package com.evrevia.stratumj;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Where a coin server listens: host, port, whether to use TLS, and an optional path for
 * HTTP and websocket servers.
 */
public class ServerAddress {
    private final String mHost;
    private final int mPort;
    private final boolean mSecure;
    @Nullable private final String mPath;

    public ServerAddress(String host, int port, boolean secure) {
        this(host, port, secure, null);
    }

    public ServerAddress(String host, int port, boolean secure, @Nullable String path) {
        // requireNonNull makes a null host fail here with a NullPointerException, which lets
        // equals call mHost.equals without a null check.
        mHost = Objects.requireNonNull(host);
        mPort = port;
        mSecure = secure;
        mPath = path;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isSecure() {
        return mSecure;
    }

    @Nullable
    public String getPath() {
        return mPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerAddress)) return false;
        ServerAddress other = (ServerAddress) o;
        return mPort == other.mPort && mSecure == other.mSecure && mHost.equals(other.mHost)
                && Objects.equals(mPath, other.mPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mHost, mPort, mSecure, mPath);
    }

    @Override
    public String toString() {
        return (mSecure ? "tls://" : "tcp://") + mHost + ":" + mPort + (mPath != null ? "/" + mPath : "");
    }
}
