package fiofoundation.io.fiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FundsRequestContent;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bouncycastle.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.FioStandIn;

/** Funds requests through the FIO stand-in chain, which keeps the pushed newfundsreq actions. */
public class FIOSDKTest {
    private final AbiFIOSerializationProvider mSerializer = new AbiFIOSerializationProvider();
    private FioStandIn mChain;

    @Before
    public void startChain() throws IOException {
        mChain = new FioStandIn(0);
    }

    @After
    public void stopChain() {
        mChain.close();
    }

    @Test
    public void theContentOfAFundsRequestIsReadByItsPartiesOnly() throws Exception {
        ECKey payee = new ECKey();
        ECKey payer = new ECKey();
        mChain.registerAddress("payee@test", fioPublicKey(payee));
        mChain.registerAddress("payer@test", fioPublicKey(payer));
        mChain.fund(fioPublicKey(payee), 800000000);

        sdk(payee, payee).requestFunds("payer@test", "payee@test", "0x52908400098527886E0F7030069857D2E4169EE7",
                1.25, "ETH", "USDT", "lunch", BigInteger.valueOf(800000000), "");

        FundsRequestContent pending = sdk(payer, payer).getPendingFioRequests(null, null).get(0)
                .getDeserializedContent();
        assertEquals(List.of("0x52908400098527886E0F7030069857D2E4169EE7", "1.25", "ETH", "USDT", "lunch"),
                List.of(pending.getPayeeTokenPublicAddress(), pending.getAmount(), pending.getChainCode(),
                        pending.getTokenCode(), pending.getMemo()));
        assertEquals("1.25", sdk(payee, payee).getSentFioRequests(null, null).get(0).getDeserializedContent()
                .getAmount());
        assertNull(sdk(new ECKey(), payer).getPendingFioRequests(null, null).get(0).getDeserializedContent());
    }

    /** An SDK that signs and decrypts with the key, for the account of the public key of owner. */
    private FIOSDK sdk(ECKey key, ECKey owner) {
        return new FIOSDK(Base58.encodeChecked(0x80, key.getPrivKeyBytes()), fioPublicKey(owner), "", mSerializer,
                new SoftKeySignatureProvider(), "http://127.0.0.1:" + mChain.getPort() + "/v1/");
    }

    private static String fioPublicKey(ECKey key) {
        return "FIO" + Base58.encode(Arrays.concatenate(key.getPubKey(), Utils.Static.checksum(key.getPubKey())));
    }
}
