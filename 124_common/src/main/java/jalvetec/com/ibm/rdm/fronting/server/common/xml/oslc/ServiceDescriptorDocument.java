/*
 * Reads a service descriptor through the XML parser that RDFXMLDocument holds, and turns its parts
 * into plain values: title and description, contributor details, a change-requests version,
 * factories, filters, a simple query, and selection and creation dialogs. The OSLC-specific
 * namespace and local names come from abstract hooks that each subclass fills in, while the Dublin
 * Core title names and the calm filter and id names are fixed strings. The getters query the
 * parser from getXMLParser on each call and this class keeps no fields of its own, so they can be
 * called in any order. Results are built as Filter, Factory and Dialog inner objects.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;

public abstract class ServiceDescriptorDocument extends RDFXMLDocument {

	public ServiceDescriptorDocument(InputStream xml) {
		super(xml);
	}
	
	/**
	 * Each hook supplies one namespace or local name. Every getter below depends on them except
	 * getTitle, getDescription, getContributorTitle, getContributorIdentifier and getFilters.
	 */
	protected abstract String getOSLCNamespaceURI();
	protected abstract String getOSLCIcon();
	protected abstract String getOSLCChangeRequests();
	protected abstract String getOSLCAttrVersion();
	protected abstract String getOSLCFactory();
	protected abstract String getOSLCAttrAttended();
	protected abstract String getOSLCAttrDefault();
	protected abstract String getOSLCUrl();
	protected abstract String getOSLCSimpleQuery();
	protected abstract String getOSLCAttrWidthHint();
	protected abstract String getOSLCAttrHeightHint();
	protected abstract String getOSLCSelectionDialog();
	protected abstract String getOSLCCreationDialog();
	
	public String getTitle()
	{
		return getDefaultElementString("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$
	}
	
	public String getDescription()
	{
		return getDefaultElementString("http://purl.org/dc/terms/", "description"); //$NON-NLS-1$
	}

	/**
	 * Finds the contributor element first and then reads its Dublin Core title child; returns null
	 * when the parser finds no contributor.
	 */
	public String getContributorTitle()
	{
		String retVal = null;
		Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor"); //$NON-NLS-1$
		if(e != null)
		{
			retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "title"); //$NON-NLS-1$
		}
		
		return retVal;
	}
	
	/**
	 * Follows the same lookup as getContributorTitle but reads the identifier child instead.
	 */
	public String getContributorIdentifier()
	{
		String retVal = null;
		Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor"); //$NON-NLS-1$
		if(e != null)
		{
			retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$
		}
		
		return retVal;
	}
	
	/**
	 * The parent element is still the Dublin Core contributor, but unlike its two sibling getters
	 * this one looks up the child with the subclass's namespace and icon name.
	 */
	public String getContributorIcon()
	{
		String retVal = null;
		Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor"); //$NON-NLS-1$
		if(e != null)
		{
			retVal = getDefaultSubElementString(e, getOSLCNamespaceURI(), getOSLCIcon());
		}
		
		return retVal;
	}
	
	/**
	 * Returns null when there is no changeRequests element. The version is read in the OSLC
	 * namespace, as the other attributes are.
	 */
	public String getChangeRequestsVersion()
	{
		String retVal = null;
		Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
		if(e != null)
		{
			retVal = getXMLParser().getAttribute(e, getOSLCNamespaceURI(), getOSLCAttrVersion());
		}
		
		return retVal;
	}
	
	/**
	 * Reads the factory children of the changeRequests element and builds one Factory per child,
	 * in the order the parser returns them. The attended and default attributes become booleans
	 * through Boolean.valueOf, so attended="TRUE" gives true while "yes" or null gives false. The
	 * url comes from the text of the url child, not from an attribute.
	 */
	public List<Factory> getFactories()
	{
		List<Factory> factories = new LinkedList<Factory>();
		
		Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
		List<Element> elements = getXMLParser().getSubElementsByName(e, getOSLCNamespaceURI(), getOSLCFactory());
		
		for(Element element : elements)
		{
			Factory factory;
			
			boolean attended = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrAttended()));
			boolean def = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrDefault()));
			String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
			String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, getOSLCNamespaceURI(), getOSLCUrl()));
			
			factory = new Factory(title, url, attended, def);
			
			factories.add(factory);
		}
		
		return factories;
	}
	
	/**
	 * Collects every filter element in the calm namespace. Each one takes its id from a calm
	 * attribute, its title from the Dublin Core child and its URI from the text of the calm url
	 * child. URI.create throws IllegalArgumentException on text that is not a valid URI, which
	 * aborts the whole call rather than skipping that one filter.
	 */
	public List<Filter> getFilters()
	{
		List<Filter> filters = new LinkedList<Filter>();
		
		List<Element> elements = getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "filter");
		for(Element element : elements)
		{
			String id = getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id");
			String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
			String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "url"));
			filters.add(new Filter(id, title, URI.create(url)));
		}
		
		
		return filters;
	}
	
	/**
	 * Looks up in two steps, changeRequests and then its simpleQuery child; only the second result
	 * is checked for null before the title child is read.
	 */
	public String getSimpleQueryTitle()
	{
		String retVal = null;
		
		Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
		e = getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCSimpleQuery());
		if(e != null)
		{
			retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "title");
		}
		
		return retVal;
	}
	
	/**
	 * Follows the same path as getSimpleQueryTitle but returns the text of the url child instead
	 * of the title.
	 */
	public String getSimpleQueryURL()
	{
		String retVal = null;
		
		Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
		e = getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCSimpleQuery());
		if(e != null)
		{
			retVal = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCUrl()));
		}
		
		return retVal;
	}
	
	/**
	 * Shared by both dialog getters: dialogTitle is the local name of the dialog elements to
	 * collect across the whole document. The width and height hints stay as raw, unparsed strings,
	 * so "600" and "600px" both pass through unchanged. The calm id is read only when hasAttribute
	 * confirms it is present; otherwise it stays null, which makes isPlanDialog and
	 * isPlanItemDialog both false.
	 */
	private List<Dialog> getDialogs(String dialogTitle)
	{
		List<Dialog> dialogs = new LinkedList<Dialog>();
	
		
		List<Element> elements = getXMLParser().getElementsByName(getOSLCNamespaceURI(), dialogTitle);
		for(Element element : elements)
		{
			String hintWidth = getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrWidthHint());
			String hintHeight = getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrHeightHint());
			boolean def = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrDefault()));
	
			String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
			String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, getOSLCNamespaceURI(), getOSLCUrl()));
			
			String calmId = null;
			if(getXMLParser().hasAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id"))
			{
				calmId = getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id");
			}
			
			dialogs.add(new Dialog(title, url, calmId, hintWidth, hintHeight, def));
		}

		
		return dialogs;
	}
	
	/**
	 * Selection and creation dialogs differ only in the element name handed to getDialogs.
	 */
	public List<Dialog> getSelectionDialogs()
	{
		return getDialogs(getOSLCSelectionDialog());
	}
	
	public List<Dialog> getCreationDialogs()
	{
		return getDialogs(getOSLCCreationDialog());
	}
	
	/**
	 * This is an inner, non-static class, so code outside the document needs an enclosing
	 * instance, as in doc.new Filter(...); the same holds for Factory and Dialog.
	 */
	public class Filter
	{
		private String id;
		private String title;
		private URI uri;
		
		public Filter(String id, String title, URI uri)
		{
			this.id = id;
			this.title = title;
			this.uri = uri;
		}
		
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @return the uri
		 */
		public URI getUri() {
			return uri;
		}
	}
	
	public class Factory
	{
		private String title;
		private String url;
		private boolean attended = false;
		private boolean def = false;
		
		public Factory(String title, String url, boolean attended, boolean def)
		{
			this.title = title;
			this.url = url;
			this.attended = attended;
			this.def = def;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public String getURL()
		{
			return url;
		}
		
		public boolean isAttended()
		{
			return attended;
		}
		
		public boolean isDefault()
		{
			return def;
		}
	}
	
	public class Dialog
	{
		private String title;
		private String url;
		private String hintWidth;
		private String hintHeight;
		private boolean def;
		private String calmId;

		public Dialog(String title, String url, String calmId, String hintWidth, String hintHeight, boolean def)
		{
			this.title = title;
			this.url = url;
			this.calmId = calmId;
			this.hintWidth = hintWidth;
			this.hintHeight = hintHeight;
			this.def = def;
		}

		public String getTitle()
		{
			return title;
		}

		public String getURL()
		{
			return url;
		}
		
		public String getCalmId()
		{
			return calmId;
		}

		public String getHintWidth()
		{
			return hintWidth;
		}

		public String getHintHeight()
		{
			return hintHeight;
		}

		public boolean isDefault()
		{
			return def;
		}
		
		/**
		 * True only for a calm id of exactly "iterationPlan" or "testplan"; the check is
		 * case-sensitive, so "testPlan" gives false.
		 */
		public boolean isPlanDialog()
		{
			if(getCalmId() != null && (getCalmId().equals("iterationPlan") || getCalmId().equals("testplan")))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * True only for "planItem" or "testcase", and the check is case-sensitive. No id satisfies
		 * both this method and isPlanDialog, so a dialog is at most one of the two kinds.
		 */
		public boolean isPlanItemDialog()
		{
			if(getCalmId() != null && (getCalmId().equals("planItem") || getCalmId().equals("testcase")))
			{
				return true;
			}
			return false;
		}
	}
}
