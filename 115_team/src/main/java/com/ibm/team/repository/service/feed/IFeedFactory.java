package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
/**
 * Builds the parts of feed entries; renderers get it to construct entries, texts, links,
 * categories and persons.
 */
public interface IFeedFactory {

    IFeedEntry createEntry(IChangeEvent event);

    IFeedCategory createCategory(String term);

    IFeedLink createLink(String uri);

    /**
     * A feed person is always made from a repository contributor, not from free text.
     */
    IFeedPerson createPerson(IContributor contributor);

    /**
     * @return a text of the given format (plain text or HTML)
     */
    IFeedText createText(String text, IFeedText.Type format);
}
