// Stands in for the FIO SDK's (fiosdk_kotlin) base of its actions: a contract action authorized by the active
// permission of the account of the signer's public key, that account also being the "actor" of the action data.
package fiofoundation.io.fiosdk.models.fionetworkprovider.actions;

import fiofoundation.io.fiosdk.models.fionetworkprovider.Authorization;
import fiofoundation.io.fiosdk.utilities.Utils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Action implements IAction {
    private final String mAccount;
    private final String mName;
    private final List<Authorization> mAuthorization;
    private final String mData;

    public Action(String account, String name, String actorPublicKey, JSONObject data) {
        String actor = Utils.Static.generateActor(actorPublicKey);
        mAccount = account;
        mName = name;
        mAuthorization = Collections.singletonList(new Authorization(actor, "active"));
        mData = data.put("actor", actor).toString();
    }

    @Override
    public String getAccount() {
        return mAccount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public List<Authorization> getAuthorization() {
        return mAuthorization;
    }

    @Override
    public String getData() {
        return mData;
    }
}
