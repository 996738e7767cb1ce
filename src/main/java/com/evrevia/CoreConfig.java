/*
 * Builds the wallet's static configuration when the class loads: the supported coins, one server
 * list per coin and the block-explorer URL templates, each keyed by the coin singletons that their
 * get() methods return. Static initializers run in the order they are written, so the server lists
 * are built, reading system properties, before the static block registers every supported coin
 * with CoinID. A malformed server URL makes URI.create throw during class initialization, so the
 * class fails to load.
 */
package com.evrevia;

import com.evrevia.core.coins.AionMain;
import com.evrevia.core.coins.AlgorandMain;
import com.evrevia.core.coins.ArkMain;
import com.evrevia.core.coins.BinanceMain;
import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.FioMain;
import com.evrevia.core.coins.LitecoinMain;
import com.evrevia.core.coins.MoneroMain;
import com.evrevia.core.coins.NemMain;
import com.evrevia.core.coins.OmniMain;
import com.evrevia.core.coins.RippleMain;
import com.evrevia.core.coins.TronMain;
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
    /**
     * ImmutableSet keeps the order given here, and the static block registers the coins in that
     * order. CoinID's symbol and BIP44-index look-ups return the first match in registration
     * order, so they depend on this order.
     */
    public static final Set<CoinType> SUPPORTED_COINS = ImmutableSet.of(BitcoinMain.get(), EthereumMain.get(),
            LitecoinMain.get(), DigibyteMain.get(), BitcoinCashMain.get(), OmniMain.get(), AionMain.get(), FioMain.get(),
            AlgorandMain.get(), NemMain.get(), RippleMain.get(), TronMain.get(), ArkMain.get(), MoneroMain.get(),
            BinanceMain.get());

    /** The supported coins and the test networks (none yet). */
    public static final Iterable<CoinType> SUPPORTED_COINS_WITH_TEST_COINS = SUPPORTED_COINS;

    /**
     * Each coin's servers. The system property "evrevia.servers.&lt;coin id&gt;" replaces a coin's list with its
     * comma-separated URLs (http or https, host, port, optional path), e.g. http://127.0.0.1:8546/; Electrum
     * servers of the Bitcoin-family coins are tcp://host:port (plain) or ssl://host:port (TLS).
     */
    public static final List<CoinAddress> DEFAULT_COINS_SERVERS = ImmutableList.of(
            servers(BitcoinMain.get(), "tcp://btc-1.servers.wallet.example:50001", "tcp://btc-2.servers.wallet.example:50001"),
            servers(EthereumMain.get(), "https://eth-1.servers.wallet.example/", "https://eth-2.servers.wallet.example/"),
            servers(AionMain.get(), "https://aion-1.servers.wallet.example/", "https://aion-2.servers.wallet.example/"),
            servers(LitecoinMain.get(), "tcp://ltc-1.servers.wallet.example:50001", "tcp://ltc-2.servers.wallet.example:50001"),
            servers(DigibyteMain.get(), "tcp://dgb-1.servers.wallet.example:50001", "tcp://dgb-2.servers.wallet.example:50001"),
            servers(BitcoinCashMain.get(), "tcp://bch-1.servers.wallet.example:50001", "tcp://bch-2.servers.wallet.example:50001"),
            servers(OmniMain.get(), "tcp://omni-1.servers.wallet.example:50001", "tcp://omni-2.servers.wallet.example:50001"),
            servers(FioMain.get(), "https://fio-1.servers.wallet.example/v1/", "https://fio-2.servers.wallet.example/v1/"),
            servers(AlgorandMain.get(), "https://algo-1.servers.wallet.example/", "https://algo-2.servers.wallet.example/"),
            servers(NemMain.get(), "https://nem-1.servers.wallet.example/", "https://nem-2.servers.wallet.example/"),
            servers(RippleMain.get(), "https://xrp-1.servers.wallet.example/", "https://xrp-2.servers.wallet.example/"),
            servers(TronMain.get(), "https://tron-1.servers.wallet.example/", "https://tron-2.servers.wallet.example/"),
            servers(ArkMain.get(), "https://ark-1.servers.wallet.example/api/", "https://ark-2.servers.wallet.example/api/"),
            servers(MoneroMain.get(), "https://xmr-1.servers.wallet.example/monero", "https://xmr-2.servers.wallet.example/monero"),
            servers(BinanceMain.get(), "https://bnb-1.servers.wallet.example/", "https://bnb-2.servers.wallet.example/"));

    /** Transaction page of each coin's block explorer; %s is the transaction id. */
    public static final Map<CoinType, String> COINS_BLOCK_EXPLORERS = ImmutableMap.<CoinType, String>builder()
            .put(BitcoinMain.get(), "https://explorer.wallet.example/bitcoin/tx/%s")
            .put(EthereumMain.get(), "https://explorer.wallet.example/ethereum/tx/%s")
            .put(AionMain.get(), "https://explorer.wallet.example/aion/tx/%s")
            .put(LitecoinMain.get(), "https://explorer.wallet.example/litecoin/tx/%s")
            .put(DigibyteMain.get(), "https://explorer.wallet.example/digibyte/tx/%s")
            .put(BitcoinCashMain.get(), "https://explorer.wallet.example/bitcoincash/tx/%s")
            .put(OmniMain.get(), "https://explorer.wallet.example/omni/tx/%s")
            .put(FioMain.get(), "https://explorer.wallet.example/fio/tx/%s")
            .put(AlgorandMain.get(), "https://explorer.wallet.example/algorand/tx/%s")
            .put(NemMain.get(), "https://explorer.wallet.example/nem/tx/%s")
            .put(RippleMain.get(), "https://explorer.wallet.example/ripple/tx/%s")
            .put(TronMain.get(), "https://explorer.wallet.example/tron/tx/%s")
            .put(ArkMain.get(), "https://explorer.wallet.example/ark/tx/%s")
            .put(MoneroMain.get(), "https://explorer.wallet.example/monero/tx/%s")
            .put(BinanceMain.get(), "https://explorer.wallet.example/binance/tx/%s")
            .build();

    /** Coins whose keys another tool than the BIP39 one recovers from the phrase (none yet). */
    public static final Map<CoinType, String> RECOVERY_PHRASE_TOOL_OVERIDES = ImmutableMap.of();

    public static final TimeUnit WALLET_WRITE_DELAY_UNIT = TimeUnit.SECONDS;

    static {
        // This block runs after every static field above is set. addCoinType returns false and
        // keeps the existing entry when an id is already registered; that result is ignored here,
        // so a coin registered earlier under the same id stays.
        for (CoinType type : SUPPORTED_COINS) {
            CoinID.addCoinType(type);
        }
    }

    /**
     * Builds one coin's server list. The system property evrevia.servers.<id> replaces the
     * defaults. The defaults are joined with commas, so they go through the same split and parse
     * as the property value.
     */
    private static CoinAddress servers(CoinType type, String... defaultUrls) {
        // split drops trailing empty strings, so "a,b," gives two entries.
        String[] urls = System.getProperty("evrevia.servers." + type.getId(), String.join(",", defaultUrls)).split(",");
        ServerAddress[] addresses = new ServerAddress[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // trim lets the property list servers with spaces after the commas, as in "a, b".
            URI uri = URI.create(urls[i].trim());
            // Only https and ssl turn on TLS; tcp, http and any other scheme connect in plain
            // text.
            boolean secure = "https".equals(uri.getScheme()) || "ssl".equals(uri.getScheme());
            String path = uri.getPath() == null || uri.getPath().length() <= 1 ? null : uri.getPath().substring(1);
            addresses[i] = new ServerAddress(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80,
                    secure, path);
        }
        // The addresses stay in the order they were listed.
        return new CoinAddress(type, addresses);
    }
}
