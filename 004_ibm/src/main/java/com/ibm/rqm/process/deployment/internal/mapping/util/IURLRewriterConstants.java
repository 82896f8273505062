/*
 * Holds shared constants for rewriting URLs in mapped content: a pattern that finds absolute URIs,
 * plain or percent-encoded, the element/attribute paths where links are looked for, the format of
 * compound ETags, configuration property keys, JSON property names and a default protocol. Links
 * are split into navigable paths, which a user follows directly, and hidden paths, which are only
 * rewritten when the configuration property below is enabled.
 */
package com.ibm.rqm.process.deployment.internal.mapping.util;

import java.util.regex.Pattern;

public interface IURLRewriterConstants {
    /**
     * Matches a scheme, then "://" or its percent-encoded form "%3A%2F%2F", a host of word
     * characters, dots and hyphens, an optional port, and any number of path segments starting
     * with "/" or "%2F".
     */
    Pattern ABSOLUTE_URI_PATTERN = Pattern
            .compile("([a-zA-Z][\\w\\+\\.\\-]*)((://)|(\\%3A\\%2F\\%2F))+([\\w\\.\\-]+)((:|(\\%3A))\\d+)?((/|(\\%2F))([\\w\\-\\_\\.\\!\\+\\~\\*\\'\\)\\(\\:\\@\\&\\=\\+\\$\\,\\;\\?]|(\\%[\\da-fA-F]{2}))*)*");

    String[] NAVIGABLE_LINKS_XPATH_NODE_PATHS = { "a/@href", "a/text()", "img/@src" };

    String[] HIDDEN_LINKS_XPATH_NODE_PATHS = {
            "img/@longdesc",
            "img/@usemap",
            "applet/@codebase", "area/@href",
            "base/@href", "blockquote/@cite",
            "body/@background", "del/@cite",
            "form/@action", "frame/@longdesc",
            "frame/@src", "head/@profile", "iframe/@longdesc", "iframe/@src", "input/@src",
            "input/@usemap", "ins/@cite",
            "link/@href", "object/@classid", "object/@codebase", "object/@data", "object/@usemap",
            "q/@cite", "script/@src"

    };

    String COMPOUND_ETAG_DELIMITER = "_";

    /**
     * Group 1 is the leading digits and group 2 the rest, so "\"12_abc\"" yields "12" and "abc";
     * the underscore is written into the pattern, so it must change together with
     * COMPOUND_ETAG_DELIMITER.
     */
    Pattern COMPOUND_ETAG_PATTERN = Pattern.compile("^\"(\\d+)_(.*)\"$");

    /**
     * Configuration keys that switch on rewriting of the hidden link paths and contributing of the
     * navigable link paths.
     */
    String CONFIGURATION_PROPERTY_REWRITE_HIDDEN_LINKS = "mappingContentService.rewriteHiddenLinks";

    String CONFIGURATION_PROPERTY_CONTRIBUTE_NAVIGABLE_LINKS = "renameURLProviderService.contributeNavigableLinks";

    String JSON_PROPERTY_URI_PART_DATA = "uriPartData";

    String JSON_PROPERTY_LINK = "link";

    String JSON_PROPERTY_DESCRIPTION = "description";

    String JSON_PROPERTY_NAME = "name";

    String JSON_PROPERTY_URL = "url";

    String DEFAULT_ADAPTER_PROTOCOL = "http";

    /**
     * Used to identify Plan Section for Normative and Informative Information
     */
    String SECTION_ID_NORMATIVE_INFORMATIVE = "com.ibm.rqm.planning.editor.section.planNormativeInformative";
}
