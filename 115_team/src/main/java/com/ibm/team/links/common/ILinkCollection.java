package com.ibm.team.links.common;

import java.util.Collection;

/**
 * Links found by a query.
 */
public interface ILinkCollection extends Collection<ILink> {
}
