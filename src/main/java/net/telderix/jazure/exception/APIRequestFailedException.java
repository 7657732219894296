package net.telderix.jazure.exception;

import org.restlet.data.Status;

/**
 * Thrown when the service answers with a status other than the one a call expects.
 */
public class APIRequestFailedException extends Exception {

    private Status status;

    public APIRequestFailedException(Status status) {
        super("API request failed with status " + status);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
