/*
 * Round-trips items through the migration marshaller to check how unknown properties are recorded
 * on import. Each test marshals a source object and takes the XML element for one property out of
 * it. It splices that element into the marshalled form of a different object wrapped in an
 * ExportedAuditable. Before splicing, chosen xsi:type names can be suffixed and chosen namespace
 * URIs rewritten. The edited text is demarshalled with unknown-feature recording on, and the test
 * reads the result back through IUnknownProperties or IDynamicElement accessors. Tests that save
 * items delete them in a finally block.
 */
package com.ibm.team.repository.service.tests.migration.blackboard;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level1;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level2;
import com.ibm.team.repository.internal.tests.nestedhelperlists.Level3;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedHelperLists;
import com.ibm.team.repository.internal.tests.nestedhelperlists.NestedhelperlistsFactory;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefHelper;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.migration.internal.util.MigrationXMLResourceImpl;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/** Test for the blackboard's unknown property handling
 */
public class UnknownPropertiesTest extends AbstractRepositoryServiceTest {

	/**
	 * Contributor created fresh in setUp; the shorter overloads use it as the object into which
	 * the foreign property is spliced.
	 */
	private IContributor savedContrib;
	/**
	 * Used to save items before a round trip and to delete them afterwards.
	 */
	private IUnlockedRepositoryItemService unlockedRepoService;
	/**
	 * Shared by marshalling and demarshalling; set up to save type information, so the XML carries
	 * the xsi:type attributes that the splice step reads and edits.
	 */
	private EObjectMigrationMarshaller marshaller;
	/**
	 * Filled lazily by getLSImplementation and reused for every later parse and serialization.
	 */
	private DOMImplementationLS lsImplementation;
	/**
	 * Appended to a type name listed as unknown; tests expect the dynamic handle's type name to
	 * equal the original name plus this suffix.
	 */
	private static final String UNKNOWN_TYPE_SUFFIX = "ThisTypeHasBeenMakeUnknown";
	/**
	 * Appended to a namespace URI listed as unknown: a URI u is redeclared as u + ".unknown", and
	 * getNamespaceURI must report that value.
	 */
	private static final String UNKNOWN_NS_SUFFIX = ".unknown";


	public UnknownPropertiesTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		// The base setup must run before the service lookup and contributor creation below.
		super.setUp();
		unlockedRepoService = getService(IUnlockedRepositoryItemService.class);
		// Force the contributor to be newly created: 
		savedContrib = getNewContrib();
		// Create a marshaller that saves the type information
		HashMap exportOptionsMap = new HashMap();
		exportOptionsMap.put("SAVE_TYPE_INFORMATION", Boolean.TRUE);
		marshaller = new EObjectMigrationMarshaller(exportOptionsMap);
	}


	
	
	/**
	 * Asks the DOM registry for a Load and Save 3.0 implementation. If none is registered, it
	 * points the registry at the JDK's internal Xerces source and asks again. Any failure is
	 * rethrown unchecked.
	 */
	private DOMImplementationLS getLSImplementation() {
        if (lsImplementation == null) {
            try {
                lsImplementation = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS 3.0");
                if (lsImplementation == null) {
                    // The system property is process-wide, so it also applies to later registry
                    // lookups in the same JVM.
                    System.setProperty(DOMImplementationRegistry.PROPERTY, "com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl");
                    lsImplementation =  (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS 3.0");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return lsImplementation;
    }

    /**
     * Parses the string synchronously with no schema type and returns the resulting Document.
     */
    private Document parseDocument(String content)  {
        DOMImplementationLS impl = getLSImplementation();
        LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
        LSInput input = impl.createLSInput();
        input.setStringData(content);
        return parser.parse(input);
    }

    
    /**
     * Returns the first element, in document order, whose tag name equals tagname, and fails the
     * test if there is none. Matching uses the tag name as written, prefix included.
     */
    private Node findFirstMatch(String content, String tagname) {
        Document doc = parseDocument(content);
        NodeList list = doc.getElementsByTagName(tagname);
        assertTrue("Found a match", list.getLength() > 0);
        return list.item(0);
    }

    /**
     * Serializes without an XML declaration and with namespace processing off, so prefixes stay as
     * written. The regex and indexOf searches later run on this text.
     */
    private String writeNode(Node node) {
        DOMImplementationLS impl = getLSImplementation();
        LSSerializer serializer = impl.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        serializer.getDomConfig().setParameter("namespaces", false);
        return serializer.writeToString(node);
    }

    
	// Test a export/import roundtrip of an item containing an unknown property
	private IUnknownProperties importUnknownProperty (IContributor contrib, Object propertySource, String propertyName) throws MarshallingException,
	UnsupportedEncodingException, XPathExpressionException {
	    return importUnknownProperty(contrib, propertySource, propertyName, new String[0]);
	}

    private IUnknownProperties importUnknownProperty (IContributor contrib, Object propertySource, String propertyName,
        String[] typesToMakeUnknown) throws MarshallingException,
        UnsupportedEncodingException, XPathExpressionException {
        // Same default insertion path, with the listed type names made unknown but no namespaces.
        return importUnknownProperty(contrib, propertySource, propertyName, "*/item", typesToMakeUnknown, new String[0]);
    }

    private IUnknownProperties importUnknownProperty (IContributor contrib, Object propertySource, String propertyName,
        String[] typesToMakeUnknown, String[] namespacesToMakeUnknown) throws MarshallingException,
        UnsupportedEncodingException, XPathExpressionException {
        // Default insertion path, with both type names and namespace URIs to make unknown.
        return importUnknownProperty(contrib, propertySource, propertyName, "*/item", typesToMakeUnknown, namespacesToMakeUnknown);
    }
	
	// Test a export/import roundtrip of an item containing an unknown property
	private IUnknownProperties importUnknownProperty (Object objectToImport, Object propertySource, String propertyName, 
	    String insertionPath) throws MarshallingException, UnsupportedEncodingException, XPathExpressionException {
	    return importUnknownProperty(objectToImport, propertySource, propertyName, insertionPath, new String[0], new String[0]);
	}

	// Test a export/import roundtrip of an item containing an unknown property
	private IUnknownProperties importUnknownProperty (Object objectToImport, Object propertySource, String propertyName, 
	    String insertionPath, String[] typesToMakeUnknown, String[] namespacesToMakeUnknown)
	throws MarshallingException, UnsupportedEncodingException, XPathExpressionException {
		// find the property value in a materialized instance of the sourceItem
	    String sourceValue = marshaller.marshalObjectToString(propertySource);
        // The first element named propertyName, with its children, is what gets grafted in;
        // sourceValue is also kept for copying namespace declarations later.
        Node snatchedElement = findFirstMatch(sourceValue, propertyName);
		// Get the marshalled item and parse it into a DOM
		ExportedAuditable exported = ExportFactory.eINSTANCE.createExportedAuditable();
		exported.setItem((EObject) objectToImport);
		String contribValue = marshaller.marshalObjectToString(exported);
		
		XPathFactory factory = XPathFactory.newInstance();
	    XPath xpath = factory.newXPath();
		// Now update the marshalled xml to modify the xsi:types if needed:
        Set<String> makeUnknown = new HashSet<String>(typesToMakeUnknown.length);
        Collections.addAll(makeUnknown, typesToMakeUnknown);
        // Collects every prefix used in an xsi:type inside the snatched element, so its
        // declaration can be carried into the target text.
        Set<String> namespacesToCopy = new HashSet<String>();
        // Selects the snatched element and all its descendants, including text nodes, which the
        // loop skips because they have no attribute map.
        XPathExpression xsiTypeExpression = xpath.compile("descendant-or-self::node()");
        NodeList typedNodes = (NodeList) xsiTypeExpression.evaluate(snatchedElement,  XPathConstants.NODESET);
        for (int i = 0; i < typedNodes.getLength(); i++) {
            NamedNodeMap attributes = typedNodes.item(i).getAttributes();
            if (attributes == null) {
                continue;
            }
            // Looked up by the literal prefixed name; nodes without this attribute are skipped.
            Node typeNode = attributes.getNamedItem("xsi:type");
            if (typeNode == null) {
                continue;
            }
            Pattern colonPattern = Pattern.compile(":");
            // Splits a value such as ns:RefHelper into prefix and local name. A value without a
            // colon gives one piece and is ignored, so no prefix is recorded for it.
            String[] pieces = colonPattern.split(typeNode.getNodeValue());
            if(pieces.length > 1) {
                String typeNS = pieces[0];
                String typeName = pieces[1];
                if (makeUnknown.contains(typeName)) {
                    typeName += UNKNOWN_TYPE_SUFFIX;
                    // E.g. ns:RefHelper becomes ns:RefHelperThisTypeHasBeenMakeUnknown. The edit
                    // is made on the snatched element's own DOM, so it travels with the element
                    // when that element is inserted below.
                    typeNode.setNodeValue(typeNS + ":" + typeName);
                }
                // The prefix is recorded whether or not the type was renamed.
                namespacesToCopy.add(typeNS);
            }
        }

        
		// insert the property value in the item somewhere and reparse the marshalled item
		Document contribDoc = parseDocument(contribValue);
		XPathExpression expr = xpath.compile(insertionPath);
        NodeList nodeList = (NodeList) expr.evaluate(contribDoc, XPathConstants.NODESET);
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node insertionPoint = nodeList.item(i);
            // Each insertion point gets its own copy of the snatched element
            Node toBeInserted = contribDoc.adoptNode(snatchedElement);
            insertionPoint.appendChild(toBeInserted.cloneNode(true));
        }
        
        // The edited DOM goes back to text because the namespace step below works on strings, not
        // nodes.
        contribValue = writeNode(contribDoc);
        
        // Now copy the used namespaces to the root element if needed:
        Set<String> makeNsUnknown = new HashSet<String>(namespacesToMakeUnknown.length); 
        // Entries here are compared with declared URIs, not with prefixes.
        Collections.addAll(makeNsUnknown, namespacesToMakeUnknown);
        for(String neededNamespace : namespacesToCopy) {
            // Matches a declaration such as xmlns:ns="uri" and captures the URI in group 1.
            Pattern xmlnsPattern = Pattern.compile(String.format("xmlns:%s=\"([^\"]+)\"", neededNamespace));
            // If the target text already declares the prefix, nothing is added, even when its URI
            // is listed as unknown.
            if (xmlnsPattern.matcher(contribValue).find()) {
                continue; // namespace defined
            }
            // find the definition in the original:
            Matcher nsMatcher = xmlnsPattern.matcher(sourceValue);
            // The declaration must exist in the source text, or the test fails here.
            assertTrue("namespace def " + neededNamespace, nsMatcher.find());
            String nsDef;
            // A listed URI is redeclared with the .unknown suffix; otherwise the source
            // declaration is copied verbatim. A newline follows either form.
            if (makeNsUnknown.contains(nsMatcher.group(1))) {
                nsDef = String.format("xmlns:%s=\"%s\"\n", neededNamespace, nsMatcher.group(1) + UNKNOWN_NS_SUFFIX);
            } else {
                nsDef = nsMatcher.group(0) + "\n";
            }
            // Insert the definition in front of the xmlns:xsi def in the contributor
            int xsiDefIndex = contribValue.indexOf("xmlns:xsi=\"");
            assertTrue("marshalled name form found", xsiDefIndex != -1);
            // E.g. text <r xmlns:xsi="..."> becomes <r xmlns:ns="uri" followed by a newline and
            // xmlns:xsi="...">.
            contribValue = String.format("%s%s%s", 
                contribValue.substring(0, xsiDefIndex),
                nsDef,
                contribValue.substring(xsiDefIndex));
        }

        
		
		// Now we have a document that should contain an unknown property at the appropriate place
        XMLResourceImpl xmlResource = new MigrationXMLResourceImpl();
		// The edited XML is encoded as UTF-8; the migration resource that parses it is passed to
		// findUnknownProperties at the end.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(contribValue.getBytes("UTF-8"));
		HashMap marshallingOptions = new HashMap();
		// Turns on recording of features the demarshaller cannot resolve, which is what the
		// callers' assertions read back.
		marshallingOptions.put("RECORD_UNKNOWN_FEATURE", Boolean.TRUE);
		ExportedItem importedItem = (ExportedItem) marshaller.demarshalInputStreamToObject(inputStream, marshallingOptions, xmlResource);
		
		// Looks up the unknown properties for the demarshalled item through the same resource that
		// parsed it.
		return MigrationUtil.INSTANCE.findUnknownProperties((Item) importedItem.getItem(), (XMLResource) xmlResource);
	}
	
    /**
     * A PrimitiveItem's intAttr element is spliced into the contributor and must read back as 5
     * through getInt.
     */
    public void testInteger() throws Exception {
		PrimitiveItem item = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
		item.setIntAttr(5);
		IUnknownProperties properties = importUnknownProperty(savedContrib, item, "intAttr");

		assertEquals("unknown property", 5, properties.getInt("intAttr"));
	}

	// Test that a collection of unknown item handles gets imported okay
	public void testReferencedItems() throws Exception {
		// The item lists itself in manyItems, so the one returned handle must carry the item's own
		// id.
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.getManyItems().add(item);
		IUnknownProperties properties = importUnknownProperty(savedContrib, item, "manyItems");

		List<IItemHandle> handles = properties.getReferencedItems("manyItems");
		assertEquals("unknown collection size", 1, handles.size());
		assertEquals("unknown collection element", item.getItemId(), handles.get(0).getItemId());
	}
	
	// Test that a single unknown item handle gets imported okay
	public void testReferencedItem() throws Exception {
		// The item references itself through singleItem, so the returned handle must carry its own
		// id.
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.setSingleItem(item);
		IUnknownProperties properties = importUnknownProperty(savedContrib, item, "singleItem");
		
		IItemHandle handle = properties.getReferencedItem("singleItem");
		assertEquals("unknown item ref", item.getItemId(), handle.getItemId());
	}
	
    /**
     * The RefItemHandle xsi:type is suffixed, so the reference is read as a dynamic handle whose
     * type name must be the suffixed name. The item is saved first and deleted in finally,
     * whatever the outcome.
     */
    public void testReferencedDynamicItemUnknownType() throws Exception {
        RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
        item.setSingleItem(item);
        unlockedRepoService.saveItem(item);
        try {
            IUnknownProperties properties = importUnknownProperty(savedContrib, item, "singleItem", new String[] {"RefItemHandle"});
            
            IDynamicItemHandle handle = properties.getDynamicReferencedItem("singleItem");
            assertEquals("unknown item ref", item.getItemId(), handle.getItemId());
            assertEquals("unknown item type", "RefItemHandle" + UNKNOWN_TYPE_SUFFIX, handle.getTypeName());
        } finally {
            unlockedRepoService.deleteItem(item);
        }
    }

    /**
     * Same as above for a list reference: exactly one dynamic handle, carrying the item's id and
     * the suffixed type name.
     */
    public void testReferencedDynamicItemsUnknownType() throws Exception {
        RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
        item.getManyItems().add(item);
        unlockedRepoService.saveItem(item);
        try {
            IUnknownProperties properties = importUnknownProperty(savedContrib, item, "manyItems", new String[] {"RefItemHandle"});
            
            List<IDynamicItemHandle> handles = properties.getDynamicReferencedItems("manyItems");
            assertEquals("item list size", 1, handles.size());
            assertEquals("unknown item ref", item.getItemId(), handles.get(0).getItemId());
            assertEquals("unknown item type", "RefItemHandle" + UNKNOWN_TYPE_SUFFIX, handles.get(0).getTypeName());
        } finally {
            unlockedRepoService.deleteItem(item);
        }
    }
    
    /**
     * Also redeclares the reference's namespace with the .unknown suffix. The listed URI must
     * equal the URI declared in the marshalled source, and the rewrite happens only if the
     * contributor's text does not already declare that prefix.
     */
    public void testReferencedDynamicItemUnknownNamespace() throws Exception {
        RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
        item.setSingleItem(item);
        unlockedRepoService.saveItem(item);
        try {
            IUnknownProperties properties = importUnknownProperty(savedContrib, item, "singleItem", 
                new String[] {"RefItemHandle"}, new String[] {"com.ibm.team.repository.tests.refpatterns"});
            
            IDynamicItemHandle handle = properties.getDynamicReferencedItem("singleItem");
            assertEquals("unknown item ref", item.getItemId(), handle.getItemId());
            assertEquals("unknown item ns", 
                "com.ibm.team.repository.tests.refpatterns" + UNKNOWN_NS_SUFFIX, handle.getNamespaceURI());
        } finally {
            unlockedRepoService.deleteItem(item);
        }
    }
	
	/**
	 * The helper gets an internal id before the round trip, so the returned helper, cast back to
	 * RefHelper, can be matched to it.
	 */
	public void testReferencedHelper() throws Exception {
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.setSingleHelper(helper);
		helper.setInternalId(UUID.generate());
		IUnknownProperties properties = importUnknownProperty(savedContrib, item, "singleHelper");

		IHelper unknownHelper = properties.getReferencedHelper("singleHelper");
		assertEquals("Helper id", helper.getInternalId(), ((RefHelper) unknownHelper).getInternalId());
	}
	
	/**
	 * Exactly one helper must come back, with the original helper's internal id.
	 */
	public void testReferencedHelpers() throws Exception {
		RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
		RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
		item.getManyHelpers().add(helper);
		unlockedRepoService.saveItem(item);
		try {
			IUnknownProperties properties = importUnknownProperty(savedContrib, item, "manyHelpers");
		
			List<IHelper> helpers = properties.getReferencedHelpers("manyHelpers");
			
			assertEquals("helper list size", 1, helpers.size());
			assertEquals("Helper id", helper.getInternalId(), ((RefHelper) helpers.get(0)).getInternalId());
		} finally {
			unlockedRepoService.deleteItem(item);
		}
	}
	
	/**
	 * With RefHelper made unknown, each helper comes back as a dynamic element whose name is read
	 * as a string.
	 */
	public void testDynamicReferencedHelpers() throws Exception {
	    RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
	    helper.setName("testname");
	    RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
	    item.getManyHelpers().add(helper);
	    unlockedRepoService.saveItem(item);
	    try {
	        IUnknownProperties properties = importUnknownProperty(savedContrib, item, "manyHelpers", new String[] {"RefHelper"});
	        
	        List<IDynamicElement> helpers = properties.getDynamicReferencedHelpers("manyHelpers");        
	        assertEquals("helper list size", 1, helpers.size());
	        assertEquals("helper name", "testname", ((IDynamicElement) helpers.get(0)).getString("name"));
	    } finally {
	        unlockedRepoService.deleteItem(item);
	    }
	}
	

	/**
	 * Single-valued form: the one dynamic helper must report the name set before export.
	 */
	public void testDynamicReferencedHelper() throws Exception {
	    RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
	    helper.setName("testname");
	    RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
	    item.setSingleHelper(helper);
	    unlockedRepoService.saveItem(item);
	    try {
	        IUnknownProperties properties = importUnknownProperty(savedContrib, item, "singleHelper", new String[] {"RefHelper"});
	        
	        IDynamicElement unknownHelper = properties.getDynamicReferencedHelper("singleHelper");
	        assertEquals("helper name", "testname", unknownHelper.getString("name"));
	    } finally {
	        unlockedRepoService.deleteItem(item);
	    }
	}
	
    /**
     * The roles swap here: the saved RefItem is the target, and the PrimitiveItem's intAttr is
     * inserted inside its singleHelper element, so the unknown value sits on the helper.
     */
    public void testHelperWithUnknownProperty() throws Exception {
        PrimitiveItem primitiveItem = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
        primitiveItem.setIntAttr(5);

        RefHelper helper = RefpatternsFactory.eINSTANCE.createRefHelper();
        RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
        item.setSingleHelper(helper);
        // The returned saved copy replaces the local item, so the saved state is what gets
        // marshalled.
        item = (RefItem) unlockedRepoService.saveItem(item);
        try {
            IUnknownProperties properties = importUnknownProperty(item, primitiveItem, "intAttr", "*/item/singleHelper");
        
            IDynamicElement elem = properties.getDynamicReferencedHelper("singleHelper");
            assertNotNull(elem);
            assertEquals("intAttr", 5, elem.getInt("intAttr"));
        } finally {
            unlockedRepoService.deleteItem(item);
        }
    }
    
    public void testManyHelpersWithUnknownProperty() throws Exception {
        PrimitiveItem primitiveItem = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
        primitiveItem.setIntAttr(5);

        RefHelper helper1 = RefpatternsFactory.eINSTANCE.createRefHelper();
        RefHelper helper2 = RefpatternsFactory.eINSTANCE.createRefHelper();
        RefItem item = (RefItem) RefItem.ITEM_TYPE.createItem();
        item.getManyHelpers().add(helper1);
        item.getManyHelpers().add(helper2);
        item = (RefItem) unlockedRepoService.saveItem(item);
        try {
            IUnknownProperties properties = importUnknownProperty(item, primitiveItem, "intAttr", "*/item/manyHelpers");
        
            List<IDynamicElement> elems = properties.getDynamicReferencedHelpers("manyHelpers");
            assertNotNull(elems);
            assertEquals(2, elems.size());
            assertEquals("intAttr", 5, elems.get(0).getInt("intAttr"));
            assertEquals("intAttr", 5, elems.get(1).getInt("intAttr"));
        } finally {
            unlockedRepoService.deleteItem(item);
        }
    }
    
    /**
     * Three nested helper levels; the property is inserted only at the deepest level, and the test
     * walks down one level at a time through dynamic elements.
     */
    public void testHelperHelperWithUnknownProperty() throws Exception {
        PrimitiveItem primitiveItem = (PrimitiveItem) PrimitiveItem.ITEM_TYPE.createItem();
        primitiveItem.setIntAttr(5);

        NestedHelperLists helperItem = (NestedHelperLists) NestedHelperLists.ITEM_TYPE.createItem();
        Level1 level1 = NestedhelperlistsFactory.eINSTANCE.createLevel1();
        helperItem.getCollection().add(level1);
        Level2 level2 = NestedhelperlistsFactory.eINSTANCE.createLevel2();
        level1.getCollection().add(level2);
        Level3 level3 = NestedhelperlistsFactory.eINSTANCE.createLevel3();
        level2.getCollection().add(level3);
        level3.setName("test-name");
        helperItem = (NestedHelperLists) unlockedRepoService.saveItem(helperItem);
        // The levels are re-read from the saved copy, so the ids compared below are those of the
        // saved item.
        level1 = (Level1) helperItem.getCollection().get(0);
        level2 = (Level2) level1.getCollection().get(0);
        level3 = (Level3) level2.getCollection().get(0);
        try {
            IUnknownProperties properties = importUnknownProperty(helperItem, primitiveItem, "intAttr", 
                "*/item/collection/collection/collection");
        
            List<IDynamicElement> level1Helpers = properties.getDynamicReferencedHelpers("collection");
            assertNotNull("level 1 helper list", level1Helpers);
            assertEquals("level 1 helper size", 1, level1Helpers.size());
            IDynamicElement level1Unknown = (IDynamicElement) level1Helpers.get(0);
            // Each dynamic helper exposes its internal id under blackboarditem.key, which is
            // compared with the saved level's id.
            assertEquals("level 1 helper", level1.getInternalId(), level1Unknown.getUUID("blackboarditem.key"));

            List<IDynamicElement> level2Helpers = level1Unknown.getDynamicReferencedHelpers("collection");
            assertNotNull("level 2 helper list", level2Helpers);
            assertEquals("level 2 helper size", 1, level2Helpers.size());
            IDynamicElement level2Unknown = (IDynamicElement) level2Helpers.get(0);
            assertEquals("level 2 helper", level2.getInternalId(), level2Unknown.getUUID("blackboarditem.key"));

            List<IDynamicElement> level3Helpers = level2Unknown.getDynamicReferencedHelpers("collection");
            assertNotNull("level 3 helper list", level3Helpers);
            assertEquals("level 3 helper size", 1, level3Helpers.size());
            IDynamicElement level3Unknown = (IDynamicElement) level3Helpers.get(0);
            assertEquals("level 3 helper", level3.getInternalId(), level3Unknown.getUUID("blackboarditem.key"));
            // Only the deepest level received the spliced intAttr.
            assertEquals("level 3 helper missing prop", 5, level3Unknown.getInt("intAttr"));
        } finally {
            unlockedRepoService.deleteItem(helperItem);
        }
    }
}
