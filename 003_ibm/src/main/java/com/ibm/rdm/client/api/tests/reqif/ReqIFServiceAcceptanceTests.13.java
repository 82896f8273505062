package com.ibm.rdm.client.api.tests.reqif;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.WrappedResource;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {	
	private static final String REQIF_DATA_DIR = ReqIFFixture.REQIF_DATA_DIR;
	ExtendedReqIFFixture reqifFixture = null;
	private ModuleFixture modules;
	private RequirementFixture requirementsFixture;
	
	/**
	 * Import 3 packages and make sure everything comes back the way it should
	 * @throws Exception
	 */
	public void testUpdateModuleTwice () throws Exception {				
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjectAndImportPackage("mod1_initial.reqifz", true, false);
		String  projectUrl = (String) fixtureData.createdProjects.get(0);
		
		// Gives the server time to finish the first import before the same project is imported
		// into again.
		think();
		// upload a reqif package, thats going to be used as a second import into the same project
		reqifFixture.uploadAndImport("mod1_second_added.reqifz", projectUrl, true);
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		// Finds modules of the project by their same-as format type; only the first result is
		// used, so the test relies on the project holding a single module.
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject()
					);
		 
		String module1Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());	    
	    String id = "m1";
	    
	    Module module = modules.getModule(module1Url, id);
	    Binding binding = modules.getBindingExpanded(module.getStructure().getUrl());
	    Binding structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(new int[] {200}));
	    List<Binding> children = structure.getChildren();
	    assertEquals(2, children.size());
	    
	    Binding binding1 = modules.getBinding(children.get(0).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    Binding binding2 = modules.getBinding(children.get(1).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    
	    // check the identifiers of the module children bindings
	    BigInteger b1Identifier = binding.getChildren().get(0).getBoundIdentifier();
	    BigInteger b2Identifier = binding.getChildren().get(1).getBoundIdentifier();
	    // Identifiers must be positive; the first import yields the values later imports are
	    // checked against.
	    assertEquals(true, b1Identifier.longValue() > 0);
	    assertEquals(true, b2Identifier.longValue() > 0);
	    
	    // check the contents of all the bindings in the module
	    String predefinedPrimaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(projectUrl, getCurrentConfiguration());
	    Attribute b1PrimaryTextAttribute = binding1.getAttribute(predefinedPrimaryTextUrl);
	    Attribute b2PrimaryTextAttribute = binding2.getAttribute(predefinedPrimaryTextUrl);	    
	    
	    // get the actual SpecObject contents from the 2nd package
	    byte[] secondPackageZipBytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "mod1_second_added.reqifz");
	    ByteArrayInputStream zippedStream = new ByteArrayInputStream(secondPackageZipBytes);
	    HashMap<String, byte[]> allUnzippedBytesForReqifPackage = ReqIFFixture.getAllUnzippedBytesForReqifPackage(zippedStream);
	    byte[] secondPackageBytes = allUnzippedBytesForReqifPackage.get("Requirements.reqif");
	    ReqIfPackage secondPackage = reqifFixture.getReqIfModelFromString(new String(secondPackageBytes));
	    
	    // compare fields found in the 2nd imported package against the fields present in the imported bindings in the module,
	    // ignoring line breaks
	    SpecObject specObject = secondPackage.getSpecObjectByIdentifier("_a7ad8104-9a7f-407d-be07-f7faa0f96d69");
	    String primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b1PrimaryTextAttribute.getAttrValue()));	    
	    specObject = secondPackage.getSpecObjectByIdentifier("_90d0ff8e-87f0-4ce3-9d47-963815079c99");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    // The server returns the self-closing break as an open and close tag pair, so the package
	    // text is rewritten the same way before comparing. Only the second spec object gets this
	    // rewrite.
	    primaryTextValue =primaryTextValue.replace("<br/>", "<br></br>");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b2PrimaryTextAttribute.getAttrValue()));
	    
	    // upload a reqif package, thats going to be used as a third import into the same project
		reqifFixture.uploadAndImport("mod1_secondEdit.reqifz", projectUrl, true);
		
		reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject()
					);
		 
		// Read again after the third import so the check runs against the module as the server now
		// sees it rather than the earlier URL.
		String module2Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());
	    module = modules.getModule(module2Url, id);
	    binding = modules.getBindingExpanded(module.getStructure().getUrl());
	    structure = modules.getBinding(module.getStructure().getUrl(), new StatusCodeExpectation(new int[] {200}));
	    children = structure.getChildren();
	    assertEquals(2, children.size());
	    binding1 = modules.getBinding(children.get(0).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    binding2 = modules.getBinding(children.get(1).getUrl(), new StatusCodeExpectation(new int[] {200}));
	    
	    // check the identifiers of the module children bindings
	    assertEquals(b1Identifier.longValue(), binding.getChildren().get(0).getBoundIdentifier().longValue());
	    assertEquals(b2Identifier.longValue(), binding.getChildren().get(1).getBoundIdentifier().longValue());	   
	    
	    // check the contents of all the bindings in the module
	    predefinedPrimaryTextUrl = requirementsFixture.getPredefinedPrimaryTextUrl(projectUrl, getCurrentConfiguration());
	    b1PrimaryTextAttribute = binding1.getAttribute(predefinedPrimaryTextUrl);
	    b2PrimaryTextAttribute = binding2.getAttribute(predefinedPrimaryTextUrl);	    
	    
	    // get the actual SpecObject contents from the 3rd package
	    byte[] thirdPackageZipBytes = TestDataHelper.getByteArrayFromFile(REQIF_DATA_DIR + "mod1_secondEdit.reqifz");
	    zippedStream = new ByteArrayInputStream(thirdPackageZipBytes);
	    allUnzippedBytesForReqifPackage = ReqIFFixture.getAllUnzippedBytesForReqifPackage(zippedStream);
	    byte[] thirdPackageBytes = allUnzippedBytesForReqifPackage.get("Requirements.reqif");	    
	    ReqIfPackage thirdPackage = reqifFixture.getReqIfModelFromString(new String(thirdPackageBytes));
	    	    
	    specObject = thirdPackage.getSpecObjectByIdentifier("_a7ad8104-9a7f-407d-be07-f7faa0f96d69");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b1PrimaryTextAttribute.getAttrValue()));	    
	    specObject = thirdPackage.getSpecObjectByIdentifier("_90d0ff8e-87f0-4ce3-9d47-963815079c99");
	    primaryTextValue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_cbdc2bc0-9ea4-4a09-9fbc-034d20848c4c");
	    // Same break rewrite as after the second import; only the second spec object holds breaks
	    // that need it.
	    primaryTextValue =primaryTextValue.replace("<br/>", "<br></br>");
	    assertEquals(this.removeNewLines(primaryTextValue), this.removeNewLines(b2PrimaryTextAttribute.getAttrValue()));
	    
	}
	
	/**
	 * Returns null unchanged so a missing attribute value compares equal only to another null.
	 * Carriage returns and line feeds are both removed, so CRLF and LF text compare equal.
	 */
	protected static String removeNewLines(String str) {
		if (str == null) {
			return str;
		}
		
		return str.replaceAll("\r", "").replaceAll("\n", "");
	}
	
	
	@AcceptanceTest
	public void testExportModuleInACollection() throws Exception {		
		String jkeProjectUrl = reqifFixture.getSmallProject();		
		requirementsFixture.setRepository(repository);
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + requirementsFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, jkeProjectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + jkeProjectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject(getCurrentConfiguration())
					);
		
		Result result = (Result) queryResults.getResults().get(0);
		assertNotNull (result);
		
		String moduleUri = result.getBindingByName("resource").getUri();
		
		RequirementServiceTest reqsTest = new RequirementServiceTest();
		reqsTest.setCurrentConfiguration(getCurrentConfiguration());
		
		// create a collection with one module in it
		List <String> collectionArtifacts = Arrays.asList(new String [] {moduleUri});
		String collectionName = "My Collection";
		String collectionResource = reqsTest.createExampleCollection(collectionName, collectionArtifacts, jkeProjectUrl, getCurrentConfiguration());		
		
		think();
		
		// export a default reqif definition
		ReqIFDefinition defaultReqIFDefinition = reqifFixture.getDefaultReqIFDefinition(new String [] {collectionResource});
		
		String completedPackageMetadataUri1 = reqifFixture.exportPackage(defaultReqIFDefinition, jkeProjectUrl);
				
		String reqifDefinition = reqifFixture.getReqifDefinitionForPackageMetadata(completedPackageMetadataUri1);		
		byte[] resource = ResourceServiceClient.
				getResource(
						reqifDefinition,
						repository,
						new RestMethodObject(getCurrentConfiguration())
						);

		// Parsing the fetched definition checks it can be read back as a model; the result is not
		// kept.
		ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));
				
		think();
		
		// import the exported package		
		ReqIFFixture.FixtureData fixtureData = reqifFixture.createProjAndImportExistingPackageThenExport(completedPackageMetadataUri1, jkeProjectUrl, true);
		ReqIfPackage reqIfPackage = (ReqIfPackage) fixtureData.reqIFPackages.get(0);
		
		// get its reqif
		reqifDefinition = reqifFixture.getReqifDefinitionForPackageMetadata((String) fixtureData.reqIFPackageMetadatas.get(0));
		// The bytes from this request are discarded; the parse below reuses the resource fetched
		// after the first export.
		ResourceServiceClient.
				getResource(
						reqifDefinition,
						repository,
						new RestMethodObject(getCurrentConfiguration())
						);		
		ReqIFDefinition.initializeFromModel(reqifFixture.getModel(new ByteArrayInputStream(resource)));

		// verify that the collection got exported as a specification
		Specification spec = (Specification) reqIfPackage.getSpecifications().iterator().next();
		String specId = spec.getIdentifier();
		assertEquals(1, reqIfPackage.getSpecifications().size());			
		
		// verify that there is a spec object extension that identifies the collection
		boolean foundCollectionInExtendedMetadata = false;
		// The first extension that has contained resources is taken as the collection marker; it
		// must hold exactly the one exported specification.
		for (SpecObjectExtension specObjectExtension2 : reqIfPackage.getSpecObjectExtensions()) {			
			if (specObjectExtension2.getContainedResources() != null && !specObjectExtension2.getContainedResources().isEmpty()) {				
				assertEquals(1, specObjectExtension2.getContainedResources().size());
				assertEquals(specId, specObjectExtension2.getContainedResources().get(0));
				
				// this spec object identifies the collection export, so lets get its spec identifier
				String specObjectRef = specObjectExtension2.getSpecObjectRef();
				
				SpecObject specObject = reqIfPackage.getSpecObjectByIdentifier(specObjectRef);
				ArrayList<SpecObjectValue> specObjectValues = specObject.getSpecObjectValues();								
				
				// verify that the collection name is present in one of the spec object values				
				boolean foundCollectionName = false;
				for (SpecObjectValue specObjectValue : specObjectValues) {
					// Values may be null, so they are checked before the substring test for the
					// collection name.
					if (specObjectValue.getValue() != null && specObjectValue.getValue().contains(collectionName)) {
						foundCollectionName = true;
						break;
					}
				}				
				assertTrue(foundCollectionName);
				foundCollectionInExtendedMetadata = true;
				break;
			}						
		}			
	
		// verify that there was a specObjectExtension that identified the collection
		assertTrue(foundCollectionInExtendedMetadata);	
	}
	
	public void testImportExportOLEWithAlternateImage() throws Exception {
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("ModuleWithOleAltImages.reqifz");

		String  projectUrl = (String) returnData.createdProjects.get(0);
		
		String primaryTextvalue = null;		
		// Use the imported package from the create project to check contents after export
		ReqIfPackage reqifPackage = (ReqIfPackage) returnData.reqIFPackages.get(0);
		
		// Three OLE objects, each wrapped with an RTF part and a PNG alternate image, make six
		// wrapped resources.
		assertEquals(6, reqifPackage.getWrappedResourcesIds().size());
		WrappedResource wrappedResource = reqifPackage.getWrappedResource("105_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("105_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());
		
		wrappedResource = reqifPackage.getWrappedResource("98_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("98_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());

		wrappedResource = reqifPackage.getWrappedResource("114_Object_Text_0.ole");
		assertNotNull(wrappedResource);
		assertEquals("text/rtf", wrappedResource.getWrappedResourceContentType());
		wrappedResource = reqifPackage.getWrappedResource("114_Object_Text_0.png");
		assertNotNull(wrappedResource);
		assertEquals("image/png", wrappedResource.getWrappedResourceContentType());
		
		assertEquals(1, reqifPackage.getSpecifications().size());
		int indexOf = -1;
		int altImgIndexOf = -1;
		
		for (SpecObject specObject : reqifPackage.getSpecObjects()) {
			primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_87a1d02ec3716c28cf78ea81bca9f931");
			// Falls back to a second attribute identifier when the first is absent; if both are
			// missing primaryTextvalue stays null and the contains call below throws.
			if (primaryTextvalue == null) {
				primaryTextvalue = reqifFixture.getValueForSpecObjectAttribute(specObject, "_18bd4641-a4cf-4f55-a5ee-647204b1bdfe");
			}
			// Each search stops once its index is set, so the first spec object that mentions the
			// file wins. A spec object whose text names both the .ole and the .png only feeds the
			// .ole search because of the else branch.
			if (primaryTextvalue.contains("114_Object_Text_0.ole") && indexOf < 0 ) {
				indexOf = primaryTextvalue.indexOf("<object data=\"114_Object_Text_0.ole\" type=\"text/rtf\"");
			} else if (primaryTextvalue.contains("114_Object_Text_0.png") && altImgIndexOf < 0) {
				altImgIndexOf = primaryTextvalue.indexOf("<object data=\"114_Object_Text_0.png\" type=\"image/png\"");
			}			
		}
		
		assertTrue(indexOf > -1);
		assertTrue(altImgIndexOf > -1);	
		
		RequirementFixture reqFixture = new RequirementFixture(this);
		reqFixture.setRepository(repository);						
		QueryResults queryResults =
			QueryServiceClient.query(
					"rmTypes:ArtifactFormat=<" + reqFixture.getSameAsTypeUrl(RRMType.WellKnownTypes.Format.getURI(), repository, projectUrl) + "#" + RRMType.ArtifactFormats.Module.getName()  + "> and jazz:resourceContext=<" + projectUrl + ">",
					null,
					null,						
					512,
					repository,
					new RestMethodObject(getCurrentConfiguration())
					);
		 
		String module1Url =(((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri());	    		

		ModuleFixture moduleFixture = new ModuleFixture(this);
		Module module = moduleFixture.getModule(module1Url, null);

		Binding structure = module.getStructure();		
        Binding bindingExpanded = moduleFixture.getBindingExpanded(structure.getUrl());
        List<Binding> moduleChildren = bindingExpanded.getChildren();

        Binding binding = moduleChildren.get(0);
        String url = binding.getUrl();
        
        RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
        RestMethodObject restMethodObject = new RestMethodObject(getCurrentConfiguration());
        
		byte[] resourceBytes = ResourceServiceClient.getResource(url,
				repository, rmo);
		
		// Fetch the primary text. 
    	String val = new String(resourceBytes, "UTF-8");
		indexOf = val.indexOf("<img alt=\"Embedded image\" id=\"_");
		assertTrue (indexOf > -1);
		// Each search starts where the previous match was found, so the alt-image marker, its src
		// and the later OLE link must appear in this order in the primary text; a reordered
		// rendering fails the asserts even if every piece is present.
		indexOf = val.indexOf("_ALT_IMG_FOR_", indexOf);
		assertTrue (indexOf > -1);
		indexOf = val.indexOf("src=\"", indexOf);
		assertTrue (indexOf > -1);
		// The end quote is searched from one character past the opening quote, so the src value
		// must be at least one character long; imgSrc is the text between the two quotes.
		int lastIndexOf = val.indexOf("\"", indexOf + "src=\"".length() + 1);
		String imgSrc= val.substring(indexOf + "src=\"".length(), lastIndexOf);
		assertTrue (imgSrc.contains("?accept=none&amp;private"));
				
		// Fetch the img bytes referenced in the primary text
		restMethodObject = new RestMethodObject(getCurrentConfiguration());
		resourceBytes = ResourceServiceClient.getResource(imgSrc,
				repository, restMethodObject);
		assertNotNull (resourceBytes);
		assertEquals (200, restMethodObject.getResponseCode());		

		// Searching from lastIndexOf means the OLE link must come after the image src; the href is
		// cut between the opening quote and the "OLE Object" anchor text.
		indexOf = val.indexOf("<a href=\"", lastIndexOf);
		assertTrue (indexOf > -1);
		lastIndexOf = val.indexOf("\">OLE Object</a>", indexOf );
		assertTrue(lastIndexOf > -1);
		String oleHref = val.substring(indexOf + "<a href=\"".length(), lastIndexOf);
		
		restMethodObject = new RestMethodObject(getCurrentConfiguration());
		resourceBytes = ResourceServiceClient.getResource(oleHref,
				repository, restMethodObject);
		assertNotNull (resourceBytes);
		assertEquals (200, restMethodObject.getResponseCode());
		
	}
	
	public void testLinkLabelEncoding () throws Exception {
		ReqIFFixture.FixtureData returnData = reqifFixture.createProjectAndImportPackageThenExportPackage("LinkLabelEncoding.reqifz");

		ReqIfPackage reqifPackage = (ReqIfPackage) returnData.reqIFPackages.get(0);
		String projectUrl = (String) returnData.createdProjects.get(0);
		
		Collection<SpecRelation> specRelations = reqifPackage.getSpecRelations();
		assertEquals (1, specRelations.size());
		String tref = specRelations.iterator().next().getTypeRef();
		
		LinkType foundLinkType = null;
		List<LinkType> linkTypes = reqifPackage.getLinkTypes();
		for (LinkType linkType : linkTypes) {
			// If no link type matches the relation's type reference, foundLinkType stays null and
			// the label reads below throw.
			if (linkType.getIdentifier().equals(tref)) {
				foundLinkType = linkType;
				break;
			}
		}
		
		String subjectElementLabel = foundLinkType.getExtendedMetadata().getSubjectToObjectLabel();
		// Parsed labels hold the literal angle brackets, while the raw package text below must
		// hold them escaped as XML entities.
		assertEquals ("Technical < > Functional Specification", subjectElementLabel);

		String objectElementLabel = foundLinkType.getExtendedMetadata().getObjectToSubjectLabel();
		assertEquals ("Functional < > Technical Specification", objectElementLabel);

		// Let us check if the proper xml encoding has happened
		byte[] bs = (byte[]) returnData.reqIFPackageBytes.get(0);
		byte[] unzippedBytesForReqifPackage = ReqIFFixture.getUnzippedBytesForReqifPackage(bs);
		
		String reqifPackageStr = new String(unzippedBytesForReqifPackage, "UTF-8");
		assertTrue (reqifPackageStr.contains("<rm:SUBJECT-TO-OBJECT-LABEL>Technical &lt; &gt; Functional Specification</rm:SUBJECT-TO-OBJECT-LABEL>"));
		assertTrue (reqifPackageStr.contains("<rm:OBJECT-TO-SUBJECT-LABEL>Functional &lt; &gt; Technical Specification</rm:OBJECT-TO-SUBJECT-LABEL>"));
		
		// Let us check if the resource representation in RM has the label as well
		
		think();
		RestMethodObject rmo1 = new RestMethodObject(getCurrentConfiguration());
		QueryResults queryResults = QueryServiceClient.query(
				null,
				"rdf:type=<" + RRMType.LinkType.getURI() + "> and jazz:resourceContext=<" + projectUrl + "> and dc:title=\"Functional*\"",
				null,
				null,
				512,
				repository,
				rmo1
				);
		
		assertEquals (1, queryResults.getResults().size());
		String linktTypeUri = ((Result)  queryResults.getResults().get(0)).getBindingByName("resource").getUri();

		rmo1 = new RestMethodObject(getCurrentConfiguration());				
		Model model = BaseJenaServiceClient.getModel(linktTypeUri, getRepository(), rmo1);
		assertEquals(200, rmo1.getResponseCode());
		// The stored link type must keep the unescaped labels, showing the entities were decoded
		// on import.
		Statement property = model.getResource(linktTypeUri).getProperty(RRS30.subjectToObjectLabel);
		assertEquals ("Technical < > Functional Specification", property.getString());
		property = model.getResource(linktTypeUri).getProperty(RRS30.objectToSubjectLabel);
		assertEquals ("Functional < > Technical Specification", property.getString());
		
	}
}
