/*
 * Parses a fabric XML document, given as a byte array or as a file path, with a Xerces DOM parser
 * that has external entities and the external DTD turned off, then walks the resulting tree
 * recursively in loadData. The walk keeps its state in instance fields. Text under FCSwitch and
 * Node records overwrites the sw* and ns* fields. ZoneMember and ZoneSetMember text is appended to
 * two member vectors, which the parent clears before descending into each Zone or ZoneSet. When
 * the walk finishes an FCSwitch, Zone or ZoneSet element it prints what was gathered, and the
 * Fabric element's FabricName attribute becomes the value of getFabricName.
 */
package com.ibm.rdm.sspt.fabric;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Parser 
{
    /**
     * One logger shared by all instances; it receives parse errors and the name-server debug
     * output.
     */
    private static Log log = SSPTLogFactory.getLog(Parser.class);

	/**
	 * Constructor for Parser.
	 */
	public Parser() 
	{
		super();
		// initialize creates the member vectors, which loadData clears and appends to without null
		// checks, so it has to run before any parse.
		initialize();
	}
	
	
	//declare private variables.
	 private	Document doc;

	/**
	 * parseFabricFile(byte[] xmlFile)
	 * xmlFile is the xml fabrics file content for parsing
	 * walks the fabric, switch, name server node and zone information
	 * @param byte[] xmlFile.
	 * @return boolean.
	 */
    public boolean parseFabricFile(byte[] xmlFile)
    {
    	// Collects failures from the parse and close steps; the method returns its negation, so
    	// true means no step failed.
    	boolean fail = false;
    	DOMParser parser = new DOMParser();
    	ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlFile);	
	try {	    		
	         // do not resolve external entities
	         restrictParser(parser);
	         // restrictParser is applied first so its features and security manager are already in
	         // force when this parse reads the stream.
	         parser.parse(new InputSource(xmlStream));       
    	}
    	catch (Exception e) {
    		log.error("parseFabricFile failed" + e);
    		fail = true;
    	}
	try {	    		
	         // The stream is closed whether or not the parse failed, and a failure to close also
	         // makes the method return false.
	         xmlStream.close();       
    	}
    	catch (Exception e) {
    		log.error("parseFabricFile failed at xmlStream.close" + e);
    		fail = true;
    	}
        xmlStream = null;
    	// Returns false early on a parse or close failure, so loadData never walks a partial
    	// document.
    	if ( fail == true ) return !fail ;
    	
    	try {
	        doc  = parser.getDocument();
    	}
    	catch (Exception e) {
    		fail = true;
    	}
    	// load data in files into Dom
    	loadData(doc.getDocumentElement());
        // Reports success only when parse, close and getDocument all completed without setting
        // fail.
        return !fail;

    }
   
    public boolean parseFabricFile(String xmlFile)
    {
    	boolean fail = false;
    	DOMParser parser = new DOMParser();

    	try {
	        String st = new String("file:///" + xmlFile);
	        // Prints the built URI to standard output, not to the logger.
	        System.out.println("uri" + st );
	        // do not resolve external entities
	        restrictParser(parser);
	        parser.parse( st);
    	}
    	catch (Exception e) {
    		log.error("parseFabricFile failed" + e);
    		fail = true;
    	}
    	// On a parse failure the document is not read and the method returns false.
    	if ( fail == true ) return !fail ;
    	
    	try {
	        doc  = parser.getDocument();
    	}
    	catch (Exception e) {
    		log.error("parseFabricFile getDocument failed" + e);
    		fail = true;
    	}
    	// load data in files into Dom
    	loadData(doc.getDocumentElement());
        return !fail;
    }
    
    /**
     * Both parse methods switch off external general and parameter entities and the external
     * DTD, and set the parser's security manager.
     */
    private static void restrictParser(DOMParser parser) throws SAXException
    {
        // setFeature throws a SAXException subtype for a feature the parser does not recognise; it
        // reaches the caller's catch block, so the parse is reported as failed.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A fresh SecurityManager per parser makes Xerces enforce its default processing limits
        // for that parse.
        parser.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager());
    }

    /**
     * Depth-first walk where element nodes recurse into their children and text nodes are
     * interpreted by their parent (the field name) and grandparent (the record). For example, the
     * text "sw1" in <FCSwitch><Name>sw1</Name></FCSwitch> has parent Name and grandparent
     * FCSwitch, so it sets swName to "sw1".
     */
    private final void loadData(Node element)
    {
		short node_type;		
		String tag = element.getNodeName();
		NodeList children;
		Node node;
		int num_children;
		String zName, zsName;
				
		node_type = element.getNodeType();

		switch ( node_type )
		{ 
		
		   case Node.ELEMENT_NODE:
			   children = element.getChildNodes();
			       num_children = children.getLength();
			       if (tag.equals("Fabric")) {
			    	   // The Fabric element is expected to carry a FabricName attribute;
			    	   // getAttributeNode returns null when it is absent.
			    	   fabricName = ((Element)element).getAttributeNode("FabricName").getNodeValue();
			    	   

			       }
			       if (children != null) {
	
				// Children are visited in document order, so a later text value for the same field
				// overwrites an earlier one.
				for (int i = 0; i < num_children; i++) {
					// check if we have zone or zoneset
					// if so we set /reset the vector for zone and zoneset members
					if (children.item(i).getNodeName().equals("Zone")) {
						// Clearing here, before the recursive call, gives each Zone an empty
						// member list, so the print at the end of that Zone's own visit shows only
						// its members.
						zoneMembers.clear();
					} 
					else if (children.item(i).getNodeName().equals("ZoneSet") )	{
						zoneSetMembers.clear();
					}
					// Recursion returns before the switch-level print below, so by then every
					// field of this record has been read.
					loadData(children.item(i));
				}
				
				// at the end of the switch node print the collected switch data
			       if (tag.equals("FCSwitch")) {
				       // Fields the switch did not supply still hold the previous switch's values,
				       // or null if no earlier switch set them, because nothing resets them
				       // between switches.
				       System.out.println("fabName" + fabricName);
				       System.out.println("Name" + swName);
				       System.out.println("Domainid" + swDomainId);
				       System.out.println("wwn" + swWwn);
				       System.out.println("status" + swStatus);
				       System.out.println("Vendor" + swVendor);
				       System.out.println("mac" + swMacAddress);
				       System.out.println("ip" + swIpAddress);
			    	   
					   }
			       if (tag.equals("Node")) {
			    	  
				   }
			} // if children != null
			
			   if ( tag.equals("Zone") ) {
			       // The Zone element is expected to carry a name attribute, read the same way as
			       // FabricName.
			       zName = ((Element)element).getAttributeNode("name").getNodeValue();
			       System.out.println("zName" + zName );
			    	   
				       // The parent element chooses the label: members are printed as Configured
				       // or Active, and a Zone under any other parent prints only its name.
				       if ((element.getParentNode().getNodeName().equals("ConfiguredZoning"))) {
				    	   Iterator iter = zoneMembers.iterator();
				    	   while (iter.hasNext()) 
				    	   System.out.println("Configured: zone mb:" + (String)iter.next());
				       } else if ((element.getParentNode().getNodeName().equals("ActiveZoning"))) {
				    	   Iterator iter = zoneMembers.iterator();
				    	   while (iter.hasNext()) 
				    	   	System.out.println("Active: zone mb:" + (String)iter.next());

				       }
			   } // if ZONE
			   
			   if ( tag.equals("ZoneSet") ){
			       // The ZoneSet branch mirrors the Zone branch, using the zone-set member vector
			       // and its own name attribute.
			       zsName = ((Element)element).getAttributeNode("name").getNodeValue();
			       System.out.println("zsName" + zsName );

				       if ((element.getParentNode().getNodeName().equals("ConfiguredZoning"))) {
				    	   Iterator iter = zoneSetMembers.iterator();
					   while (iter.hasNext()) 
				    	   System.out.println("Configured: zoneSet mb:" + (String)iter.next());
				       } else if ((element.getParentNode().getNodeName().equals("ActiveZoning"))) {
				    	   Iterator iter = zoneSetMembers.iterator();
					   while (iter.hasNext()) 
				    	   System.out.println("Active: zoneSet mb:" + (String)iter.next());

				       }
			   }
				break; // ELEMENT_NODE
	 	   case Node.TEXT_NODE: // text content
	 	    // node is the element that wraps this text and gParent is the record it belongs to;
	 	    // whitespace between elements has the record itself as parent and so matches none of
	 	    // the field names below.
	 	    node = element.getParentNode();
	        Node gParent = node.getParentNode();
    	    	gParent.getParentNode();
    	    	

    	   
			if (gParent.getNodeName().equals("FCSwitch"))  {
			
		     		if ((node.getNodeName().equals("Name"))) {
				swName = element.getNodeValue();
			    }
			    else if ((node.getNodeName().equals("DomainId"))) {
					swDomainId = element.getNodeValue();
			    } else if ((node.getNodeName().equals("Wwn"))) {
					swWwn = element.getNodeValue(); 
			    } else if ((node.getNodeName().equals("Status"))) {
					swStatus = element.getNodeValue(); 
			    } else if ((node.getNodeName().equals("Vendor"))) {
					swVendor = element.getNodeValue(); 
			    } else if ((node.getNodeName().equals("MACAddress"))) {
					swMacAddress = element.getNodeValue(); 
			    } else if ((node.getNodeName().equals("NumberOfPorts"))) {
					swNumberOfPorts =  element.getNodeValue(); 


			    } else if ((node.getNodeName().equals("ipAddress"))) {

					swIpAddress = element.getNodeValue(); 
					
			    }

			} //if FCSwitch
			
			// Name-server record fields are stored and logged at debug level instead of being
			// printed.
			if (gParent.getNodeName().equals("Node")) {
			    if ((node.getNodeName().equals("FcAddress"))) {
					nsFcAddress=  element.getNodeValue(); 
					log.debug("FCAddress" + nsFcAddress);
			    } else if ((node.getNodeName().equals("NodeWwn"))) {
					nsNodeWwn =  element.getNodeValue(); 
					log.debug("NodeWwn" + nsNodeWwn);
			    } else if ((node.getNodeName().equals("PortWwn"))) {
					nsPortWwn =  element.getNodeValue(); 
					log.debug("PortWwn" + nsPortWwn);
			    } else if ((node.getNodeName().equals("Fc4Types"))) {
					nsFc4Types =  element.getNodeValue(); 
					log.debug("Fc4Types" + nsFc4Types);
			    }
				
			} // if Node

			if (gParent.getNodeName().equals("Zone") ) {
			    if ((node.getNodeName().equals("ZoneMember"))) {
				// Each member's text is appended in order; the vector was cleared when this Zone
				// was entered.
				zoneMembers.add(element.getNodeValue());
			    } 
			}  // Zone
			if (gParent.getNodeName().equals("ZoneSet")) {
			    if ((node.getNodeName().equals("ZoneSetMember"))) {
				zoneSetMembers.add(element.getNodeValue());
			    } 
			} // ZoneSet then defined members
					    
		break;
		    
	// Attribute, processing-instruction and comment nodes are skipped; attributes are read
	// directly from their elements instead.
	case Node.ATTRIBUTE_NODE: // not implemented
	break;
		    
	case Node.PROCESSING_INSTRUCTION_NODE: // not implemented
		break;
		    
	case Node.COMMENT_NODE:
            break;
		}
    }

   /**
    * getSwitches() method just return the switches vector.
    * @return Vector.
    */
    public Vector getSwitches()
    {
	    // Returns the field itself, the vector created in initialize, not a copy.
	    return switches;
    }
    /**
    * getFabricName() method just return the fabric name.
    * @return String
    */
    public String getFabricName()
      {
	      // Null until a parse reaches a Fabric element.
	      return fabricName;
      }
    
    public static void main( String[] args )
    {		
        Parser parser = new Parser();
        // The boolean result of the parse is ignored here; only "done" is printed.
        parser.parseFabricFile("C:/Fabrics.xml");
        System.out.println("done");
    }

    /**
    * initialize() method
    * @return none.
    */
    private final void initialize()
    {
    	// Sets every parsed value back to null and replaces all four vectors with new empty ones.
    	doc = null;
		swName = null;
		swDomainId = null;
		swWwn = null;
		swStatus = null;
		swVendor = null;
		swMacAddress = null;
		swNumberOfPorts = null;
		swIpAddress = null;
		 
		fabricName = null;
		nsFcAddress = null;
		nsNodeWwn = null;
		nsPortWwn = null;
		nsFc4Types = null;
        zoneMembers = new Vector();
		zoneSetMembers = new Vector();
        switches = new Vector();
		nameServers = new Vector();
    }
 
    /**
     * The sw* fields hold the last text seen for each FCSwitch child element.
     */
    private String swName;
    private String swDomainId;
    private String swWwn;
    private String swStatus;
    private String swVendor;
    private String swMacAddress;
    private String swNumberOfPorts;
    private String swIpAddress;

    private String fabricName;
    /**
     * The ns* fields hold the last values seen for a name-server Node record.
     */
    private String nsFcAddress;
    private String nsNodeWwn;
    private String nsPortWwn;
    private String nsFc4Types;
    //vectors to hold zone and zone set members temp data
    private Vector zoneMembers;
    /**
     * Member names of the ZoneSet currently being walked.
     */
    private Vector zoneSetMembers;
    private Vector switches;
    private Vector nameServers;
    
}
