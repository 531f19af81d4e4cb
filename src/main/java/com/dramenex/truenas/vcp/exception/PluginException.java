package com.dramenex.truenas.vcp.exception;

/**
 * Failure inside the plug-in, mostly on the vCenter side. The message is a message key or text
 * (for datastore tasks one of the Constants.TASK_* texts); the error message, when set, is the
 * detail reported by the storage array. getMessage() gives the message followed by the error
 * message.
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    /**
     * @param message the message key or text
     */
    public PluginException(String message) {
        super(message);
        this.errorMessage = null;
    }

    /**
     * @param message the message key or text
     * @param cause the failure behind this one
     */
    public PluginException(String message, Throwable cause) {
        super(message, cause);
        this.errorMessage = null;
    }

    /**
     * @param message the message key or text
     * @param errorMessage the detail of the failure
     */
    public PluginException(String message, String errorMessage) {
        super(message);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the message followed by the error message when set
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (errorMessage == null) {
            return message;
        }
        return message + ": " + errorMessage;
    }
}
