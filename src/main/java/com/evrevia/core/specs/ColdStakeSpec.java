/*
 * Reads from and builds transactions for a cold-staking contract identified by its address string.
 * initOnAccount subscribes the wallet to the contract; runOnAccount then calls two read functions
 * and parses their latest recorded outputs into a ColdStakeStatus. The create methods build
 * AppTransactions: a plain transfer for deposits, and zero-value contract calls for claiming
 * rewards or withdrawing stake.
 */
package com.evrevia.core.specs;

import com.evrevia.app.AppTransaction;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.CallTransaction;
import com.evrevia.core.coins.eth.Transaction;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;
import com.evrevia.core.wallet.families.ethereum.EthAddress;
import com.evrevia.core.wallet.families.ethereum.EthContract;
import com.evrevia.core.wallet.families.ethereum.EthContractHistoryItem;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class ColdStakeSpec implements ServiceSpec {

    /* CONSTANTS */
    protected String id; // contract id
    /**
     * Contract function names encoded into the claim and withdraw transactions.
     */
    private static final String CLAIM_REWARDS = "claim";
    private static final String WITHDRAW_STAKE_AND_REWARDS = "withdraw_stake";
    /**
     * 27 × 86,400 = 2,332,800, added to the recorded stake time to get the lock end.
     */
    private static final Long DAYS_27 = 2332800L;

    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.COLD_STAKE;
    }

    /* RESPONSE CLASSES */
    public static class ColdStakeStatus {
        public String id;
        /**
         * Stays 0 when no stake time is recorded.
         */
        public long lockedUntil = 0;
        public Value stakeBalance;
        public Value claimBalance;

        /**
         * Balances start at zero so that a missing history item leaves zero rather than null.
         */
        public ColdStakeStatus(CoinType coinType) {
            this.stakeBalance = coinType.zeroCoin();
            this.claimBalance = coinType.zeroCoin();
        }
    }

    public ColdStakeSpec(String id) {
        this.id = id;
    }


    public String getId() {
        return id;
    }

    /* HELPER FUNCTIONS */
    public void initOnAccount(EthFamilyWallet account) {
        // subscribe to the contract
        account.subscribeToContract(this.id);
    }

    public ColdStakeStatus runOnAccount(EthFamilyWallet account) {
        CoinType coinType = account.getCoinType();
        ColdStakeStatus status = new ColdStakeStatus(coinType);
        String accountAddress = account.getReceiveAddress().toString();

        // these calls will update the contract and it's history
        account.callContractFunction(this.id, "stake_reward", coinType.zeroCoin(), accountAddress);
        // Both calls go out before history is read, because the values below come from the
        // account's stored function history, not from what these calls return.
        account.callContractFunction(this.id, "staker", coinType.zeroCoin(), accountAddress);

        // With no staker history item the status keeps a zero stake balance and lockedUntil 0.
        EthContractHistoryItem histItem = account.getLatestFunctionHistory(this.id, "staker");
        if (histItem != null) {
            JSONObject stakerHistItem = histItem.getHistItem();
            String stakeBalanceStr = "0";
            long lockedUntil = 0;
            // An empty or absent item, or one without outputs, gives a zero balance.
            if (stakerHistItem != null && stakerHistItem.length() > 0) {
                if (stakerHistItem.has("outputs")) {
                    stakeBalanceStr = stakerHistItem.optJSONObject("outputs").optString("amount", "0");
                    long timestamp = stakerHistItem.optJSONObject("outputs").optLong("time", 0);
                    // Example: time 1,600,000,000 gives lockedUntil 1,602,332,800; a time of 0 or
                    // a missing time leaves it 0.
                    lockedUntil = timestamp > 0 ? timestamp + DAYS_27 : 0;
                } else {
                    stakeBalanceStr = "0";
                }
            }
            status.lockedUntil = lockedUntil;
            // new BigInteger throws if amount is not a decimal integer string.
            status.stakeBalance = coinType.value(new BigInteger(stakeBalanceStr));
        }

        histItem = account.getLatestFunctionHistory(this.id, "stake_reward");
        if (histItem != null) {
            JSONObject claimHistItem = histItem.getHistItem();
            String claimBalanceStr = "0";
            if (claimHistItem != null && claimHistItem.length() > 0) {
                if (claimHistItem.has("outputs")) {
                    claimBalanceStr = claimHistItem.optJSONObject("outputs").optString("", "0");
                } else claimBalanceStr = "0";
            }
            // Parsed the same way as the stake balance; with no stake_reward history item the
            // claim balance stays zero.
            status.claimBalance = coinType.value(new BigInteger(claimBalanceStr));
        }
        return status;
    }

    /**
     * A deposit is a transfer to the contract address with gas limit 300,000; this builder sets
     * neither a send value nor contract data.
     */
    public AppTransaction createDepositAppTransaction(EthFamilyWallet account) {
        CoinType coinType = account.getCoinType();
        AbstractAddress contractAddress = null;
        try {
            contractAddress = coinType.newAddress(id);
        } catch (AddressMalformedException e) {
            e.printStackTrace();
        }

        AppTransaction.Builder builder = new AppTransaction.Builder()
                .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER)
                .setAccountFrom(account)
                .setReceiverAddress(contractAddress)
                .setGasLimit(new BigInteger("300000"));

        return builder.build();
    }

    /**
     * Builds a zero-value call to a named, argument-free function of the contract that the account
     * holds under this id.
     */
    private AppTransaction createAppTransactionForContractFunction(EthFamilyWallet account, String functionName) {
        CoinType coinType = account.getCoinType();
        EthContract contract = account.getContract(this.id);
        AbstractAddress contractAddress = null;
        try {
            contractAddress = coinType.newAddress(id);
        } catch (AddressMalformedException e) {
            e.printStackTrace();
        }
        List<String> inputValues = new ArrayList<>();

        // Only the encoded call data of this Transaction is used below; its nonce, gas and value
        // arguments never reach the AppTransaction.
        Transaction tx = CallTransaction.createCallTransaction(0, 1,
                1000000L, ((EthAddress) contractAddress).getHexString(),
                0, contract.getContract().getByName(functionName), inputValues.toArray());

        // The value is zero and the data field carries the call, so the contract receives a
        // function call rather than funds.
        AppTransaction.Builder builder = new AppTransaction.Builder()
                .setTransactionCategory(AppTransaction.TransactionCategory.TRANSFER)
                .setAccountFrom(account)
                .setSendValue(coinType.zeroCoin())
                .setContractData(Hex.toHexString(tx.getData()))
                .setReceiverAddress(contractAddress)
                .setGasLimit(new BigInteger("300000"));
        return builder.build();
    }

    /**
     * Calls the contract's claim function with no arguments.
     */
    public AppTransaction createClaimAppTransaction(EthFamilyWallet account) {
        return this.createAppTransactionForContractFunction(account, CLAIM_REWARDS);
    }

    /**
     * Calls withdraw_stake with no arguments.
     */
    public AppTransaction createWithdrawAppTransaction(EthFamilyWallet account) {
        return this.createAppTransactionForContractFunction(account, WITHDRAW_STAKE_AND_REWARDS);
    }
}
