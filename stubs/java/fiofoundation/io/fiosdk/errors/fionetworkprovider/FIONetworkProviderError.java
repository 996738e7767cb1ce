// Stands in for the FIO SDK's (fiosdk_kotlin) network provider error: a failed call to the FIO chain API with the
// server's error (its message and field errors, the HTTP status as code; code 0 when no answer came).
package fiofoundation.io.fiosdk.errors.fionetworkprovider;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fiofoundation.io.fiosdk.errors.FIOError;

import java.util.List;

import org.json.JSONObject;

public class FIONetworkProviderError extends FIOError {
    private final ResponseError mResponseError;

    public FIONetworkProviderError(ResponseError responseError, Throwable cause) {
        super(responseError.getMessage(), cause);
        mResponseError = responseError;
    }

    public ResponseError getResponseError() {
        return mResponseError;
    }

    /** As FIOError's, with the server's error: responseError {code, message}. */
    @Override
    protected JSONObject toJsonObject() {
        return super.toJsonObject().put("responseError", new JSONObject().put("code", mResponseError.getCode())
                .put("message", mResponseError.getMessage()));
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseError {
        @JsonProperty("message")
        private String message;
        private int code;
        @JsonProperty("fields")
        private List<Field> fields;

        public ResponseError() {
        }

        public ResponseError(String message, int code) {
            this.message = message;
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public List<Field> getFields() {
            return fields;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {
        @JsonProperty("error")
        private String error;

        public String getError() {
            return error;
        }
    }
}
