package fiofoundation.io.fiosdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.FundsRequestContent;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bitcoinj.core.Base58;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Funds requests through a local FIO chain API that keeps the pushed newfundsreq actions as the chain lists them. */
public class FIOSDKTest {
    /** The ABI of binary ABIs (abi_def), to write fio.reqobt's as get_raw_abi serves it. */
    private static final String ABI_OF_ABI = """
            {"structs": [
              {"name": "type_def", "base": "", "fields": [{"name": "new_type_name", "type": "string"},
                {"name": "type", "type": "string"}]},
              {"name": "field_def", "base": "", "fields": [{"name": "name", "type": "string"},
                {"name": "type", "type": "string"}]},
              {"name": "struct_def", "base": "", "fields": [{"name": "name", "type": "string"},
                {"name": "base", "type": "string"}, {"name": "fields", "type": "field_def[]"}]},
              {"name": "action_def", "base": "", "fields": [{"name": "name", "type": "name"},
                {"name": "type", "type": "string"}, {"name": "ricardian_contract", "type": "string"}]},
              {"name": "abi_def", "base": "", "fields": [{"name": "version", "type": "string"},
                {"name": "types", "type": "type_def[]"}, {"name": "structs", "type": "struct_def[]"},
                {"name": "actions", "type": "action_def[]"}]}]}""";
    /** fio.reqobt's ABI, its newfundsreq action only. */
    private static final String REQOBT_ABI = """
            {"version": "eosio::abi/1.1", "types": [],
             "structs": [{"name": "newfundsreq", "base": "", "fields": [
               {"name": "payer_fio_address", "type": "string"}, {"name": "payee_fio_address", "type": "string"},
               {"name": "content", "type": "string"}, {"name": "max_fee", "type": "int64"},
               {"name": "actor", "type": "name"}, {"name": "tpid", "type": "string"}]}],
             "actions": [{"name": "newfundsreq", "type": "newfundsreq", "ricardian_contract": ""}]}""";

    private final AbiFIOSerializationProvider mSerializer = new AbiFIOSerializationProvider();
    private final Map<String, String> mFioPublicKeys = new HashMap<>();
    private final JSONArray mRequests = new JSONArray();
    private HttpServer mServer;

    @Before
    public void startChainApi() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/v1/chain/", exchange -> {
            String call = exchange.getRequestURI().getPath().substring("/v1/chain/".length());
            byte[] answer = answer(call, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)))
                    .getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopChainApi() {
        mServer.stop(0);
    }

    @Test
    public void theContentOfAFundsRequestIsReadByItsPartiesOnly() throws Exception {
        ECKey payee = new ECKey();
        ECKey payer = new ECKey();
        mFioPublicKeys.put("payee@test", fioPublicKey(payee));
        mFioPublicKeys.put("payer@test", fioPublicKey(payer));

        sdk(payee).requestFunds("payer@test", "payee@test", "0x52908400098527886E0F7030069857D2E4169EE7", 1.25,
                "ETH", "USDT", "lunch", BigInteger.valueOf(800000000), "");

        FundsRequestContent pending = sdk(payer).getPendingFioRequests(null, null).get(0).getDeserializedContent();
        assertEquals(List.of("0x52908400098527886E0F7030069857D2E4169EE7", "1.25", "ETH", "USDT", "lunch"),
                List.of(pending.getPayeeTokenPublicAddress(), pending.getAmount(), pending.getChainCode(),
                        pending.getTokenCode(), pending.getMemo()));
        assertEquals("1.25", sdk(payee).getSentFioRequests(null, null).get(0).getDeserializedContent().getAmount());
        assertNull(sdk(new ECKey()).getPendingFioRequests(null, null).get(0).getDeserializedContent());
    }

    private FIOSDK sdk(ECKey key) {
        return new FIOSDK(Base58.encodeChecked(0x80, key.getPrivKeyBytes()), fioPublicKey(key), "", mSerializer,
                new SoftKeySignatureProvider(), "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/");
    }

    private static String fioPublicKey(ECKey key) {
        return "FIO" + Base58.encode(Arrays.concatenate(key.getPubKey(), Utils.Static.checksum(key.getPubKey())));
    }

    private String answer(String call, JSONObject body) {
        switch (call) {
            case "get_pub_address":
                return new JSONObject().put("public_address", mFioPublicKeys.get(body.getString("fio_address")))
                        .toString();
            case "get_info":
                return new JSONObject().put("chain_id", Sha256Hash.of(UTF_8.encode("test").array()).toString())
                        .put("head_block_num", 100).put("head_block_time", "2024-05-01T12:00:00.000")
                        .put("last_irreversible_block_num", 99).toString();
            case "get_block":
                return new JSONObject().put("block_num", body.getLong("block_num_or_id"))
                        .put("ref_block_prefix", 3141592653L).toString();
            case "get_raw_abi":
                return new JSONObject().put("abi", Base64.getEncoder().encodeToString(
                        mSerializer.serialize(ABI_OF_ABI, "abi_def", REQOBT_ABI))).toString();
            case "push_transaction":
                return push(Hex.decode(body.getString("packed_trx")));
            case "get_pending_fio_requests":
            case "get_sent_fio_requests":
                return new JSONObject().put("requests", mRequests).put("more", 0).toString();
            default:
                throw new IllegalArgumentException(call);
        }
    }

    /** Lists the funds request of a pushed newfundsreq (its data read with the contract's ABI). */
    private String push(byte[] packedTransaction) {
        JSONObject action = new JSONObject(mSerializer.deserialize("", "transaction", packedTransaction))
                .getJSONArray("actions").getJSONObject(0);
        JSONObject data = new JSONObject(mSerializer.deserialize(REQOBT_ABI, action.getString("name"),
                Hex.decode(action.getString("data"))));
        mRequests.put(new JSONObject().put("fio_request_id", mRequests.length() + 1)
                .put("payer_fio_address", data.getString("payer_fio_address"))
                .put("payee_fio_address", data.getString("payee_fio_address"))
                .put("payer_fio_public_key", mFioPublicKeys.get(data.getString("payer_fio_address")))
                .put("payee_fio_public_key", mFioPublicKeys.get(data.getString("payee_fio_address")))
                .put("content", data.getString("content")).put("time_stamp", "2024-05-01T12:00:00"));
        return new JSONObject().put("transaction_id", Sha256Hash.of(packedTransaction).toString()).toString();
    }
}
