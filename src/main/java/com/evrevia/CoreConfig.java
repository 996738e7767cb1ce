package com.evrevia;

import com.evrevia.core.coins.AionMain;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.network.CoinAddress;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The coins the wallet offers and where their servers are. Loading this class registers the coins in CoinID.
 */
public class CoreConfig {
    public static final Set<CoinType> SUPPORTED_COINS = ImmutableSet.of(EthereumMain.get(), AionMain.get());

    /** The supported coins and the test networks (none yet). */
    public static final Iterable<CoinType> SUPPORTED_COINS_WITH_TEST_COINS = SUPPORTED_COINS;

    /**
     * Each coin's servers. The system property "evrevia.servers.&lt;coin id&gt;" replaces a coin's list with its
     * comma-separated URLs (http or https, host, port, optional path), e.g. http://127.0.0.1:8546/.
     */
    public static final List<CoinAddress> DEFAULT_COINS_SERVERS = ImmutableList.of(
            servers(EthereumMain.get(), "https://eth-1.servers.wallet.example/", "https://eth-2.servers.wallet.example/"),
            servers(AionMain.get(), "https://aion-1.servers.wallet.example/", "https://aion-2.servers.wallet.example/"));

    /** Transaction page of each coin's block explorer; %s is the transaction id. */
    public static final Map<CoinType, String> COINS_BLOCK_EXPLORERS = ImmutableMap.of(
            EthereumMain.get(), "https://explorer.wallet.example/ethereum/tx/%s",
            AionMain.get(), "https://explorer.wallet.example/aion/tx/%s");

    /** Coins whose keys another tool than the BIP39 one recovers from the phrase (none yet). */
    public static final Map<CoinType, String> RECOVERY_PHRASE_TOOL_OVERIDES = ImmutableMap.of();

    public static final TimeUnit WALLET_WRITE_DELAY_UNIT = TimeUnit.SECONDS;

    static {
        for (CoinType type : SUPPORTED_COINS) {
            CoinID.addCoinType(type);
        }
    }

    private static CoinAddress servers(CoinType type, String... defaultUrls) {
        String[] urls = System.getProperty("evrevia.servers." + type.getId(), String.join(",", defaultUrls)).split(",");
        ServerAddress[] addresses = new ServerAddress[urls.length];
        for (int i = 0; i < urls.length; i++) {
            URI uri = URI.create(urls[i].trim());
            boolean secure = "https".equals(uri.getScheme());
            String path = uri.getPath() == null || uri.getPath().length() <= 1 ? null : uri.getPath().substring(1);
            addresses[i] = new ServerAddress(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80,
                    secure, path);
        }
        return new CoinAddress(type, addresses);
    }
}
