/*
 * Pairs an artifact's short name with its URL and builds two encoded link forms from that URL: an
 * RPC link and a web link.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class EmailEntry {
	public String shortName = null;
	public URL url = null;
	
	public EmailEntry(String shortName, URL url) {
		this.shortName = shortName;
		this.url = url;
	}
	
	public String getRPCLink(){
	
		String rpcLink;
		
		rpcLink = CopyAsLinkAction.convertToRPC(url);
		return RepositoryUtil.encodePathUTF8(rpcLink);
	}
	
	
	public String getWebLink(){
		String webLink = CopyAsWebLinkAction.convertToWeb(url);
		String encodedWebLink = null;
		try {
			// The whole web link is encoded, scheme and slashes included. If UTF-8 were
			// unsupported, the exception is logged and null is returned.
			encodedWebLink = URLEncoder.encode(webLink, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			RDMPlatform.log( "com.ibm.rdm.ui", e ); //$NON-NLS-1$
		}
		return encodedWebLink;	
	}
}
