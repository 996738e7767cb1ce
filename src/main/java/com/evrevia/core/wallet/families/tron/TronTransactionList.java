package com.evrevia.core.wallet.families.tron;

/** A page of v1/accounts/{address}/transactions. */
public class TronTransactionList extends TronPagedList<TronTransactionJson> {
}
