/*
 * A feed that collects its authors; addAuthor adds one and getAuthors lists them.
 */
package com.ibm.team.repository.service.feed;

import java.util.List;
public interface IFeed {

    void addAuthor(IFeedPerson author);

    List<IFeedPerson> getAuthors();
}
