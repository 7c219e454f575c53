/*
 * Holds a visitor's details and a message, both fixed at construction; nothing here rejects null
 * or empty values.
 */
package zendesk.chat;

/**
 * A message left for the team while no agent is online.
 */
public class OfflineForm {

    private final VisitorInfo visitorInfo;
    private final String message;

    public OfflineForm(VisitorInfo visitorInfo, String message) {
        this.visitorInfo = visitorInfo;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
