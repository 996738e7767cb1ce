/*
 * Carries the fields of an OBT data request between a sender and a receiver: each side's FIO
 * address and crypto public address, chain and token codes, an OBT id, a request id and a memo.
 * Instances are made through the nested builder: callers chain its setters and then call build,
 * which copies every builder field into a new object. The builder derives the chain and token
 * codes from a CoinType instead of taking strings.
 */
package com.evrevia.core.wallet.families.fio.pojos.request;

import com.evrevia.core.coins.CoinType;

import java.math.BigInteger;

/**
 * Fio onchain OBT Request with memo
 */
public class FioObtDataRequest {

    private String senderFioAddress;
    private String senderCryptoPublicAddress;

    private String receiverFioAddress;
    private String receiverCryptoPublicAddress;
    private String chainCode;
    private String tokenCode;
    private String obtId;

    /**
     * BigInteger, so ids of any size fit without overflow.
     */
    private BigInteger fioRequestId;
    private String fioMemo;

    /**
     * Copies each builder field once, so changing the builder after build does not alter this
     * request. Any field never set on the builder stays null here, because nothing is checked.
     */
    public FioObtDataRequest(FioObtDataRequestBuilder builder) {
        this.senderFioAddress = builder.senderFioAddress;
        this.senderCryptoPublicAddress = builder.senderCryptoPublicAddress;
        this.receiverFioAddress = builder.receiverFioAddress;
        this.receiverCryptoPublicAddress = builder.receiverCryptoPublicAddress;
        this.chainCode = builder.chainCode;
        this.tokenCode = builder.tokenCode;
        this.obtId = builder.obtId;
        this.fioRequestId = builder.fioRequestId;
        this.fioMemo = builder.fioMemo;
    }

    public String getSenderFioAddress() {
        return senderFioAddress;
    }

    public void setSenderFioAddress(String senderFioAddress) {
        this.senderFioAddress = senderFioAddress;
    }

    public String getSenderCryptoPublicAddress() {
        return senderCryptoPublicAddress;
    }

    public void setSenderCryptoPublicAddress(String senderCryptoPublicAddress) {
        this.senderCryptoPublicAddress = senderCryptoPublicAddress;
    }

    public String getReceiverFioAddress() {
        return receiverFioAddress;
    }

    public void setReceiverFioAddress(String receiverFioAddress) {
        this.receiverFioAddress = receiverFioAddress;
    }

    public String getReceiverCryptoPublicAddress() {
        return receiverCryptoPublicAddress;
    }

    public void setReceiverCryptoPublicAddress(String receiverCryptoPublicAddress) {
        this.receiverCryptoPublicAddress = receiverCryptoPublicAddress;
    }

    public String getChainCode() {
        return chainCode;
    }

    public void setChainCode(String chainCode) {
        this.chainCode = chainCode;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }

    public String getObtId() {
        return obtId;
    }

    public void setObtId(String obtId) {
        this.obtId = obtId;
    }

    public BigInteger getFioRequestId() {
        return fioRequestId;
    }

    public void setFioRequestId(BigInteger fioRequestId) {
        this.fioRequestId = fioRequestId;
    }

    public String getFioMemo() {
        return fioMemo;
    }

    public void setFioMemo(String fioMemo) {
        this.fioMemo = fioMemo;
    }

    /**
     * Fluent builder: each setter returns this, so calls can be chained in any order. build may be
     * called more than once to make separate requests from the same values.
     */
    public static class FioObtDataRequestBuilder {

        private String senderFioAddress;
        private String senderCryptoPublicAddress;

        private String receiverFioAddress;
        private String receiverCryptoPublicAddress;
        private String chainCode;
        private String tokenCode;
        private String obtId;

        private BigInteger fioRequestId;
        private String fioMemo;

        public FioObtDataRequestBuilder() {

        }

        public FioObtDataRequestBuilder setSenderFioAddress(String senderFioAddress) {
            this.senderFioAddress = senderFioAddress;
            return this;
        }

        public FioObtDataRequestBuilder setSenderCryptoPublicAddress(String senderCryptoPublicAddress) {
            this.senderCryptoPublicAddress = senderCryptoPublicAddress;
            return this;
        }

        /**
         * Unlike the other builder fields, the two receiver fields also have getters, so a caller
         * can read back what it set before building.
         */
        public String getReceiverFioAddress() {
            return receiverFioAddress;
        }

        public FioObtDataRequestBuilder setReceiverFioAddress(String receiverFioAddress) {
            this.receiverFioAddress = receiverFioAddress;
            return this;
        }

        public String getReceiverCryptoPublicAddress() {
            return receiverCryptoPublicAddress;
        }

        public FioObtDataRequestBuilder setReceiverCryptoPublicAddress(String receiverCryptoPublicAddress) {
            this.receiverCryptoPublicAddress = receiverCryptoPublicAddress;
            return this;
        }

        /**
         * Uses the parent type's symbol when the coin is a subtype, and the coin's own symbol
         * otherwise. For a token subtype this stores its parent chain's symbol, while setTokenCode
         * keeps the token's own symbol; for a coin that is not a subtype, both codes come out
         * equal. A null coinType throws NullPointerException.
         */
        public FioObtDataRequestBuilder setChainCode(CoinType coinType) {
            if (coinType.isSubType()) {
                this.chainCode = coinType.getParentType().getSymbol();
            } else {
                this.chainCode = coinType.getSymbol();
            }
            return this;
        }

        /**
         * Always uses the coin's own symbol with no subtype check, so it can differ from the chain
         * code set above.
         */
        public FioObtDataRequestBuilder setTokenCode(CoinType coinType) {
            this.tokenCode = coinType.getSymbol();
            return this;
        }

        public FioObtDataRequestBuilder setObtId(String obtId) {
            this.obtId = obtId;
            return this;
        }

        public FioObtDataRequestBuilder setFioRequestId(BigInteger fioRequestId) {
            this.fioRequestId = fioRequestId;
            return this;
        }

        public FioObtDataRequestBuilder setFioMemo(String fioMemo) {
            this.fioMemo = fioMemo;
            return this;
        }

        public FioObtDataRequest build() {
            return new FioObtDataRequest(this);
        }

    }
}
