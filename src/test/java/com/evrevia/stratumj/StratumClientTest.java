package com.evrevia.stratumj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrevia.stratumj.messages.CallMessage;
import com.evrevia.stratumj.messages.ResultMessage;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Utils;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.junit.Test;

import standin.ElectrumStandIn;

public class StratumClientTest {
    /**
     * In seconds. It bounds every wait on startup, futures, notifications and termination.
     */
    private static final long TIMEOUT = 10;

    @Test
    public void callsSubscribesAndGetsNotificationsOverLoopback() throws Exception {
        try (ElectrumStandIn server = new ElectrumStandIn(MainNetParams.get())) {
            StratumClient client = new StratumClient(new ServerAddress("127.0.0.1", server.start(0), false));
            client.startAsync().awaitRunning(TIMEOUT, TimeUnit.SECONDS);
            assertTrue(client.isActive());

            // each call gets the answer of its own id
            ResultMessage version = client.call(new CallMessage("server.version", List.of("test", "1.4")))
                    .get(TIMEOUT, TimeUnit.SECONDS);
            assertEquals("1.4", version.getResult().getString(1));

            // a subscription gets the later notifications of its method
            Script script = ScriptBuilder.createP2WPKHOutputScript(new ECKey());
            // Electrum's script hash is the SHA-256 of the output script, byte-reversed and
            // hex-encoded.
            String scriptHash = Utils.HEX.encode(Utils.reverseBytes(Sha256Hash.hash(script.getProgram())));
            BlockingQueue<CallMessage> notifications = new LinkedBlockingQueue<>();
            ResultMessage status = client.subscribe(new CallMessage("blockchain.scripthash.subscribe", scriptHash),
                    notifications::add).get(TIMEOUT, TimeUnit.SECONDS);
            // A script with no history has a null status, so the subscription answers with a null
            // result.
            assertTrue(status.isNull("result"));
            Transaction funding = server.fund(script, 5000, 7);
            // poll gives null if nothing arrives within the timeout, and assertNotNull turns that
            // into a clear failure.
            CallMessage notification = notifications.poll(TIMEOUT, TimeUnit.SECONDS);
            assertNotNull(notification);
            assertEquals(scriptHash, notification.getParams().getString(0));
            // The second parameter is the script's new status, which is no longer null once it has
            // a transaction.
            assertFalse(notification.getParams().isNull(1));
            ResultMessage history = client.call(new CallMessage("blockchain.scripthash.get_history", scriptHash))
                    .get(TIMEOUT, TimeUnit.SECONDS);
            assertEquals(funding.getTxId().toString(), history.getResult().getJSONObject(0).getString("tx_hash"));

            // an error answer fails the call with the server's message
            ExecutionException error = assertThrows(ExecutionException.class,
                    () -> client.call(new CallMessage("no.such.method", List.of())).get(TIMEOUT, TimeUnit.SECONDS));
            // The cause's message is passed as the assertion message, so a failure prints the text
            // the client actually got.
            assertTrue(error.getCause().getMessage(), error.getCause().getMessage().contains("unknown method"));

            // a dropped connection ends the client; later calls fail at once
            server.setOnline(false);
            client.awaitTerminated(TIMEOUT, TimeUnit.SECONDS);
            // The client is terminated here, so the following call must fail rather than wait for
            // an answer.
            assertFalse(client.isActive());
            assertThrows(ExecutionException.class,
                    () -> client.call(new CallMessage("server.ping", List.of())).get(TIMEOUT, TimeUnit.SECONDS));
        }
    }
}
