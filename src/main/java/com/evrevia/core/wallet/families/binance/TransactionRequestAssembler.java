package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.domain.broadcast.TransactionOption;
import com.binance.dex.api.client.domain.broadcast.Transfer;
import com.binance.dex.api.client.encoding.Crypto;
import com.binance.dex.api.client.encoding.message.InputOutput;
import com.binance.dex.api.client.encoding.message.MessageType;
import com.binance.dex.api.client.encoding.message.NewOrderMessage;
import com.binance.dex.api.client.encoding.message.Token;
import com.binance.dex.api.client.encoding.message.TransferMessage;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.bouncycastle.util.encoders.Hex;

/**
 * Binance Chain's transactions in amino, the protobuf-like binary form of its node: a message is its type prefix
 * and its fields (Send{inputs=1, outputs=2}, each {address=1, coins=2}, a coin {denom=1, amount=2}), the signature
 * is StdSignature{pub_key=1, signature=2, account_number=3, sequence=4} without prefix, and the broadcast bytes are
 * the length-prefixed StdTx{msgs=1, signatures=2, memo=3, source=4, data=5} with its prefix. Fields at their default
 * value (0, empty) are left out, as amino does.
 */
public class TransactionRequestAssembler {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private TransactionRequestAssembler() {
    }

    /** The Send message of a transfer; its amount (a decimal string) in units of 1e-8. */
    public static TransferMessage createTransferMessage(Transfer transfer) {
        // "1.5" gives 150000000; more than 8 decimals or a value beyond a long throws
        // ArithmeticException.
        long amount = new BigDecimal(transfer.getAmount()).movePointRight(8).longValueExact();
        // The same coins list serves input and output, so the input always equals the output.
        List<Token> coins = Collections.singletonList(new Token(transfer.getCoin(), amount));
        return new TransferMessage(Collections.singletonList(new InputOutput(transfer.getFromAddress(), coins)),
                Collections.singletonList(new InputOutput(transfer.getToAddress(), coins)));
    }

    public static byte[] encodeTransferMessage(TransferMessage message) throws IOException {
        Fields send = new Fields();
        for (InputOutput input : message.getInputs()) {
            send.bytes(1, encodeInputOutput(input));
        }
        for (InputOutput output : message.getOutputs()) {
            send.bytes(2, encodeInputOutput(output));
        }
        // Inputs are field 1 and outputs field 2, each repeated once per entry in list order.
        return prefixed(MessageType.Send, send.toBytes());
    }

    private static byte[] encodeInputOutput(InputOutput io) throws IOException {
        // The address is written as its decoded raw bytes, not as the address string.
        Fields fields = new Fields().bytes(1, Crypto.decodeAddress(io.getAddress()));
        for (Token coin : io.getCoins()) {
            // Each coin is a nested message, repeated as field 2.
            fields.bytes(2, new Fields().string(1, coin.getDenom()).int64(2, coin.getAmount()).toBytes());
        }
        return fields.toBytes();
    }

    public static byte[] encodeNewOrderMessage(NewOrderMessage message, BinanceWallet wallet) throws IOException {
        Fields order = new Fields().bytes(1, Crypto.decodeAddress(message.getSender())).string(2, message.getId())
                .string(3, message.getSymbol()).int64(4, message.getOrderType()).int64(5, message.getSide())
                .int64(6, message.getPrice()).int64(7, message.getQuantity()).int64(8, message.getTimeInForce());
        return prefixed(MessageType.NewOrder, order.toBytes());
    }

    /** The StdSignature of a 64-byte signature by the wallet's key, at its account number and sequence. */
    public static byte[] encodeSignature(byte[] signature, BinanceWallet wallet) throws IOException {
        // The account number is stored as a string and parsed here (NumberFormatException if not
        // numeric); a sequence beyond a long throws.
        return new Fields().bytes(1, wallet.getPubKeyForSign()).bytes(2, signature)
                .int64(3, Long.parseLong(wallet.getAccountNumber())).int64(4, wallet.getSequence().longValueExact())
                .toBytes();
    }

    /** The broadcast form of a transaction: uvarint length, then the StdTx with its prefix. */
    public static byte[] encodeStdTx(byte[] message, byte[] signature, TransactionOption options) throws IOException {
        Fields tx = new Fields().bytes(1, message).bytes(2, signature).string(3, options.getMemo())
                .int64(4, options.getSource()).bytes(5, options.getData());
        byte[] stdTx = prefixed(MessageType.StdTx, tx.toBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CodedOutputStream coded = CodedOutputStream.newInstance(out);
        // The length covers the type prefix and the fields.
        coded.writeUInt32NoTag(stdTx.length);
        coded.writeRawBytes(stdTx);
        // CodedOutputStream buffers; without the flush the array would lack the tail.
        coded.flush();
        return out.toByteArray();
    }

    /** The body the API's broadcast takes: the transaction in hex. */
    public static RequestBody createRequestBody(byte[] payload) {
        return RequestBody.create(TEXT, Hex.toHexString(payload));
    }

    private static byte[] prefixed(MessageType type, byte[] fields) {
        byte[] prefix = type.getTypePrefixBytes();
        // Type prefix first, then the fields, with no length between them.
        byte[] result = new byte[prefix.length + fields.length];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        System.arraycopy(fields, 0, result, prefix.length, fields.length);
        return result;
    }

    /** Protobuf fields in the order written, defaults left out. */
    private static class Fields {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private final CodedOutputStream mCoded = CodedOutputStream.newInstance(mOut);

        Fields bytes(int field, byte[] value) throws IOException {
            // Null and empty arrays are left out, as amino does for defaults.
            if (value != null && value.length > 0) {
                mCoded.writeByteArray(field, value);
            }
            return this;
        }

        Fields string(int field, String value) throws IOException {
            if (value != null && !value.isEmpty()) {
                mCoded.writeString(field, value);
            }
            return this;
        }

        Fields int64(int field, long value) throws IOException {
            // Zero is left out; any other value, negative ones included, is written.
            if (value != 0) {
                mCoded.writeInt64(field, value);
            }
            return this;
        }

        byte[] toBytes() throws IOException {
            // The flush is needed before the bytes are taken, as the coded stream buffers.
            mCoded.flush();
            return mOut.toByteArray();
        }
    }
}
