/*
 * The delivery states of a sent message or file: PENDING, DELIVERED and the failure reasons. The
 * helpers decide whether a state counts as failed, wrap a state in an error response built from
 * its name, and map HTTP status codes to failures.
 */
package zendesk.chat;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;

public enum DeliveryStatus {
    PENDING,
    DELIVERED,
    CANCELLED,
    FAILED_UNKNOWN_REASON,
    FAILED_FILE_SENDING_DISABLED,
    FAILED_UNSUPPORTED_FILE_TYPE,
    FAILED_FILE_SIZE_TOO_LARGE;

    static boolean hasFailed(DeliveryStatus deliveryStatus) {
        // Every value except PENDING and DELIVERED counts as failed, CANCELLED included.
        return deliveryStatus != PENDING && deliveryStatus != DELIVERED;
    }

    static ErrorResponse toErrorResponse(DeliveryStatus deliveryStatus) {
        // The error response is built from the constant's name, for example
        // FAILED_FILE_SIZE_TOO_LARGE.
        return new ErrorResponseAdapter(deliveryStatus.name());
    }

    static DeliveryStatus fromHttpStatusCode(int statusCode) {
        // FileUploader passes the error's status here. 413 (payload too large) becomes
        // FAILED_FILE_SIZE_TOO_LARGE, 415 (unsupported media type) becomes
        // FAILED_UNSUPPORTED_FILE_TYPE, and any other code becomes FAILED_UNKNOWN_REASON.
        switch (statusCode) {
            case 413:
                return FAILED_FILE_SIZE_TOO_LARGE;
            case 415:
                return FAILED_UNSUPPORTED_FILE_TYPE;
            default:
                return FAILED_UNKNOWN_REASON;
        }
    }
}
