/*
 * Names the Tron contract kinds, from plain transfers to smart contract calls.
 */
package com.evrevia.core.wallet.families.tron;

public enum TronTransactionTypes {
    TransferContract,
    VoteAssetContract,
    AssetIssueContract,
    VoteWitnessContract,
    TriggerSmartContract,
    AccountCreateContract,
    TransferAssetContract,
    WitnessCreateContract,
    ParticipateAssetIssueContract,
}
