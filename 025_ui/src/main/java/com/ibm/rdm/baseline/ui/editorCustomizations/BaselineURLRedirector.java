/*
 * Turns URLs of artifacts in the loader's baseline into URLs that carry the revision and a
 * baseline query. Other URLs come back unchanged.
 */
package com.ibm.rdm.baseline.ui.editorCustomizations;

import com.ibm.rdm.baseline.ui.Activator;
import com.ibm.rdm.baseline.ui.BaselineLoader;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import java.net.MalformedURLException;
import java.net.URL;

public class BaselineURLRedirector implements URLRedirector {

	private BaselineLoader baselineLoader;
	
	public BaselineURLRedirector(BaselineLoader baselineLoader) {
		this.baselineLoader = baselineLoader;
	}

	public URL normalizeURL(URL url) {
		Entry baselineArtifact = baselineLoader.getBaselineArtifact(url);
		
		// Review artifacts are left out even when they are in the baseline, and their URL stays as
		// it is.
		if (baselineArtifact != null && !MimeTypeRegistry.REVIEW.getMimeType().equals(baselineArtifact.getMimeType())) {
			String result = BaselineUtil.getUrlWithRevisionAndBaselineQuery(baselineArtifact, baselineLoader.getBaseline());
			URL baselineAwareURL;
			try {
				baselineAwareURL = new URL(result);
			} catch (MalformedURLException e) {
				// A malformed result is logged and the caller gets the original URL back.
				RDMPlatform.log(Activator.getPluginId(), e);

				return url;
			}
			return baselineAwareURL;
		} else {
			return url;
		}

	}

	/**
	 * Two redirectors are equal when their baselines have the same resource URL, even if their
	 * loaders are different objects.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj || 
				(obj instanceof BaselineURLRedirector && 
						((BaselineURLRedirector)obj).baselineLoader.getBaseline().getResourceUrl()
								.equals(baselineLoader.getBaseline().getResourceUrl())))
			return true;
		return false;
	}
}
