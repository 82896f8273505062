/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): binding of a discovery catalog's
 * answer (RDF/XML) listing applications.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import java.util.List;

import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

@Namespaces({ @Namespace(prefix = "rdf", uri = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
		@Namespace(prefix = "jd", uri = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/") })
public interface ApplicationQuery {

	@XPathLocation(path = "/rdf:RDF/jd:Application")
	List<Application> getApplications();
}
