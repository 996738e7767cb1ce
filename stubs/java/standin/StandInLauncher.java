// Starts Evrevia against its stand-in servers: each one on 127.0.0.1 (a free port), the JVM system properties that
// point the program's coin servers at them, then the program itself (EvreviaWallet.main with the given arguments).
// It funds nothing by itself: its console takes the stand-ins' commands with the coin id first, e.g.
//   bitcoin.main fund ADDRESS SATS | bitcoin.main mine | omni.main omni ADDRESS PROPERTY_ID UNITS
//   ethereum.main fund ADDRESS WEI | aion.main fund ADDRESS AMOUNT | algorand.main fund ADDRESS MICROALGOS
//   ethereum.main deploy CONTRACT DECIMALS SYMBOL NAME | ethereum.main fund ADDRESS UNITS CONTRACT (an ERC-20 token)
//   nem.main fund ADDRESS UNITS [NAMESPACE:NAME] | nem.main mosaic NAMESPACE:NAME DIVISIBILITY SUPPLY | nem.main mine
//   ripple.main fund ADDRESS DROPS | ark.main fund ADDRESS ARKTOSHI | monero.main fund ADDRESS PICONERO | monero.main mine [BLOCKS]
//   binance.main fund ADDRESS UNITS [SYMBOL] | binance.main token SYMBOL NAME
//   fio.main fund PUBLIC_KEY SUFS | fio.main name FIO_ADDRESS PUBLIC_KEY
//   tron.main fund ADDRESS SUN | tron.main asset ID NAME ABBR DECIMALS | tron.main fund ADDRESS AMOUNT TOKEN_ID
// and those of the web services stand-in after "web", e.g. web domain NAME OWNER SYMBOL=ADDRESS...
// The exchange stand-in trades BTC, LTC, DGB and ETH, and pays once the deposit is mined (e.g. bitcoin.main mine).
package standin;

import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.DigibyteMain;
import com.evrevia.core.coins.EthereumMain;
import com.evrevia.core.coins.LitecoinMain;
import com.evrevia.core.coins.OmniMain;
import com.evrevia.desktop.EvreviaWallet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bitcoinj.core.NetworkParameters;

public class StandInLauncher {

    public static void main(String[] args) throws Exception {
        Map<String, ElectrumStandIn> electrum = new LinkedHashMap<>();
        for (NetworkParameters coin : Arrays.asList(BitcoinMain.get(), LitecoinMain.get(), DigibyteMain.get(),
                BitcoinCashMain.get(), OmniMain.get())) {
            ElectrumStandIn standIn = new ElectrumStandIn(coin);
            pointAt(coin.getId(), "tcp://127.0.0.1:" + standIn.start(0));
            electrum.put(coin.getId(), standIn);
        }
        Map<String, EthFamilyServer> ethFamily = new LinkedHashMap<>();
        ethFamily.put("ethereum.main", EthFamilyServer.ethereum(1, 0));
        ethFamily.put("aion.main", EthFamilyServer.aion(0));
        ethFamily.forEach((id, server) -> pointAt(id, "http://127.0.0.1:" + server.getPort() + "/"));
        ExchangeStandIn exchange = new ExchangeStandIn();
        for (CoinType coin : Arrays.<CoinType>asList(BitcoinMain.get(), LitecoinMain.get(), DigibyteMain.get())) {
            exchange.attach(coin, electrum.get(coin.getId()));
        }
        exchange.attach(EthereumMain.get(), ethFamily.get("ethereum.main"), 1);
        exchange.start(0);
        exchange.properties().forEach((property, url) -> {
            System.setProperty(property, url);
            System.out.println("exchange stand-in: " + property + "=" + url);
        });
        NemStandIn nem = new NemStandIn(0);
        pointAt("nem.main", "http://127.0.0.1:" + nem.getPort() + "/");
        RippleServer ripple = new RippleServer(0);
        pointAt("ripple.main", "http://127.0.0.1:" + ripple.getPort() + "/");
        FioStandIn fio = new FioStandIn(0);
        fio.properties().forEach((property, url) -> {
            System.setProperty(property, url);
            System.out.println("fio.main stand-in: " + property + "=" + url);
        });
        TronStandIn tron = new TronStandIn(0);
        pointAt("tron.main", "http://127.0.0.1:" + tron.getPort() + "/");
        System.setProperty("evrevia.trongrid.url", "http://127.0.0.1:" + tron.getPort() + "/");
        WebServicesStandIn web = new WebServicesStandIn(0);
        web.properties().forEach((property, url) -> {
            System.setProperty(property, url);
            System.out.println("web stand-in: " + property + "=" + url);
        });
        AlgodStandIn algod = new AlgodStandIn(0);
        pointAt("algorand.main", "http://127.0.0.1:" + algod.getPort() + "/");
        BinanceStandIn binance = new BinanceStandIn(0);
        pointAt("binance.main", "http://127.0.0.1:" + binance.getPort() + "/");
        System.setProperty("evrevia.binance.dex.url", "http://127.0.0.1:" + binance.getPort() + "/");
        ArkStandIn ark = new ArkStandIn(0);
        pointAt("ark.main", "http://127.0.0.1:" + ark.getPort() + "/api/");
        MoneroStandIn monero = new MoneroStandIn(0);
        pointAt("monero.main", "http://127.0.0.1:" + monero.getPort() + "/monero");
        DAppSiteStandIn site = new DAppSiteStandIn(0);
        System.setProperty("evrevia.services.url", site.servicesUrl());
        System.out.println("DApp stand-in (open it in the DApp browser): " + site.dappUrl()
                + "; services stand-in: evrevia.services.url=" + site.servicesUrl());

        EvreviaWallet.main(args);

        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String[] command = Arrays.copyOfRange(words, 1, words.length);
            if (electrum.containsKey(words[0]) && command.length > 0) {
                System.out.println(electrum.get(words[0]).command(command));
            } else if (ethFamily.containsKey(words[0]) && command.length > 0) {
                System.out.println(ethFamily.get(words[0]).command(command));
            } else if (words[0].equals("algorand.main") && command.length == 3 && command[0].equals("fund")) {
                algod.fund(command[1], new BigInteger(command[2]));
                System.out.println("ok");
            } else if (words[0].equals("tron.main") && command.length > 0) {
                System.out.println(tron.command(command));
            } else if (words[0].equals("nem.main") && command.length > 0) {
                System.out.println(nem.command(command));
            } else if (words[0].equals("ripple.main") && command.length == 3 && command[0].equals("fund")) {
                try {
                    System.out.println(ripple.fund(command[1], Long.parseLong(command[2])));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e.getMessage());
                }
            } else if (words[0].equals("binance.main") && command.length > 0) {
                System.out.println(binance.command(command));
            } else if (words[0].equals("ark.main") && command.length == 3 && command[0].equals("fund")) {
                try {
                    System.out.println(ark.fund(command[1], Long.parseLong(command[2])));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e.getMessage());
                }
            } else if (words[0].equals("monero.main") && command.length > 0) {
                System.out.println(monero.command(command));
            } else if (words[0].equals("fio.main") && command.length > 0) {
                System.out.println(fio.command(command));
            } else if (words[0].equals("web") && command.length > 0) {
                System.out.println(web.command(command));
            } else if (!words[0].isEmpty()) {
                System.out.println("commands: COIN_ID fund ADDRESS AMOUNT | COIN_ID mine | omni.main omni ADDRESS "
                        + "PROPERTY_ID UNITS | ethereum.main deploy CONTRACT DECIMALS SYMBOL NAME | ethereum.main fund "
                        + "ADDRESS UNITS CONTRACT | web help; coins: " + electrum.keySet() + " " + ethFamily.keySet()
                        + " [algorand.main, ark.main, fio.main, monero.main, nem.main, ripple.main, tron.main]"
                        + " | fio.main name FIO_ADDRESS PUBLIC_KEY"
                        + " | nem.main mosaic NAMESPACE:NAME DIVISIBILITY SUPPLY | tron.main help"
                        + " | binance.main token SYMBOL NAME");
            }
        }
    }

    private static void pointAt(String coinId, String url) {
        System.setProperty("evrevia.servers." + coinId, url);
        System.out.println(coinId + " stand-in: " + url);
    }
}
