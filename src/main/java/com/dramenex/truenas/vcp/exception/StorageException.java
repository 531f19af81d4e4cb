package com.dramenex.truenas.vcp.exception;

import com.dramenex.truenas.vcp.error.ErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Failure talking to a storage array. The error code is a message key such as
 * truenas.error.rest.401 (or a bare HTTP status set by the REST error handler); the error
 * message is the array's own text, and the parameters are the values of the message places.
 * getMessage() gives the code followed by the error message, or else the parameters.
 */
public class StorageException extends IOException {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorMessage;
    private List<String> parms;

    /**
     * @param message the error code or message
     */
    public StorageException(String message) {
        super(message);
        this.errorCode = message;
    }

    /**
     * @param errorCode the message key
     * @param parms the values of the message places
     */
    public StorageException(String errorCode, List<String> parms) {
        super(errorCode);
        this.errorCode = errorCode;
        this.parms = parms;
    }

    /**
     * @param msg the message key
     * @param cause the failure behind this one
     */
    public StorageException(String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = msg;
    }

    /**
     * @param code the error code, whose key becomes the error code
     * @param args the values of the code's text places
     */
    public StorageException(ErrorCode code, String... args) {
        super(code.format(args));
        this.errorCode = code.getCode();
        this.errorMessage = code.format(args);
        this.parms = new ArrayList<>(Arrays.asList(args));
    }

    /**
     * @param code the error code, whose key becomes the error code
     * @param arg the value of the code's first text place
     * @param cause the failure behind this one
     */
    public StorageException(ErrorCode code, String arg, Throwable cause) {
        super(code.format(arg), cause);
        this.errorCode = code.getCode();
        this.errorMessage = code.format(arg);
        this.parms = new ArrayList<>(Arrays.asList(arg));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<String> getParms() {
        return parms;
    }

    public void setParms(List<String> parms) {
        this.parms = parms;
    }

    /**
     * @return the error code followed by the error message when set, else by the parameters
     * when there are any, else by the message given at construction when it differs
     */
    @Override
    public String getMessage() {
        String detail;
        if (errorMessage != null) {
            detail = errorMessage;
        } else if (parms != null && !parms.isEmpty()) {
            detail = String.join(", ", parms);
        } else {
            detail = super.getMessage();
        }
        if (errorCode == null) {
            return detail;
        }
        if (detail == null || detail.equals(errorCode)) {
            return errorCode;
        }
        return errorCode + ": " + detail;
    }
}
