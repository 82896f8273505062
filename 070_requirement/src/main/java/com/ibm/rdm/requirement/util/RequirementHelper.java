package com.ibm.rdm.requirement.util;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.DocumentRoot;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Root;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * A utility class that provides a single resource set for all
 * requirement resources, so that requirement resources opened through
 * it can see each other when resolving relationships.
 */
public class RequirementHelper {
	
	/**
	 * One static resource set is shared by every caller, so all resources loaded through this
	 * class live together and can resolve references to each other.
	 */
	private static final CommonResourceSetImpl requirementResourceSet = new CommonResourceSetImpl();

	public static ResourceSet getResourceSet()
	{
		return requirementResourceSet;
	}

	/**
	 * Serializes the rich text body of the requirement contained in the
	 * given resource as an XHTML string.
	 */
	public static String getRichText(Resource resource) {
		StringWriter writer = new StringWriter();

		// Assumes the first root object of the resource is a Requirement; an empty resource throws
		// IndexOutOfBoundsException and any other root type throws ClassCastException.
		Requirement requirement = (Requirement)resource.getContents().get(0);
		
		//make a copy of the body, add it to the XHTML resource, and save it
		Body body = (Body)new RichTextCopier().copy(requirement.getRichTextBody());
		
		//create a body DocumentRoot
		DocumentRoot docRoot = RichtextFactory.eINSTANCE.createDocumentRoot();
		// Maps the empty prefix to the HTML 4.0 namespace so the elements are written unprefixed
		// in the output.
		docRoot.getXMLNSPrefixMap().put("", "http://www.w3.org/TR/REC-html40");
		Root html = RichtextFactory.eINSTANCE.createRoot();
		docRoot.setHtml(html);
		//add body to document root
		html.setBody(body);
		
		//add document root to XHTML resource
		XMLResource xmlResource = new XMLResourceImpl();
		xmlResource.getContents().add(docRoot);
		// Reusing the source URI lets relative references in the copied body be written against
		// the same base as the requirement.
		xmlResource.setURI(resource.getURI());
		
		//save to the writer without an XML declaration
		Map<String, Object> options = new HashMap<String, Object>();
		// No XML declaration is written, so the result can be embedded as a fragment.
		options.put(XMLResource.OPTION_DECLARE_XML, Boolean.FALSE);
		options.put(XMLResource.OPTION_ENCODING, "UTF-8"); //$NON-NLS-1$
		options.put(XMLResource.OPTION_LINE_WIDTH, 80);
		options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		try {
			// On an IOException the trace is printed and whatever was written so far is still
			// returned, possibly an empty string.
			xmlResource.save(writer, options);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return writer.getBuffer().toString();
	}

	/**
	 * Load the resource from the given URI. This will create
	 * it and add into the resource set this class maintains
	 * by calling {@link ResourceSet#getResource(URI, boolean)}
	 * with <code>loadOnDemand</code> set to <code>true</code>
	 * 
	 * @param uri the URI of the resource
	 * @return the loaded resource
	 */
	public static Resource loadResource(URI uri)
	{
		// Loads on demand and caches in the shared set, so a second call with the same URI returns
		// the same instance.
		return getResourceSet().getResource(uri, true);
	}
	
	/**
	 * Save the resource.  This method should only
	 * be called on a resource that was created using this
	 * class's resource set.
	 * 
	 * @param requirementResource the resource to save
	 * @param options to be passed to the 
	 * {@link Resource#save(java.util.Map)} api
	 * @throws IOException
	 */
	public static void saveResource(Resource requirementResource, Map<?, ?> options) throws IOException
	{
		// Options are passed straight through; resources built by the requirement factory also
		// apply their own default save options.
		requirementResource.save(options);
	}
}
