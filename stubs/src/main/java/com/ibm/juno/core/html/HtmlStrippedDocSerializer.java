/*
 * Stand-in for com.ibm.juno.core.html.HtmlStrippedDocSerializer of the maker's REST/serialization
 * framework, which can't be had: the HTML of HtmlSerializer without the page around it.
 */
package com.ibm.juno.core.html;

public class HtmlStrippedDocSerializer extends HtmlSerializer {

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/html+stripped" };
	}
}
