/*
 * A department from the account's list, filled in by Gson. Its id and name correspond to the two
 * setDepartment variants.
 */
package zendesk.chat;

public class Department {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
