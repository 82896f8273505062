/*
 * Supplies the outgoing links of a rich-text Element, adapted to ILink, to the inherited
 * OutgoingLinksHelper behaviour, and marks links whose relation is "created-from" with a localized
 * prefix while hiding link sources. The overriding instance method and the static gatherLinks
 * share one private routine, so callers without a helper instance get the same list.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Outgoing links helper that prefixes links with the "created-from" relation
 */
public class RDFOutgoingLinksHelper extends OutgoingLinksHelper {
    
    private Element element;
    
    public RDFOutgoingLinksHelper(IWorkbenchPart part, Element element,
            String primaryContentType) {
        super(part, element, primaryContentType);
        this.element = element;
    }
    
    /**
     * Returns a new mutable list in the element's link order; a null or empty link list yields an
     * empty list, never null.
     */
    private static List<ILink> getOutgoingLinks(Element element) {
        List<ILink> ilinks = new LinkedList<ILink>();
        List<Link> linksList = element.getLinks();
        if (linksList != null && !linksList.isEmpty()) {
            for (Link link : linksList) {
                ilinks.add(ILinkAdapterFactory.INSTANCE.adapt(link));
            }    
            return ilinks;
        }
        return ilinks;
    }
    
    @Override
    public List<ILink> getOutgoingLinks() {
        return getOutgoingLinks(element);
    }

    public static List<ILink> gatherLinks(Element element) {
        return getOutgoingLinks(element);
    }

    /**
     * Exact, case-sensitive comparison; a null relation gives false.
     */
    @Override
    public boolean hasPrefix(ILink link) {
        // show the prefix for links with the "created-from" relation
        return "created-from".equals(link.getRelation()); //$NON-NLS-1$
    }
    
    /**
     * Ignores the link and always returns the same message.
     */
    @Override
    public String getPrefix(ILink link) {
        return CollectionUIMessages.RDFOutgoingLinksHelper_CreatedFrom;
    }
    
    @Override
    public boolean isSourceVisible() {
        return false;
    }
}
