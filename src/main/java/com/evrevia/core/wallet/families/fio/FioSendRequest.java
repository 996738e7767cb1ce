/*
 * Builds a send request for FIO token transfers. The to factory checks that sender and recipient
 * share a coin type, fills in a default fee and technology provider id, and builds a
 * transfer_tokens_pub_key action. It then converts that action into the JSON-shaped transaction
 * model with one action trace and wraps it in a single FioTransaction. The empty factory sends the
 * whole balance minus the fee through the same path.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.fio.pojos.FioAct;
import com.evrevia.core.wallet.families.fio.pojos.FioActionTrace;
import com.evrevia.core.wallet.families.fio.pojos.FioAuthorization;
import com.evrevia.core.wallet.families.fio.pojos.FioTransactionJson;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import fiofoundation.io.fiosdk.models.fionetworkprovider.Authorization;
import fiofoundation.io.fiosdk.models.fionetworkprovider.actions.TransferTokensPubKeyAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class FioSendRequest extends SendRequest<FioTransaction, FioAddress> {

    /**
     * Action name used to look up the wallet's fee for this transfer.
     */
    public static String FEE_TRANSFER_TOKENS_ACTION = "transfer_tokens_pub_key";

    private FioAddress from;
    private FioAddress to;
    private String technologyProviderId;

    public FioSendRequest(CoinType type) {
        super(type);
    }

    public static FioSendRequest to(FioWallet from, FioAddress to, Value amount, Value fee,
                                   @Nullable String technologyProviderId) throws WalletAccount.WalletAccountException {

        CoinType fromType = from.getCoinType();
        CoinType toType = to.getCoinType();
        // Rejects a destination of another coin type before any fee lookup or action building.
        Preconditions.checkState(fromType.equals(toType), "Incompatible destination address coin type");

        FioSendRequest request = new FioSendRequest(fromType);

        // Resolving the fee before setBaseFee keeps the request's base fee and the fee inside the
        // action the same value.
        fee = fee == null ? from.getFeeValue(FEE_TRANSFER_TOKENS_ACTION) : fee;
        technologyProviderId = technologyProviderId == null ? "" : technologyProviderId;

        request.setBaseFee(fee);
        request.setFrom(from.getAddress());
        request.setTo(to);
        request.setTechnologyProviderId(technologyProviderId);

        // The payee is passed as the recipient's address string and the last argument is the
        // sender's address string; amount and fee are passed as big integers.
        TransferTokensPubKeyAction action = new TransferTokensPubKeyAction(
                to.getAddress(),
                amount.getBigInt(),
                fee.getBigInt(),
                technologyProviderId,
                from.getAddress().getAddress());

        FioTransactionJson fioTransactionJson = createTransactionJson(action);

        FioTransaction tx = FioTransaction.createFioTransactionForSendRequest(from, fioTransactionJson);

        // The request always carries exactly one transaction.
        request.setTransactions(Lists.newArrayList(tx));

        return  request;
    }

    /**
     * Copies the action's account, name, and each authorization's actor and permission into the
     * FioAct pojos, so the result mirrors the SDK action in the wallet's transaction JSON model.
     */
    private static FioTransactionJson createTransactionJson(TransferTokensPubKeyAction action) throws WalletAccount.WalletAccountException {
        FioTransactionJson fioTransactionJson = new FioTransactionJson();
        FioActionTrace actionTrace = new FioActionTrace();
        List<FioAuthorization> fioAuthorizations = new ArrayList<>();

        for (Authorization elemnt : action.getAuthorization()) {
            FioAuthorization fioAuthorization = new FioAuthorization();
            fioAuthorization.setActor(elemnt.getActor());
            fioAuthorization.setPermission(elemnt.getPermission());
            fioAuthorizations.add(fioAuthorization);
        }

        FioAct fioAct = new FioAct();
        fioAct.setAccount(action.getAccount());
        fioAct.setName(action.getName());
        fioAct.setAuthorizations(fioAuthorizations);
        Map<String, Object> dataMap = new HashMap<>();

        try {
            // The action's data is parsed from JSON into a generic map; malformed data becomes a
            // WalletAccountException.
            dataMap = new ObjectMapper().readValue(action.getData(), new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException ex) {
            throw new WalletAccount.WalletAccountException("Bad data within FIO action object");
        }

        fioAct.setData(dataMap);
        actionTrace.setAct(fioAct);
        // The transaction holds a single immutable list with one trace for this action.
        fioTransactionJson.setTraces(ImmutableList.of(actionTrace));
        return fioTransactionJson;
    }


    public static FioSendRequest empty(FioWallet from, FioAddress to,
                                      @Nullable Value fee,
                                      @Nullable String technologyProviderId) throws WalletAccount.WalletAccountException {

        CoinType fromType = from.getCoinType();
        CoinType toType = to.getCoinType();
        Preconditions.checkState(fromType.equals(toType), "Incompatible destination address coin type");

        // Example: a balance of 10 and a fee of 2 give an amount of 8; the resolved fee is passed
        // on, so to does not look it up again.
        Value amount = from.getBalance();
        fee = fee == null ? from.getFeeValue(FEE_TRANSFER_TOKENS_ACTION) : fee;
        amount = amount.subtract(fee);

        return to(from, to, amount, fee, technologyProviderId);
    }

    @Override
    protected void resetImpl(ChainContext chainContext) {
        // Nothing to do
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

    public String getTechnologyProviderId() {
        return technologyProviderId;
    }

    public void setTechnologyProviderId(String technologyProviderId) {
        this.technologyProviderId = technologyProviderId;
    }
}
