/*
 * Serves an RDF/XML listing of administration links for GET requests. doGetInternal loads the JTS
 * discovery document and resolves the admin links service URL from it. It then fetches that
 * service's JSON through the shared HTTP client wrapper. For each of four fixed keys,
 * getDisplayUrl pulls out a nested "url" string, and createEntry adds one entry node for it to a
 * single typed container in a Jena model. The model is serialized as abbreviated RDF/XML into
 * memory and returned with status 200.
 */
package com.ibm.rdm.fronting.server.services.adminhome.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projectinit.internal.ProjectInitializationInternal;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.w3c.dom.Document;

public class AdminHomeServiceInternal extends InternalDomainServiceBase {
    
	private static final String DC_TERMS_URL = XmlNamespaces.DcTerms.getURL();
	private static final String JFS_URL = XmlNamespaces.Jfs.getURL();
    
	public AdminHomeServiceInternal() {
		super();
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		Document jtsDiscovery = ProjectInitializationInternal.getJTSDiscovery(context);
		String adminLinksServiceURL = ProjectInitializationInternal.getAdminLinksServiceURL(context, jtsDiscovery);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		JSONObject obj = ProjectInitializationInternal.getJSONResponse(httpClient, context.getRequest(), adminLinksServiceURL);
		
		Model adminHome = ModelFactory.createDefaultModel();
		// Registering the jfs and dcterms prefixes lets the RDF/XML writer emit short qualified
		// names instead of full namespace URIs.
		PrefixMapping JFSPrefixMapping = adminHome.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), JFS_URL);
		PrefixMapping DCTermsPrefixMapping = adminHome.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DC_TERMS_URL);
		adminHome.setNsPrefixes(DCTermsPrefixMapping);
		adminHome.setNsPrefixes(JFSPrefixMapping);

		// Passing a Resource to createResource makes an anonymous node whose rdf:type is
		// jfs:AdminHomeEntries; every entry below hangs off this one node.
		Resource entries = adminHome.createResource(adminHome.createResource(JFS_URL + "AdminHomeEntries"));
		// Entries are added in a fixed order, and any key the JSON lacks is skipped: a response
		// holding only "users" yields a container with one entry.
		String rm = getDisplayUrl(obj, "reportsManagement");
		if (rm != null) {
			createEntry(adminHome, entries, ServerMessages.AdminHome_Reports, ServerMessages.AdminHome_ReportsDesc, rm);
		}
		String ptm = getDisplayUrl(obj, "processTemplateManagement");
		if (ptm != null) {
			createEntry(adminHome, entries, ServerMessages.AdminHome_Templates, ServerMessages.AdminHome_TemplatesDesc, ptm);
		}
		String pa = getDisplayUrl(obj, "projectArea");
		if (pa != null) {
			createEntry(adminHome, entries, ServerMessages.AdminHome_ProjectAreas, ServerMessages.AdminHome_ProjectAreasDesc, pa);
		}
		String u = getDisplayUrl(obj, "users");
		if (u != null) {
			createEntry(adminHome, entries, ServerMessages.AdminHome_Users, ServerMessages.AdminHome_UsersDesc, u);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole document is written to a byte buffer first, so the entity can be given a
		// complete in-memory stream.
		adminHome.write(out, "RDF/XML-ABBREV");
		HttpResponse response = context.getResponse();
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(out.toByteArray()));
		outEntity.setContentType("application/rdf+xml");
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	/**
	 * Returns null when the JSON is null, the key is absent, its value is not an object, or that
	 * object's "url" is not a string; for {"users":{"url":"u1"}} and key "users" it returns "u1".
	 */
	private String getDisplayUrl(JSONObject obj, String key) {
		if (obj == null) {
			return null;
		}
		Object prop = obj.get(key);
		if (prop instanceof JSONObject) {
			Object uri = ((JSONObject)prop).get("url");
			if (uri instanceof String) {
				return (String)uri;
			}
		}
		return null;
	}
	
	/**
	 * Each entry is a blank node linked from the container by jfs:entry. It points at the URL
	 * through jfs:href and carries the dcterms title and description as plain literals.
	 */
	private void createEntry(Model adminHome, Resource entries, String title, String desc, String url) {
		Resource entry = adminHome.createResource();
		entries.addProperty(adminHome.createProperty(JFS_URL, "entry"), entry);
		entry.addProperty(adminHome.createProperty(JFS_URL, "href"), adminHome.createResource(url));
		entry.addProperty(adminHome.createProperty(DC_TERMS_URL, "title"), title);
		entry.addProperty(adminHome.createProperty(DC_TERMS_URL, "description"), desc);
	}

    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.AdminHome;
    }

    @Override
    public boolean allowsDataRedirect() {
    	return false;
    }
    
	@Override
    public boolean requiresLicenseCheck() {
        return false;
	}

}
