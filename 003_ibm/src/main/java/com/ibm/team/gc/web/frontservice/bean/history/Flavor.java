/*
 * Renders text as HTML by declared format: PLAIN escapes HTML special characters with
 * commons-lang, while HTML returns the text unchanged.
 */
package com.ibm.team.gc.web.frontservice.bean.history;

import org.apache.commons.lang.StringEscapeUtils;

enum Flavor {

    PLAIN {
        @Override
        String toHtml(final String data) {
            return StringEscapeUtils.escapeHtml(data);
        }
    },
    HTML {
        @Override
        String toHtml(final String data) {
            return data;
        }
    };

    abstract String toHtml(String data);

}
