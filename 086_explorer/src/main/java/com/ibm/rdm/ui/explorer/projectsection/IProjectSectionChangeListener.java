/*
 * Callback contract for project section changes: overviewInputChanged reports users added or, with
 * deleteUser true, removed, and managementSectionChanged names the Sections value that changed.
 */
package com.ibm.rdm.ui.explorer.projectsection;

import com.ibm.rdm.repository.client.User;

import java.util.List;

public interface IProjectSectionChangeListener {
    public enum Sections {
        ATTRIBUTES,
        USERS,
        TEMPLATES,
        CONNECTIONS
    }
    public void overviewInputChanged(List<User> usersList, boolean deleteUser);
    public void managementSectionChanged(Sections section);
}
