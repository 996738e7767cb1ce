// Stands in for the FIO SDK's (fiosdk_kotlin) FIORequestContent: a funds request as get_pending_fio_requests and
// get_sent_fio_requests answer it (the sent ones with their status), with its content decrypted when this wallet's
// key could read it.
package fiofoundation.io.fiosdk.models.fionetworkprovider;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;

import javax.annotation.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FIORequestContent {
    @JsonProperty("fio_request_id")
    private BigInteger fioRequestId;
    @JsonProperty("payer_fio_address")
    private String payerFioAddress;
    @JsonProperty("payee_fio_address")
    private String payeeFioAddress;
    @JsonProperty("payer_fio_public_key")
    private String payerFioPublicKey;
    @JsonProperty("payee_fio_public_key")
    private String payeeFioPublicKey;
    @JsonProperty("content")
    private String content;
    @JsonProperty("time_stamp")
    private String timeStamp;
    @JsonProperty("status")
    private String status;
    @JsonIgnore
    private FundsRequestContent deserializedContent;

    public BigInteger getFioRequestId() {
        return fioRequestId;
    }

    public String getPayerFioAddress() {
        return payerFioAddress;
    }

    public String getPayeeFioAddress() {
        return payeeFioAddress;
    }

    public String getPayerFioPublicKey() {
        return payerFioPublicKey;
    }

    public String getPayeeFioPublicKey() {
        return payeeFioPublicKey;
    }

    /** The content as the chain keeps it: encrypted between the payer's and the payee's FIO keys, base64. */
    public String getContent() {
        return content;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /** The decrypted content; null when this wallet's key cannot read it. */
    @Nullable
    public FundsRequestContent getDeserializedContent() {
        return deserializedContent;
    }

    public void setDeserializedContent(@Nullable FundsRequestContent deserializedContent) {
        this.deserializedContent = deserializedContent;
    }

    /** The request as the chain answered it (the sent ones with their status). */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
