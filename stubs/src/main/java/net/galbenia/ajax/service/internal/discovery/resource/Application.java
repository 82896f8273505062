/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): binding of one application entry
 * (jd:Application) of a discovery catalog.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ @Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/") })
public interface Application {

	@XPathLocation(path = "jd:contextRoot")
	String getContextRoot();

	@XPathLocation(path = "jd:instanceName")
	String getInstanceName();
}
