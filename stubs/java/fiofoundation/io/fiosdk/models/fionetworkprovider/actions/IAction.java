// Stands in for the FIO SDK's (fiosdk_kotlin) IAction: an action of a FIO transaction, its data as JSON.
package fiofoundation.io.fiosdk.models.fionetworkprovider.actions;

import fiofoundation.io.fiosdk.models.fionetworkprovider.Authorization;

import java.util.List;

public interface IAction {
    String getAccount();

    String getName();

    List<Authorization> getAuthorization();

    String getData();
}
