/*
 * Plain mutable holder that carries the inputs for preparing a transfer: the sender's current
 * balance, the from and to addresses, and a technology provider string. It has no JSON annotations
 * and does no checks. The constructor stores its arguments as given, and each field can be
 * replaced through its setter afterwards.
 */
package com.evrevia.core.wallet.families.fio.pojos;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.families.fio.FioAddress;

public class FioTransferActionPrepareObject {
    private Value currentBalance;
    private FioAddress from;
    private FioAddress to;

    /**
     * Kept as a raw String, with no format check here.
     */
    private String technologyProvider;

    public FioTransferActionPrepareObject(Value currentBalance, FioAddress from, FioAddress to, String technologyProvider){
        this.currentBalance = currentBalance;
        this.from = from;
        this.to = to;
        this.technologyProvider = technologyProvider;
    }

    public Value getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(Value currentBalance) {
        this.currentBalance = currentBalance;
    }

    public FioAddress getFrom() {
        return from;
    }

    public void setFrom(FioAddress from) {
        this.from = from;
    }

    public FioAddress getTo() {
        return to;
    }

    public void setTo(FioAddress to) {
        this.to = to;
    }

    public String getTechnologyProvider() {
        return technologyProvider;
    }

    public void setTechnologyProvider(String technologyProvider) {
        this.technologyProvider = technologyProvider;
    }
}
