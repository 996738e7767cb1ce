// Starts Evrevia against its stand-in servers: each one on 127.0.0.1 (a free port), the JVM system properties that
// point the program's coin servers at them, then the program itself (EvreviaWallet.main with the given arguments).
// It funds nothing by itself: its console takes the stand-ins' commands with the coin id first, e.g.
//   bitcoin.main fund ADDRESS SATS | bitcoin.main mine | omni.main omni ADDRESS PROPERTY_ID UNITS
//   ethereum.main fund ADDRESS WEI | aion.main fund ADDRESS AMOUNT
//   tron.main fund ADDRESS SUN | tron.main asset ID NAME ABBR DECIMALS | tron.main fund ADDRESS AMOUNT TOKEN_ID
// and those of the web services stand-in after "web", e.g. web domain NAME OWNER SYMBOL=ADDRESS...
package standin;

import com.evrevia.core.coins.BitcoinCashMain;
import com.evrevia.core.coins.BitcoinMain;
import com.evrevia.core.coins.DigibyteMain;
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
        TronStandIn tron = new TronStandIn(0);
        pointAt("tron.main", "http://127.0.0.1:" + tron.getPort() + "/");
        System.setProperty("evrevia.trongrid.url", "http://127.0.0.1:" + tron.getPort() + "/");
        WebServicesStandIn web = new WebServicesStandIn(0);
        web.properties().forEach((property, url) -> {
            System.setProperty(property, url);
            System.out.println("web stand-in: " + property + "=" + url);
        });

        EvreviaWallet.main(args);

        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String[] command = Arrays.copyOfRange(words, 1, words.length);
            if (electrum.containsKey(words[0]) && command.length > 0) {
                System.out.println(electrum.get(words[0]).command(command));
            } else if (ethFamily.containsKey(words[0]) && command.length == 3 && command[0].equals("fund")) {
                ethFamily.get(words[0]).fund(command[1], new BigInteger(command[2]));
                System.out.println("ok");
            } else if (words[0].equals("tron.main") && command.length > 0) {
                System.out.println(tron.command(command));
            } else if (words[0].equals("web") && command.length > 0) {
                System.out.println(web.command(command));
            } else if (!words[0].isEmpty()) {
                System.out.println("commands: COIN_ID fund ADDRESS AMOUNT | COIN_ID mine | omni.main omni ADDRESS "
                        + "PROPERTY_ID UNITS | tron.main help | web help; coins: " + electrum.keySet() + " "
                        + ethFamily.keySet() + " tron.main");
            }
        }
    }

    private static void pointAt(String coinId, String url) {
        System.setProperty("evrevia.servers." + coinId, url);
        System.out.println(coinId + " stand-in: " + url);
    }
}
