// Stands in for the FIO SDK's (fiosdk_kotlin) GetFIONamesResponse: the answer of /v1/chain/get_fio_names, the FIO
// domains and addresses of a public key.
package fiofoundation.io.fiosdk.models.fionetworkprovider.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fiofoundation.io.fiosdk.models.FIOAddress;

import java.util.List;
import java.util.Map;

public class GetFIONamesResponse {
    @JsonProperty("fio_domains")
    private List<Map<String, Object>> fioDomains;
    @JsonProperty("fio_addresses")
    private List<FIOAddress> fioAddresses;

    public List<FIOAddress> getFioAddresses() {
        return fioAddresses;
    }

    /** This answer as JSON ({@code fio_domains}, {@code fio_addresses}). */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
