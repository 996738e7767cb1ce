// Stands in for the FIO SDK's (fiosdk_kotlin) FIOAddress: a FIO address (name@domain) of a get_fio_names answer.
package fiofoundation.io.fiosdk.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FIOAddress {
    @JsonProperty("fio_address")
    private String fioAddress;
    @JsonProperty("expiration")
    private String expiration;

    public String getFioAddress() {
        return fioAddress;
    }
}
