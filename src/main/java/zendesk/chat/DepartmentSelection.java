/*
 * Represents a visitor's department choice, resolved to an id only when asked: NONE yields null,
 * byDepartmentId returns its fixed id, and byDepartmentName scans the current account's
 * departments on every call, so a name reflects the account data at read time rather than at
 * selection time.
 */
package zendesk.chat;

import androidx.annotation.Nullable;

import java.util.List;

abstract class DepartmentSelection {

    static DepartmentSelection NONE = new DepartmentSelection() {
        @Nullable
        @Override
        public Long getSelectedDepartmentId() {
            return null;
        }
    };

    @Nullable
    abstract Long getSelectedDepartmentId();

    static DepartmentSelection byDepartmentId(final long departmentId) {
        return new DepartmentSelection() {
            @Override
            Long getSelectedDepartmentId() {
                return departmentId;
            }
        };
    }

    static DepartmentSelection byDepartmentName(final String departmentName, final DataStore dataStore) {
        return new DepartmentSelection() {
            @Override
            Long getSelectedDepartmentId() {
                final Account account = dataStore.getObservableAccount().getData();
                final List<Department> departments = account.getDepartments();
                for (Department department : departments) {
                    // The first exact, case-sensitive name match wins; no match returns null.
                    if (department.getName().equals(departmentName)) {
                        return department.getId();
                    }
                }
                return null;
            }
        };
    }
}
