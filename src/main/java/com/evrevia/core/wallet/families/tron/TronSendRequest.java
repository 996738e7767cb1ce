/*
 * Builds unsigned Tron transfer transactions for a TronWallet and wraps them in a send request.
 * The static factories to, empty and trc10Transfer check coin types, then call
 * createTransferContractTransaction or createAssetContractTransaction. Each of these packs a
 * single contract into the raw data and stamps it with the local time and an expiration based on
 * the wallet's latest block header, then passes it to setReference. setReference ties the
 * transaction to that block using bytes of its number and of the hash that getBlockHash recomputes
 * from the header fields. The resulting protobuf is wrapped in a TronTransaction and set on the
 * request.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.google.common.primitives.Longs;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Arrays;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.tron.protos.Protocol;

public class TronSendRequest extends SendRequest<TronTransaction, TronAddress> {
    protected TronSendRequest(CoinType type) {
        super(type);
    }

    /**
     * Builds a TRC10 asset transfer from the wallet's current receive address. Only the amount's
     * coin type is checked against the destination's. The amount's big integer is narrowed with
     * longValue, which keeps only its low 64 bits, so the amount must fit in a long.
     */
    public static TronSendRequest trc10Transfer(TronWallet from, TronAddress to, Value amount, TRC10Token asset)
            throws WalletAccount.WalletAccountException, IOException, JSONException {
        TronSendRequest request = new TronSendRequest(from.getCoinType());
        Preconditions.checkState(to.getCoinType().equals(amount.type),
                "Incompatible sending amount coin type");

        // The owner written into the contract is the raw bytes of the wallet's current receive
        // address, not a caller-chosen source.
        Protocol.Transaction tx = createAssetContractTransaction(
                from,
                from.getReceiveAddress().getValue(),
                to.getValue(),
                amount.getBigInt().longValue(),
                asset);
        TronTransaction tronTransaction = new TronTransaction(from, tx);
        request.setTransaction(tronTransaction);

        return request;
    }

    @Override
    protected void resetImpl(ChainContext ctx) {

    }

    /**
     * Builds a native-coin transfer; both coin-type checks run before any transaction is built, so
     * a mismatched address or amount fails without touching the block header.
     */
    public static TronSendRequest to(TronWallet from, TronAddress to, Value amount) throws IOException, JSONException, WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()),
                "Incompatible destination address coin type");

        Preconditions.checkState(to.getCoinType().equals(amount.type),
                "Incompatible sending amount coin type");

        TronSendRequest request = new TronSendRequest(from.getCoinType());

        Protocol.Transaction tx = createTransferContractTransaction(
                from,
                from.getReceiveAddress().getValue(),
                to.getValue(),
                amount.getBigInt().longValue());
        TronTransaction tronTransaction = new TronTransaction(from, tx);
        request.setTransaction(tronTransaction);

        return request;
    }

    /**
     * Sends the whole balance: getBalance() is passed on unchanged, and to() repeats the address
     * check and also checks the balance's coin type.
     */
    public static TronSendRequest empty(TronWallet from, TronAddress to) throws WalletAccount.WalletAccountException, IOException, JSONException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()),
                "Incompatible destination address coin type");

        return TronSendRequest.to(from, to, from.getBalance());
    }

    /**
     * The latest block header is read once and used for both the expiration and the reference
     * bytes, so both point at the same block.
     */
    public static Protocol.Transaction createTransferContractTransaction(TronWallet wallet, byte[] from, byte[] to, long amount) throws WalletAccount.WalletAccountException {
        Protocol.Transaction.Builder transactionBuilder = Protocol.Transaction.newBuilder();
        TronBlockHeader latestBlockHeader = wallet.getLatestTronBlockHeader();


        Protocol.Transaction.Contract.Builder contractBuilder = Protocol.Transaction.Contract.newBuilder();

        org.tron.protos.Contract.TransferContract.Builder transferContractBuilder
                = org.tron.protos.Contract.TransferContract.newBuilder();
        transferContractBuilder.setAmount(amount);
        ByteString bsTo = ByteString.copyFrom(to);
        ByteString bsOwner = ByteString.copyFrom(from);
        transferContractBuilder.setToAddress(bsTo);
        transferContractBuilder.setOwnerAddress(bsOwner);

        // Any.pack wraps the contract message together with its type URL, which is how the
        // contract parameter carries its concrete type; any failure is rethrown as a
        // WalletAccountException.
        try {
            Any any = Any.pack(transferContractBuilder.build());
            contractBuilder.setParameter(any);
        } catch (Exception e) {
            e.printStackTrace();
            throw new WalletAccount.WalletAccountException("error building tron transaction");
        }

        // The contract type must agree with the message packed above.
        contractBuilder.setType(Protocol.Transaction.Contract.ContractType.TransferContract);

        // The timestamp comes from the local clock, while the expiration is a fixed offset added
        // to the latest block's timestamp.
        transactionBuilder.getRawDataBuilder()
                .addContract(contractBuilder)
                .setTimestamp(System.currentTimeMillis())
                .setExpiration(latestBlockHeader.getRawData().getTimestamp() + 36000000L);

        // setReference returns a new message rather than changing this one, since protobuf
        // messages are immutable.
        Protocol.Transaction transaction = transactionBuilder.build();
        return setReference(transaction, latestBlockHeader);
    }

    /**
     * Follows the same steps as createTransferContractTransaction, but packs a
     * TransferAssetContract that also names the asset.
     */
    public static Protocol.Transaction createAssetContractTransaction(TronWallet wallet, byte[] from, byte[] to, long amount, TRC10Token asset) throws WalletAccount.WalletAccountException {
        Protocol.Transaction.Builder transactionBuilder = Protocol.Transaction.newBuilder();
        TronBlockHeader latestBlockHeader = wallet.getLatestTronBlockHeader();


        Protocol.Transaction.Contract.Builder contractBuilder = Protocol.Transaction.Contract.newBuilder();

        org.tron.protos.Contract.TransferAssetContract.Builder transferContractBuilder
                = org.tron.protos.Contract.TransferAssetContract.newBuilder();
        transferContractBuilder.setAmount(amount);
        ByteString bsTo = ByteString.copyFrom(to);
        ByteString bsOwner = ByteString.copyFrom(from);
        // The asset name holds the UTF-8 bytes of the asset's id, the same string containsCoinType
        // in TronTransaction compares against.
        ByteString assetName = ByteString.copyFromUtf8(asset.tronAsset.getId());
        transferContractBuilder.setToAddress(bsTo);
        transferContractBuilder.setOwnerAddress(bsOwner);
        transferContractBuilder.setAssetName(assetName);

        try {
            Any any = Any.pack(transferContractBuilder.build());
            contractBuilder.setParameter(any);
        } catch (Exception e) {
            throw new WalletAccount.WalletAccountException("error building tron transaction");
        }

        contractBuilder.setType(Protocol.Transaction.Contract.ContractType.TransferAssetContract);

        transactionBuilder.getRawDataBuilder()
                .addContract(contractBuilder)
                .setTimestamp(System.currentTimeMillis())
                .setExpiration(latestBlockHeader.getRawData().getTimestamp() + 36000000L);

        Protocol.Transaction transaction = transactionBuilder.build();
        return setReference(transaction, latestBlockHeader);
    }

    /**
     * Copies the block reference into the raw data: bytes 8 to 15 of the block hash and the last
     * two bytes of the block number. Longs.toByteArray is big-endian, so block number 0x12345
     * becomes 00 00 00 00 00 01 23 45, and the range 6 to 8 gives 23 45.
     */
    public static Protocol.Transaction setReference(Protocol.Transaction transaction, TronBlockHeader newestBlock) {
        long blockHeight = newestBlock.getRawData().getNumber();
        byte[] blockHash = getBlockHash(newestBlock).getBytes();
        byte[] refBlockNum = Longs.toByteArray(blockHeight);
        Protocol.Transaction.raw rawData = transaction.getRawData().toBuilder()
                .setRefBlockHash(ByteString.copyFrom(Arrays.copyOfRange(blockHash, 8, 16)))
                .setRefBlockBytes(ByteString.copyFrom(Arrays.copyOfRange(refBlockNum, 6, 8)))
                .build();
        return transaction.toBuilder().setRawData(rawData).build();

    }

    /**
     * Rebuilds the protobuf raw header from the hex-encoded fields of the TronBlockHeader and
     * takes a single SHA-256 of its serialized bytes. Each field must match the node's header byte
     * for byte, or the hash, and with it the reference bytes, will differ.
     */
    public static Sha256Hash getBlockHash(TronBlockHeader block) {
        Protocol.BlockHeader.raw raw1 = Protocol.BlockHeader.raw.newBuilder()
                .setNumber(block.getRawData().getNumber())
                .setParentHash(ByteString.copyFrom(Hex.decode(block.getRawData().getParentHash())))
                .setTimestamp(block.getRawData().getTimestamp())
                .setTxTrieRoot(ByteString.copyFrom(Hex.decode(block.getRawData().getTxTrieRoot())))
                .setVersion(block.getRawData().getVersion().intValue())
                .setWitnessAddress(ByteString.copyFrom(Hex.decode(block.getRawData().getWitnessAddress())))
                .build();

        return Sha256Hash.of(raw1.toByteArray());
    }

}
