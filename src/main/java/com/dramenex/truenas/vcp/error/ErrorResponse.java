package com.dramenex.truenas.vcp.error;

/**
 * Outcome of a request returned to the UI as JSON: success, the error code key and a message.
 */
public class ErrorResponse {

    private boolean success;
    private String code;
    private String message;

    public ErrorResponse() {
    }

    /**
     * A failed outcome.
     * @param errorCode the error
     * @param args the values of the error text places
     * @return the response
     */
    public static ErrorResponse of(ErrorCode errorCode, String... args) {
        ErrorResponse response = new ErrorResponse();
        response.setSuccess(false);
        response.setCode(errorCode.getCode());
        response.setMessage(errorCode.format(args));
        return response;
    }

    /**
     * A successful outcome.
     * @param message the message shown to the user
     * @return the response
     */
    public static ErrorResponse success(String message) {
        ErrorResponse response = new ErrorResponse();
        response.setSuccess(true);
        response.setMessage(message);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
