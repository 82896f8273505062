/*
 * Fills a ResourceCompactInfo for the compact view of one resource. load sets the id from the last
 * segment of the request path and, when the info carries an RDF model, hands off to initFromModel.
 * initFromModel reads title, description, modified date, created date and contributor off the
 * resource with the given URI. The property names it looks up come from the info object itself, so
 * each info type decides which elements count as title, description and so on. The title is always
 * set; every other field keeps its earlier value when its property is absent.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.compact.internal.info.ResourceCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

public class ResourceSummaryDataLoader extends DataLoader<ResourceCompactInfo> {

    private static Log logger = LogFactory.getLog(ResourceSummaryDataLoader.class);

    /**
     * Each call creates a new loader bound to the given info, which load then fills in place and
     * returns.
     */
    public static ResourceSummaryDataLoader getInstance(ResourceCompactInfo info) {
    	return new ResourceSummaryDataLoader(info);
    }
    
    protected ResourceCompactInfo info;

    protected ResourceSummaryDataLoader(ResourceCompactInfo info) {
        this.info = info;
    }

    @Override
    public ResourceCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {
        // The id is set before the model check, so an info without a model still gets an id and
        // nothing else.
        info.setId(getId(context));
        Model model = info.getModel();
        if (model != null) {
            initFromModel(model, info, info.getUri());
        }
        return info;
    }

    public static void initFromModel(Model model, ResourceCompactInfo info, String uri) {
        String titleElement = info.getElementNameRepresentingCompactTitle();
        Property nameProp = model.createProperty(titleElement);
        Resource resource = model.getResource(uri);
        // Only one statement for the title property is used; a missing statement gives null and
        // leads to the fallback below.
        Statement titleStmt = resource.getProperty(nameProp);
        String title = titleStmt == null ? null : titleStmt.getString();
        if (title == null) {
            if (logger.isWarnEnabled()) {
                String message = new StringBuilder("Could not retrieve a title for '").append(uri).append("'.\n").append("There was no indexed property for element '").append(info.getElementNameRepresentingCompactTitle()).append("'.").toString();
                logger.warn(message);
            }
            // The fallback text is stored as the title, so callers never see a null title from
            // this method.
            title = "No title found for this resource";
        }
        info.setTitle(title);

        String descElement = info.getElementRepresentingCompactDescription();
        Property descProp = model.createProperty(descElement);
        // Description, modified and created are each set only when their property exists, so
        // absent ones leave the info untouched.
        if ( resource.hasProperty(descProp) ) {
            info.setDescription(resource.getProperty(descProp).getString());
        }

        String modifiedElement = info.getElementNameRepresentingModified();
        Property modifiedProp = model.createProperty(modifiedElement);
        if ( resource.hasProperty(modifiedProp) ) {
            // The modified value is parsed as an XSD date-time, while the created value below is
            // parsed as an XSD date only.
            info.setModified(Formatter.dateTimeFromXsdString(resource.getProperty(modifiedProp).getString()));
        }
        
		String createdElement = info.getElementNameRepresentingCreated();
		Property createdProp = model.createProperty(createdElement);
		if (resource.hasProperty(createdProp)) {
			info.setCreated(Formatter.dateFromXsdString(resource.getProperty(createdProp).getString()));
		}
        
        String contributorElement = info.getElementRepresentingContributor();
        Property contributorProp = model.createProperty(contributorElement);
        if (resource.hasProperty(contributorProp))
        {
        	Statement s = resource.getProperty(contributorProp);
        	// A contributor can be a resource, whose URI is stored, or a literal, whose string is
        	// stored; any other object leaves the contributor unset.
        	if (s.getObject().isResource())
        	{
        		info.setContributor(resource.getProperty(contributorProp).getResource().getURI());
        	}
        	else if (s.getObject().isLiteral())
        	{
        		info.setContributor(resource.getProperty(contributorProp).getString());
        	}
         }
    }

    /**
     * Takes the last path segment and strips a leading "rrc". For example, path
     * "/rm/resources/rrc123" splits into segments ending in "rrc123" and yields "123"; a segment
     * without the prefix is returned as is.
     */
    private String getId(IInternalHttpServiceExecutionContext context) throws Exception {
        String path = getRequestPathFromContext(context);
        String[] pathSegments = path.split("/");
        String id = pathSegments[pathSegments.length - 1];
        if (id.startsWith("rrc")) {
            id = id.substring("rrc".length());
        }
        return id;
    }

    private static String getRequestPathFromContext(IInternalHttpServiceExecutionContext context) throws MalformedURLException {
        // front server request
        HttpRequest incomingFrontServerRequest = context.getRequest();
        String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest); // this will be the front server URI
        // new URL needs an absolute URI and throws MalformedURLException otherwise; only the path
        // is kept, so host and query never reach getId.
        URL requestUriAsURL = new URL(requestURI);
        return requestUriAsURL.getPath();
    }
}
