package com.ibm.rdm.unit.tests.reqif;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionExtension;
import com.ibm.rdm.fronting.server.common.reqif.FolderHierarchy;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;

import java.util.List;

/**
 * Parsing tests for ReqIfPackage. Each test loads one file from REQIF_DATA_DIR, so every expected
 * identifier and count below is tied to the content of that file.
 */
public class ReqIfPackageTests extends ReqIfUnitTestCase {

	public static final String REQIF_DATA_DIR = "data/reqif/";

	public ReqIfPackageTests(){
	}
	public ReqIfPackageTests(String name){
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Verifies the specification asset folder
	 * @param reqIfPackage
	 * @param specificationIdentifier
	 * @param expectedFolderIdentifier
	 */
	public void verifySpecificationAssetFolder(ReqIfPackage reqIfPackage, String specificationIdentifier, String expectedFolderIdentifier){
		// Checks that a specification maps to exactly the expected folder identifier. An absent
		// mapping fails on the isPresent check before get() is reached.
		Optional<String> assetFolderIdentifier = reqIfPackage.getAssetFolderForSpecification(specificationIdentifier);
		assertTrue(assetFolderIdentifier.isPresent());
		assertTrue(assetFolderIdentifier.get().equals(expectedFolderIdentifier));
	}
	
	/**
	 * Verifies if the ReqIFPackage is parsed correctly and builds the FolderHierarchy
	 * @throws Exception
	 */
	public void testPackageParse_parseFolderHierarchy() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"D9_MultiModule_NestedFolder"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);
			
		FolderHierarchy hierarchy = reqIfPackage.getRootFolderHierarchy();
		List<FolderHierarchy> childHierarchy = hierarchy.getChildrenFolder();
		// Only direct children of the root are counted. Folders nested deeper in this file do not
		// add to the three.
		assertEquals(childHierarchy.size(), 3);
	}
	
	/**
	 * Verifies if asset folders can be retrieved for the specifications of a DOORS 9 package
	 * @throws Exception
	 */
	public void testPackageParse_retrieveAssetFoldersForSpecifications_DOORS9() throws Exception{
		
	String reqIfXML = getXML(REQIF_DATA_DIR+"D9_MultiModule_NestedFolder"+".reqif");
	ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);
			
		// Each pair is a specification identifier followed by the folder identifier it must map
		// to. Both must exist in the loaded file, or the lookup comes back absent.
		verifySpecificationAssetFolder(reqIfPackage,"_23830fcd-9c2b-4392-ad38-fddce7c8b3d2","_187c6290-65e3-4f5a-81ab-813719b319e8");
		
		verifySpecificationAssetFolder(reqIfPackage,"_5586b61b-0756-4297-8f1b-25355af701a3","_2a658e26-84fc-474b-a39a-eda850b769dc");
		
		verifySpecificationAssetFolder(reqIfPackage,"_4adb9b75-bc8c-4733-9a2e-82cf5dc96fdc","_29cc7c31-e93d-445b-9546-2c2b634f8388");
		
		
		verifySpecificationAssetFolder(reqIfPackage,"_3d52a74c-72a3-414e-89bb-cf22f12c1ac4","_6f458735-c416-40d9-9ffb-e7204cb3ed69");
		
	}
	
	/**
	 * Verifies if asset folders can be retrieved for the specifications of a DNG package
	 * @throws Exception
	 */
	public void testPackageParse_retrieveAssetFoldersForSpecifications_DNG() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"DNG_MultiModule_NestedFolder"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);
			
			// This is the same check on the DNG export of a comparable nested folder layout. The
			// identifiers differ from the DOORS 9 file.
			verifySpecificationAssetFolder(reqIfPackage,"_6cb3c2e5-e6bb-4337-8f34-3f04ac375926","_20e80382-2a7c-4288-9a02-aaa3e249d8ef");
			
			verifySpecificationAssetFolder(reqIfPackage,"_9197ba8b-1dda-4e31-adc4-6529fb891791","_abab2b9f-741d-4ead-b331-b02bfcc85bf1");
			
			verifySpecificationAssetFolder(reqIfPackage,"_e64f5d97-0fe2-4349-9504-9ec0f98a7718","_54f8c736-f3b7-4034-be95-d889793536a6");
			
			verifySpecificationAssetFolder(reqIfPackage,"_4e96f21f-b5fd-4855-95f7-de56abc1890f","_d9523dea-688e-4f97-9348-6d59433d7fda");
	}
	
	/**
	 * Verify unique declaration of system attributes in Attribute Definitions and Attribute Definition Extensions.
	 * @throws Exception
	 */
	public void testPackageParse_systemAttributesNotDup() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"DupSysAttr"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		// ref is the extension identifier and sameAs is the system attribute it declares. The
		// lookups below must agree in both directions.
		final String ref = "_de7b06a2-c957-4502-a8e9-e8478b04e07e", sameAs = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormat";	
		
		//sameAs: http://www.ibm.com/xmlns/rdm/types/ArtifactFormat, ref: _de7b06a2-c957-4502-a8e9-e8478b04e07e
		AttributeDefinitionExtension ade = reqIfPackage.getAttributeDefinitionExtension(ref);	//validate extension is present
		assertNotNull(ade);
		assertEquals(sameAs, ade.getSameAs());									//validate extension associated with correct declaration

		// The reverse lookup from sameAs must return this one identifier even though the file
		// declares the system attribute more than once.
		assertEquals(ref, reqIfPackage.getAttrDefExtensionIdentifierFromSameAs(sameAs));		//validate the sameAs resolves to this extension
		// A second system attribute is checked to show that the sameAs lookup does not collapse
		// every entry onto one identifier.
		assertEquals("_bdf2b858-69a0-40bc-bc1f-35cd360109c9", reqIfPackage.getAttrDefExtensionIdentifierFromSameAs("http://galbenia.net/ns/rm#primaryText"));
	}
	
	/**
	 * Verify unique declaration of system attributes in AttributeDefinitions.  NOTE - no duplicated AttributeDefinitionExtension
	 * @throws Exception
	 */
	public void testPackageParse_systemAttributesNotDup_NoDupMetaData() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"DupSysAttr_NoDupExtMeta"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		// This is the same pairing as the duplicate test, but this file repeats only the attribute
		// definitions and not the extension metadata.
		final String sameAs = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormat", ref = "_de7b06a2-c957-4502-a8e9-e8478b04e07e";	
		
		//sameAs: http://www.ibm.com/xmlns/rdm/types/ArtifactFormat, ref: _de7b06a2-c957-4502-a8e9-e8478b04e07e
		AttributeDefinitionExtension ade = reqIfPackage.getAttributeDefinitionExtension(ref);	//validate extension is present
		
		assertNotNull(ade);

		assertEquals(sameAs, ade.getSameAs());
		assertEquals(ref, reqIfPackage.getAttrDefExtensionIdentifierFromSameAs(sameAs));		//validate the sameAs resolves to this extension
		
	}
	
	/**
	 * Verify unique declaration of system attributes in a legacy DNG package with shared attribute definitions.
	 * 
	 * @throws Exception
	 */
	public void disabled_testPackageParse_systemAttributesNoDuplicate_LegacyDNGPackage() throws Exception{
		// Without the test prefix, name-based test discovery does not run this method.
		String reqIfXML = getXML(REQIF_DATA_DIR+"LegacySharedAttributeDefinitionsPackage"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		final String sameAs = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormat", ref = "_9775aeb0-f452-46e4-8477-e42b2da22e85";	
		
		//sameAs: http://www.ibm.com/xmlns/rdm/types/ArtifactFormat, ref: _9775aeb0-f452-46e4-8477-e42b2da22e85
		AttributeDefinitionExtension ade = reqIfPackage.getAttributeDefinitionExtension(ref);//validate extension is present
		assertNotNull(ade);												
		assertEquals(sameAs, ade.getSameAs());
		assertEquals(ref, reqIfPackage.getAttrDefExtensionIdentifierFromSameAs(sameAs));		//validate the sameAs resolves to this extension
		
		// Other extensions in the same file must survive, so resolving the shared definitions does
		// not drop unrelated entries.
		assertNotNull(reqIfPackage.getAttributeDefinitionExtension("_f13d9f80-6459-4723-ac32-0fd18b4e5f75")); //housekeeping check that other extensions exist
		assertNotNull(reqIfPackage.getAttributeDefinitionExtension("_952eb9c2-82cd-436f-bb03-dbe8a92b5604"));		
	}

	/**
	 * Verify of getSpecObjectByTitle()
	 * 
	 * @throws Exception
	 */
	public void testPackageParse_getSpecObjectByTitle() throws Exception{
		String artifactTitle = "artifact 5";
		String reqIfXML = getXML(REQIF_DATA_DIR+"PartialViewExport1"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
				
		// Exactly one spec object may match the title in this file. A second match fails the size
		// check.
		List<SpecObject> specObjects = reqIfPackage.getSpecObjectByTitle(artifactTitle);
		assertTrue(specObjects.size()==1);
		SpecObject artifact5 = specObjects.get(0);
		// contains is used rather than equals, so the stored title may hold extra text around the
		// searched one.
		assertTrue( reqIfPackage.getSpecObjectTitle(artifact5).contains(artifactTitle));	
	}
	
	
	/**
	 * Verify that default WorkFlow Attributes are detected and removed
	 * 
	 * @throws Exception
	 */
	public void testCleanupDefaultWorkflowAttributes() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"WorkflowReqs"+".reqif");

		//create package
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		//housekeeping values prior to workflow clean up
		int dataTypeCount_Pre= reqIfPackage.getDataTypes().size();
		int attrDefCount_Pre = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Pre = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Pre = reqIfPackage.getAttributeTotal();
		
		//remove WorkFlow data if present 
		reqIfPackage.cleanUpWorkflowDataIfPresent();					
		
		//housekeeping values after workflow clean up
		int dataTypeCount_Post= reqIfPackage.getDataTypes().size();
		int attrDefCount_Post = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Post = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Post = reqIfPackage.getAttributeTotal();

		// verify that all wf attributes were removed from model
		assertEquals(dataTypeCount_Post, dataTypeCount_Pre-1);
		assertEquals(attrDefCount_Post, (attrDefCount_Pre-1));					//-1
		assertEquals(attrDefExtensionCount_Post, attrDefExtensionCount_Pre-1);//-1
		assertEquals(attributeTotal_Post, (attributeTotal_Pre-6));				//-6
	}
	
	/**
	 * Verify that custom 6.0.3 WorkFlow Attributes (attributes with a 'sameas' ) are detected and removed
	 * 
	 * @throws Exception
	 */
	public void testCleanupCustomWorkflowAttributes_603() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"WorkflowCustom603"+".reqif");
		
		//create package
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		//housekeeping values prior to workflow clean up
		int dataTypeCount_Pre= reqIfPackage.getDataTypes().size();
		int attrDefCount_Pre = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Pre = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Pre = reqIfPackage.getAttributeTotal();
		
		//remove WorkFlow data if present 
		reqIfPackage.cleanUpWorkflowDataIfPresent();					

		//housekeeping values after workflow clean up
		int dataTypeCount_Post= reqIfPackage.getDataTypes().size();
		int attrDefCount_Post = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Post = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Post = reqIfPackage.getAttributeTotal();

		
		// verify that all wf attributes were removed from model
		assertEquals(dataTypeCount_Post, dataTypeCount_Pre-1);
		assertEquals(attrDefCount_Post, (attrDefCount_Pre-1));					//-1
		assertEquals(attrDefExtensionCount_Post, attrDefExtensionCount_Pre-1);//-1
		// The custom workflow in this file carries 7 attribute values, one more than the default
		// workflow file.
		assertEquals(attributeTotal_Post, (attributeTotal_Pre-7));				//-7
	}
	
	/**
	 * Verify that custom 6.0.3 WorkFlow Attributes (attributes without a sameas field ) are detected and removed
	 * 
	 * @throws Exception
	 */
	public void testCleanupCustomWorkflowAttributes_603NoSameAs() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"WorkflowCustom603NoSameAs"+".reqif");
		
		//create package
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		//housekeeping values prior to workflow clean up
		int dataTypeCount_Pre= reqIfPackage.getDataTypes().size();
		int attrDefCount_Pre = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Pre = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Pre = reqIfPackage.getAttributeTotal();
		
		//remove WorkFlow data if present 
		reqIfPackage.cleanUpWorkflowDataIfPresent();					
		
		//housekeeping values after workflow clean up
		int dataTypeCount_Post= reqIfPackage.getDataTypes().size();
		int attrDefCount_Post = reqIfPackage.attributeDefinitionTotal();
		int attrDefExtensionCount_Post = reqIfPackage.getAttributeDefinitionExtensions().size();
		int attributeTotal_Post = reqIfPackage.getAttributeTotal();

		// verify that all wf attributes were removed from model
		assertEquals(dataTypeCount_Post, dataTypeCount_Pre-1);
		assertEquals(attrDefCount_Post, (attrDefCount_Pre-1));					//-1
		assertEquals(attrDefExtensionCount_Post, attrDefExtensionCount_Pre-1);//-1
		assertEquals(attributeTotal_Post, (attributeTotal_Pre-7));				//-7
	}
	
	/**
	 * Verify that custom WorkFlow Attributes (attributes with a 'sameas' ) are detected and removed
	 * 
	 * @throws Exception
	 */
	public void testCleanupCustomWorkflowAttributes_603_2() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"WorkflowCustom603_2"+".reqif");
		
		//create package
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		//housekeeping values prior to workflow clean up
		int dataTypeCount_Pre= reqIfPackage.getDataTypes().size();				
		int attrDefCount_Pre = reqIfPackage.attributeDefinitionTotal(); 		
		int attrDefExtensionCount_Pre = reqIfPackage.getAttributeDefinitionExtensions().size();		
		int attributeTotal_Pre = reqIfPackage.getAttributeTotal();					
		
		//remove WorkFlow data if present 
		reqIfPackage.cleanUpWorkflowDataIfPresent();					
		
		//housekeeping values after workflow clean up
		int dataTypeCount_Post= reqIfPackage.getDataTypes().size();				
		int attrDefCount_Post = reqIfPackage.attributeDefinitionTotal();		
		int attrDefExtensionCount_Post = reqIfPackage.getAttributeDefinitionExtensions().size();	
		int attributeTotal_Post = reqIfPackage.getAttributeTotal();				

		
		// verify that all wf attributes were removed from model
		assertEquals(dataTypeCount_Post, dataTypeCount_Pre-1);
		assertEquals(attrDefCount_Post, (attrDefCount_Pre-1));					//-1
		assertEquals(attrDefExtensionCount_Post, attrDefExtensionCount_Pre-1);//-1
		// Only one attribute value is removed here, while the definition-level deltas stay the
		// same as in the other custom files.
		assertEquals(attributeTotal_Post, (attributeTotal_Pre-1));			
	}
	
	/**
	 * Verify that custom WorkFlow Attributes (attributes without a 'sameas' ) are detected and removed
	 * 
	 * @throws Exception
	 */
	public void testCleanupCustomWorkflowAttributes_603_2NoSameAs() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"WorkflowCustom603_2NoSameAs"+".reqif");
		
		//create package
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
		
		//housekeeping values prior to workflow clean up
		int dataTypeCount_Pre= reqIfPackage.getDataTypes().size();				
		int attrDefCount_Pre = reqIfPackage.attributeDefinitionTotal(); 		
		int attrDefExtensionCount_Pre = reqIfPackage.getAttributeDefinitionExtensions().size();		
		int attributeTotal_Pre = reqIfPackage.getAttributeTotal();					
		
		//remove WorkFlow data if present 
		reqIfPackage.cleanUpWorkflowDataIfPresent();					
		
		//housekeeping values after workflow clean up
		int dataTypeCount_Post= reqIfPackage.getDataTypes().size();				
		int attrDefCount_Post = reqIfPackage.attributeDefinitionTotal();		
		int attrDefExtensionCount_Post = reqIfPackage.getAttributeDefinitionExtensions().size();	
		int attributeTotal_Post = reqIfPackage.getAttributeTotal();				

		
		// verify that all wf attributes were removed from model
		assertEquals(dataTypeCount_Post, dataTypeCount_Pre-1);
		assertEquals(attrDefCount_Post, (attrDefCount_Pre-1));					//-1
		// The extension count is unchanged here. Without a sameAs, this file's workflow attribute
		// still needs its definition and one value removed, but no extension.
		assertEquals(attrDefExtensionCount_Post, attrDefExtensionCount_Pre);
		assertEquals(attributeTotal_Post, (attributeTotal_Pre-1));
	}
		
	//testing of cleanHangingAttributeReferences()
	public void testObjectAttributeValidation() throws Exception{
		String reqIfXML = getXML(REQIF_DATA_DIR+"CFTS-050-DNG403"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML);	
			
		// The return value is the number of repaired references. It must equal 1528 exactly for
		// this file, so any change to the data or the repair rules shifts it.
		int numFound = reqIfPackage.cleanHangingAttributeReferences();
		System.out.println("FIXED : " + numFound);
		assertTrue( numFound == 1528 );
		
	}
	
	/**
	 * Verify BooleanAttribute definitions and reference DataType followthrough.
	 * Use reqif with known Boolean attribute disagreement.
	 * 
	 * @throws Exception
	 */	
	public void test_repairBooleanReqIFTypeAgreement() throws Exception{
		String reqIfXML_A = this.getXML(REQIF_DATA_DIR+"Module 44333 for PMR51312"+".reqif");
		ReqIfPackage reqIfPackage = getReqIfModelFromString(reqIfXML_A);	

		// 482 is the exact number of boolean attribute disagreements repaired for this file.
		assertEquals(482, reqIfPackage.repairBooleanAttributeAgreement());

	}
}
