/*
 * Orders contributor wrappers by the wrapped contributor's name, ignoring case, so "alice" sorts
 * before "Bob".
 */
package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;

import java.util.Comparator;

public final class ContributorComparator implements Comparator<ContributorWrapper> {
    public int compare(ContributorWrapper cw1, ContributorWrapper cw2) {
        return cw1.getContributor().getName().compareToIgnoreCase(cw2.getContributor().getName());
    }
}
