// A small replacement of the outside service library: the error that a callback receives.
package com.zendesk.service;

public interface ErrorResponse {

    String getReason();

    int getStatus();
}
