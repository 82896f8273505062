/*
 * Describes a drop of URLs at a location, with a drop detail that starts at DND.DROP_DEFAULT. It
 * also keeps a content-type list that lines up with the URL list by index.
 */
package com.ibm.rdm.ui.gef.requests;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.swt.dnd.DND;

public class URLDropRequest extends LocationRequest implements DropRequest {
	
	private List<URL> urls = new ArrayList<URL>();
	private int detail;
	private List<String> contentTypes = new ArrayList<String>();

	public URLDropRequest() {
		super(ExRequestConstants.REQ_FILE_DROP);
		detail = DND.DROP_DEFAULT;
		// Seeds index 0 so that setFirstContentType can call set(0) before any type has been
		// added.
		contentTypes.add("");
	}
	
	public void setURLs(List<URL> urls) {
		this.urls = urls;
	}
	
	public URL getFirstURL() {
		
		if(urls.size() >= 1) {
			return urls.get(0);
		}
		
		return null;
	}
	
	public String getFirstContentType() {
		// With no URLs this returns null, even though the seeded entry exists.
		if(urls.size() == 0) {
			return null;
		}
		
		return contentTypes.get(0);
	}
	
	public String getContentType(URL url) {
		if(urls.size() == 0) {
			return null;
		}
		
		// A URL not in the list, or one whose type was never set, has no content type.
		int index = urls.indexOf(url);
		if(index < 0 || index >= contentTypes.size()) {
			return null;
		}
		return contentTypes.get(index);
	}
	
	public List<URL> getURLs() {
		return urls;
	}

	public int getDetail() {
		return detail;
	}

	public void setDetail(int detail) {
		this.detail = detail;
	}
	
	protected void setFirstContentType(String value) {
		contentTypes.set(0, value);
	}
	
	protected void setContentType(URL url, String value) {
		int index = urls.indexOf(url);
		// A URL past the end of the type list is appended, which lines up by index only when types
		// are set in URL order. For example, with URLs [a, b] and types [""], setting b gives
		// index 1 and size 1, so its type is added at index 1.
		if(contentTypes.size() > index) {
			contentTypes.set(urls.indexOf(url), value);
		} else {
			contentTypes.add(value);
		}
	}

}
