/*
 * Checks that the server's TRS feed reports the right events for versioned type shapes: data
 * types, enumerations, link types and attribute definitions. Each public test picks a scenario,
 * enables configurations in some cases, and then calls a private doTest method. That method builds
 * a TRS20BindingsFixture and a TypeServiceTest helper, both bound to the same configuration and
 * project. The scenario creates, edits and deletes types through the helper and registers the
 * expected creation, deletion or unselection of each versioned shape with the fixture. It
 * validates these at numbered checkpoints and ends with assertCompletness. setUp must resolve the
 * project first, and tearDown deletes it.
 */
package com.ibm.rdm.client.api.tests.trs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.calm.OSLCTestCase;
import com.ibm.rdm.client.api.tests.calm.VersionedShapeTest;
import com.ibm.rdm.client.api.tests.fixture.ProjectTemplateCRUDHelper;
import com.ibm.rdm.client.api.tests.trs.fixtures.TrsFixture;
import com.ibm.rdm.client.api.tests.trs.utils.TRS20BindingsFixture;
import com.ibm.rdm.client.api.tests.trs.utils.TrsTestLog;
import com.ibm.rdm.client.api.tests.types.TypeServiceTest;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;

/**
 * Tests the TRS of versioned types.
 */
public class VersionedShapesTRSTests extends OSLCTestCase {

    /**
     * No-argument constructor; all per-test state is prepared in setUp rather than here.
     */
    public VersionedShapesTRSTests() {
    }
    
    /**
     * Checkpoint labels are passed both to TrsTestLog.testStep and to validateExpectations, so a
     * log line and a validation share one name; CHECKPOINT_6 is used only by the attribute
     * scenario, the one scenario with six checkpoints.
     */
    public static final String CHECKPOINT_1 = "CHECKPOINT 1";
    public static final String CHECKPOINT_2 = "CHECKPOINT 2";
    public static final String CHECKPOINT_3 = "CHECKPOINT 3";
    public static final String CHECKPOINT_4 = "CHECKPOINT 4";
    public static final String CHECKPOINT_5 = "CHECKPOINT 5";
    public static final String CHECKPOINT_6 = "CHECKPOINT 6";
    
    /**
     * Project name; set on the first setUp of this instance and then kept, and tearDown deletes
     * the project it names.
     */
    private String testProject;
    /**
     * Project URI returned by getProject; it feeds every RestMethodObject, every putType call and
     * enableConfigurations, and it is null until setUp has run.
     */
    private String projectUri;
    /**
     * Finds or creates the test project; it is built with this test case as its argument when the
     * instance is constructed.
     */
    private final ProjectTemplateCRUDHelper setupHelper = new ProjectTemplateCRUDHelper(this);
    /**
     * Null until trsFixture() first runs, so scenarios go through that method instead of reading
     * the field.
     */
    private TrsFixture trsFixture;

    @Override
    public void setUp() throws Exception {
        // The repository is created before the project is looked up, since both the project helper
        // and tearDown reach the project through it.
        createRepository();
        // A name that is already set is kept, so a new name is only generated when this instance
        // has none; it is the literal prefix followed by the current millisecond count.
        if ( testProject == null ) {
            testProject = "VersionedResourceShapes-"+System.currentTimeMillis();
        }
    
        // Reuses the project if it already exists, otherwise creates it from the agile template;
        // the URI stored here is what getProject returns to every scenario.
        projectUri = this.setupHelper.getProjectCreateIfNotPresent(testProject, VersionedShapeTest.PROJECT_TEMPLATE_AGILE);
        
        think();
    }

    @Override
    public void tearDown() throws Exception {
        // The base teardown runs first, and then the project named by testProject is looked up in
        // the repository and deleted.
        super.tearDown();
        deleteProject(repository.getProject(testProject));
    }
    
    @Override
    public String getProject() {
        // Overrides the base accessor, so inherited calls made through getProject, such as
        // enableConfigurations(repository, getProject()), act on the URI resolved in setUp.
        return projectUri;
    }
    
    public String getProjectName() {
        // Name counterpart to getProject; doTestTypesCRUDInSecondStream uses it to configure the
        // type helper.
        return testProject;
    }

    /**
     * Tests CRUD operation on link types
     * @throws Exception
     */
    public void testLinkTypeCRUD() throws Exception {
        // The 5 matches the five validateExpectations calls in doTestLinkTypeCRUD, and false
        // selects the branch that expects the replaced version to be deleted at checkpoint 4.
        doTestLinkTypeCRUD(5, getCurrentConfiguration(), false);
    }

    /**
     * Tests CRUD operation on link types in the presence of multiple
     * configurations.
     * @throws Exception
     */
    public void testLinkTypeCRUDCM() throws Exception {
        // Configurations are enabled before getCurrentConfiguration is read, so the scenario
        // receives the configuration in effect after enabling; cmON true makes checkpoint 4 expect
        // unselection of the old version instead of deletion.
        enableConfigurations(repository, getProject());
        
        doTestLinkTypeCRUD(5, getCurrentConfiguration(), true);
    }
    
    /**
     * Tests CRUD operation on datatypes
     * @throws Exception
     */
    public void testDataTypeCRUD() throws Exception {
        // Five checkpoints: the first two create and delete a string type, and the last three
        // create, update and delete an enumeration.
        doTestDataTypeCRUD(5, getCurrentConfiguration(), false);
    }

    /**
     * Tests CRUD operation on datatypes in the presence of multiple configurations.
     * @throws Exception
     */
    public void testDataTypeCRUDCM() throws Exception {
        enableConfigurations(repository, getProject());
        
        // Same five checkpoints as the plain run; only the configuration and the checkpoint 4
        // expectation for the replaced enumeration version differ.
        doTestDataTypeCRUD(5, getCurrentConfiguration(), true);
    }

    /**
     * Tests CRUD operation on attributes
     * @throws Exception
     */
    public void testAttributeCRUD() throws Exception {
        // Six, because the attribute scenario validates the data type and its first attribute at
        // separate checkpoints before repeating the pattern with an enumeration.
        doTestAttributeCRUD(6, getCurrentConfiguration(), false);
    }

    /**
     * Tests CRUD operation on attributes in the presence of multiple configurations.
     * @throws Exception
     */
    public void testAttributeCRUDCM() throws Exception {
        enableConfigurations(repository, getProject());
        
        // Same six checkpoints, with cmON true so the replaced attribute version is expected
        // unselected rather than deleted.
        doTestAttributeCRUD(6, getCurrentConfiguration(), true);
    }
    
    /**
     * Tests CRUD on version types
     * 
     * @throws Exception
     */
    public void testVersionedTypesCRU() throws Exception {
        // No cmON flag is passed: this scenario never creates a child configuration, so each
        // update expects the previous version to be deleted.
        doTestVersionedTypesCRU(5, getCurrentConfiguration());
    }

    /**
     * Tests CRUD on version types in the presence of multiple configurations
     * 
     * @throws Exception
     */
    public void testVersionedTypesCRUCM() throws Exception {
        enableConfigurations(repository, getProject());
        
        // Runs the same scenario with the same expectations as testVersionedTypesCRU; only the
        // configuration in use differs.
        doTestVersionedTypesCRU(5, getCurrentConfiguration());
    }
    
    /**
     * Tests that creating types, then deleting them in a child stream will not
     * make the types appear deleted, only unselected. 
     * 
     * @throws Exception
     */
    public void testTypesDeletedInSecondStream() throws Exception {
        enableConfigurations(repository, getProject());
        // Configurations must be enabled because the scenario makes a child stream; the 2 matches
        // its two validateExpectations calls.
        doCreateTypesAndDeleteInSecondStream(2, getCurrentConfiguration());
    }
    
    /**
     * Tests CRUD on versioned types in the presence of multiple streams
     * 
     * @throws Exception
     */
    public void testTypesCRUDInSecondStream() throws Exception {
        enableConfigurations(repository, getProject());
        
        // Five covers three validateExpectations calls, one rebaseAndValidateExpectations call and
        // the validation after the final deletes.
        doTestTypesCRUDInSecondStream(5, getCurrentConfiguration());
    }
    
    /*---------------------------------------------------------------------------
     * Internal methods
     *---------------------------------------------------------------------------*/
    
    protected TrsFixture trsFixture() {
        // Builds the TrsFixture from getRepository() on the first call and returns that same
        // instance afterwards, so every scenario run by this instance shares it.
        if ( this.trsFixture == null ) {
            synchronized (this) {
                // The null check is repeated inside the block synchronized on this instance, so a
                // caller that waited for the lock returns the fixture built by the first one
                // instead of building another.
                if ( this.trsFixture == null ) {
                    this.trsFixture = new TrsFixture(getRepository());
                }
            }
        }
        return this.trsFixture;
    }
    
    /**
     * Walks a string data type through create and delete, then an enumeration through create,
     * update and delete, validating the TRS after each step. The expectedCheckpoints count should
     * equal the five validateExpectations calls below. cmON changes only what checkpoint 4 expects
     * for the replaced enumeration version.
     */
    private void doTestDataTypeCRUD(int expectedCheckpoints, String testConfiguration, boolean cmON) throws Exception {
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        // The fixture and the helper receive the same configuration, so expectations and server
        // calls refer to one configuration.
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        
        // TypeServiceTest is used here as a helper object rather than run as a test; its
        // configuration and project name are set before any create, get, put or delete call.
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        testHelper.setCurrentProjectName(testProject);

        // CHECKPOINT 1
        TrsTestLog.testStep(this, "Creating first type");
        
        // ======================================
        // == Creating a datatype (text)
        // ======================================
        
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        // The returned URL is the handle for the later deleteType call and also the input from
        // which the expected shape URL is derived.
        String dataTypeURL = testHelper.createPrimitiveType(XSD.xstring, restMO);
        
        // Expectations are keyed on the result of typeVersionToVersionedShape rather than the raw
        // type URL, so every expected value below is built the same way.
        String vDataTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(dataTypeURL);
        
        fixtureTRS20Types.expectCreation(vDataTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_1);
        // Each batch of expectations is validated before the next server change, so events from
        // one step cannot be confused with events from the next.
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // CHECKPOINT 2
        testHelper.deleteType(dataTypeURL, testConfiguration);
        // The type exists only in this configuration at this point, so its single version is
        // expected as a real delete.
        fixtureTRS20Types.expectDelete(vDataTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_2);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // CHECKPOINT 3
        TrsTestLog.testStep(this, "Creating second type");
        
        // ======================================
        // == Creating a datatype with enumeration
        // ======================================
        String enumTypeURL = testHelper.createEnumType(XSD.xstring, restMO);
        // The enumeration's model is fetched right after creation and is edited only at checkpoint
        // 4, after the child configuration exists.
        Model enumModel = testHelper.getType(enumTypeURL);
        
        String vEnumTypeVersion1_url2 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeURL);
        
        fixtureTRS20Types.expectCreation(vEnumTypeVersion1_url2);
        
        TrsTestLog.testStep(this, CHECKPOINT_3);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_3);
        
        // CHECKPOINT 4
        createChildConfiguration(repository, testConfiguration, "Isolated Baseline "+System.currentTimeMillis(), true);
        
        // now lets update the shape
        Resource enumTypeResource = enumModel.getResource(enumTypeURL);
        // try removing the title
        enumTypeResource.removeAll(DCTerms.title);
        
        // re-added title
        enumTypeResource.addProperty(DCTerms.title, "Renamed data type");
        
        // The removeAll before addProperty leaves exactly one title in the model being sent;
        // putType returns the URL of the new version, which is distinct from enumTypeURL.
        String enumTypeVersion2 = testHelper.putType(enumTypeURL, enumModel, projectUri, testConfiguration);
        
        String vEnumTypeVersion2_url3 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeVersion2);
        
        // The new version's shape is expected as a creation whatever cmON is; only the outcome for
        // version 1 depends on cmON.
        fixtureTRS20Types.expectCreation(vEnumTypeVersion2_url3);
        if ( cmON ) {
            // in the presence of configs, what was deleted from one changeset side
            // is still used in the other, so it does not really represent a delete
            // operation on the shared server's trs
            fixtureTRS20Types.expectUnselectionOnly(vEnumTypeVersion1_url2);
        } else {
            // With configurations off, nothing else refers to version 1 once version 2 replaces
            // it, so version 1 is expected deleted.
            fixtureTRS20Types.expectDelete(vEnumTypeVersion1_url2);
        }
        
        TrsTestLog.testStep(this, CHECKPOINT_4);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_4);
        
        // CHECKPOINT 5
        testHelper.deleteType(enumTypeURL, testConfiguration);
        // The delete uses the URL obtained at creation, yet only version 2's shape is expected
        // deleted here, because version 1 was already accounted for at checkpoint 4.
        fixtureTRS20Types.expectDelete(vEnumTypeVersion2_url3);
        
        TrsTestLog.testStep(this, CHECKPOINT_5);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_5);
        
        // Called once after the last checkpoint, so it runs after every expectation above has been
        // registered and validated.
        fixtureTRS20Types.assertCompletness();
    }
    
    /**
     * Same five-checkpoint flow as doTestDataTypeCRUD, but with link types: create and delete one,
     * create a second, edit it after a child configuration is made, then delete it.
     */
    private void doTestLinkTypeCRUD(int expectedCheckpoints, String testConfiguration, boolean cmON) throws Exception {
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        testHelper.setCurrentProjectName(testProject);

        // CHECKPOINT 1
        TrsTestLog.testStep(this, "Creating first link type");
        
        // ======================================
        // == Creating a linktype
        // ======================================
        
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        
        // A link type needs no base data type, so only the RestMethodObject is passed.
        String linkTypeURL = testHelper.createLinkType(restMO);
        
        String vLinkTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeURL);
        
        fixtureTRS20Types.expectCreation(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_1);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // CHECKPOINT 2
        testHelper.deleteType(linkTypeURL, testConfiguration);
        // The only version of the first link type is expected deleted.
        fixtureTRS20Types.expectDelete(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_2);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // CHECKPOINT 3
        TrsTestLog.testStep(this, "Creating second link type");
        
        // ======================================
        // == Creating a link type
        // ======================================
        linkTypeURL = testHelper.createLinkType(restMO);
        
        // linkTypeURL now refers to the second link type; the first one's URL is not needed after
        // its delete.
        String vLinkTypeVersion1_url2 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeURL);
        
        fixtureTRS20Types.expectCreation(vLinkTypeVersion1_url2);
        
        TrsTestLog.testStep(this, CHECKPOINT_3);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_3);
        
        // CHECKPOINT 4
        createChildConfiguration(repository, testConfiguration, "Isolated Baseline "+System.currentTimeMillis(), true);
        
        // now lets update the shape
        Model linkTypeModel = testHelper.getType(linkTypeURL);
        // Unlike the data type scenario, this model is fetched after the child configuration is
        // created, immediately before the edit.
        Resource linkTypeResource = linkTypeModel.getResource(linkTypeURL);
        // try removing the title
        linkTypeResource.removeAll(DCTerms.title);
        
        // re-added title
        linkTypeResource.addProperty(DCTerms.title, "Renamed link type");
        
        // Same single-title edit as in the data type scenario; the returned URL identifies version
        // 2.
        String linkTypeVersion2 = testHelper.putType(linkTypeURL, linkTypeModel, projectUri, testConfiguration);
        
        String vLinkTypeVersion2_url3 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeVersion2);
        
        // Version 2 is expected as a creation in both modes; only the outcome for version 1 is
        // chosen by cmON below.
        fixtureTRS20Types.expectCreation(vLinkTypeVersion2_url3);
        if ( cmON ) {
            // in the presence of configs, what was deleted from one changeset side
            // is still used in the other, so it does not really represent a delete
            // operation on the shared server's trs
            fixtureTRS20Types.expectUnselectionOnly(vLinkTypeVersion1_url2);
        } else {
            // Without configurations, version 1 is expected to be deleted when version 2 replaces
            // it.
            fixtureTRS20Types.expectDelete(vLinkTypeVersion1_url2);
        }
        
        TrsTestLog.testStep(this, CHECKPOINT_4);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_4);
        
        // CHECKPOINT 5
        testHelper.deleteType(linkTypeURL, testConfiguration);
        // Only the latest version is expected deleted, since version 1 was handled at checkpoint
        // 4.
        fixtureTRS20Types.expectDelete(vLinkTypeVersion2_url3);
        
        TrsTestLog.testStep(this, CHECKPOINT_5);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_5);
        
        fixtureTRS20Types.assertCompletness();
    }
    
    private void doTestAttributeCRUD(int expectedCheckpoints, String testConfiguration, boolean cmON) throws Exception {
        // Six checkpoints: a string type, an attribute on it that is then deleted, an enumeration
        // with an attribute on it, an edit of that attribute after a child configuration is made,
        // and the attribute's delete. The data type and the enumeration are never deleted, so no
        // delete is expected for them.
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        testHelper.setCurrentProjectName(testProject);

        // CHECKPOINT 1
        TrsTestLog.testStep(this, "Creating first type");
        
        // ======================================
        // == Creating a datatype (text)
        // ======================================
        
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        String dataTypeURL = testHelper.createPrimitiveType(XSD.xstring, restMO);
        
        String vDataTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(dataTypeURL);
        
        fixtureTRS20Types.expectCreation(vDataTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_1);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // CHECKPOINT 2
        TrsTestLog.testStep(this, "Creating first attribute");
        
        // The attribute is created on the string type from checkpoint 1, so that type must already
        // exist.
        String attributeDefinitionURL = testHelper.createAttributeDefinition(dataTypeURL, restMO);
        
        String vAttributeVersion1_url2 = TrsCommonHelper.typeVersionToVersionedShape(attributeDefinitionURL);
        
        fixtureTRS20Types.expectCreation(vAttributeVersion1_url2);
        
        TrsTestLog.testStep(this, CHECKPOINT_2);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // CHECKPOINT 3
        testHelper.deleteType(attributeDefinitionURL, testConfiguration);
        
        // Deleting the attribute leaves its data type in place, so only the attribute's shape is
        // expected deleted.
        fixtureTRS20Types.expectDelete(vAttributeVersion1_url2);
        
        TrsTestLog.testStep(this, CHECKPOINT_3);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_3);

        // CHECKPOINT 4
        TrsTestLog.testStep(this, "Creating enum type");
        
        // ======================================
        // == Creating enum type
        // ======================================
        // first lets create the enum datatype
        String enumTypeURL = testHelper.createEnumType(XSD.xstring, restMO);
        
        String vEnumTypeVersion1_url3 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeURL);
        
        // The enumeration's creation is registered now but validated together with its attribute
        // at checkpoint 4.
        fixtureTRS20Types.expectCreation(vEnumTypeVersion1_url3);

        TrsTestLog.testStep(this, "Creating enum attribute");
        
        // now lets create an enum attribute
        String attributeDefinition2URL = testHelper.createAttributeDefinition(enumTypeURL, restMO);
        
        // The attribute's model is fetched right after creation and edited at checkpoint 5.
        Model attributeModel = testHelper.getType(attributeDefinition2URL);
        
        String vAttribute2Version1_url4 = TrsCommonHelper.typeVersionToVersionedShape(attributeDefinition2URL);
        // At checkpoint 4 the fixture holds two creations, the enumeration and this attribute.
        fixtureTRS20Types.expectCreation(vAttribute2Version1_url4);
        
        TrsTestLog.testStep(this, CHECKPOINT_4);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_4);
        
        // CHECKPOINT 5
        createChildConfiguration(repository, testConfiguration, "Isolated Baseline "+System.currentTimeMillis(), true);
        
        // now lets update the shape
        Resource attributeResource = attributeModel.getResource(attributeDefinition2URL);
        // try removing the title
        attributeResource.removeAll(DCTerms.title);
        
        // re-added title
        attributeResource.addProperty(DCTerms.title, "Renamed Attribute");
        
        // Only the attribute is updated; the enumeration keeps its single version, so no
        // expectation is added for it.
        String attributeVersion2 = testHelper.putType(attributeDefinition2URL, attributeModel, projectUri, testConfiguration);
        
        String vAttributeVersion2_url5 = TrsCommonHelper.typeVersionToVersionedShape(attributeVersion2);
        
        // The new attribute version is expected as a creation in both modes.
        fixtureTRS20Types.expectCreation(vAttributeVersion2_url5);
        if ( cmON ) {
            // in the presence of configs, what was deleted from one changeset side
            // is still used in the other, so it does not really represent a delete
            // operation on the shared server's trs
            fixtureTRS20Types.expectUnselectionOnly(vAttribute2Version1_url4);
        } else {
            // With configurations off, the replaced attribute version is expected deleted.
            fixtureTRS20Types.expectDelete(vAttribute2Version1_url4);
        }
        
        TrsTestLog.testStep(this, CHECKPOINT_5);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_5);
        
        // CHECKPOINT 6
        testHelper.deleteType(attributeDefinition2URL, testConfiguration);
        
        // Only version 2 of the attribute is expected deleted at checkpoint 6.
        fixtureTRS20Types.expectDelete(vAttributeVersion2_url5);
        
        TrsTestLog.testStep(this, CHECKPOINT_6);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_6);
        
        // Runs after the sixth and last validation.
        fixtureTRS20Types.assertCompletness();
    }
    
    /**
     * Creates and updates, without deleting, a link type, an enumeration and an attribute on it,
     * with no child configuration, and then checks the base after a rebase. Because the method
     * takes no cmON flag and makes no child configuration, every update expects the old version
     * deleted in both the plain and the configuration-enabled runs.
     */
    private void doTestVersionedTypesCRU(int expectedCheckpoints, String testConfiguration) throws Exception {
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        testHelper.setCurrentProjectName(testProject);

        // CHECKPOINT 1
        TrsTestLog.testStep(this, "Creating first link type");
        
        // ======================================
        // == Creating a link type
        // ======================================
        
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        String linkTypeURL = testHelper.createLinkType(restMO);
        
        String vLinkTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeURL);
        // Checkpoint 1 holds just this one creation.
        fixtureTRS20Types.expectCreation(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_1);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // ======================================
        // == Updating linktype
        // ======================================
        
        // CHECKPOINT 2
        Model linkTypeModel = testHelper.getType(linkTypeURL);
        // now lets update the shape
        Resource linkTypeResource = linkTypeModel.getResource(linkTypeURL);
        // try removing the title
        linkTypeResource.removeAll(DCTerms.title);
        
        // re-added title
        linkTypeResource.addProperty(DCTerms.title, "Renamed link type");
        
        // The update happens in the same configuration that holds version 1 and no child
        // configuration exists, so replacing version 1 is expected as a delete.
        String linkTypeVersion2 = testHelper.putType(linkTypeURL, linkTypeModel, projectUri, testConfiguration);
        
        String vLinkTypeVersion2_url2 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeVersion2);
        fixtureTRS20Types.expectCreation(vLinkTypeVersion2_url2);
        // Checkpoint 2 pairs the creation of version 2 with the delete of version 1.
        fixtureTRS20Types.expectDelete(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_2);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // CHECKPOINT 3
        TrsTestLog.testStep(this, "Creating enum type");
        // ======================================
        // == Creating enum type
        // ======================================
        // first lets create a datatype
        String enumTypeURL = testHelper.createEnumType(XSD.xstring, restMO);
        
        // The enumeration model is fetched before the attribute is created on it, and is edited at
        // checkpoint 4.
        Model enumModel = testHelper.getType(enumTypeURL);
        
        String vEnumTypeVersion1_url3 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeURL);
        fixtureTRS20Types.expectCreation(vEnumTypeVersion1_url3);

        TrsTestLog.testStep(this, "Creating enum attribute");
        
        // now lets create an enum attribute
        String attributeDefinition2URL = testHelper.createAttributeDefinition(enumTypeURL, restMO);
        
        Model attributeModel = testHelper.getType(attributeDefinition2URL);
        
        String vAttribute2Version1_url4 = TrsCommonHelper.typeVersionToVersionedShape(attributeDefinition2URL);
        // Checkpoint 3 expects two creations, the enumeration and its attribute.
        fixtureTRS20Types.expectCreation(vAttribute2Version1_url4);
        
        TrsTestLog.testStep(this, CHECKPOINT_3);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_3);
        
        // CHECKPOINT 4
        // now lets update the shape
        Resource enumTypeResource = enumModel.getResource(enumTypeURL);
        // try removing the title
        enumTypeResource.removeAll(DCTerms.title);
        
        // re-added title
        enumTypeResource.addProperty(DCTerms.title, "Renamed data type");
        
        // The enumeration is updated while the attribute created on it still exists; the attribute
        // gets its own update below.
        String enumTypeVersion2 = testHelper.putType(enumTypeURL, enumModel, projectUri, testConfiguration);
        
        String vEnumTypeVersion2_url6 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeVersion2);
        fixtureTRS20Types.expectCreation(vEnumTypeVersion2_url6);
        // Each update adds one creation and one delete, so checkpoint 4 expects two of each.
        fixtureTRS20Types.expectDelete(vEnumTypeVersion1_url3);
        
        // now lets update the attribute
        Resource attributeResource = attributeModel.getResource(attributeDefinition2URL);
        // try removing the title
        attributeResource.removeAll(DCTerms.title);
        
        // re-added title
        attributeResource.addProperty(DCTerms.title, "Renamed Attribute");
        
        // The attribute model was fetched at checkpoint 3, so this edit starts from version 1 of
        // the attribute.
        String attributeVersion2 = testHelper.putType(attributeDefinition2URL, attributeModel, projectUri, testConfiguration);
        
        String vAttributeVersion2_url5 = TrsCommonHelper.typeVersionToVersionedShape(attributeVersion2);
        fixtureTRS20Types.expectCreation(vAttributeVersion2_url5);
        fixtureTRS20Types.expectDelete(vAttribute2Version1_url4);
        
        TrsTestLog.testStep(this, CHECKPOINT_4);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_4);

        // CHECKPOINT 5
        fixtureTRS20Types.expectInBase(vEnumTypeVersion2_url6, vAttributeVersion2_url5, vLinkTypeVersion2_url2);
        // None of the three version 1 shapes is expected in the base, since each was replaced in
        // this configuration.
        fixtureTRS20Types.expectMissingFromBase(vAttribute2Version1_url4, vEnumTypeVersion1_url3, vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this, CHECKPOINT_5);
        // This rebase validation stands in for a fifth validateExpectations call and is the fifth
        // checkpoint counted in expectedCheckpoints.
        fixtureTRS20Types.rebaseAndValidateExpectations();
        
        // Completes after the rebase check; there are no deletes in this scenario.
        fixtureTRS20Types.assertCompletness();
    }
    
    /**
     * Creates three types in the current configuration, makes a child stream, and deletes all
     * three there. Two checkpoints: the three creations, then the deletes, which are expected only
     * as unselections because the parent configuration still holds each type.
     */
    private void doCreateTypesAndDeleteInSecondStream(int expectedCheckpoints, String testConfiguration) throws Exception {
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        testHelper.setCurrentProjectName(testProject);

        TrsTestLog.testStep(this, "Creating the link type");
        
        // ======================================
        // == Creating a link type
        // ======================================
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        // The link type, the enumeration and the attribute are all created in the parent
        // configuration before any child exists.
        String linkTypeURL = testHelper.createLinkType(restMO);
        
        String vLinkTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeURL);
        fixtureTRS20Types.expectCreation(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this,  "Creating enum type");
        
        // ======================================
        // == Creating a enum type
        // ======================================
        String enumTypeURL = testHelper.createEnumType(XSD.xstring, restMO);
        
        String vEnumTypeVersion1_url2 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeURL);
        
        // Creation is registered here, but nothing is validated until all three types exist.
        fixtureTRS20Types.expectCreation(vEnumTypeVersion1_url2);

        TrsTestLog.testStep(this,  "Creating enum attribute");

        // ======================================
        // == Creating enum attribute
        // ======================================
        // now lets create an enum attribute
        String attributeDefinitionURL = testHelper.createAttributeDefinition(enumTypeURL, restMO);
        
        String vAttributeVersion1_url3 = TrsCommonHelper.typeVersionToVersionedShape(attributeDefinitionURL);
        // Checkpoint 1 therefore checks three creations together.
        fixtureTRS20Types.expectCreation(vAttributeVersion1_url3);
        
        TrsTestLog.testStep(this,  CHECKPOINT_1);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // ======================================
        // == Creating second stream here
        // ======================================
        
        TrsTestLog.testStep(this,  "Creating second stream");
       
        // Unlike the isolated-baseline calls elsewhere, this createChildConfiguration call passes
        // no fourth argument, and its returned URI becomes the working configuration.
        String secondStreamURI = createChildConfiguration(repository, testConfiguration, "Secondary Stream");
        // The test case, the fixture and the helper are each switched to the child stream; leaving
        // one on the parent would split server calls and expectations across two configurations.
        setCurrentConfiguration(secondStreamURI);
        fixtureTRS20Types.setCurrentConfiguration(secondStreamURI);
        testHelper.setCurrentConfiguration(secondStreamURI);
        
        // ======================================
        // == Deleting in second stream
        // ======================================
        
        TrsTestLog.testStep(this,  "Deleting the types");
        
        // Each delete names the child stream explicitly; the order is link type, attribute, then
        // the enumeration the attribute was created on.
        testHelper.deleteType(linkTypeURL, secondStreamURI);
        testHelper.deleteType(attributeDefinitionURL, secondStreamURI);
        testHelper.deleteType(enumTypeURL, secondStreamURI);
        
        // ======================================
        // == Validating deletion's effect
        // ======================================
        
        fixtureTRS20Types.expectUnselectionOnly(vLinkTypeVersion1_url1);
        // Each version 1 shape is expected unselected rather than deleted, since the parent stream
        // still holds it.
        fixtureTRS20Types.expectUnselectionOnly(vEnumTypeVersion1_url2);
        fixtureTRS20Types.expectUnselectionOnly(vAttributeVersion1_url3);
        
        TrsTestLog.testStep(this,  CHECKPOINT_2);
        // Validates all three unselections at once as checkpoint 2.
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // Runs after the second and last validation.
        fixtureTRS20Types.assertCompletness();
    }
    
    private void doTestTypesCRUDInSecondStream(int expectedCheckpoints, String testConfiguration) throws Exception {
        // Creates three types in the parent, switches to a child stream, updates each type twice
        // there, checks the base after a rebase, and deletes all three in the child. Its five
        // checkpoints cover the creations, the first updates, the second updates, the rebase check
        // and the deletes.
        TRS20BindingsFixture fixtureTRS20Types = new TRS20BindingsFixture(this, trsFixture(), expectedCheckpoints);
        fixtureTRS20Types.setCurrentConfiguration(testConfiguration);
        
        TypeServiceTest testHelper = new TypeServiceTest();
        testHelper.setCurrentConfiguration(testConfiguration);
        // getProjectName() returns the same testProject field that the other scenarios read
        // directly.
        testHelper.setCurrentProjectName(getProjectName());

        TrsTestLog.testStep(this, "Creating the link type");
        
        // ======================================
        // == Creating a link type
        // ======================================
        RestMethodObject restMO = new RestMethodObject(testConfiguration, getProject());
        String linkTypeURL = testHelper.createLinkType(restMO);
        String vLinkTypeVersion1_url1 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeURL);
        // All three creations are made in the parent configuration and validated together at
        // checkpoint 1.
        fixtureTRS20Types.expectCreation(vLinkTypeVersion1_url1);
        
        TrsTestLog.testStep(this,  "Creating enum type");
        
        // ======================================
        // == Creating a enum type
        // ======================================
        String enumTypeURL = testHelper.createEnumType(XSD.xstring, restMO);
        String vEnumTypeVersion1_url2 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeURL);
        fixtureTRS20Types.expectCreation(vEnumTypeVersion1_url2);

        TrsTestLog.testStep(this,  "Creating enum attribute");

        // ======================================
        // == Creating enum attribute
        // ======================================
        // now lets create an enum attribute
        String attributeDefinitionURL = testHelper.createAttributeDefinition(enumTypeURL, restMO);
        String vAttributeVersion1_url3 = TrsCommonHelper.typeVersionToVersionedShape(attributeDefinitionURL);
        fixtureTRS20Types.expectCreation(vAttributeVersion1_url3);
        
        TrsTestLog.testStep(this,  CHECKPOINT_1);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_1);
        
        // ======================================
        // == Creating second stream here
        // ======================================
        
        TrsTestLog.testStep(this,  "Creating second stream");
       
        // The returned child stream URI is passed explicitly to every putType and deleteType call
        // below.
        String streamTwoURI = createChildConfiguration(repository, testConfiguration, "Secondary Stream");
        // The test case, the fixture and the helper are all switched together, so later server
        // calls and expectations agree on the child stream.
        setCurrentConfiguration(streamTwoURI);
        fixtureTRS20Types.setCurrentConfiguration(streamTwoURI);
        testHelper.setCurrentConfiguration(streamTwoURI);
        
        // ======================================
        // == doing first update of types
        // ======================================
        
        // now lets update the shape
        Model linkTypeModel = testHelper.getType(linkTypeURL);
        Resource linkTypeResource = linkTypeModel.getResource(linkTypeURL);
        // try removing the title
        linkTypeResource.removeAll(DCTerms.title);
        
        // re-added title
        linkTypeResource.addProperty(DCTerms.title, "Renamed link type");
        
        // First update in the child stream; the returned URL names version 2 of the link type,
        // which exists only in the child.
        String linkTypeVersion2 = testHelper.putType(linkTypeURL, linkTypeModel, getProject(), streamTwoURI);
        String vLinkTypeVersion2_url4 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeVersion2);
        fixtureTRS20Types.expectCreation(vLinkTypeVersion2_url4);
        
        // ==========================================================
        // == doing first update to the enum
        // ==========================================================
        
        // now lets update the shape
        Model enumModel = testHelper.getType(enumTypeURL);
        Resource enumTypeResource = enumModel.getResource(enumTypeURL);
        enumTypeResource.removeAll(DCTerms.title);
        enumTypeResource.addProperty(DCTerms.title, "Renamed data type");
        
        String enumTypeVersion2 = testHelper.putType(enumTypeURL, enumModel, getProject(), streamTwoURI);
        String vEnumTypeVersion2_url5 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeVersion2);
        // Version 2 of the enumeration is expected as a creation, like the link type above.
        fixtureTRS20Types.expectCreation(vEnumTypeVersion2_url5);
        
        // ==========================================================
        // == doing first update to the attribute
        // ==========================================================
        
        Model attributeModel = testHelper.getType(attributeDefinitionURL);
        Resource attributeResource = attributeModel.getResource(attributeDefinitionURL);
        attributeResource.removeAll(DCTerms.title);
        attributeResource.addProperty(DCTerms.title, "Renamed Attribute");
        
        String attributeVersion2 = testHelper.putType(attributeDefinitionURL, attributeModel, getProject(), streamTwoURI);
        String vAttributeVersion2_url6 = TrsCommonHelper.typeVersionToVersionedShape(attributeVersion2);
        // Version 2 of the attribute completes the three creations checked at checkpoint 2.
        fixtureTRS20Types.expectCreation(vAttributeVersion2_url6);
        
        // Version 1 of each type is expected only unselected, because the parent stream still
        // holds it after the child's update.
        fixtureTRS20Types.expectUnselectionOnly(vLinkTypeVersion1_url1);
        fixtureTRS20Types.expectUnselectionOnly(vEnumTypeVersion1_url2);
        fixtureTRS20Types.expectUnselectionOnly(vAttributeVersion1_url3);
        
        TrsTestLog.testStep(this,  CHECKPOINT_2);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_2);
        
        // ==========================================================
        // == doing second update to the link type
        // ==========================================================
        
        // now lets update the shape
        linkTypeResource.removeAll(DCTerms.title);
        // re-added title
        linkTypeResource.addProperty(DCTerms.title, "Renamed again link type");
        
        // The second update reuses the model and resource from the first update rather than
        // fetching again; removeAll clears the previous new title, so only the latest one is sent.
        String linkTypeVersion3 = testHelper.putType(linkTypeURL, linkTypeModel, getProject(), streamTwoURI);
        String vLinkTypeVersion3_url7 = TrsCommonHelper.typeVersionToVersionedShape(linkTypeVersion3);
        fixtureTRS20Types.expectCreation(vLinkTypeVersion3_url7);
        // Version 2 exists only in the child stream, so replacing it is expected as a real delete,
        // unlike version 1 above.
        fixtureTRS20Types.expectDelete(vLinkTypeVersion2_url4);
        
        // ==========================================================
        // == doing second update to the enum
        // ==========================================================

        // now lets update the shape
        enumTypeResource.removeAll(DCTerms.title);
        enumTypeResource.addProperty(DCTerms.title, "Renamed again data type");
        
        String enumTypeVersion3 = testHelper.putType(enumTypeURL, enumModel, getProject(), streamTwoURI);
        String vEnumTypeVersion3_url8 = TrsCommonHelper.typeVersionToVersionedShape(enumTypeVersion3);
        fixtureTRS20Types.expectCreation(vEnumTypeVersion3_url8);
        
        // Same rule as the link type: the child-only version 2 of the enumeration is expected
        // deleted.
        fixtureTRS20Types.expectDelete(vEnumTypeVersion2_url5);
        
        // ==========================================================
        // == doing second update to the attribute
        // ==========================================================
        
        // now lets update the attribute
        attributeResource.removeAll(DCTerms.title);
        attributeResource.addProperty(DCTerms.title, "Renamed again Attribute");
        
        String attributeVersion3 = testHelper.putType(attributeDefinitionURL, attributeModel, getProject(), streamTwoURI);
        String vAttributeVersion3_url9 = TrsCommonHelper.typeVersionToVersionedShape(attributeVersion3);
        fixtureTRS20Types.expectCreation(vAttributeVersion3_url9);
        // The attribute follows the same pattern, so checkpoint 3 expects three creations and
        // three deletes.
        fixtureTRS20Types.expectDelete(vAttributeVersion2_url6);
        
        TrsTestLog.testStep(this,  CHECKPOINT_3);
        fixtureTRS20Types.validateExpectations(CHECKPOINT_3);
        
        // ==========================================================
        // == rebasing and checking the base contents
        // ==========================================================
        
        fixtureTRS20Types.expectInBase(vLinkTypeVersion1_url1, vEnumTypeVersion1_url2, vAttributeVersion1_url3, vLinkTypeVersion3_url7, vEnumTypeVersion3_url8, vAttributeVersion3_url9);
        // Version 2 of each type is expected missing, because it was replaced within the child
        // stream.
        fixtureTRS20Types.expectMissingFromBase(vLinkTypeVersion2_url4, vEnumTypeVersion2_url5, vAttributeVersion2_url6);
        
        TrsTestLog.testStep(this,  CHECKPOINT_4);
        // The rebase validation is checkpoint 4.
        fixtureTRS20Types.rebaseAndValidateExpectations();
        
        // ======================================
        // == Deleting in second stream
        // ======================================
        
        TrsTestLog.testStep(this,  "Deleting the types");
        
        // Deletes are issued against the child stream with the URLs from creation, in the order
        // link type, attribute, enumeration.
        testHelper.deleteType(linkTypeURL, streamTwoURI);
        testHelper.deleteType(attributeDefinitionURL, streamTwoURI);
        testHelper.deleteType(enumTypeURL, streamTwoURI);
        
        // ======================================
        // == Validating deletion's effect
        // ======================================
        
        fixtureTRS20Types.expectDelete(vLinkTypeVersion3_url7);
        // Only the version 3 shapes are expected deleted here, and nothing is registered for
        // version 1, in contrast with doCreateTypesAndDeleteInSecondStream, where deleting in the
        // child expected unselection.
        fixtureTRS20Types.expectDelete(vAttributeVersion3_url9);
        fixtureTRS20Types.expectDelete(vEnumTypeVersion3_url8);
        
        TrsTestLog.testStep(this,  CHECKPOINT_5);
        // Checkpoint 5 is the fifth and last validation, matching the 5 passed in by the calling
        // test.
        fixtureTRS20Types.validateExpectations(CHECKPOINT_5);
        
        // Runs after the final deletes have been validated.
        fixtureTRS20Types.assertCompletness();
    }
}
