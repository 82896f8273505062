/*
 * Serves the application's about document as RDF/XML for GET requests. doGet sets headers that
 * stop caching, then writes a Last-Modified date. The date is the startup time when both the
 * discovery service URL and the front-side URL are known, and one second earlier otherwise. doGet
 * then builds a Publisher description from BootstrapProperties, using the context root from
 * getContextRoot and an instance name that getInstanceName looks up through the discovery service.
 * Any failure is logged through logException and answered with a 500 error.
 */
package net.galbenia.web.app.internal.about;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.discovery.DiscoveryQuery;
import net.galbenia.ajax.service.internal.discovery.resource.Application;
import net.galbenia.ajax.service.internal.discovery.resource.ApplicationQuery;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.ensemble.catalog.internal.XmlWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *
 * This is the catalog-independent portion of the about document.
 *
 */
public class AboutServlet extends LoggingHttpServlet {

    /**
     * Connection timeout in milliseconds, 15 seconds, applied to the discovery client in
     * getInstanceName.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final String CONTENT_TYPE = "application/xml";

    // do not allow caching of any about document
    private static final String CACHE_CONTROL_PREVENT_CACHE = "private, no-store, no-cache, max-age=0";
    private static final String PRAGMA_NO_CACHE = "no-cache";
    private static final String HEADER_PRAGMA = "Pragma";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_VARY = "Vary";
    private static final String HEADER_VARY_LANGUAGE = "Accept-Language";

    private static final String RdfNs = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    private static final String DublinNs = "http://purl.org/dc/terms/"; //$NON-NLS-1$
    private static final String JfsNs = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
    private static final String OslcNs = "http://open-services.net/ns/core#"; //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog(AboutServlet.class);

    private final String path;
    private volatile String instanceName = null;
    private volatile boolean instanceLoaded = false;

    /**
     * Prefix-to-URI pairs handed to every XmlWriter, so the rdf, dcterms, oslc and jfs elements
     * are written with these prefixes.
     */
    private final static XmlNamespaceContext namespaces = new XmlNamespaceContext(new String[] {
        "rdf" , RdfNs,
        "dcterms", DublinNs,
        "oslc", OslcNs,
        "jfs", JfsNs
    });

    /**
     * The service path is appended to the context root to form the rdf:about value of the
     * Publisher element.
     */
    public AboutServlet(final String svcPath) {
        this.path = svcPath;
    }

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
        try {
            final Locale locale = req.getLocale();
            LOG.debug("ApplicationAboutServlet:" + locale.toString()); //$NON-NLS-1$
            resp.setContentType(CONTENT_TYPE); // TODO Support other content types
            // Status, locale and all headers are set before negotiateWriter obtains the writer,
            // since headers cannot change once the body is committed.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setLocale(locale);
            resp.addHeader(HEADER_VARY, HEADER_VARY_LANGUAGE); // advise caches the result varies based on requested language

            // advise caches of the last resource modification date for this request
            if (BootstrapProperties.getDiscoveryServiceUrl(req) != null && 
                    BootstrapProperties.getFrontsideUrl() != null) {
	            // Advertise a Last-Modified date complete so long as both
	            // the catalog and front-side context are ready within a second of the application timestamp
	            final long complete = Resource.internalGetStartup();
                if(LOG.isDebugEnabled()) {
                    LOG.debug("About complete: " + complete);
                }
	            // Both catalog and front-side URL are known, so the startup time itself is
	            // advertised as Last-Modified.
	            resp.addDateHeader(HEADER_LAST_MODIFIED, complete);
            } else {
	            // Advertise the Last-Modified date of the application which is before a catalogs and front-side context.
            	// This will have the appropriate lazy-consistent behavior - clients will naturally get a correct about document
            	// once the catalog and front-side context are ready because they will get a 0 byte response (effectively, a 304)
            	// from this about document.
	            final long incomplete = Resource.internalGetStartup() - 1000;
                if(LOG.isDebugEnabled()) {
                    LOG.debug("About incomplete: " + incomplete);
                }
	            resp.addDateHeader(HEADER_LAST_MODIFIED, incomplete);
            }
            resp.addHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_PREVENT_CACHE);
            resp.addHeader(HEADER_PRAGMA, PRAGMA_NO_CACHE);

            final Writer w = ServletUtil.negotiateWriter(req, resp);
            final XmlWriter xml = new XmlWriter(w, namespaces);

            final String contextRoot = getContextRoot(req);
            xml.startElement(RdfNs, "RDF"); //$NON-NLS-1$

            // write oslc:Publisher element
            xml.startElement(OslcNs, "Publisher "); //$NON-NLS-1$
            if( contextRoot != null ) {
            	xml.writeAttribute(RdfNs, "about", contextRoot + path ); //$NON-NLS-1$
            }

            xml.writeSimpleElement(DublinNs, "title", BootstrapProperties.getApplicationName(locale)); //$NON-NLS-1$
            xml.writeSimpleElement(JfsNs, "shortTitle", BootstrapProperties.getApplicationShortName(locale)); //$NON-NLS-1$
            xml.writeSimpleElement(JfsNs, "nonLocalizedTitle", BootstrapProperties.getNonLocalizedApplicationName()); //$NON-NLS-1$
            xml.writeSimpleElement(DublinNs, "description", BootstrapProperties.getApplicationDescription(locale)); //$NON-NLS-1$
            xml.writeSimpleElement(DublinNs, "identifier", BootstrapProperties.getApplicationIdentifier()); //$NON-NLS-1$
            xml.writeSimpleElement(JfsNs, "version", BootstrapProperties.getApplicationVersion(locale)); //$NON-NLS-1$
            xml.writeSimpleElement(OslcNs, "icon", RdfNs, "resource", BootstrapProperties.getApplicationIconUrl()); //$NON-NLS-1$ //$NON-NLS-2$
            // Null when either the discovery or the front-side URL is not yet set, or when the
            // lookup fails or finds no match.
            xml.writeSimpleElement(JfsNs, "instanceName", getInstanceName(req));  //$NON-NLS-1$

            xml.close();
        } catch (final ThreadDeath td) {
            // ThreadDeath is rethrown so that the catch of Throwable below does not swallow a
            // thread stop.
            throw td;
        } catch (final Throwable e) {
            // setHeader replaces any Content-Encoding value set earlier, so the error body is not
            // labelled with an encoding meant for the normal response.
            resp.setHeader("Content-Encoding", ""); //$NON-NLS-1$ //$NON-NLS-2$
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
            logException("Unable to get about service", e); //$NON-NLS-1$
        }
	}



	// --------------------------------------------------------------------------
	//
	// Private helpers
	//
	// --------------------------------------------------------------------------

    private String getContextRoot(final HttpServletRequest req) {
        String contextRoot = null;
        try {
            // The configured front-side URL takes precedence; the request is used only when that
            // URL is null.
            contextRoot = BootstrapProperties.getFrontsideUrl();
            if (contextRoot == null && req != null) {
                if (req.getServerName() != null) {
                    contextRoot = new URL(req.getScheme(),
                        req.getServerName(), req.getServerPort(),
                        req.getContextPath()).toExternalForm();
                } else {
                    // Without a server name, only the relative context path is available.
                    contextRoot = req.getContextPath(); // fallback
                }
            }
        } catch (final ThreadDeath td) {
            throw td;
        } catch (final Throwable e) {
            // A failure, such as a MalformedURLException from the URL constructor, is logged, and
            // the method returns whatever contextRoot held at that point.
            AboutServlet.logException("Unable to get context root:", e); //$NON-NLS-1$
        }
        return contextRoot;
    }

    /**
     * Synchronized so that concurrent requests run the discovery query one at a time and do not
     * interleave writes to instanceName.
     */
    private synchronized String getInstanceName(final HttpServletRequest req) {
        final String catalog = BootstrapProperties.getDiscoveryServiceUrl(req);
        final String contextRoot = BootstrapProperties.getFrontsideUrl();

        // Both the catalog URL, which is queried, and the front-side URL, which is matched
        // against, are needed for the lookup.
        if (catalog == null || contextRoot == null) {
            return null;
        }

        if (instanceLoaded) {
            return instanceName;
        }

        // Reset first so that a failed or unmatched lookup returns null instead of a name kept
        // from an earlier call.
        instanceName = null;
        try {
            // Anonymous subclass that changes only the HTTP parameters, adding a connection
            // timeout so an unreachable discovery service cannot hold the request without limit.
            final JazzHttpClient client = new JazzHttpClient() {
                @Override
                protected HttpParams createHttpParams() {
                    final HttpParams httpParams = super.createHttpParams();

                    // client connection timeout
                    HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);

                    return httpParams;
                }
            };
            // Asks the discovery service for Application resources, then binds the returned XML
            // stream into an ApplicationQuery.
            final InputStream result = DiscoveryQuery.query(catalog, client, client.createDefaultHttpContext(),
                    "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application"); //$NON-NLS-1$
            final ApplicationQuery q = (ApplicationQuery) new BindingFactory()
                    .createBinding(ApplicationQuery.class, result);

            for (final Application app : q.getApplications()) {
                // An exact string comparison: the first application whose context root equals the
                // front-side URL supplies the name. A difference such as a trailing slash means no
                // match, and null is returned.
                if (contextRoot.equals(app.getContextRoot())) {
                    instanceName = app.getInstanceName();
                    break;
                }
            }
        } catch (final ThreadDeath td) {
            throw td;
        } catch (final Throwable e) {
            // Query, binding and network failures are logged and end in a null name rather than
            // failing the whole about request.
            AboutServlet.logException("Unable to get instance name", e); //$NON-NLS-1$
        }

        return instanceName;
    }

    private static void logException(final String msg, final Throwable e) {
    	// A one-line warning holds only the message; the full stack trace goes to the debug level.
    	LOG.warn(msg + ": " + e.getLocalizedMessage()); //$NON-NLS-1$
        LOG.debug(msg, e);
    }
}
