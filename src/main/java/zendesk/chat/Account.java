/*
 * Account data that Gson reads from the server's JSON. It holds only the department list, which
 * stays null until the server sends one.
 */
package zendesk.chat;

import java.util.List;

/**
 * The account as the server sends it.
 */
public class Account {

    private List<Department> departments;

    public List<Department> getDepartments() {
        return departments;
    }
}
