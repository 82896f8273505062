/*
 * Reads a service descriptor from an RDF/XML stream and exposes its Dublin Core title and
 * description, contributor details, change-request factories and simple query, filters, and
 * selection and creation dialogs. Every OSLC lookup pairs getOSLCNamespaceURI with a local name
 * from an abstract hook, so subclasses choose the vocabulary and this class holds the traversal.
 * Each getter queries the parser again on every call and returns a newly built list or value, so
 * nothing is cached between calls. Factory, Filter and Dialog are non-static inner classes, each
 * holding values read from one element.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc;

import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public abstract class ServiceDescriptorDocument extends RDFXMLDocument{

    public ServiceDescriptorDocument(InputStream xml)
    {
        super(xml);
    }

    /**
     * Title and description come from the Dublin Core terms namespace, not the OSLC one, so they
     * do not depend on the subclass hooks.
     */
    public String getTitle()
    {
        return getDefaultElementString("http://purl.org/dc/terms/", "title");
    }
    
    public String getDescription()
    {
        return getDefaultElementString("http://purl.org/dc/terms/", "description");
    }
    
    /**
     * Finds the contributor element first and reads the title beneath it, so a document without a
     * contributor yields null rather than some other title.
     */
    public String getContributorTitle()
    {
        String retVal = null;
        
        Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor");
        if(e != null)
            retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "title");
        return retVal;
    }
    
    public String getContributorIdentifier()
    {
        String retVal = null;
        
        Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor");
        if(e != null)
            retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "identifier");
        return retVal;
    }
    
    /**
     * Unlike the other contributor getters, the icon is an OSLC-namespaced child, so both its
     * namespace and its local name come from subclass hooks.
     */
    public String getContributorIcon()
    {
        String retVal = null;
        
        Element e = getXMLParser().getElementByName("http://purl.org/dc/terms/", "contributor");
        if(e != null)
            retVal = getDefaultSubElementString(e, getOSLCNamespaceURI(), getOSLCIcon());
        return retVal;
    }

    /**
     * Subclass hook: the namespace URI paired with every OSLC local name in this class; changing
     * it changes what every OSLC lookup matches.
     */
    protected abstract String getOSLCNamespaceURI();

    protected abstract String getOSLCIcon();
    
    /**
     * Returns null when there is no changeRequests element. The version is read in the OSLC
     * namespace, as the other attributes are.
     */
    public String getChangeRequestsVersion()
    {
        String retVal = null;
        
        Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
        if(e != null)
            retVal = getXMLParser().getAttribute(e, getOSLCNamespaceURI(), getOSLCAttrVersion());
        return retVal;
    }

    protected abstract String getOSLCChangeRequests();

    protected abstract String getOSLCAttrVersion();
     
   /**
    * Non-static inner class, so creating one needs an enclosing descriptor instance; getFactories
    * fills it from one factory element.
    */
   public  class Factory{
         
         private String title;
         private String url;
         private boolean attended = false;
         private boolean def = false;
         
         public Factory(String title, String url, boolean attended, boolean def){
             this.title = title;
             this.url = url;
             this.attended = attended;
             this.def = def;
         }
         
         public String getTitle(){
        	 return title;
         }
         
         public String getURL(){
        	 return url;
         }  
         
         public boolean isAttended(){
        	 return attended;
         }
         
         public boolean isDefault(){
        	 return def;
         }
     }
     
    /**
     * Builds one Factory per factory child of the changeRequests element, returning a new list on
     * each call.
     */
    public List<Factory> getFactories(){
    	
    	 List<Factory> factories = new LinkedList<Factory>();
    	 
    	 Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
    	 List<Element> elements = getXMLParser().getSubElementsByName(e, getOSLCNamespaceURI(), getOSLCFactory());
    	 
    	 for (Element element : elements){
    		 // Boolean.valueOf gives true only for "true" in any letter case, so an absent
    		 // attribute, whether read back as null or empty, and values like "yes" or "1" all
    		 // give false.
    		 boolean attended = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrAttended()));
    		 boolean def = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrDefault()));
        
    		 String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
    		 // The URL is the character data of the OSLC url child element, not an attribute of
    		 // the factory.
    		 String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, getOSLCNamespaceURI(), getOSLCUrl()));
     
    		 factories.add(new Factory(title, url, attended, def));
    	 }
    	 
    	 return factories;
    }
    
    /**
     * Holds the id, title and parsed URI read from one filter element by getFilters.
     */
    public class Filter{
    	
    	private String id;
    	private String title;
    	private URI uri;
    	
    	
    	public Filter(String id, String title, URI uri) {
	        this.id = id;
	        this.title = title;
	        this.uri = uri;
        }


        public String getId(){
    		return id;
    	}
    	
    	public String getTitle(){
    		return title;
    	}
    	
    	public URI getUri(){
    		return uri;
    	}
    }
    
    /**
     * Searches the whole document for filter elements in a namespace separate from the OSLC one;
     * the id attribute and url child come from that same namespace, while the title is still read
     * from Dublin Core terms.
     */
    public List<Filter> getFilters(){
    	
    	 List<Filter> filters = new LinkedList<Filter>();
    	 
         List<Element> elements = getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "filter"); //$NON-NLS-1$ //$NON-NLS-2$
         
    	 for (Element element : elements){
    		 
    		 String id = getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id"); //$NON-NLS-1$ //$NON-NLS-2$
    	        
    		 String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
    		 String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "url"));
    		    		 
    		 // URI.create throws IllegalArgumentException for a string that is not a valid URI,
    		 // and nothing here catches it, so one such url ends the whole call instead of
    		 // skipping that filter.
    		 filters.add(new Filter(id, title, URI.create(url)));
    	 }
    	 return filters;
    }
    
    /**
     * Walks from changeRequests down to its simpleQuery child and reads that child's Dublin Core
     * title; null results when simpleQuery is not found.
     */
    public String getSimpleQueryTitle(){
        
        String retVal = null;
        
        Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
        e = getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCSimpleQuery());
        if(e != null)
            retVal = getDefaultSubElementString(e, "http://purl.org/dc/terms/", "title");
        return retVal;
    }
     
    /**
     * Follows the same path as getSimpleQueryTitle, but reads the character data of the url child
     * under simpleQuery instead of its title.
     */
    public String getSimpleQueryURL(){
         
         String retVal = null;
         
         Element e = getXMLParser().getElementByName(getOSLCNamespaceURI(), getOSLCChangeRequests());
         e = getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCSimpleQuery());
         if(e != null)
             retVal = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(e, getOSLCNamespaceURI(), getOSLCUrl()));
         return retVal;
     }
     
    protected abstract String getOSLCAttrAttended();

    protected abstract String getOSLCFactory();

    protected abstract String getOSLCAttrDefault();

    protected abstract String getOSLCUrl();
     
    protected abstract String getOSLCSimpleQuery();
    
    protected abstract String getOSLCAttrWidthHint();

    protected abstract String getOSLCAttrHeightHint();
  
    protected abstract String getOSLCSelectionDialog();

    protected abstract String getOSLCCreationDialog();

    /**
     * Holds values from one dialog element; hintWidth and hintHeight keep the raw attribute
     * strings with no numeric parsing, and calmId is null when the element has no id attribute.
     */
    public class Dialog
     {
         private String title;
         private String url;
         private String hintWidth;
         private String hintHeight;
         private boolean def;
         private String calmId;
         
         public Dialog(String title, String url, String calmId, String hintWidth, String hintHeight, boolean def){
             this.title = title;
             this.url = url;
             this.calmId = calmId;
             this.hintWidth = hintWidth;
             this.hintHeight = hintHeight;
             this.def = def;
         }
         
         public String getTitle(){
        	 return title;
         }
         
         public String getURL(){
        	 return url;
         }  
         
         public String getCalmId(){
        	 return calmId;
         }  
         
         public String getHintWidth(){
        	 return hintWidth;
         }
         
         public String getHintHeight(){
        	 return hintHeight;
         }
         
         public boolean isDefault(){
        	 return def;
         }
         
         /**
          * Compares exactly and case-sensitively: "iterationPlan" or "testplan" give true,
          * "testPlan" gives false, and a null id gives false because the null check runs before
          * equals.
          */
         public boolean isPlanDialog(){
        	 if( (getCalmId() != null) && (getCalmId().equals("iterationPlan") || getCalmId().equals("testplan"))) { //$NON-NLS-1$ //$NON-NLS-2$
        		 return true;
        	 }
        	 return false;
         }
         
         /**
          * Same rule with "planItem" or "testcase"; the two id sets do not overlap, so no dialog
          * is both a plan dialog and a plan-item dialog.
          */
         public boolean isPlanItemDialog(){
        	 if( (getCalmId() != null) && (getCalmId().equals("planItem") || getCalmId().equals("testcase"))) { //$NON-NLS-1$ //$NON-NLS-2$
        		 return true;
        	 }
        	 return false;
         }
     }
     
     /**
      * Shared by getSelectionDialogs and getCreationDialogs; despite its name, dialogTitle is the
      * local element name from a subclass hook. Matching elements are searched across the whole
      * document, not only under changeRequests.
      */
     private List<Dialog> getDialogs(String dialogTitle){
    	 List<Dialog> dialogs = new LinkedList<Dialog>();

    	 List<Element> elements = getXMLParser().getElementsByName(getOSLCNamespaceURI(), dialogTitle);
    	 for (Element element : elements){
    		 String hintWidth = getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrWidthHint());
    		 String hintHeight = getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrHeightHint());
    		 // Same valueOf rule as for factories: only a case-insensitive "true" makes the dialog
    		 // the default.
    		 boolean def = Boolean.valueOf(getXMLParser().getAttribute(element, getOSLCNamespaceURI(), getOSLCAttrDefault()));

    		 String title = getDefaultSubElementString(element, "http://purl.org/dc/terms/", "title");
    		 String url = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, getOSLCNamespaceURI(), getOSLCUrl()));
    		 String calmId = null;
    		 // Checking hasAttribute first keeps calmId null when the id is missing, which is the
    		 // case isPlanDialog and isPlanItemDialog treat as neither kind.
    		 if(getXMLParser().hasAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id")){
    			 calmId = getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "id");
    		 }
    		 dialogs.add(new Dialog(title, url, calmId, hintWidth, hintHeight, def));
    	 }
    	 return dialogs;
     }
     
     public List<Dialog> getSelectionDialogs(){
    	 return getDialogs(getOSLCSelectionDialog());
     }
     
     public List<Dialog> getCreationDialogs(){
    	 return getDialogs(getOSLCCreationDialog());
     }
}
