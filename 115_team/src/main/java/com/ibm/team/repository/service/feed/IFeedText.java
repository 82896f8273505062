package com.ibm.team.repository.service.feed;

/**
 * A text of a feed or entry (title, summary, extension element), plain or HTML.
 */
public interface IFeedText {

    /**
     * How the text is to be read.
     */
    enum Type {
        /**
         * Set by the format given to IFeedFactory.createText; HTML text is markup, not literal
         * characters.
         */
        TEXT, HTML
    }

    String getText();

    Type getType();
}
