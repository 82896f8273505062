/*
 * Looks up Jazz users through the JFS users service and fetches a single user's RDF.
 * getJazzUsersByNameAsUrl builds an encoded foaf:name query, sends a GET through the context's
 * HTTP client wrapper, and streams the XML reply through UserQueryResultHandler, which collects
 * each rdf:about value. getJazzUserAsModel fetches a user URI and reads the body into a fresh RRM
 * model with the foaf prefix set. Both methods finalize their HTTP response in a finally block, so
 * it is released on success, early return and exception alike.
 */
package com.ibm.rdm.fronting.server.services.users;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.Foaf;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JazzUsers implements IJazzUsers
{
    private static final Log log = LogFactory.getLog(JazzUsers.class);

    public List<String> getJazzUsersByNameAsUrl(IInternalHttpServiceExecutionContext context, IInternalDomainService jsc, String foafName) throws Exception
    {
        IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);

        String userQueryUrl = Config.getInstance().getJFSServiceFor("jfs:users");

        userQueryUrl += "?query=";
        // Example: foafName Ann Lee gives foaf:name="Ann Lee", which the UTF-8 URL encoding turns
        // into foaf%3Aname%3D%22Ann+Lee%22 before it is appended to the query URL.
        String query = new StringBuilder("foaf:name=\"").append(foafName).append("\"").toString();
        query = URLEncoder.encode(query, CharSet.Utf8.getJavaCanonicalForm());
        userQueryUrl += query;

        HttpResponse queryResponse = client.getResource(userQueryUrl, context.getRequest());

        // The outer finally finalizes the response on every path, including the
        // UnexpectedResponseException thrown for a non-200 status.
        try
        {
            if (queryResponse.getStatusLine().getStatusCode() != 200)
            {
                new String(StreamUtil.toBytes(queryResponse.getEntity().getContent()));
                throw new UnexpectedResponseException(queryResponse);
            }
            SAXParser db = SAXParserUtil.getDocumentBuilder();
            try
            {
                // A new handler per call keeps each search's result list separate; the handler is
                // an inner class, so it needs an enclosing instance.
                UserQueryResultHandler userQueryResultHandler = this.new UserQueryResultHandler();
                db.parse(queryResponse.getEntity().getContent(), userQueryResultHandler);
                // Returns the handler's own list; it is empty when the reply holds no
                // rdf:Description elements.
                return userQueryResultHandler.userUrls;
            }
            finally
            {
                if (db != null)
                    SAXParserUtil.returnDocumentBuilder(db);
            }
        }
        finally
        {
            client.finalizeResponse(queryResponse);
        }
    }

    class UserQueryResultHandler extends DefaultHandler
    {
        private final List<String> userUrls = new ArrayList<String>();

        @Override
        public void startElement(String uri, String localName, String qname, Attributes attrs) throws SAXException
        {
            // Matches an element in the RDF namespace whose local name, lowercased, is
            // description, so rdf:Description is caught whatever its casing.
            if (XmlNamespaces.Rdf.getURL().equals(uri) && "description".equals(localName.toLowerCase()))
            {
                // The attribute is looked up by the qualified name rdf:about, so an element
                // without an attribute of that exact name adds null to the list.
                String userUrl = attrs.getValue("rdf:about");
                userUrls.add(userUrl);
            }
        }
    }

    public Model getJazzUserAsModel(IInternalHttpServiceExecutionContext context, IInternalDomainService jsc, String jazzUserUri) throws Exception
    {
        
        // A new model is built on each call, so the returned model holds only this user's
        // statements plus the RRM setup.
        Model rrmModel = RRMType.initialiseRRMModel();
         
        PrefixMapping mapping = rrmModel.setNsPrefix(XmlNamespaces.Foaf.getPrefix(), Foaf.getURI());
        rrmModel.setNsPrefixes(mapping);
        
        IHttpClientWrapperService client = context.getService(IHttpClientWrapperService.class);

        HttpResponse jfsResponse = client.getResource(jazzUserUri, context.getRequest());
        
        try
        {
        	if (jfsResponse.getStatusLine().getStatusCode() != 200)
        	{
        		log.warn(NLS.bind(ServerMessages.Failed_To_Retrieve_User, jazzUserUri));
        		// Callers get null rather than an exception when JFS answers with anything other
        		// than 200.
        		return null;
        	}
        	else
        	{
        		if(jfsResponse.getEntity() == null)
        		{
        			return null;
        		}
        		InputStream is = jfsResponse.getEntity().getContent();
        		// Jena reads RDF/XML when the language is null; the user URI serves as the base
        		// for resolving relative URIs in the body.
        		rrmModel.read(is, jazzUserUri, null);
        		return rrmModel;
        	}
        }
        finally
        {
        	if (jfsResponse != null) { client.finalizeResponse(jfsResponse); }
        }
    }
}
