/*
 * Adapts a Tron transaction to the wallet's generic transaction interface, holding it as its JSON
 * model txJson plus optional on-chain info txInfo. It can be built from a fresh protobuf, which is
 * converted to JSON and kept as origTx, or straight from JSON. Either way,
 * parseTronTransactionJson derives the timestamp and sender, and setTronTransactionInfo later adds
 * block height and block time. isSend checks whether the sender belongs to the wallet and switches
 * the value, address and output methods between the sent and received views. Only txJson and
 * txInfo are saved to Nitrite, and reading them back re-runs both parse steps.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.WalletAccountNitriteMapper;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.evrevia.core.wallet.transaction.CryptoTransaction;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bouncycastle.util.encoders.Hex;
import org.dizitart.no2.Document;
import org.dizitart.no2.mapper.JacksonFacade;
import org.dizitart.no2.mapper.MapperFacade;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tron.protos.Protocol;

public class TronTransaction extends AbstractTransaction<TronWallet> {
    private static final Logger log = LoggerFactory.getLogger(TronTransaction.class);
    /**
     * Source of every derived value; the getters read their contracts from it.
     */
    TronTransactionJson txJson;
    /**
     * Null until setTronTransactionInfo or readFromNitrite supplies it.
     */
    TronTransactionInfo txInfo;
    /**
     * mSender is set by parseTronTransactionJson; mRecipient is assigned only by getAddress, and
     * only for sent transactions.
     */
    TronAddress mSender, mRecipient;
    /**
     * Cache for getValue: computed on the first call and never recomputed.
     */
    Value mAmount;
    /**
     * Set only by the protobuf constructor, and not written by saveToNitrite.
     */
    Protocol.Transaction origTx;

    public TronTransaction(TronWallet wallet, Protocol.Transaction origTx) throws IOException, JSONException {
        this.mCoinType = wallet.getCoinType();
        this.mAccount = wallet;
        this.txInfo = null;
        this.origTx = origTx;
        ObjectMapper mapper = new ObjectMapper();
        // The protobuf is printed to JSON text and read back with Jackson, so both constructors
        // end up with the same txJson model.
        this.txJson = mapper.readValue(TronUtils.printTransactionToJSON(origTx, false, true).toString(), TronTransactionJson.class);

        parseTronTransactionJson();
    }

    public TronTransaction(TronWallet wallet, TronTransactionJson txJson) {
        this.txJson = txJson;
        this.mCoinType = wallet.getCoinType();
        this.mAccount = wallet;
        this.txInfo = null;
        parseTronTransactionJson();
    }

    /**
     * When several contracts are present, the owner of the last one becomes mSender. Missing raw
     * data leaves both the timestamp and the sender unset.
     */
    public void parseTronTransactionJson() {

        TransactionRawData rawData = txJson.getRawData();

        if(rawData != null) {
            // The raw timestamp is divided by 1000 before storing, so 5000 is stored as 5.
            setTimestamp(rawData.getTimestamp() / 1000L);

            for (Contract contract : rawData.getContract()) {
                mSender = getOwner(contract);
            }
        }

    }

    /**
     * Only when txInfo has a non-negative block number do its block height and block time replace
     * what the raw data gave.
     */
    public void parseTronTransactionInfo() {
        if (txInfo != null && txInfo.getBlockNumber() >= 0) {
            setAppearedAtChainHeight(txInfo.getBlockNumber());
            setTimestamp(txInfo.getBlockTimeStamp() / 1000L);
        }
    }

    /**
     * Returns null instead of throwing when the owner is absent or not a valid address for this
     * coin type, which leaves mSender null.
     */
    private TronAddress getOwner(Contract contract) {
        String owner = contract.getParameter().getValue().getOwnerAddress();

        if (owner != null) {
            try {
                return (TronAddress) mCoinType.newAddress(owner);
            } catch (AddressMalformedException e) {
                log.info("error parsing owner address {} for tx {}", owner, getHashAsString());
                return null;
            }
        }

        return null;
    }

    public void setTronTransactionInfo(TronTransactionInfo txInfo) {
        this.txInfo = txInfo;
        parseTronTransactionInfo();
    }

    @Override
    public Sha256Hash getHash() {
        // The hex txID string is parsed into the hash; getHashBytes decodes the same string into
        // raw bytes.
        return Sha256Hash.wrap(txJson.getTxID());
    }

    @Override
    public String getHashAsString() {
        return txJson.getTxID();
    }

    @Override
    public byte[] getHashBytes() {
        return Hex.decode(txJson.getTxID());
    }

    @Override
    public Value getValue() {

        // Memoised, so changes to the account or info after the first call do not change the
        // returned value.
        if (mAmount != null) return mAmount;

        mAmount = mCoinType.zeroCoin();

        // Only TransferContract amounts count, so TRC10 and smart-contract transactions report
        // zero. For a sent transaction with one TransferContract of 5, the sum is 5 and the
        // negation gives -5.
        if (isSend()) {
            for (Contract contract : txJson.getRawData().getContract()) {
                if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferContract.name())) {
                    mAmount = mAmount.add(mCoinType.value(contract.getParameter().getValue().getAmount().longValue()));
                    mAmount = mAmount.negate();
                }
            }
        } else if (mAccount != null && txJson.getRawData() != null) {
            try {
                for (Contract contract : txJson.getRawData().getContract()) {
                    if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferContract.name())) {
                        mAmount = mAmount.add(mCoinType.value(contract.getParameter().getValue().getAmount().longValue()));
                    }
                }
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }
        }
        return mAmount;
    }

    @Override
    @Nullable
    public Value getFee() {
        if (txInfo == null)
            return mCoinType.zeroCoin();
        return mCoinType.zeroCoin();
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSentTo() {
        List<CryptoTransaction.CryptoOutput> cryptoOutputs = new ArrayList<>();

        // Only TransferContract entries produce outputs; one whose address fails to parse is
        // logged and skipped.
        for (Contract contract : txJson.getRawData().getContract()) {
            if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferContract.name())) {
                try {
                    AbstractAddress toAddress = mCoinType.newAddress(contract.getParameter().getValue().getToAddress());
                    Value value = mCoinType.value(contract.getParameter().getValue().getAmount().longValue());
                    cryptoOutputs.add(new CryptoTransaction.CryptoOutput(toAddress, value));
                } catch (Exception e) {
                    log.info("error parsing address of tx", e);
                }
            } else if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferAssetContract.name())) {

            }
        }

        return cryptoOutputs;
    }

    @Override
    public AbstractAddress getAddress() {
        // For sends, takes the first contract whose to-address parses, falling back to its
        // contract address, and stores it in mRecipient. A contract where neither parses is passed
        // over. Received transactions report the sender instead.
        if (isSend()) {
            for (Contract contract : txJson.getRawData().getContract()) {
                try {
                    mRecipient = (TronAddress) mCoinType.newAddress(contract.getParameter().getValue().getToAddress());
                    break;
                } catch (Exception e) {
                    try {
                        mRecipient = (TronAddress) mCoinType.newAddress(contract.getParameter().getValue().getContractAddress());
                        break;
                    } catch (Exception e1) {

                    }
                }
            }

            return mRecipient;
        }

        return mSender;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getCryptoOutputs() {
        List<CryptoTransaction.CryptoOutput> outputs = new ArrayList<>();

        // A sent transaction yields one output per TransferContract or TriggerSmartContract; a
        // received one yields a single output pairing the sender with getValue.
        if (isSend()) {
            for (Contract contract : txJson.getRawData().getContract()) {
                CryptoTransaction.CryptoOutput output = getCryptoOutput(contract);
                if (output != null) {
                    outputs.add(output);
                }
            }
        } else {
            outputs.add(new CryptoTransaction.CryptoOutput(mSender, getValue()));
        }

        return outputs;
    }

    @Override
    public List<CryptoTransaction.CryptoOutput> getSubTypeCryptoOutputs() {
        List<CryptoTransaction.CryptoOutput> outputs = new ArrayList<>();

        // Lists TRC10 movements only; getSubTypeCryptoOutput returns null for any other contract
        // type or an unknown asset, and nulls are dropped.
        for (Contract contract : txJson.getRawData().getContract()) {
            CryptoTransaction.CryptoOutput output = getSubTypeCryptoOutput(contract);
            if (output != null) {
                outputs.add(output);
            }
        }

        return outputs;
    }

    /**
     * TransferContract maps to recipient and amount, and TriggerSmartContract to contract address
     * and call value; any other type, or a parse error, yields null.
     */
    private CryptoTransaction.CryptoOutput getCryptoOutput(Contract contract) {
        CryptoTransaction.CryptoOutput cryptoOutput = null;
        try {
            if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferContract.name())) {
                AbstractAddress address = mCoinType.newAddress(contract.getParameter().getValue().getToAddress());
                Value value = mCoinType.value(contract.getParameter().getValue().getAmount().longValue());
                cryptoOutput = new CryptoTransaction.CryptoOutput(address, value);
            } else if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TriggerSmartContract.name())) {
                AbstractAddress address = mCoinType.newAddress(contract.getParameter().getValue().getContractAddress());
                Value value = mCoinType.value(contract.getParameter().getValue().getCallValue().longValue());
                cryptoOutput = new CryptoTransaction.CryptoOutput(address, value);
            }
        } catch (Exception e) {
            log.error("can't parse CryptoOutput for contract {}", txJson.getTxID(), e);
        }

        return cryptoOutput;
    }

    private CryptoTransaction.CryptoOutput getSubTypeCryptoOutput(Contract contract) {
        CryptoTransaction.CryptoOutput cryptoOutput = null;
        try {
            if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferAssetContract.name())) {
                // The asset name is looked up as a sub coin type, so assets not registered with
                // this coin produce no output.
                CoinType subType = mCoinType.getSubType(contract.getParameter().getValue().getAssetName());

                if(subType != null) {
                    // Uses the recipient for sends and the sender otherwise, matching
                    // getCryptoOutputs.
                    AbstractAddress address = isSend() ? subType.newAddress(contract.getParameter().getValue().getToAddress()) : mSender;
                    Value value = subType.value(contract.getParameter().getValue().getAmount().longValue());
                    cryptoOutput = new CryptoTransaction.CryptoOutput(address, value);
                }
            }
        } catch (Exception e) {
            log.error("can't parse CryptoOutput for contract {}", txJson.getTxID(), e);
        }

        return cryptoOutput;
    }

    @Override
    public boolean isSend() {
        // False when there is no account or the sender is not one of its addresses.
        if (mAccount != null && mAccount.isAddressMine(mSender)) return true;
        return false;
    }

    @Override
    public boolean isInternal() {
        // mRecipient is assigned only in getAddress, so this compares against whatever getAddress
        // last stored.
        return mSender.equals(mRecipient);
    }

    @Override
    public byte[] getRawTx() {
        return new byte[0];
    }

    @Override
    public CryptoTransaction.TransactionType getTransactionType() {
        // The first contract with a recognised type decides, with names matched
        // case-insensitively; no raw data, no match or an exception all give OTHER.
        try {
            if (txJson.getRawData() != null) {
                for (Contract contract : txJson.getRawData().getContract()) {
                    if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferContract.name()))
                        return CryptoTransaction.TransactionType.VALUE_TRANSFER;
                    if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TransferAssetContract.name()))
                        return CryptoTransaction.TransactionType.SUBTYPE_TRANSFER;
                    if (contract.getType().equalsIgnoreCase(TronTransactionTypes.TriggerSmartContract.name()))
                        return CryptoTransaction.TransactionType.TRIGGER_SMART_CONTRACT;
                }
            }
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }

        return CryptoTransaction.TransactionType.OTHER;
    }

    /**
     * Applies only to asset transfers: true when any contract's asset name equals the token's id,
     * ignoring case, which is the id written as the asset name when sending.
     */
    public boolean containsCoinType(TRC10Token otherType) {
        if(getTransactionType().equals(CryptoTransaction.TransactionType.SUBTYPE_TRANSFER)) {
            for (Contract contract : txJson.getRawData().getContract()) {
                if(contract.getParameter().getValue().getAssetName().equalsIgnoreCase(
                        otherType.tronAsset.getId()))
                    return true;
            }
        }

        return false;
    }

    public Protocol.Transaction getOriginalTx() {
        return origTx;
    }

    @Override
    public void saveToNitrite(WalletAccountNitriteMapper mapper, Document document) {
        // Only the JSON model and the info are stored; origTx and the derived fields are not.
        MapperFacade facade = new JacksonFacade();
        document.put("txJson", facade.asDocument(txJson));
        document.put("txInfo", facade.asDocument(txInfo));
    }

    @Override
    public void readFromNitrite(WalletAccountNitriteMapper mapper, Document document) {
        txJson = mapper.asObject(document.get("txJson", Document.class), TronTransactionJson.class);
        txInfo = mapper.asObject(document.get("txInfo", Document.class), TronTransactionInfo.class);

        // Both parse steps must run after loading, in this order, so the info's block time
        // overrides the raw timestamp.
        parseTronTransactionJson();
        parseTronTransactionInfo();
    }
}
