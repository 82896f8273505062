/*
 * Collects search results from a SAX parse of an Atom-style feed. Each entry element yields a
 * SearchResult whose url comes from the src attribute of its content element and whose score comes
 * from the text of its score element. A rel="next" link outside any entry records the next page
 * URL. Results are kept in document order.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TextSearchResultsSaxHandler extends DefaultHandler {
    /**
     * A single flag, so entries are expected not to nest.
     */
    boolean inEntry;

    public class SearchResult {
        public String url;
        public String score;
    }

    private SearchResult searchResult = null;
    private List<SearchResult> searchResults = new ArrayList<SearchResult>();
    private StringBuffer textOfElement;
    private String nextPageUrl;

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        // The buffer restarts at every start tag, so a score element's text is captured only when
        // it has no child elements.
        textOfElement = new StringBuffer();
        if ("entry".equals(localName)) {
            searchResult = new SearchResult();
            inEntry=true;
        }
        else if (inEntry && "content".equals(localName)) {
            searchResult.url = attributes.getValue("src");
            // Rewrites each "/<wrapped resources name>/" segment in the URL to "/<resources
            // name>/"; a missing src leaves url null.
            if (searchResult.url != null)
                searchResult.url = searchResult.url.replace("/"+ RRCConstants.Service.WrappedResources.getName()+"/", "/"+RRCConstants.Service.Resources.getName()+"/");
        } else if (!inEntry && "link".equals(localName)) {
            String rel = attributes.getValue("rel");
            if (rel != null && rel.equals("next")) {
                // A later next link overwrites an earlier one.
                this.nextPageUrl = attributes.getValue("href");
            }
        } 
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }
    
    public void endElement(String uri, String localName, String name) {
        if ("entry".equals(localName)) {
            inEntry= false;
            // An entry missing content or score is still added, with those fields left null.
            searchResults.add(searchResult);
        } else if (inEntry && "score".equals(localName)) {
            searchResult.score = textOfElement.toString();
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // The parser may split text into several calls, so chunks are appended rather than
        // assigned.
        textOfElement.append(ch, start, length);
    }
}
