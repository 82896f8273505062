/*
 * Represents a project result. Its URL is the default repository's teams URL followed by the
 * title, path-encoded in UTF-8, and its MIME type is the fixed project type.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ProjectEntry extends com.ibm.rdm.repository.client.query.model.Entry {
	public URL getUrl() {
		try {
			// E.g. the title "My Project" yields the teams URL plus "My%20Project"; an encoding or
			// URL error is logged and null is returned.
			return new URL(RepositoryList.getInstance().getDefaultRepository().getTeamsUrl() + URIUtil.encodePath(getTitle(), "UTF-8"));
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		} catch (URIException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return null;
	}
	public String getMimeType() {
		return MimeTypeRegistry.PROJECT.getMimeType();
	}
}
