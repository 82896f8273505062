/*
 * A feed entry that exposes its namespaces as a map from strings to strings.
 */
package com.ibm.team.repository.service.feed;

import java.util.Map;
public interface IFeedEntry {

    Map<String, String> getNamespaces();
}
