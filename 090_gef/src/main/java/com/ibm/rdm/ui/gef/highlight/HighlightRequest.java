/*
 * Request of type REQ_HIGHLIGHT that carries a count for each highlight kind. A kind never set
 * reads as 0, so absent and zero are treated alike, and setting a kind again replaces its count.
 */
package com.ibm.rdm.ui.gef.highlight;

import com.ibm.rdm.ui.gef.requests.ExRequestConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.Request;

public class HighlightRequest extends Request {

	private Map<Highlight, Integer> highlightInfo = new HashMap<Highlight, Integer>(3);
	
	public HighlightRequest() {
		super(ExRequestConstants.REQ_HIGHLIGHT);
	}

	public void setHighlightInfo(Highlight highlight, int num) {
		highlightInfo.put(highlight, new Integer(num));
	}

	public int getHighlightInfo(Highlight highlight) {
		Integer info = highlightInfo.get(highlight);
		return info == null ? 0 : info.intValue();
	}
	
}
