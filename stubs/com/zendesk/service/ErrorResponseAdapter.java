// A small replacement of the outside service library: an error with a reason and a status (0 when not given).
package com.zendesk.service;

public class ErrorResponseAdapter implements ErrorResponse {

    private final String reason;
    private final int status;

    public ErrorResponseAdapter(String reason) {
        this(reason, 0);
    }

    public ErrorResponseAdapter(String reason, int status) {
        this.reason = reason;
        this.status = status;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public int getStatus() {
        return status;
    }
}
