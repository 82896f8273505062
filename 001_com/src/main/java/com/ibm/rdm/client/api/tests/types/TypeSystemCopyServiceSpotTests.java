/*
 * Exercises a server-side copy of a project's type system into another project, or into a second
 * component of the same project, over REST, and checks what the target holds after each copy.
 * setUp builds a source and a target context, one type fixture for each side, and a copy URL plus
 * a header map naming the target configuration. Each test edits types in the source (and sometimes
 * in the target), calls performCopy with that URL and map, and then re-reads the target to
 * compare. Copied types are found by title through findTypeURIByName. Many tests repeat
 * edit-then-copy rounds to check that later copies update, replace or remove what earlier copies
 * wrote. The current configuration and the inherited typeFixture are shared state that tests
 * switch between the two sides before making calls.
 */
package com.ibm.rdm.client.api.tests.types;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.IWorkflowFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.ProjectTemplateFixture;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.WorkflowFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkConstraints;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateApplicant;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.PreferredArtifactTypes;
import com.ibm.rdm.fronting.server.common.types.PreferredModuleContent;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spot tests for copying of type system from one project to another
 * 
 */
public class TypeSystemCopyServiceSpotTests extends TypeServiceTestBase {

    /**
     * Expectation of a 201 status; used here only when a new link type is created through a
     * fixture.
     */
    private static StatusCodeExpectation EXPECT_CREATED = new StatusCodeExpectation(201);
    /**
     * Expectation of a 200 status, passed to most fixture reads and updates in this class; being
     * static, the one instance is shared by every test.
     */
    private static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(200);
    /**
     * Source side, taken in setUp from getProject and getCurrentConfiguration after super.setUp()
     * has run, so these fields hold whatever project and configuration the base setup established.
     */
    String sourceProjectUrl;
    String sourceProjectConfig;

    /**
     * Target side: either a second component of the source's project area or a separate secondary
     * project, depending on useComponentsInSameProject. The anonymous base from testForTarget
     * reads these two fields at call time, so they must be set before targetTypeFixture is used.
     */
    String targetProjectUrl;
    String targetProjectConfig;
    /**
     * One fixture per side; tests read and edit source types through the first and look up copied
     * types through the second.
     */
    ITypeFixture sourceTypeFixture;
    ITypeFixture targetTypeFixture;
    /**
     * Copy endpoint with both project URLs as query parameters; built once per test in setUp and
     * passed unchanged to every performCopy call.
     */
    String typeSystemCopyUrl;
    /**
     * Headers sent with each copy; the map holds a single entry, the target configuration under
     * vvc.configuration.
     */
    Map<String, String> typeSystemCopyRequestHeaderAttributes;
    //If you want to copy from one component to another within the same project, change this value to true
    boolean useComponentsInSameProject = false; 

    /**
     * setCurrentProjectName(null) runs before super.setUp(), and the source values are read only
     * afterwards, so the ordering of these first lines matters.
     */
    @Override
    public void setUp() throws Exception {
        setCurrentProjectName(null);
        
        super.setUp();
        // The project chosen by the base setup becomes the source of every copy.
        sourceProjectUrl = getProject();
        sourceProjectConfig = getCurrentConfiguration();
        
        // Same-project mode: configurations are enabled on the project, and a second component is
        // created under a name made unique by the current time.
        if (useComponentsInSameProject) {
            enableConfigurations(getProject());
            ComponentProjectsFixture cpf = new ComponentProjectsFixture(this);
            String componentName = this.getClass().getName() + " - second Component" + System.currentTimeMillis();
            String secondComponent = cpf.createComponentInProjectAndReturnLocation(getProject(),
                    componentName);
            // The target component URI is rebuilt from the project area URI and the new
            // component's location, so it lives beside the source component.
            String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(getProject());
            targetProjectUrl = ComponentProjectUris.componentProjectUriFromJtsProjectArea(jtsProjectUri, secondComponent);
            // The helper used here expects the new component to have exactly one configuration and
            // returns it.
            targetProjectConfig = cpf.getAConfigurationForComponent_assumesOnlyOne(targetProjectUrl);
        } else {
            // Default mode: a separate project is created and its default configuration becomes
            // the target configuration.
            Project targetProject = createSecondaryProject();
            targetProjectUrl = targetProject.getUrl();
            targetProjectConfig = getDefaultConfiguration(targetProjectUrl);
        }

        // The source fixture is bound to this test and the source URL; the target fixture is bound
        // to the anonymous base from testForTarget, so its project and configuration come from the
        // target fields.
        sourceTypeFixture = new TypeFixture(this, sourceProjectUrl);
        targetTypeFixture = new TypeFixture(testForTarget());
        // Example: with source URL S and target URL T the request goes to the link-type copy URL
        // followed by ?sourceProject=S&targetProject=T.
        typeSystemCopyUrl = repository.getLinkTypeCopyUrl() + "?sourceProject=" + sourceProjectUrl
                + "&targetProject=" + targetProjectUrl;
        // A fresh map per test; the target configuration in this header tells the copy which
        // configuration to write into.
        typeSystemCopyRequestHeaderAttributes = new HashMap<String, String>();
        typeSystemCopyRequestHeaderAttributes.put("vvc.configuration", targetProjectConfig);
    }

    /**
     * Each template test passes one template name to copyTypesFromGivenTemplate. Success means the
     * template applied and the copy completed; no target content is compared in these tests.
     */
    public void testCopyTypesFromJKETemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.JKEClassic.getTemplateName());
    }
    
    /**
     * Same pattern as the test above, with another template name; the eight template tests differ
     * only in the name passed.
     */
    public void testCopyTypesFromAMRTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.AMR.getTemplateName());
    }
    
    public void testCopyTypesFromAgileTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.AgileTemplate.getTemplateName());
    }
    
    public void testCopyTypesFromReqsForTestersTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.RequirementsTemplateForTesters.getTemplateName());
    }
    
    public void testCopyTypesFromSAFeAgileTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.SAFeAgileTemplate.getTemplateName());
    }
    
    public void testCopyTypesFromSystemsTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.SystemsTemplate.getTemplateName());
    }
    
    public void testCopyTypesFromTraditionalTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.TraditionalRequirements.getTemplateName());
    }
    
    public void testCopyTypesFromUseCaseTemplate() throws Exception {
    	copyTypesFromGivenTemplate(ProjectTemplateUtil.ProjectTemplates.UseCaseRequirements.getTemplateName());
    }
    
    /**
     * Applies the given project template to the source project and copies its types to the target project
     * 
     * @throws Exception
     */
    private void copyTypesFromGivenTemplate(String templateName) throws Exception {
        System.out.println("Source project " + sourceProjectUrl);
        System.out.println("Source project config " + sourceProjectConfig);
        // Template application and copy both run with the source configuration current; the
        // printed lines only show which project and configuration were used.
        setCurrentConfiguration(sourceProjectConfig);

        // The applicant wraps the source project; its XML is the body posted to the template
        // resource found by name. A null template means no template of that name was found, and
        // the test stops at the assertNotNull.
        ProjectTemplateApplicant applicant = new ProjectTemplateApplicant(sourceProjectUrl);
        String projectStarterTemplate = ProjectTemplateFixture.queryForProjectTemplate(templateName);
        assertNotNull(projectStarterTemplate);

        // The request object carries the source project's default configuration and the source
        // project as resource context.
        RestMethodObject restMethodObject = new RestMethodObject(getDefaultConfiguration(repository, sourceProjectUrl));
        restMethodObject.setResourceContext(sourceProjectUrl);

        // bytes.length is sent as the content length, so the length is counted in UTF-8 bytes
        // after encoding rather than in characters.
        byte[] bytes = applicant.getXmlString().getBytes(CharSet.Utf8.toString());
        String statusLocation = ResourceServiceClient
                .createResource(projectStarterTemplate, new ByteArrayInputStream(bytes), bytes.length,
                        HttpContentTypes.RdfXml.getMimeType(), null, repository, restMethodObject);

        // Template application is asynchronous: the server answers 202 with a status location, and
        // that location is polled until the task tracker reports completion.
        assertNotNull(statusLocation);
        assertEquals(202, restMethodObject.getResponseCode());

        ProjectTemplateFixture projectTemplateFixture = new ProjectTemplateFixture(null, this);
        projectTemplateFixture.waitUntilTaskTrackerComplete(statusLocation);

        // The copy starts only after the template has fully applied, so it sees every type the
        // template created.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    }
    
    /**
     * Creates a one-item integer enumeration in the source, copies it, finds the copy by title and
     * checks that the item's title, id, sameAs and value match. It then runs the shared update
     * rounds against that copied type.
     */
    public void testUpdateEnumeratedValueAlignedByFragment() throws Exception {
        setCurrentConfiguration(sourceProjectConfig);
        // Points the inherited typeFixture at the source side for the rest of this test.
        typeFixture = sourceTypeFixture;
        RestMethodObject rmo = new RestMethodObject(sourceProjectConfig);
        rmo.setResourceContext(sourceProjectUrl);
        // One list item of xsd:int, created with the source configuration and the source project
        // as context.
        String sourceAttrTypeLocn = createEnumType(getRepository(), XSD.xint, 1, rmo, sourceProjectConfig);
        AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(sourceAttrTypeLocn, new Expectation[] { EXPECT_OK });
        // Exactly one item is required, since all later comparisons use index 0.
        List<ListItem> sourceItems = sourceAttrType.getListItems();
        assertEquals("Expect single list item", 1, sourceItems.size());

        // Perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // The copy gets its own URI in the target, so it is found by the source type's title;
        // findTypeURIByName uses the first type with that title.
        String targetAttrTypeLocation = findTypeURIByName(targetTypeFixture, sourceAttrType.getTitle());
        AttributeType targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocation, new Expectation[] { EXPECT_OK });
        List<ListItem> targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());
        
        // Because the id is compared as well, the copy must keep item identity rather than assign
        // a new one.
        assertListItemEqual(sourceItems.get(0), targetItems.get(0));
    	
    	doUpdateEnumeratedValueTest(sourceAttrType,  targetAttrType) ;
    }  
    

    /**
     * Checks where the copied enumeration lives. The raw target model, fetched through the debug
     * endpoint with the type URI as the uri parameter, must mention the type URI as an about value
     * both on its own and followed by '#', so its items are fragments of the type URI. It must not
     * contain the text types/types.
     */
    public void testEnumerationCreatedInTarget() throws Exception {
        // The time suffix gives this sameAs a new value on every run.
        String enumSameAs = "http://example.com/enumattrtype" + System.currentTimeMillis();
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture = sourceTypeFixture;
        RestMethodObject rmo = new RestMethodObject(sourceProjectConfig);
        rmo.setResourceContext(sourceProjectUrl);
        String sourceAttrTypeLocn = createEnumType(getRepository(), XSD.xint, 1, rmo, sourceProjectConfig);
        AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(sourceAttrTypeLocn, new Expectation[] { EXPECT_OK });
        // sameAs is set on the local object and then sent with updateAttributeType, so the source
        // holds it before the copy runs.
        sourceAttrType.setSameAs(enumSameAs);
        typeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        List<ListItem> sourceItems = sourceAttrType.getListItems();
        assertEquals("Expect single list item", 1, sourceItems.size());

        // A single copy; unlike the other enumeration tests, no later rounds follow.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        String targetAttrTypeLocation = findTypeURIByName(targetTypeFixture, sourceAttrType.getTitle());
        
        // Example: with RM URL R and target type URI U the request goes to
        // R/debug?method=GET&uri=U, read with the target configuration.
        String url = repository.getRmUrl() + "/" + "debug?method=GET&uri=" + targetAttrTypeLocation;

        // ensure the new types are just created under the project rather than the empty "types" project
        RestResponse resp = getResourceResponse(url, targetProjectConfig);
        // The response is read into one string so that plain substring checks can be made against
        // the serialized model.
        String model = StreamUtil.inputStreamToString(resp.getStream());
        assertFalse("make sure it doesn't contain types/types", model.contains("types/types"));
        // Both checks share a message; the first needs the closing quote after the URI, the second
        // needs a '#' right after it.
        assertTrue("model is about type url", model.contains("about=\"" + targetAttrTypeLocation + "\""));
        assertTrue("model is about type url", model.contains("about=\"" + targetAttrTypeLocation + "#"));
    }

    /**
     * Creates a matching one-item enumeration on each side with the same sameAs and the same item
     * title, runs no initial copy, then runs the update rounds. The target type is addressed by
     * its own URL, so the copies must change this pre-existing type for the checks to pass.
     */
    public void testUpdateEnumeratedValueAlignedByTitle() throws Exception {
        String enumSameAs = "http://example.com/enumattrtype" + System.currentTimeMillis();
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture = sourceTypeFixture;
        RestMethodObject rmo = new RestMethodObject(sourceProjectConfig);
        rmo.setResourceContext(sourceProjectUrl);
        // Source enumeration, created exactly like the target one below so that both start with
        // one item.
        String sourceAttrTypeLocn = createEnumType(getRepository(), XSD.xint, 1, rmo, sourceProjectConfig);
        AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(sourceAttrTypeLocn, new Expectation[] { EXPECT_OK });
        sourceAttrType.setSameAs(enumSameAs);
        typeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        List<ListItem> sourceItems = sourceAttrType.getListItems();
        assertEquals("Expect single list item", 1, sourceItems.size());

        // Switches both configuration and typeFixture to the target, so the second enumeration and
        // its update go into the target project.
        setCurrentConfiguration(targetProjectConfig);
        typeFixture = targetTypeFixture;
        RestMethodObject rmoTarget = new RestMethodObject(targetProjectConfig);
        rmoTarget.setResourceContext(targetProjectUrl);
        // Same createEnumType call as for the source, with the target request object and
        // configuration.
        String targetAttrTypeLocn = createEnumType(getRepository(), XSD.xint, 1, rmoTarget, targetProjectConfig);
        AttributeType targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocn, new Expectation[] { EXPECT_OK });
        // The same sameAs string as the source type is stored on the target type.
        targetAttrType.setSameAs(enumSameAs);
        typeFixture.updateAttributeType(targetAttrType, new Expectation[] { EXPECT_OK });
        List<ListItem> targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());

        // make sure the source and target list items have the same titles
        assertEquals("Same title in source and target", sourceItems.get(0).getTitle(), targetItems.get(0).getTitle());

        // doUpdateEnumeratedValueTest switches back to the source side itself before editing.
        doUpdateEnumeratedValueTest(sourceAttrType,  targetAttrType) ;
    }

    /**
     * Runs four edit-and-copy rounds on the first source list item: change its value, set a new
     * sameAs, change its title, clear its sameAs. After each round the target type is re-read at
     * its original URL and must still have exactly one item whose fields match the source item.
     * Callers must pass types that each hold one item.
     */
    public void doUpdateEnumeratedValueTest(AttributeType sourceAttrType, AttributeType targetAttrType) throws Exception {
        // Perform copy ... ensure we update with modifications to basic list item
        setCurrentConfiguration(sourceProjectConfig);
        // Restores the source side, since a caller may have left the target configuration and
        // fixture selected.
        typeFixture = sourceTypeFixture;
    	List<ListItem> sourceItems = sourceAttrType.getListItems();
        List<ListItem> targetItems = targetAttrType.getListItems();
        // The target URL is fixed here and reused by every round, so each copy must land in this
        // same type.
        String targetAttrTypeLocation = targetAttrType.getUrl();
        
        // Example: an item holding some other value is changed to 133. The assertion below stops
        // the test if the value is already 133, since the round would then show nothing.
        String newValue = "133";
        assertFalse("Make sure existing value is not the same as newValue!", newValue.equals(sourceItems.get(0).getValue()));
        // Only the local item is changed here; updateAttributeType on the owning type sends it to
        // the server before the copy.
        sourceItems.get(0).setValue(newValue);  // change source value
        sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        
        // The target is re-read every round because targetAttrType still holds the state from
        // before the copy.
        targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocation, new Expectation[] { EXPECT_OK });
        targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());
        assertListItemEqual(sourceItems.get(0), targetItems.get(0));
        // Besides matching the source, the target value must be exactly the new string.
        assertEquals("Check value has changed", newValue, targetItems.get(0).getValue());

        // Perform copy ... ensure we update with modifications to identifier

        String enumSameAs = "https://example.com/types/enumentry" + System.currentTimeMillis();
        // A time-stamped sameAs that differs from anything the target already holds.
        sourceItems.get(0).setSameAs(enumSameAs);
        sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        
        targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocation, new Expectation[] { EXPECT_OK });
        targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());
        assertListItemEqual(sourceItems.get(0), targetItems.get(0));
        // The target's sameAs must now be the new string, not the one set when the type was first
        // copied.
        assertEquals("Check same as has changed", enumSameAs, targetItems.get(0).getSameAs());

        // Perform copy ... ensure we update with modifications to title

        String newTitle = "updated title " + System.currentTimeMillis();
        // A time-stamped title; this round is checked only through assertListItemEqual.
        sourceItems.get(0).setTitle(newTitle);
        sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        
        targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocation, new Expectation[] { EXPECT_OK });
        targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());
        assertListItemEqual(sourceItems.get(0), targetItems.get(0));
        
        // Perform copy ... ensure we update null identifier value

        sourceItems.get(0).setSameAs(null);
        // sameAs was set to null just above; the copy must then remove it in the target, which
        // assertNull checks.
        sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
 
        targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeLocation, new Expectation[] { EXPECT_OK });
        targetItems = targetAttrType.getListItems();
        assertEquals("Expect single list item", 1, targetItems.size());
        assertListItemEqual(sourceItems.get(0), targetItems.get(0));
        assertNull("Check same is null", targetItems.get(0).getSameAs());
    	
    }

    
    /**
     * Compares title, id, sameAs and value in that order; the first field that differs fails with
     * its own message.
     */
    public void assertListItemEqual(ListItem source, ListItem target) throws Exception {
        assertEquals("Title should match", source.getTitle(), target.getTitle());
        assertEquals("ID should match", source.getId(), target.getId());
        assertEquals("SameAs should match", source.getSameAs(), target.getSameAs());
        assertEquals("Value should match", source.getValue(), target.getValue());
    }
    
    /**
     * Creates two artifact types in the source and a module type whose preferred content lists
     * them, then copies. The test passes if this copy completes; the target is not inspected.
     */
    public void testCopyOfModuleArtifactTypeWithPreferredContents() throws Exception {
       
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture=sourceTypeFixture;

        // The preferred artifact types object is attached to the module content first, and its
        // list is filled afterwards with the two source artifact type URIs.
        PreferredModuleContent preferredModuleContent = new PreferredModuleContent();

        PreferredArtifactTypes preferredArtifactTypes = new PreferredArtifactTypes();
        preferredModuleContent.setPreferredArtifactTypes(preferredArtifactTypes);

        // Each call creates a separate artifact type in the source; their URIs go into the
        // preferred list.
        String artifactType1 = createArtifactType();
        String artifactType2 = createArtifactType();
        preferredArtifactTypes.setArtifactTypes(Arrays.asList(artifactType1, artifactType2));
        typeFixture.doPostArtifactType(preferredModuleContent, new String[0]);

        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);

    }
    
    /**
     * Same setup and first copy as the previous test, then the copied artifact type's description
     * is changed in the target and the copy is repeated. The second copy must complete even though
     * the target now differs from the source.
     */
    public void testReCopyOfModuleArtifactTypeWithPreferredContents() throws Exception {
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture=sourceTypeFixture;

        PreferredModuleContent preferredModuleContent = new PreferredModuleContent();

        PreferredArtifactTypes preferredArtifactTypes = new PreferredArtifactTypes();
        preferredModuleContent.setPreferredArtifactTypes(preferredArtifactTypes);

        String artifactType1 = createArtifactType();
        String artifactType2 = createArtifactType();
        preferredArtifactTypes.setArtifactTypes(Arrays.asList(artifactType1, artifactType2));
        typeFixture.doPostArtifactType(preferredModuleContent, new String[0]);

        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        
        // now modify artifact type in target project and re-copy
        ObjectType srcType = typeFixture.getObjectType(sourceProjectUrl, sourceProjectConfig, artifactType1, new Expectation[0]);
        // The copy of artifactType1 is found in the target by the source title.
        String targetTypeUri = findTypeURIByName(targetTypeFixture, srcType.getTitle());
        // Target read and update name the target project and configuration explicitly while still
        // going through the source typeFixture.
        ObjectType targetType = typeFixture.getObjectType(targetProjectUrl, targetProjectConfig, targetTypeUri, new Expectation[0]);
        targetType.setDescription("changed");
        typeFixture.updateObjectType(targetType, targetProjectUrl, targetProjectConfig, new Expectation[0]);
        
        // re-copy from source to target to make sure it doesn't break
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    }

    /**
     * Copies an artifact type whose default format is switched in the source project
     *
     * @throws Exception
     */
    public void testCopyArtTypeWithVaryingDefaultFormat() throws Exception {
        // Creates an artifact type, copies it, then changes its default format in the source and
        // copies again; the target must follow both values.
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture=sourceTypeFixture;
        String sourceArtTypeLocn = createArtifactType();
        ObjectType sourceArtType = sourceTypeFixture.getObjectType(sourceArtTypeLocn, new Expectation[] { EXPECT_OK });

        String defaultFormat1 = sourceArtType.getDefaultFormat();
        // The second format comes from text replacement; example: a format ending in #Text becomes
        // one ending in #Module. If the first format holds no 'Text' the two are equal, and the
        // assertion fails before any copy.
        String defaultFormat2 = defaultFormat1.replace("Text", "Module");
        assertFalse("make sure we have different formats!", defaultFormat1.equals(defaultFormat2));

        // Perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // The copy is located by title once; later checks reuse this URI.
        String targetArtTypeLocation = findTypeURIByName(targetTypeFixture, sourceArtType.getTitle());
        ObjectType targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        assertEquals("should have default format 1", defaultFormat1, targetArtType.getDefaultFormat());

        // now update default format on soure and redo copy
        sourceArtType.setDefaultFormat(defaultFormat2);
        // The source type is written back as a whole RDF/XML model with the source project as
        // resource context, not through the type fixture; assertOK then checks the response held
        // by this request object.
        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);
        BaseJenaServiceClient.updateModel(repository, restMethodObject, sourceArtTypeLocn, HttpContentTypes.RdfXml.getMimeType(), sourceArtType.getModel());
        assertOK(restMethodObject);        

        // Perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // Re-read at the URI found after the first copy, so the second copy must update that same
        // type.
        targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        assertEquals("should have default format 2", defaultFormat2, targetArtType.getDefaultFormat());

    }

    /**
     * Copies an artifact type whose icon reference is set, switched and removed in the source project
     *
     * @throws Exception
     */
    public void testCopyArtTypeWithVaryingIconReference() throws Exception {
        // Moves the icon reference through none, first, second and none again in the source. After
        // each copy the target must hold exactly what the source holds, including removal of the
        // triple.
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture=sourceTypeFixture;
        String sourceArtTypeLocn = createArtifactType();
        ObjectType sourceArtType = sourceTypeFixture.getObjectType(sourceArtTypeLocn, new Expectation[] { EXPECT_OK });

        // Two fixed, distinct strings; the assertion below requires them to differ, since the
        // later rounds depend on it.
        String iconRef1 = "http://some.icon/reference/1";
        String iconRef2 = "http://some.icon/reference/2";
        assertFalse("make sure we have different icons!", iconRef1.equals(iconRef2));

        // Perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // The artifact type is created without an icon, so the first copy must give the target
        // none either.
        String targetArtTypeLocation = findTypeURIByName(targetTypeFixture, sourceArtType.getTitle());
        ObjectType targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        assertNull("should have no icon triple", targetArtType.getIconReference());

        // now set one and check
        sourceArtType.setIconReference(iconRef1);
        // Each round builds a new request object, writes the whole source model and checks the
        // response before copying.
        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);
        BaseJenaServiceClient.updateModel(repository, restMethodObject, sourceArtTypeLocn, HttpContentTypes.RdfXml.getMimeType(), sourceArtType.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        // After the first change the target must carry the first reference.
        assertEquals("should have icon 1", iconRef1, targetArtType.getIconReference());

        // now switch source to a new one and check
        sourceArtType.setIconReference(iconRef2);
        restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);
        BaseJenaServiceClient.updateModel(repository, restMethodObject, sourceArtTypeLocn, HttpContentTypes.RdfXml.getMimeType(), sourceArtType.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        // Switching the source to the second reference must replace the target's first one, not
        // add to it.
        assertEquals("should have icon 2", iconRef2, targetArtType.getIconReference());

        // now remove from source and check
        sourceArtType.setIconReference(null);
        // Setting null removes the icon reference from the source model; the final check needs the
        // copy to remove it from the target too.
        restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);
        BaseJenaServiceClient.updateModel(repository, restMethodObject, sourceArtTypeLocn, HttpContentTypes.RdfXml.getMimeType(), sourceArtType.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetArtType = targetTypeFixture.getObjectType(targetArtTypeLocation, new Expectation[] { EXPECT_OK });
        assertNull("should have no icon", targetArtType.getIconReference());

    }

    /**
     * Create an empty link constraint in the specified project and return its URI
     * 
     * @param projectURI
     * @return
     * @throws Exception
     */
    private String createLinkConstraint(String projectURI) throws Exception {
        // Posts an empty constraints model to the link constraints URL with the project as
        // resourceContext, reads the same URL back and returns the URI of the first resource typed
        // as LinkConstraints. The read uses the current configuration, so the caller must have the
        // project's configuration current. If no such resource is returned, nextResource throws.
        LinkConstraints empty = new LinkConstraints();
        String constraintsUrl = repository.getLinkConstraintsUrl();
        constraintsUrl = constraintsUrl + "?" + "resourceContext" + "=" + projectURI;
        String xml = RDFWriterUtil.serializeModelToString(empty.getModel());
        // The post is judged by the read that follows, which must return 200.
        RestResponse response = postResourceWithProjectContextReturnResponse(constraintsUrl, xml,
                HttpContentTypes.RdfXml.getMimeType(), null, projectURI, -1);
        // think() sits between the post and the read of the constraints.
        think();
        response = getResourceResponse(constraintsUrl, getCurrentConfiguration());
        assertEquals(200, response.getResponseCode());
        InputStream linkConstraintsStream = response.getStream();
        // The stream is parsed as UTF-8 RDF into a model that is searched by type.
        Model model = RDFWriterUtil.deserializeModelFromUTF8Stream(linkConstraintsStream);
        ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type,
                RRMLinkConstraints.LinkConstraints);
        return listResourcesWithProperty.nextResource().getURI();
    }

    /**
     * Update the link constraint with the given LinkConstraint Object
     * 
     * @param linkConstraintURI
     * @param lc
     * @param projectURI
     * @throws Exception
     */
    private void updateLinkConstraints(String linkConstraintURI, LinkConstraints lc, String projectURI)
            throws Exception {
        // Sets the server URI on the object so its model is serialized about that resource, then
        // sends it with the project in the owning-context header and the literal "*" as the fourth
        // argument. Any status other than 200 fails the test.
        lc.setUrl(linkConstraintURI);
        Model model = lc.getModel();
        String xml = RDFWriterUtil.serializeModelToString(model);
        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("net.galbenia.jfs.owning-context", projectURI);
        RestResponse response = updateResourceInternal(linkConstraintURI, xml, HttpContentTypes.RdfXml.getMimeType(),
                "*", requestHeaders);
        assertEquals("Unable to update LinkConstraints", 200, response.getResponseCode());
        // think() runs after a successful update, before control returns to the test.
        think();
    }

    /**
     * Get the linkConstraint of the specified project
     * 
     * @param projectURI
     * @param projectConfig
     * @return
     * @throws Exception
     */
    private LinkConstraints getLinkConstraints(String projectURI, String projectConfig) throws Exception {
        // Reads a project's constraints with an explicit configuration and rebuilds the object
        // from the first resource typed LinkConstraints. Any status other than 200 fails the test,
        // and a missing resource makes nextResource throw.
        String constraintsUrl = repository.getLinkConstraintsUrl();
        constraintsUrl = constraintsUrl + "?" + "resourceContext" + "=" + projectURI;
        RestResponse response = getResourceResponse(constraintsUrl, projectConfig);
        assertEquals(200, response.getResponseCode());
        InputStream linkConstraintsStream = response.getStream();
        Model model = RDFWriterUtil.deserializeModelFromUTF8Stream(linkConstraintsStream);
        ResIterator listResourcesWithProperty = model.listResourcesWithProperty(RDF.type,
                RRMLinkConstraints.LinkConstraints);
        String constraintURI = listResourcesWithProperty.nextResource().getURI();
        // The returned object holds the server URI, so a caller can send it back through
        // updateLinkConstraints.
        LinkConstraints lc = LinkConstraints.fromModel(model, constraintURI);

        return lc;
    }

    /**
     * Copy link constraints related to the types in the specified source project to the target project
     *
     * @throws Exception
     */
    public void testCopyLinkConstraints() throws Exception {
        // Builds one allowed pattern in the source, from an artifact type to itself through a new
        // link type, then copies. The target must hold one pattern too, written with the target
        // copies of the artifact and link types, so the source URIs inside the pattern must be
        // mapped to target URIs.
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture = sourceTypeFixture;

        // Create an artifact type
        String sourceArtTypeLocn = createArtifactType();
        ObjectType sourceArtType = sourceTypeFixture.getObjectType(sourceArtTypeLocn, new Expectation[] { EXPECT_OK });

        // Create a new LinkType
        LinkType sourceLinkType = sourceTypeFixture.createLinkType(null, null, new Expectation[] { EXPECT_CREATED });

        // Create linkConstraints on source
        String linkConstraintURI = createLinkConstraint(sourceProjectUrl);
        // A new object with the single pattern replaces the empty one that was posted; its URL is
        // set inside updateLinkConstraints.
        LinkConstraints lc = new LinkConstraints();
        // The same artifact type is used as both subject and object of the pattern.
        lc.addSubjectPredicateObjectTriple(sourceArtTypeLocn, sourceLinkType.getUrl(), sourceArtTypeLocn);
        updateLinkConstraints(linkConstraintURI, lc, sourceProjectUrl);

        // Copy resources from source to target project
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);

        // Both target counterparts are found by title, since the copy gives them new URIs.
        String targetArtTypeLocation = findTypeURIByName(targetTypeFixture, sourceArtType.getTitle());
        LinkType targetLinkType = targetTypeFixture.getLinkType(findTypeURIByName(targetTypeFixture, sourceLinkType.getTitle()), new Expectation[] { EXPECT_OK });
        String targetLinkTypeURI = targetLinkType.getUrl();
        
        // Compare Source with target
        LinkConstraints targetLinkConstraint = getLinkConstraints(targetProjectUrl, targetProjectConfig);
        // lc holds exactly one pattern, so the target must hold exactly one.
        assertEquals("Should be same number of allowed patterns", lc.getListOfAllowedPatterns().size(),
                targetLinkConstraint.getListOfAllowedPatterns().size());

        // The pattern is checked with the target URIs; a pattern that still named the source types
        // would fail here.
        assertTrue("Should have corresponding types in pattern",
                targetLinkConstraint.containsSubjectPredicateObjectTriple(targetArtTypeLocation, targetLinkTypeURI,
                        targetArtTypeLocation));

    }
    
    /**
     * Copy link constraints related to the types in the specified source project and target project respectively. Then update the link constraints on the
     *  source project and then copy again so the link constraints on the target project is again updated.
     *
     * @throws Exception
     */
    public void testCopyLinkConstraintsThenUpdateViaCopy() throws Exception {
        // Same first copy as testCopyLinkConstraints. The source constraints are then read back,
        // cleared, given one pattern with the Any constant as subject and object and the source
        // link type as predicate, and copied again.
        setCurrentConfiguration(sourceProjectConfig);
        typeFixture = sourceTypeFixture;

        // Create an artifact type
        String sourceArtTypeLocn = createArtifactType();
        ObjectType sourceArtType = sourceTypeFixture.getObjectType(sourceArtTypeLocn, new Expectation[] { EXPECT_OK });

        // Create a new LinkType
        LinkType sourceLinkType = sourceTypeFixture.createLinkType(null, null, new Expectation[] { EXPECT_CREATED });

        // Create linkConstraints on source
        String linkConstraintURI = createLinkConstraint(sourceProjectUrl);
        LinkConstraints lc = new LinkConstraints();
        lc.addSubjectPredicateObjectTriple(sourceArtTypeLocn, sourceLinkType.getUrl(), sourceArtTypeLocn);
        updateLinkConstraints(linkConstraintURI, lc, sourceProjectUrl);

        // Copy resources from source to target project
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);

        String targetArtTypeLocation = findTypeURIByName(targetTypeFixture, sourceArtType.getTitle());
        LinkType targetLinkType = targetTypeFixture.getLinkType(findTypeURIByName(targetTypeFixture, sourceLinkType.getTitle()), new Expectation[] { EXPECT_OK });
        String targetLinkTypeURI = targetLinkType.getUrl();
        
        // Compare Source with target
        LinkConstraints targetLinkConstraint = getLinkConstraints(targetProjectUrl, targetProjectConfig);
        assertEquals("Should be same number of allowed patterns", lc.getListOfAllowedPatterns().size(),
                targetLinkConstraint.getListOfAllowedPatterns().size());

        assertTrue("Should have corresponding types in pattern",
                targetLinkConstraint.containsSubjectPredicateObjectTriple(targetArtTypeLocation, targetLinkTypeURI,
                        targetArtTypeLocation));
        
        // Now update link constraints on the source
        LinkConstraints sourceLC = getLinkConstraints(sourceProjectUrl, sourceProjectConfig);
        // Clearing removes the artifact-type pattern from the source before the new pattern is
        // added.
        sourceLC.clearAllowedPatterns();
        sourceLC.addSubjectPredicateObjectTriple("http://www.ibm.com/xmlns/rdm/rdf/linkConstraint/Any", sourceLinkType.getUrl(), "http://www.ibm.com/xmlns/rdm/rdf/linkConstraint/Any");
        // The URL read back from the server is the one updated.
        updateLinkConstraints(sourceLC.getUrl(), sourceLC, sourceProjectUrl);
        
        // Copy again
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        
        // Check that the target Lc has been updated correctly based on the source
        LinkConstraints updatedTargetLinkConstraint = getLinkConstraints(targetProjectUrl, targetProjectConfig);
        // Expects 1 + 1 = 2 patterns in the target: the pattern from the first copy stays beside
        // the new one. So the second copy adds the new pattern and does not remove the one cleared
        // from the source.
        assertEquals("Should be same number of allowed patterns", lc.getListOfAllowedPatterns().size()+1,
        		updatedTargetLinkConstraint.getListOfAllowedPatterns().size());

                // The new target pattern must name the target link type, while the Any constants
                // appear unchanged.
                assertTrue("Should have corresponding types in pattern",
        		updatedTargetLinkConstraint.containsSubjectPredicateObjectTriple("http://www.ibm.com/xmlns/rdm/rdf/linkConstraint/Any",
        				targetLinkTypeURI, "http://www.ibm.com/xmlns/rdm/rdf/linkConstraint/Any"));
        
        
        

    }

    /**
     * Checks that the default value triples of an attribute definition are copied
     */
    public void testCopyOfIntWithDefaultValue() throws Exception {
        // Moves a string attribute definition's default value through none, Default1, Default2, an
        // unchanged re-copy and none again. After each copy the target must hold exactly the
        // source's values.
        setCurrentConfiguration(sourceProjectConfig);
        // Two one-element lists of plain xsd:string literal defaults, set on the source definition
        // in turn.
        AttributeDefinition.DefaultValue default1 = new AttributeDefinition.DefaultValue("Default1", XSDDatatype.XSDstring);
        List<AttributeDefinition.DefaultValue> default1List = Lists.newArrayList();
        default1List.add(default1);
        AttributeDefinition.DefaultValue default2 = new AttributeDefinition.DefaultValue("Default2", XSDDatatype.XSDstring);
        List<AttributeDefinition.DefaultValue> default2List = Lists.newArrayList();
        default2List.add(default2);

        // One request object carrying the source context is reused for every model write here, so
        // each assertOK checks the write just before it.
        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);

        // A primitive string attribute type is created first; the definition without a default is
        // built on it.
        String attrTypeLocation = sourceTypeFixture.doPostAttributeType_Primitive(XSD.xstring);
        String sourceAttrDefLocn = sourceTypeFixture.doPostAttributeDefinition_NoDefaultValue(attrTypeLocation);
        AttributeDefinition sourceAttrDef = sourceTypeFixture.getAttributeDefinition(sourceAttrDefLocn, new Expectation[] { EXPECT_OK });

        // Perform copy and check initial value does not appear in target
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // The copied definition is found by title once; every later round reads it at this URI.
        String targetAttrDefLocation = findTypeURIByName(targetTypeFixture, sourceAttrDef.getTitle());
        AttributeDefinition targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        // The first copy must not give the target a default the source lacks.
        assertTrue("Should have no initial values in target", targetAttrDef.getDefaultValues().isEmpty());

        // Update source with an initial value and do copy and check it
        sourceAttrDef.setDefaultValues(default1List);
        // The whole definition model is written back with the new default list.
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, sourceAttrDefLocn, HttpContentTypes.RdfXml.getMimeType(), sourceAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        // Exactly one value: Default1 as an xsd:string literal, not a resource.
        assertEquals("Should have an initial value in target", 1, targetAttrDef.getDefaultValues().size());
        AttributeDefinition.DefaultValue initialValue = targetAttrDef.getDefaultValues().get(0);
        assertEquals("Initial value should be default1", initialValue.value, default1.value);
        assertEquals("Initial value should be default1", initialValue.xsdDataType, default1.xsdDataType);
        assertFalse("Initial value should be a resource", initialValue.isResource);

        // Update source with an alternative initial value and do copy and check it
        sourceAttrDef.setDefaultValues(default2List);
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, sourceAttrDefLocn, HttpContentTypes.RdfXml.getMimeType(), sourceAttrDef.getModel());
        assertOK(restMethodObject);        
        // Switching the source to Default2 must replace the target's Default1 rather than add a
        // second value.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        assertEquals("Should have an initial value in target", 1, targetAttrDef.getDefaultValues().size());
        initialValue = targetAttrDef.getDefaultValues().get(0);
        assertEquals("Initial value should be default1", initialValue.value, default2.value);
        assertEquals("Initial value should be default1", initialValue.xsdDataType, default2.xsdDataType);
        assertFalse("Initial value should be a resource", initialValue.isResource);

        // Redo Copy with unchanged
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // Copying again with no source change must still leave one value, not a duplicate.
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        assertEquals("Should have an initial value in target", 1, targetAttrDef.getDefaultValues().size());
        initialValue = targetAttrDef.getDefaultValues().get(0);
        assertEquals("Initial value should be default1", initialValue.value, default2.value);
        assertEquals("Initial value should be default1", initialValue.xsdDataType, default2.xsdDataType);
        assertFalse("Initial value should be a resource", initialValue.isResource);

        // Remove source initial value and do copy and check it
        sourceAttrDef.setDefaultValues(new ArrayList<AttributeDefinition.DefaultValue>());
        // An empty list clears the default from the source model; the copy must then remove it
        // from the target, leaving zero values.
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, sourceAttrDefLocn, HttpContentTypes.RdfXml.getMimeType(), sourceAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        assertEquals("Should have no initial value in target", 0, targetAttrDef.getDefaultValues().size());
    }

    /**
     * Checks that all initial values of an enumerated attribute definition are copied
     * @throws Exception
     */
    public void testCopyOfMultiValuedInitialValues() throws Exception {
        // Enumerated counterpart: default values are resources naming enumeration items. The
        // target definition must hold the same items by fragment through none, one, a swap, two
        // and none again.
        setCurrentConfiguration(sourceProjectConfig);
        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(sourceProjectUrl);

        // create enum type with an attr def with no default value
        String enumLocation = createEnumType(XSD.xstring, restMethodObject);
        // Item URIs are the enum type URI, '#' and the item id; example: type U gives U#enumId0
        // and U#enumId1.
        String enumValue0 = enumLocation + "#" + "enumId0";
        String enumValue1 = enumLocation + "#" + "enumId1";
        // The definition starts with no default value, as the first copy check requires.
        String attrDefLocation = createAttributeDefinition(enumLocation, false, true, null, restMethodObject);
        AttributeDefinition enumAttrDef = sourceTypeFixture.getAttributeDefinition(attrDefLocation, null);

        // Perform copy and check no initial values in target
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        // Located by title, since the copy of the definition has its own URI.
        String targetAttrDefLocation = findTypeURIByName(targetTypeFixture, enumAttrDef.getTitle());
        AttributeDefinition targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        assertTrue("Should have no initial values in target", targetAttrDef.getDefaultValues().isEmpty());

        // Add enumId0 initial value to source and check Initial Value in Target
        List<AttributeDefinition.DefaultValue> defaults = Lists.newArrayList();
        // Defaults here use the constructor that takes a boolean; the assertions below expect the
        // copied values to have isResource set.
        defaults.add(new AttributeDefinition.DefaultValue(enumValue0, true));
        enumAttrDef.setDefaultValues(defaults);
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, attrDefLocation, HttpContentTypes.RdfXml.getMimeType(), enumAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });

        assertEquals("Should have an initial value in target", 1, targetAttrDef.getDefaultValues().size());
        AttributeDefinition.DefaultValue initialValue = targetAttrDef.getDefaultValues().get(0);
        // Only the suffix is compared, because the target enum type has its own URI; the fragment
        // is what must carry over.
        assertTrue("Initial value should be enumId0", initialValue.value.endsWith("#enumId0"));
        assertTrue("Initial value should be a resource", initialValue.isResource);

        // Change enumId0 initial value to enumId1 and check Initial Value in Target
        defaults.clear();
        // The same list object is cleared and refilled each round, then set on the definition
        // again before writing.
        defaults.add(new AttributeDefinition.DefaultValue(enumValue1, true));
        enumAttrDef.setDefaultValues(defaults);
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, attrDefLocation, HttpContentTypes.RdfXml.getMimeType(), enumAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        // Swapping enumId0 for enumId1 must leave a single value, not both.
        assertEquals("Should have one initial value in target", 1, targetAttrDef.getDefaultValues().size());
        initialValue = targetAttrDef.getDefaultValues().get(0);
        assertTrue("Initial value should be enumId1", initialValue.value.endsWith("#enumId1"));
        assertTrue("Initial value should be a resource", initialValue.isResource);

        // Update additionally with enumId0 and check default enum values in Target
        defaults.clear();
        defaults.add(new AttributeDefinition.DefaultValue(enumValue0, true));
        defaults.add(new AttributeDefinition.DefaultValue(enumValue1, true));
        enumAttrDef.setDefaultValues(defaults);
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, attrDefLocation, HttpContentTypes.RdfXml.getMimeType(), enumAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        // Two values expected, and they may come back in either order, so the check accepts
        // enumId0 and enumId1 in both positions.
        assertEquals("Should have two initial values in target", 2, targetAttrDef.getDefaultValues().size());
        String initialValue0 = targetAttrDef.getDefaultValues().get(0).value;
        String initialValue1 = targetAttrDef.getDefaultValues().get(1).value;
        assertTrue("Initial values should be enumId0, enumId1",(initialValue0.endsWith("#enumId0") && initialValue1
                .endsWith("#enumId1"))
                || (initialValue1.endsWith("#enumId0") && initialValue0.endsWith("#enumId1")));

        // Remove enum values and check default enum values in Target
        defaults.clear();
        // The emptied list removes every default; the target must end with none.
        enumAttrDef.setDefaultValues(defaults);
        BaseJenaServiceClient.updateModel(getRepository(), restMethodObject, attrDefLocation, HttpContentTypes.RdfXml.getMimeType(), enumAttrDef.getModel());
        assertOK(restMethodObject);        
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        
        targetAttrDef = targetTypeFixture.getAttributeDefinition(targetAttrDefLocation, new Expectation[] { EXPECT_OK });
        assertEquals("Should have no initial values in target", 0, targetAttrDef.getDefaultValues().size());
    }
    
    /**
     * The source int type has no bounds; the target gets a 0..5 type renamed to the source title,
     * so both share a title before any copy. Copies must leave the target bounds at 0 and 5 and
     * the source still unbounded. The description change shows the second copy did update the
     * target.
     */
    public void testUnBoundedIntegerCopyTobounded() throws Exception {
    	setCurrentConfiguration(sourceProjectConfig);

    	String attrType = sourceTypeFixture.doPostAttributeType_Primitive(XSD.xint);
    	AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(attrType, new Expectation[] { EXPECT_OK });
    	// Confirms the source starts with neither a minValue nor a maxValue triple.
    	checkMinMaxAbsent(sourceAttrType, sourceProjectConfig);

    	// Request object for creating the bounded type directly in the target project and
    	// configuration.
    	RestMethodObject rmo = new RestMethodObject();
    	rmo.setResourceContext(targetProjectUrl);
    	rmo.setConfiguration(targetProjectConfig);

    	// Perform copy ... ensure copy unbounded to bounded
    	String targetAttrTypeUri = createNumericRangeType(XSD.xint, rmo, 0 + "", 5 + "");
    	AttributeType targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeUri, new Expectation[] { EXPECT_OK });
    	// The title is overwritten so the target type matches the source type by title.
    	targetAttrType.setTitle(sourceAttrType.getTitle());
    	targetTypeFixture.updateAttributeType(targetAttrType, new Expectation[] { EXPECT_OK });
    	checkMinMax(targetAttrType, 0, 5, targetProjectConfig);

    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);				
    	// checkMinMax re-reads the resource from the server each time, so it sees the state after
    	// the copy.
    	checkMinMax(targetAttrType, 0, 5, targetProjectConfig);
    	checkMinMaxAbsent(sourceAttrType, sourceProjectConfig);

    	// update source and ensure min / maxValues are not copied

    	String sourceDesc = "some description";
    	// A description change in the source gives the next copy something that must reach the
    	// target.
    	sourceAttrType.setDescription(sourceDesc);
    	sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	checkMinMax(targetAttrType, 0, 5, targetProjectConfig);
    	checkMinMaxAbsent(sourceAttrType, sourceProjectConfig);

    	// make sure there really was a change!
    	assertEquals("Expect target type to have same description as source type", 
    			targetTypeFixture.getAttributeType(targetAttrTypeUri, new Expectation[] { EXPECT_OK }).getDescription(), sourceDesc);
    }

    /**
     * Reverse of the previous test: the source is bounded 0..5 and the same-titled target has no
     * bounds. After each copy the target still has no min or max triple, while the description
     * does reach it.
     */
    public void testBoundedIntegerCopyToUnbounded() throws Exception {
    	setCurrentConfiguration(sourceProjectConfig);

    	String attrType = sourceTypeFixture.doPostAttributeType_NumericRange(XSD.xint, 0, 5);
    	AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(attrType, new Expectation[] { EXPECT_OK });
    	checkMinMax(sourceAttrType, 0, 5, sourceProjectConfig);

    	// create unbounded target type
    	String targetAttrTypeUri = targetTypeFixture.doPostAttributeType_Primitive(XSD.xint, targetProjectConfig);
    	AttributeType targetAttrType = targetTypeFixture.getAttributeType(targetAttrTypeUri, new Expectation[] { EXPECT_OK });
    	targetAttrType.setTitle(sourceAttrType.getTitle());
    	targetTypeFixture.updateAttributeType(targetAttrType, new Expectation[] { EXPECT_OK });
    	checkMinMaxAbsent(targetAttrType, targetProjectConfig);

    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);				
    	checkMinMax(sourceAttrType, 0, 5, sourceProjectConfig);
    	// The target must still lack bounds after the copy, and the source must keep its own.
    	checkMinMaxAbsent(targetAttrType, targetProjectConfig);

    	// update source and ensure min / maxValues are not copied

    	String sourceDesc = "some description";
    	sourceAttrType.setDescription(sourceDesc);
    	sourceTypeFixture.updateAttributeType(sourceAttrType, new Expectation[] { EXPECT_OK });
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	checkMinMax(sourceAttrType, 0, 5, sourceProjectConfig);
    	checkMinMaxAbsent(targetAttrType, targetProjectConfig);

    	// make sure there really was a change!
    	assertEquals("Expect target type to have same description as source type", 
    			targetTypeFixture.getAttributeType(targetAttrTypeUri, new Expectation[] { EXPECT_OK }).getDescription(), sourceDesc);
    }

    /**
     * A bounded source type is copied together with its bounds, then four rounds check that each
     * copy writes the source bounds into the target. Target-only edits to 10..15 are reset to
     * 0..5, source edits to 50..55 and 60..65 arrive, and when both sides change, 70..75 from the
     * source replaces 80..85.
     */
    public void testBoundedIntegerAttrTypeCopy() throws Exception {
    	setCurrentConfiguration(sourceProjectConfig);

    	String attrType = sourceTypeFixture.doPostAttributeType_NumericRange(XSD.xint, 0, 5);
    	AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(attrType, new Expectation[] { EXPECT_OK });
    	checkMinMax(sourceAttrType, 0, 5, sourceProjectConfig);

    	// Perform copy 
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);        

    	// check new attr type has min/max information
    	AttributeType targetAttrType = targetTypeFixture.getAttributeType(findTypeURIByName(targetTypeFixture, sourceAttrType.getTitle()), new Expectation[] { EXPECT_OK });
    	// The first copy creates the target type with the source's 0..5.
    	checkMinMax(targetAttrType, 0, 5, targetProjectConfig);

    	// overwrite target A/T min/max. The number is arbitrary, just needs to differ from the source
    	setMinMax(targetAttrType, 10, 15, targetTypeFixture);
    	
    	// The target was set to 10..15 on its own; this copy must put back the source's 0..5.
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	// check min/max not overwritten
    	checkMinMax(targetAttrType, 0, 5, targetProjectConfig);
    	
    	// Changing the source to 50..55 must carry over on the next copy.
    	setMinMax(sourceAttrType, 50, 55, sourceTypeFixture);
    	
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	// check min/max overwritten
    	checkMinMax(targetAttrType, 50, 55, targetProjectConfig);
    	
    	// A second source change, 60..65, checks that repeated copies keep overwriting.
    	setMinMax(sourceAttrType, 60, 65, sourceTypeFixture);
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	// check min/max overwritten again
    	checkMinMax(targetAttrType, 60, 65, targetProjectConfig);
    	
    	// change min/max in both source and target; the source values are copied to target
    	setMinMax(sourceAttrType, 70, 75, sourceTypeFixture);
    	// Both sides are edited before one copy; the source's 70..75 are the values expected
    	// afterwards.
    	setMinMax(targetAttrType, 80, 85, targetTypeFixture);
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	// check min/max overwritten
    	checkMinMax(targetAttrType, 70, 75, targetProjectConfig);
    }

    /**
     * Writes the bounds as decimal strings onto the given type object and sends it through the
     * given fixture, expecting 200; example: 50 and 55 become "50" and "55". The object is changed
     * in place, so later updates of it send these bounds too.
     */
    private void setMinMax(AttributeType attrType, int min, int max, ITypeFixture fixture) throws Exception {
    	attrType.setMinValue(min + "");
    	attrType.setMaxValue(max + "");
    	fixture.updateAttributeType(attrType, new Expectation[] { EXPECT_OK });
    }

    /**
     * Fetches the type in the given configuration, parses it with the type's URL as base, and
     * fails if any minValue or maxValue triple is attached to that resource.
     */
    private void checkMinMaxAbsent(AttributeType attrType, String configuration) throws Exception {
    	InputStream s = getResource(attrType.getUrl(), configuration);
    	// The model comes from RRMType.initialiseRRMModel before the RDF is read into it, as in
    	// the other readers below.
    	Model m = RRMType.initialiseRRMModel();
    	m.read(s, attrType.getUrl());
    	StmtIterator minIter = m.getResource(attrType.getUrl()).listProperties(RRMType.minValue);
    	StmtIterator maxIter = m.getResource(attrType.getUrl()).listProperties(RRMType.maxValue);
    	assertFalse("Should have no min triple", minIter.hasNext());
    	assertFalse("Should have no max triple", maxIter.hasNext());
    }

    /**
     * Requires exactly one minValue and exactly one maxValue triple on the type, and compares
     * their lexical forms with the decimal strings of min and max. Example: min 0 must read back
     * as "0", so a value stored as "00" would not match.
     */
    private void checkMinMax(AttributeType attrType, int min, int max, String configuration) throws Exception {
    	InputStream s = getResource(attrType.getUrl(), configuration);
    	Model m = RRMType.initialiseRRMModel();
    	m.read(s, attrType.getUrl());	
    	StmtIterator minIter = m.getResource(attrType.getUrl()).listProperties(RRMType.minValue);
    	StmtIterator maxIter = m.getResource(attrType.getUrl()).listProperties(RRMType.maxValue);
    	assertTrue("Should have at least one min triple", minIter.hasNext());
    	Statement stmt = minIter.next();
    	// A second triple would mean the copy added a value alongside the old one.
    	assertFalse("Should have only one min triple", minIter.hasNext());
    	String foundValue = stmt.getObject().asLiteral().getString();
    	assertTrue("Values should be equal", (min + "").equals(foundValue));
    	assertTrue("Should have at least one max triple", maxIter.hasNext());
    	stmt = maxIter.next();
    	assertFalse("Should have only one max triple", maxIter.hasNext());
    	foundValue = stmt.getObject().asLiteral().getString();
    	assertTrue("Values should be equal", (max + "").equals(foundValue));
    }

    /**
     * Role labels: a new link type has none, and the copy leaves them absent. Labels set only in
     * the target survive a copy from a label-less source, while labels set in the source overwrite
     * the target's on each later copy.
     */
    public void testLinkTypeRoleLabelsCopy() throws Exception {
        setCurrentConfiguration(sourceProjectConfig);
        LinkType sourceLinkType = sourceTypeFixture.createLinkType(null, null, new Expectation[] { EXPECT_CREATED });
        checkLinkRoles(sourceLinkType, null, null, sourceProjectConfig);

        // perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        LinkType targetLinkType = targetTypeFixture.getLinkType(findTypeURIByName(targetTypeFixture, sourceLinkType.getTitle()),
        		new Expectation[] { EXPECT_OK });
        // After the first copy the target link type must also lack both labels.
        checkLinkRoles(targetLinkType, null, null, targetProjectConfig);
        
        // set and overwrite in target
        String targetSPO = "SPOLabel";
        String targetOPS = "OPSLabel";
        // setLinkRoles changes the local object and sends it through the target fixture.
        setLinkRoles(targetLinkType, targetSPO, targetOPS, targetTypeFixture);
        checkLinkRoles(targetLinkType, targetSPO, targetOPS, targetProjectConfig);
        // The source still has no labels here, and the target's own labels must survive this copy.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // target still has target's label info
        checkLinkRoles(targetLinkType, targetSPO, targetOPS, targetProjectConfig);
        
        // set and overwrite source
        String sourceSPO1 = "SPOLabel1";
        String sourceOPS1 = "OPSLabel1";
        setLinkRoles(sourceLinkType, sourceSPO1, sourceOPS1, sourceTypeFixture);
        checkLinkRoles(sourceLinkType, sourceSPO1, sourceOPS1, sourceProjectConfig);
        // Once the source has labels they replace the target's.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // target now has source's label info
        checkLinkRoles(targetLinkType, sourceSPO1, sourceOPS1, targetProjectConfig);

        // set and overwrite source
        String sourceSPO2 = "SPOLabel2";
        String sourceOPS2 = "OPSLabel2";
        setLinkRoles(sourceLinkType, sourceSPO2, sourceOPS2, sourceTypeFixture);
        checkLinkRoles(sourceLinkType, sourceSPO2, sourceOPS2, sourceProjectConfig);
        // A second source change must overwrite the labels that the previous copy wrote.
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // target now has source's label info again
        checkLinkRoles(targetLinkType, sourceSPO2, sourceOPS2, targetProjectConfig);
    }

    /**
     * Sets both direction labels on the object and sends it through the given fixture, expecting
     * 200.
     */
    private void setLinkRoles(LinkType lt, String spoLabel, String opsLabel, ITypeFixture fixture) throws Exception {
    	lt.setSubjectToObjectLabel(spoLabel);
    	lt.setObjectToSubjectLabel(opsLabel);
    	fixture.updateLinkType(lt, new Expectation[] { EXPECT_OK });
    }

    /**
     * Reads the link type in the given configuration. A null sPOLabel means both labels must be
     * absent, whatever oPSLabel holds; otherwise each direction must have exactly one triple whose
     * literal, as given by toString, equals the expected label.
     */
    private void checkLinkRoles(LinkType linkType, String sPOLabel, String oPSLabel, String configuration) throws Exception {
    	InputStream s = getResource(linkType.getUrl(), configuration);
    	Model m = RRMType.initialiseRRMModel();
    	m.read(s, linkType.getUrl());	
    	StmtIterator sPOIter = m.getResource(linkType.getUrl()).listProperties(RRMType.subjectToObjectLabel);
    	StmtIterator oPSIter = m.getResource(linkType.getUrl()).listProperties(RRMType.objectToSubjectLabel);

    	if (sPOLabel == null) {
    		assertFalse("There should not be a subjectToObject label", sPOIter.hasNext());
    		assertFalse("There should not be an objectToSubject label", oPSIter.hasNext());
    	}
    	else {
    		assertTrue("Should have at least one subjectToObject triple", sPOIter.hasNext());
    		Statement stmt = sPOIter.next();
    		assertFalse("Should have only one subjectToObject triple", sPOIter.hasNext());
    		// The literal's toString() is compared here, while checkMinMax uses getString().
    		String foundLabel = stmt.getObject().asLiteral().toString();			
    		assertTrue(sPOLabel.equals(foundLabel));

    		assertTrue("Should have at least one objectToSubject triple", oPSIter.hasNext());
    		stmt = oPSIter.next();
    		assertFalse("Should have only one objectToSubject triple", oPSIter.hasNext());
    		foundLabel = stmt.getObject().asLiteral().toString();			
    		assertTrue(oPSLabel.equals(foundLabel));
    	}
    }

    /**
     * Creates one of each kind of type (attribute type, attribute definition with a default,
     * artifact type, link type) in the source and moves their descriptions through empty and two
     * texts, checking the target after each copy. A target reset to null between copies is
     * overwritten whenever the source has a description.
     */
    public void testTypeDescriptionsCopy() throws Exception {
        setCurrentConfiguration(sourceProjectConfig);

    	// create attribute type
    	String type1 = sourceTypeFixture.doPostAttributeType_Primitive(XSD.xstring, sourceProjectConfig);
    	AttributeType sourceAttrType = sourceTypeFixture.getAttributeType(type1, new Expectation[] { EXPECT_OK });

    	// create attribute definition
    	String definition1 = sourceTypeFixture.doPostAttributeDefinition_DefaultValue(type1, new AttributeDefinition.DefaultValue("Default1", XSDDatatype.XSDstring), sourceProjectConfig);
    	// The attribute definition was built on the attribute type above, with Default1 as its
    	// string default.
    	AttributeDefinition sourceAttrDef = sourceTypeFixture.getAttributeDefinition(definition1, new Expectation[] { EXPECT_OK });
    	
    	// create object type
    	String objectTypeName = "ObjectType "+String.valueOf(System.currentTimeMillis());
    	// The object type is built locally with a placeholder URL, a title made unique by the
    	// current time, the Text artifact format, inCreationMenu true, an empty attribute ordering
    	// and the system attributes, then posted as a model expecting 201.
    	ObjectType sourceObjectType = new ObjectType();
    	sourceObjectType.setUrl("http://emptyAboutUrlWorkaround");
    	sourceObjectType.setTitle(objectTypeName);

    	// The format URI is the project's well-known artifact format resource with '#' and the
    	// Text format name appended.
    	Resource r = getWellKnownUrl(RRMType.WellKnownTypes.ArtifactFormat.getURI(), getProject());
    	sourceObjectType.setDefaultFormat(r.getURI() + "#" + RRMType.ArtifactFormats.Text);
    	sourceObjectType.setInCreationMenu("true");
    	sourceObjectType.setAttributeOrdering("");
    	addSystemAttributes(sourceObjectType, sourceProjectUrl, repository, sourceProjectConfig);

    	RestMethodObject restMethodObject = new RestMethodObject(sourceProjectConfig);
    	restMethodObject.setResourceContext(sourceProjectUrl);
    	String typeLocation = postType(sourceObjectType.getModel(), 201, restMethodObject);

    	// After the post the type is fetched as a generic type and then re-read as an ObjectType,
    	// so sourceObjectType holds the server's URL and model instead of the placeholder.
    	sourceTypeFixture.getType(typeLocation, sourceProjectConfig, new Expectation[] { EXPECT_OK });
    	sourceObjectType = sourceTypeFixture.getObjectType(typeLocation, new Expectation[] { EXPECT_OK });

    	// create link type
    	LinkType sourceLinkType = sourceTypeFixture.createLinkType(null, null, new Expectation[] { EXPECT_CREATED });

    	// set descriptions for each type 
    	setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, null, sourceTypeFixture);
    	// think() separates the description update from the check that follows.
    	think();
    	
    	// check source descriptions nulls: verify the description is null !!after a little wait!! to avoid problems
    	// ... when they aren't null
    	checkDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, null, sourceProjectConfig);
    	
        // perform copy
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	
    	// Each copied type is found in the target by its source title, one lookup per kind.
    	AttributeType targetAttrType = targetTypeFixture.getAttributeType(findTypeURIByName(targetTypeFixture, sourceAttrType.getTitle()), new Expectation[] { EXPECT_OK });
    	AttributeDefinition targetAttrDef = targetTypeFixture.getAttributeDefinition(findTypeURIByName(targetTypeFixture, sourceAttrDef.getTitle()), new Expectation[] { EXPECT_OK });
    	ObjectType targetObjectType = targetTypeFixture.getObjectType(findTypeURIByName(targetTypeFixture, sourceObjectType.getTitle()), new Expectation[] { EXPECT_OK });
    	LinkType targetLinkType = targetTypeFixture.getLinkType(findTypeURIByName(targetTypeFixture, sourceLinkType.getTitle()), new Expectation[] { EXPECT_OK });
    	
    	// verify target's null description
    	checkDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, null, targetProjectConfig);
    	
    	// set src description in source to verify copy succeeds
    	String expectedDesc = "description 1";
    	// All four source types get the same text; each update expects 200.
    	setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, expectedDesc, sourceTypeFixture);
    	
    	// copy and check target descriptions in presence of a source description
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // A source description must reach all four target types.
        checkDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, expectedDesc, targetProjectConfig);

        // update source desc to null
        setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, null, sourceTypeFixture);
        
        // update target desc to null
        setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, null, sourceTypeFixture);
        // The target types are set back to null, so the next copy is checked against targets
        // without a description.
        setDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, null, targetTypeFixture);

    	// copy and check target descriptions 
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // Both sides now lack a description, so checkDescriptions accepts either no triple or one
        // empty literal.
        checkDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, null, targetProjectConfig);

        // update source desc and reset target desc to null
    	expectedDesc= "description 2";
    	// The source gets "description 2" while the target is reset to null just after.
    	setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, expectedDesc, sourceTypeFixture);
    	setDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, null, targetTypeFixture);

    	// copy and check target descriptions 
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        // The copy must fill the target's empty description with the source text.
        checkDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, expectedDesc, targetProjectConfig);
        
        // update source desc to a different desc
    	expectedDesc= "description 1";
    	// Switching back to "description 1" checks that a changed source description overwrites
    	// one the target already has.
    	setDescriptions(sourceAttrType, sourceAttrDef, sourceObjectType, sourceLinkType, expectedDesc, sourceTypeFixture);

    	// copy and check target descriptions 
        performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
        checkDescriptions(targetAttrType, targetAttrDef, targetObjectType, targetLinkType, expectedDesc, targetProjectConfig);

    }
    
    /**
     * Checks that a type tied to a workflow copies and that saving in the target then works. The
     * source project area gets the workflow named "fruit only", a new artifact type is associated
     * with it using "Fruit", the type system is copied, and an operations request for saveArtifact
     * with the modify-specific-type action is posted against the target's project area.
     */
    public void testCopyWhenWorkflowAttributesPresent() throws Exception {
    	IWorkflowFixture workflowFixture = new WorkflowFixture(this);
    	workflowFixture.setProjectAreaWorkflow(repository, sourceProjectUrl, "fruit only");
    	
    	// create object type
    	String objectTypeName = "ObjectType " + String.valueOf(System.currentTimeMillis());
    	ObjectType sourceObjectType = new ObjectType();
		// Same local construction as in testTypeDescriptionsCopy: placeholder URL, time-stamped
		// title, Text format and system attributes.
		sourceObjectType.setUrl("http://emptyAboutUrlWorkaround");
    	sourceObjectType.setTitle(objectTypeName);

    	Resource r = getWellKnownUrl(RRMType.WellKnownTypes.ArtifactFormat.getURI(), getProject());
    	sourceObjectType.setDefaultFormat(r.getURI() + "#" + RRMType.ArtifactFormats.Text);
    	sourceObjectType.setInCreationMenu("true");
    	sourceObjectType.setAttributeOrdering("");
    	addSystemAttributes(sourceObjectType, sourceProjectUrl, repository, sourceProjectConfig);

    	RestMethodObject restMethodObject = new RestMethodObject(sourceProjectConfig);
    	restMethodObject.setResourceContext(sourceProjectUrl);
    	// The post must return 201; its location is then re-read so the workflow association uses
    	// the server's version of the type.
    	String typeLocation = postType(sourceObjectType.getModel(), 201, restMethodObject);

    	sourceTypeFixture.getType(typeLocation, sourceProjectConfig, new Expectation[] { EXPECT_OK });
    	sourceObjectType = sourceTypeFixture.getObjectType(typeLocation, new Expectation[] { EXPECT_OK });
    	
    	// think() calls surround the workflow association.
    	think();
    	workflowFixture.associateTypeWithWorkflow(repository, sourceObjectType, "Fruit", sourceProjectUrl, getCurrentConfiguration());
		think();
    	
    	// The copy runs with the source configuration current, as set by setUp.
    	performCopy(typeSystemCopyUrl, typeSystemCopyRequestHeaderAttributes);
    	OperationsFixture opF = new OperationsFixture(this);
    	// The one action sent is ModifySpecificType, taken by its action id.
    	String[] actions = new String[] {IOperationsService.TeamAction.ModifySpecificType.getActionId()};
    	
    	// The operations call runs with the target configuration current; the project area is
    	// derived from the target component URI.
    	setCurrentConfiguration(targetProjectConfig);
    	opF.doPostOperations(repository, targetProjectUrl, "com.ibm.rrs.team.saveArtifact", 
    			actions, 
    			new String[] {ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(targetProjectUrl)},
    			HttpContentTypes.JSONLD.getMimeType()
    			);
    	
    	// Puts the source configuration back as current once the target call is done.
    	setCurrentConfiguration(sourceProjectConfig);
        
    }

    /**
     * Takes the first resource in the fixture's type feed whose title equals the given text.
     * Iterator next() throws if no type has that title, and with several matches whichever comes
     * first is used.
     */
    private String findTypeURIByName(ITypeFixture fixture, String title) throws Exception {
        ResIterator iter = fixture.getTypeFeedModel().listResourcesWithProperty(RRMType.title, title);
        Resource r = iter.next();
        return r.getURI();
    }

    /**
     * Sets the same description, which may be null, on all four local objects, then sends each
     * through the fixture in the order attribute type, attribute definition, object type, link
     * type, each expecting 200.
     */
    private void setDescriptions(AttributeType attrType, AttributeDefinition attrDef, ObjectType objectType,
    		LinkType linkType, String desc, ITypeFixture fixture) throws Exception {

        attrType.setDescription(desc);
        attrDef.setDescription(desc);
        objectType.setDescription(desc);
        linkType.setDescription(desc);

    	fixture.updateAttributeType(attrType, new Expectation[] { new StatusCodeExpectation(200) });
    	fixture.updateAttributeDefinition(attrDef, new Expectation[] { new StatusCodeExpectation(200) });
    	fixture.updateObjectType(objectType, new Expectation[] { new StatusCodeExpectation(200)});
    	fixture.updateLinkType(linkType, new Expectation[] { new StatusCodeExpectation(200)});
    }

    /**
     * For each of the four types, fetches it in the given configuration and inspects its
     * description triples. With desc null the type may have none, or exactly one whose literal
     * text is empty; otherwise it must have exactly one whose literal text equals desc.
     */
    private void checkDescriptions(AttributeType attrType, AttributeDefinition attrDef, ObjectType objectType,
    		LinkType linkType, String desc, String configuration) throws Exception {

    	for (BaseType t : new BaseType[] { attrType, attrDef, objectType, linkType }) {
    		InputStream s = getResource(t.getUrl(), configuration);
    		Model m = RRMType.initialiseRRMModel();
    		m.read(s, t.getUrl());	
    		StmtIterator descs = m.getResource(t.getUrl()).listProperties(RRMType.description);

    		if (desc == null) {
            	// Having no description triple is one accepted form of an empty description, so
            	// the loop moves to the next type.
            	if (!descs.hasNext()) {
            		continue;
            	}
        		Statement stmt = descs.next();
        		assertFalse("Should have only one description triple", descs.hasNext());
        		String foundDesc = stmt.getObject().asLiteral().toString();			
        		// A single triple is accepted for a null description only when its text is the
        		// empty string.
        		assertTrue(foundDesc.equals(""));
    		}
    		else {
        		assertTrue("Should have at least one description triple", descs.hasNext());
        		Statement stmt = descs.next();
        		assertFalse("Should have only one description triple", descs.hasNext());
        		String foundDesc = stmt.getObject().asLiteral().toString();			
        		// Exact text match; a second triple would already have failed the check above.
        		assertTrue(foundDesc.equals(desc));
    		}
    	}
    }

    /**
     * Returns an anonymous base whose project and configuration are read from this instance's
     * target fields at each call, so a fixture built on it follows whatever those fields hold when
     * it runs.
     */
    private TypeServiceTestBase testForTarget() {
        return new TypeServiceTestBase () {
            @Override
            public String getCurrentConfiguration() {
                return TypeSystemCopyServiceSpotTests.this.targetProjectConfig;
            }

            @Override
            public String getProject() {
                return TypeSystemCopyServiceSpotTests.this.targetProjectUrl;
            }
        };
    }
}
