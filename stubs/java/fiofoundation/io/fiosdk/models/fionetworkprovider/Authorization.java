// Stands in for the FIO SDK's (fiosdk_kotlin) Authorization: an EOSIO permission level (actor, permission) that
// authorizes an action.
package fiofoundation.io.fiosdk.models.fionetworkprovider;

public class Authorization {
    private final String mActor;
    private final String mPermission;

    public Authorization(String actor, String permission) {
        mActor = actor;
        mPermission = permission;
    }

    public String getActor() {
        return mActor;
    }

    public String getPermission() {
        return mPermission;
    }
}
