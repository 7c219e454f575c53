/*
 * Immutable contact details in which any field may be null; Gson's default drops null fields, so
 * only the fields that are set get written.
 */
package zendesk.chat;

public class VisitorInfo {

    private final String name;
    private final String email;
    private final String phoneNumber;

    public VisitorInfo(String name, String email, String phoneNumber) {
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
