/*
 * Lists link types, each bound to a type URI, and findLinkType maps a URI back to its constant.
 * Only Link is given a title and description; the others start with empty strings. The setters
 * change the single shared constant, so a change is seen by every user of that link type.
 */
package com.ibm.rdm.emf.resource.common;

public enum LinkTypes
{
	Decomposition("http://www.ibm.com/xmlns/rdm/types/Decomposition"),
	References("http://www.ibm.com/xmlns/rdm/types/Embedding"),
	DOORSExternal("http://www.ibm.com/xmlns/rdm/types/External"),
	Extraction("http://www.ibm.com/xmlns/rdm/types/Extraction"),
	ArtifactTermReference("http://www.ibm.com/xmlns/rdm/types/ArtifactTermReferenceLink"),
	Link("http://www.ibm.com/xmlns/rdm/types/Link","Link","Project Level Traceability Link"),
	OSLCAffectedBy("http://open-services.net/ns/rm#affectedBy"),
	OSLCElaboratedBy("http://open-services.net/ns/rm#elaboratedBy"),
	OSLCImplementedBy("http://open-services.net/ns/rm#implementedBy"),
	OSLCSpecifiedBy("http://open-services.net/ns/rm#specifiedBy"),
	OSLCTrackedBy("http://open-services.net/ns/rm#trackedBy"),
	OSLCValidatedBy("http://open-services.net/ns/rm#validatedBy"),
	RelatesSynonymousTermArtifacts("http://www.ibm.com/xmlns/rdm/types/SynonymLink");
	
		/**
		 * The type URI returned by getNameSpace and matched by findLinkType.
		 */
		private String sameAs;
		private String title="";
		private String description="";
		
		LinkTypes(String namespace) {
			sameAs = namespace;
	    }
	    
		LinkTypes(String namespace, String title, String description) {
			sameAs = namespace;
			this.title=title;
			this.description=description;
	    }
	    

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getNameSpace() {
			return sameAs;
		}


	  /**
	   *  Finds a LinkType based on the namespace
	   */
	  public static LinkTypes findLinkType(String stringVal)
	  {
		  	// Exact, case-sensitive comparison in declaration order. An unknown or null URI
		  	// returns null.
		  	for (LinkTypes linkTypes : values()) {
				if (linkTypes.getNameSpace().equals(stringVal))
					return linkTypes;		
			}

		  return null;
	  }
}
