// Stands in for the FIO SDK's (fiosdk_kotlin) TransferTokensPubKeyAction: fio.token::trnsfiopubky, a transfer of
// FIO (in SUFs) to a public key, paying at most maxFee.
package fiofoundation.io.fiosdk.models.fionetworkprovider.actions;

import java.math.BigInteger;

import org.json.JSONObject;

public class TransferTokensPubKeyAction extends Action {
    public TransferTokensPubKeyAction(String payeePublicKey, BigInteger amount, BigInteger maxFee,
                                      String technologyPartnerId, String actorPublicKey) {
        super("fio.token", "trnsfiopubky", actorPublicKey, new JSONObject().put("payee_public_key", payeePublicKey)
                .put("amount", amount).put("max_fee", maxFee).put("tpid", technologyPartnerId));
    }
}
