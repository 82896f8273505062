/*
 * Integration tests for the server's link-by-attribute operation, which reconciles links between
 * requirements with identifiers held in a string attribute on the source requirement. A subclass
 * sets testRunMode before setUp. setUp then picks source and target projects and configurations
 * for that mode, optionally builds a global configuration holding both, and creates an attribute
 * definition, a requirement type carrying it, one source artifact and two target artifacts. Each
 * test seeds links and/or identifiers, builds a LinkByAttributeFixture through createLBAF with one
 * reconciliation rule and runs it expecting HTTP 200. It then checks links by querying both ends
 * in the global context and reads the attribute back.
 */
package com.ibm.rdm.client.api.tests.links;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.common.ConfigurationContext;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.client.api.tests.components.RootProjectContextInfo;
import com.ibm.rdm.client.api.tests.fixture.GlobalConfigurationFixture;
import com.ibm.rdm.client.api.tests.fixture.ITypeFixture;
import com.ibm.rdm.client.api.tests.fixture.LinkFixture;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.fixture.TypeFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.requirements.RequirementFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.client.api.tests.views.fixture.LinkByAttributeFixture;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.services.vvc.IConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.vvcclasses.GlobalConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstract so that each subclass can fix testRunMode; all the fields below belong to one test
 * instance and are rebuilt by setUp.
 */
public abstract class LinkByAttributeTestsBase extends ServerTestCase {

    /**
     * Where the source and target live: the same project, separate projects, or components of one
     * or two component projects. The modes whose setup calls setupGCForSourceConfig
     * (COMP_ON_TWO_PROJECTS_OPTIN, COMP_ON_TWO_COMPS, COMP_ON_TWO_PROJECTS) run against a global
     * configuration holding both configurations. The other modes use the source configuration as
     * the global one.
     */
    public enum RUN_MODE {
        COMP_ON_SAME_PROJECT,
        COMP_ON_TWO_PROJECTS_SINGLE,
        COMP_ON_TWO_PROJECTS_OPTIN,
        COMP_ON_SAME_COMP,
        COMP_ON_TWO_COMPS,
        COMP_ON_TWO_PROJECTS
    }

    /**
     * Must be set before setUp runs; a null value fails the first assertion in setUp.
     */
    public RUN_MODE testRunMode = null;
    private String sourceProject = null;
    private String sourceConfig = null;
    private String targetProject = null;
    private String targetConfig = null;
    /**
     * Stays null for modes without a global configuration; setUp then copies sourceConfig into it,
     * and createLBAF only sends it when it differs from sourceConfig.
     */
    private String globalConfig = null;

    /**
     * URL of the string attribute definition created for each test; it holds the target
     * identifiers that link by attribute matches on.
     */
    private String sourceAttrDef = null;
    /**
     * Requirement type to which sourceAttrDef was added, so artifacts of this type can hold the
     * identifier attribute.
     */
    private String sourceObjectType = null;
    private String sourceArtifact = null;

    private String targetArtifact = null;
    /**
     * A second target lets the align tests put a link to one target and an identifier for the
     * other.
     */
    private String targetArtifact2 = null;

    private ITypeFixture typeFixture = null;
    private RequirementFixture reqFixture = null;
    private LinkFixture linkFixture = null;

    /**
     * Built from globalConfig and sourceProject; every link query uses it, and link creation reads
     * its global configuration URL.
     */
    private ConfigurationContext globalCtx = null;

    /**
     * Shared status expectation for reads that must answer 200.
     */
    private static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(
            new int[] { 200 });

    public LinkByAttributeTestsBase(String name) {
        super(name);
    }

    @Override
    public void setUp() throws Exception {
        // Checked before super.setUp, so a missing mode stops the test before any base setup runs.
        assertNotNull("Need a mode to run in (See RUN_MODE)", testRunMode);
        super.setUp();

        /* switch based on test mode to setup test properly */
        switch (testRunMode) {
        case COMP_ON_SAME_PROJECT:
            setupSameProject();
            break;
        case COMP_ON_TWO_PROJECTS_SINGLE:
            setupTwoProjects();
            break;
        case COMP_ON_TWO_PROJECTS_OPTIN:
            setupTwoProjectsOptIn();
            break;
        case COMP_ON_SAME_COMP:
            setupSameComponent();
            break;
        case COMP_ON_TWO_COMPS:
            setupTwoComponentsSameProject();
            break;
        case COMP_ON_TWO_PROJECTS:
            setupTwoComponentsTwoProjects();
            break;
        }

        // Modes without a global configuration leave globalConfig null here; using sourceConfig
        // instead gives globalCtx a configuration and makes createLBAF skip the separate global
        // setting.
        if (globalConfig == null)
            globalConfig = sourceConfig;

        // Logs the chosen topology so that a failure can be tied to its mode.
        System.out.println("Run mode is " + testRunMode);
        System.out.println("Source P+C " + sourceProject + "/" + sourceConfig);
        System.out.println("Target P+C " + targetProject + "/" + targetConfig);
        System.out.println("Global Config is " + globalConfig);

        // Makes the source configuration current before the fixtures are built;
        // createRequirementType later reads getCurrentConfiguration() and relies on it equalling
        // sourceConfig.
        setCurrentConfiguration(sourceConfig);

        // Type work happens in the source project, because only the source artifact needs the
        // identifier attribute.
        typeFixture = new TypeFixture(this, sourceProject);
        reqFixture = new RequirementFixture(this);
        reqFixture.setRepository(repository);
        linkFixture = new LinkFixture(this);

        // Order matters: createRequirementType adds sourceAttrDef to the new type, so the
        // attribute definition must exist first. The source artifact is then created from that
        // type so it can carry the attribute.
        sourceAttrDef = createAttrDef();
        sourceObjectType = createRequirementType();

        sourceArtifact = reqFixture.createExampleRequirement(sourceObjectType,
                "Source Artifact", "", TestDataHelper.examplePrimaryText,
                sourceProject, sourceConfig);

        // Targets are created without sourceObjectType, in the target project and configuration;
        // the tests only read their built-in identifier.
        targetArtifact = reqFixture.createExampleRequirement("Target artifact",
                targetProject, targetConfig);
        targetArtifact2 = reqFixture.createExampleRequirement(
                "Target artifact Two", targetProject, targetConfig);

        // Built last, because globalConfig is settled only after the mode setup and the fallback
        // above.
        globalCtx = new ConfigurationContext(null, globalConfig, sourceProject);
    }

    /**
     * Source and target share the test's own project and current configuration, and no global
     * configuration is created.
     */
    public void setupSameProject() throws Exception {
        sourceProject = getProject();
        sourceConfig = getCurrentConfiguration();

        targetProject = sourceProject;
        targetConfig = sourceConfig;
    }

    /**
     * The target lives in a newly created second project on its default configuration; no global
     * configuration is built for this mode.
     */
    public void setupTwoProjects() throws Exception {
        sourceProject = getProject();
        sourceConfig = getCurrentConfiguration();

        Project secondProject = createSecondaryProject();
        targetProject = secondProject.getUrl();
        targetConfig = getDefaultConfiguration(targetProject);
    }

    /**
     * Same projects as setupTwoProjects, but configurations are enabled on both and a global
     * configuration joins the two. setupTwoProjects must run first because setupGCForSourceConfig
     * reads sourceConfig and targetConfig.
     */
    public void setupTwoProjectsOptIn() throws Exception {
        setupTwoProjects();
        enableConfigurations(sourceProject);
        enableConfigurations(targetProject);

        setupGCForSourceConfig();
    }

    /**
     * Builds one component project and uses its initial component for both ends; only the source
     * needs enableConfigurations, since the target is the same project.
     */
    public void setupSameComponent() throws Exception {
        ComponentProjectsFixture cpf = new ComponentProjectsFixture(this);
        GlobalConfigurationFixture.ProjectDescriptor pd = new GlobalConfigurationFixture.ProjectDescriptor(
                makeProjectName());
        RootProjectContextInfo rpci = cpf.createProject(pd, 0);

        sourceProject = rpci.getInitialComponentProjectUri();
        sourceConfig = rpci.getInitialConfigurationUri();

        targetProject = sourceProject;
        targetConfig = sourceConfig;

        enableConfigurations(sourceProject);
    }

    /**
     * Creates one component project with createProject(pd, 1). The source comes from its initial
     * component and the target from getSecondComponent, and both configurations are then joined in
     * a global configuration.
     */
    public void setupTwoComponentsSameProject() throws Exception {
        ComponentProjectsFixture cpf = new ComponentProjectsFixture(this);
        GlobalConfigurationFixture.ProjectDescriptor pd = new GlobalConfigurationFixture.ProjectDescriptor(
                makeProjectName());
        RootProjectContextInfo rpci = cpf.createProject(pd, 1);

        sourceProject = rpci.getInitialComponentProjectUri();
        sourceConfig = rpci.getInitialConfigurationUri();

        LocalContextInfo target = RootProjectContextInfo
                .getSecondComponent(rpci);
        targetProject = target.getProjectUrl();
        targetConfig = target.getLocalConfigUrl();

        enableConfigurations(sourceProject);
        setupGCForSourceConfig();
    }

    /**
     * Creates two separate component projects with the same fixture, each used on its initial
     * component. Configurations are enabled on both, and a global configuration joins them.
     */
    public void setupTwoComponentsTwoProjects() throws Exception {
        // source
        ComponentProjectsFixture cpf = new ComponentProjectsFixture(this);
        GlobalConfigurationFixture.ProjectDescriptor pd = new GlobalConfigurationFixture.ProjectDescriptor(
                makeProjectName());
        RootProjectContextInfo rpci = cpf.createProject(pd, 0);

        sourceProject = rpci.getInitialComponentProjectUri();
        sourceConfig = rpci.getInitialConfigurationUri();

        // target
        pd = new GlobalConfigurationFixture.ProjectDescriptor(makeProjectName());
        // pd and rpci are reused for the second project; the source values were already copied
        // into fields, so overwriting the locals loses nothing.
        rpci = cpf.createProject(pd, 0);
        targetProject = rpci.getInitialComponentProjectUri();
        targetConfig = rpci.getInitialConfigurationUri();

        enableConfigurations(sourceProject);
        enableConfigurations(targetProject);

        setupGCForSourceConfig();
    }

    /**
     * Requires sourceConfig and targetConfig to be set. The current milliseconds in the title keep
     * global configuration names distinct across tests.
     */
    public void setupGCForSourceConfig() throws Exception {
        // create GC
        GlobalConfigurationFixture gcf = new GlobalConfigurationFixture(this);
        GlobalConfiguration gc = gcf
                .createGC("LBA GC " + System.currentTimeMillis());

        // put both configs in the Gc
        gc.getContributionMembers().add(
                new IConfiguration.Contribution(GlobalConfigurationFixture
                        .generateUniqueContributionUrl(), sourceConfig, "0"));
        gc.getContributionMembers().add(
                new IConfiguration.Contribution(GlobalConfigurationFixture
                        .generateUniqueContributionUrl(), targetConfig, "1"));

        // The local object is replaced by what updateGC returns, and its URI becomes globalConfig,
        // which setUp then uses for globalCtx and createLBAF.
        gc = gcf.updateGC(gc, false);
        globalConfig = gc.getUri();
    }

    /* Actual tests start here */
    public void testSimpleLBACreateLinkIncoming() throws Exception {
        // true asks for an incoming link, so the created link is expected to run from target to
        // source.
        doTestSimpleLBACreateLink(true);
    }

    public void testSimpleLBACreateLinkOutgoing() throws Exception {
        // false asks for an outgoing link, so the created link is expected to run from source to
        // target.
        doTestSimpleLBACreateLink(false);
    }

    public void testRemoveLinksNoMatchingID_LinkInSourceProject()
            throws Exception {
        // The link is stored in the source project and configuration before the sync rule removes
        // it.
        doTestRemoveLinksNoMatchingID(true);
    }

    public void disabled_testRemoveLinksNoMatchingID_LinkInTargetProject()
            throws Exception {
        // Same scenario, with the link stored in the target project and configuration.
        doTestRemoveLinksNoMatchingID(false);
    }

    public void testAddIDsforMatchingLinks_LinkInSourceProject()
            throws Exception {
        // The existing link is stored in the source project and configuration.
        doTestAddIDsForMatchingLinks(true);
    }

    public void testAddIDsforMatchingLinks_LinkInTargetProject()
            throws Exception {
        // The existing link is stored in the target project and configuration.
        doTestAddIDsForMatchingLinks(false);
    }

    /**
     * With an identifier in the attribute but no link, ATTRIBUTEFROMLINKSSYNC makes the attribute
     * follow the links. No link is created and the identifier is removed, so the attribute no
     * longer exists on the source.
     */
    public void testRemoveIDsNoMatchingLink() throws Exception {
        // The link type is looked up by the well-known Link title in the source project and
        // configuration, where link by attribute runs.
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        assertEquals("should be no links", 0, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("should be no links", 0, links.size());

        // Setup: store the target's identifier in the source attribute
        Artifact sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Artifact targetArt = getArtifact(targetArtifact, targetConfig);

        String targetIdentifier = getArtifactIdentifier(targetArt,
                targetProject, targetConfig);

        sourceArt.addAttrVal(sourceAttrDef, targetIdentifier);
        updateArtifact(sourceArt, sourceProject, sourceConfig);
        think();

        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(linkType);
        lbaf.setReconciliation("ATTRIBUTEFROMLINKSSYNC");
        // Expected to answer 200 even though nothing gets linked.
        lbaf.testLinkByAttribute(200);

        think();

        // check valid links
        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);
        // Zero links confirms that the rule did not turn the stored identifier into a link.
        assertEquals("should be no links", 0, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("should be no links", 0, links.size());

        // check the attribute
        sourceArt = getArtifact(sourceArtifact, sourceConfig);
        // null here shows that the rule cleared the only identifier, leaving no attribute value at
        // all.
        Attribute attr = sourceArt.getAttributeIfExists(sourceAttrDef);
        assertTrue("Unpexted empty string attribute", attr == null);
    }

    /**
     * ATTRIBUTEUNIONLINKS merges both sides. The existing link to target 1 gains a matching
     * identifier, and the identifier of target 2 gains a link, so the result has two links and two
     * identifiers.
     */
    public void testAlignLinksAndIDsByAdding() throws Exception {
        // orNull turns an absent global configuration URL into null for createLink.
        String gcUri = globalCtx.getGlobalConfigUrl().orNull();
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        // createLink must see status 201; the link is stored in the source project and
        // configuration under the global configuration.
        linkFixture.createLink(linkType, sourceArtifact, targetArtifact,
                "link label", sourceProject, sourceConfig, 201, gcUri);

        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        assertEquals("should be one link", 1, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("should be one link", 1, links.size());

        Artifact sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Artifact targetArt2 = getArtifact(targetArtifact2, targetConfig);
        String targetIdentifier2 = getArtifactIdentifier(targetArt2,
                targetProject, targetConfig);

        Artifact targetArt1 = getArtifact(targetArtifact, targetConfig);
        // Target 1's identifier is read only for the final check; only target 2's identifier is
        // written into the attribute.
        String targetIdentifier1 = getArtifactIdentifier(targetArt1,
                targetProject, targetConfig);
        sourceArt.addAttrVal(sourceAttrDef, targetIdentifier2);
        updateArtifact(sourceArt, sourceProject, sourceConfig);
        think();

        // setup LBA and run it with simple link by attribute
        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(linkType);
        lbaf.setReconciliation("ATTRIBUTEUNIONLINKS");
        lbaf.testLinkByAttribute(200);
        think();

        String expectedSubject = sourceArtifact;

        // the source requirement should have 2 links now
        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);

        // The map's order is not fixed, so the two links are taken in iterator order and matched
        // to their targets below.
        Iterator<String> iter = links.keySet().iterator();
        Resource r1 = links.get(iter.next());
        Resource r2 = links.get(iter.next());

        String linkSubject1 = getLinkSubject(r1);
        String linkObject1 = getLinkObject(r1);

        String linkSubject2 = getLinkSubject(r2);
        String linkObject2 = getLinkObject(r2);
        assertEquals("Should have two links", 2, links.size());

        String expectedObject1 = targetArtifact;
        String expectedObject2 = targetArtifact2;

        expectedSubject = sourceArtifact;
        // If the first link does not point to target 1, the expected objects swap; for example,
        // links read as [target2, target1] expect target2 first and target1 second.
        if (!linkObject1.equals(targetArtifact)) {
            expectedObject1 = targetArtifact2;
            expectedObject2 = targetArtifact;
        }

        assertEquals("Should be a link to the right object", expectedObject1,
                linkObject1);
        assertEquals("Should be a link from the subject", expectedSubject,
                linkSubject1);

        assertEquals("Should be a link to the right object", expectedObject2,
                linkObject2);
        assertEquals("Should be a link from the subject", expectedSubject,
                linkSubject2);

        // the first target should have one link now
        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        // Each target's query returns only the link that touches it, so exactly one entry is
        // expected.
        r1 = links.entrySet().iterator().next().getValue();
        linkSubject1 = getLinkSubject(r1);
        linkObject1 = getLinkObject(r1);

        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link from the right subject",
                sourceArtifact, linkSubject1);
        assertEquals("Should be a link to the right object", targetArtifact,
                linkObject1);

        // the second target should have one link now
        links = linkFixture
                .linkQuerySourceOrTarget(targetArtifact2, null, globalCtx);
        r1 = links.entrySet().iterator().next().getValue();
        linkSubject1 = getLinkSubject(r1);
        linkObject1 = getLinkObject(r1);

        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link from the right subject",
                sourceArtifact, linkSubject1);
        assertEquals("Should be a link to the right object", targetArtifact2,
                linkObject1);

        // check the attribute
        sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Attribute attr = sourceArt.getAttribute(sourceAttrDef);
        // trim drops surrounding whitespace, and contains is used because the two identifiers may
        // appear in either order inside one value.
        String value = attr.getAttrValue().trim();

        // make sure both IDs are in the attribute, either could be first
        assertTrue("should have first target ID in value",
                value.contains(targetIdentifier1));
        assertTrue("should have first target ID in value",
                value.contains(targetIdentifier2));
    }

    /**
     * ATTRIBUTEINTERSECTLINKS keeps only pairs present on both sides. Here the link points to
     * target 1 and the identifier to target 2, so no pair matches.
     */
    public void testAlignLinksAndIDsByRemoving() throws Exception {
        String gcUri = globalCtx.getGlobalConfigUrl().orNull();
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        linkFixture.createLink(linkType, sourceArtifact, targetArtifact,
                "link label", sourceProject, sourceConfig, 201, gcUri);

        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        assertEquals("should be one link", 1, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("should be one link", 1, links.size());

        // Create an ID pointing to a different target
        Artifact sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Artifact targetArt2 = getArtifact(targetArtifact2, targetConfig);
        String targetIdentifier2 = getArtifactIdentifier(targetArt2,
                targetProject, targetConfig);

        sourceArt.addAttrVal(sourceAttrDef, targetIdentifier2);
        updateArtifact(sourceArt, sourceProject, sourceConfig);
        think();

        // setup LBA and run it with simple link by attribute
        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(linkType);
        lbaf.setReconciliation("ATTRIBUTEINTERSECTLINKS");
        lbaf.testLinkByAttribute(200);
        think();

        // should have no links. The src->trg1 link is removed because there is
        // no ID on the src pointing to trg. And src->trg2 is removed because
        // there is no corresponding link from src->trg2 for the ID.
        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);
        assertEquals("Should have no links", 0, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("Should have no link", 0, links.size());

        links = linkFixture.linkQuerySourceOrTarget(targetArtifact2, null,
                globalCtx);
        assertEquals("Should have no link", 0, links.size());

        // check the attribute
        sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Attribute attr = sourceArt.getAttributeIfExists(sourceAttrDef);
        assertTrue("Unpexted empty string attribute", attr == null);
    }

    /* Test framework and helper methods */

    /**
     * Test version of {@link #doTestSimpleLBACreateLink} where a link exists and
     * is deleted when the type reconciliation rules change to remove that link.
     */
    private void doTestRemoveLinksNoMatchingID(boolean linkCreatedInSource)
            throws Exception {

        // linkCreatedInSource picks which project and configuration store the link; rmo below
        // reads the link in that same context.
        String linkProject = linkCreatedInSource ? sourceProject : targetProject;
        String linkConfig = linkCreatedInSource ? sourceConfig : targetConfig;
        // the link type must be in the project of the link itself
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                linkProject, linkConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();
        // the source type must be in the source configuration
        String sourceLinkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        String gcUri = globalCtx.getGlobalConfigUrl().orNull();
        String linkUri = linkFixture.createLink(linkType, sourceArtifact,
                targetArtifact, "link label", linkProject, linkConfig, 201,
                gcUri);

        RestMethodObject rmo = new RestMethodObject(linkConfig, linkProject);
        // The link is fetched in the context where it was stored; 200 here shows it exists before
        // reconciliation.
        linkFixture.doGet(rmo, linkUri, 200);

        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        Resource r = links.entrySet().iterator().next().getValue();
        String linkSubject = getLinkSubject(r);
        String linkObject = getLinkObject(r);
        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link to the right object", targetArtifact,
                linkObject);
        assertEquals("Should be a link from the subject", sourceArtifact,
                linkSubject);

        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(sourceLinkType);
        // LINKSFROMATTRIBUTESYNC makes links follow the attribute. The source attribute holds no
        // identifier, so the existing link has no match and is deleted.
        lbaf.setReconciliation("LINKSFROMATTRIBUTESYNC");
        lbaf.testLinkByAttribute(200);
        think();

        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);
        assertEquals("Should have no links", 0, links.size());

        // The same GET now expects 410 Gone, showing that the link resource was deleted.
        linkFixture.doGet(rmo, linkUri, 410);
    }

    /**
     * A freshly created requirement type has no artifacts, so link by attribute finds nothing to
     * match. It is still expected to answer 200 with its no-new-links message.
     */
    public void testViewWithNoArtifacts() throws Exception {
        String sourceLinkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        // This type also gets sourceAttrDef, so the request names a valid attribute but selects no
        // artifacts.
        String newRequirementType = createRequirementType();
        LinkByAttributeFixture lbaf = createLBAF(newRequirementType);
        lbaf.setLinkType(sourceLinkType);
        lbaf.setReconciliation("LINKSFROMATTRIBUTESYNC");

        String responseMessage = lbaf.testLinkByAttribute(200);

        assertTrue(responseMessage != null);
        assertTrue(responseMessage
                .contains("No new links were created.  Either the links already exist or matching requirements were not found."));
    }

    /**
     * With an existing link from source to target, runs link by attribute with
     * the ATTRIBUTEFROMLINKS rule and checks that the link is kept and the
     * target's identifier is written into the source attribute.
     */
    private void doTestAddIDsForMatchingLinks(boolean linkIsInSource)
            throws Exception {

        // linkIsInSource picks which project and configuration store the link, and the link type
        // is taken from that same side.
        String linkProjectUri = linkIsInSource ? sourceProject : targetProject;
        String linkConfigUri = linkIsInSource ? sourceConfig : targetConfig;
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                linkProjectUri, linkConfigUri,
                RRMType.WellKnownLinkType.Link.name()).getUrl();

        String gcUri = globalCtx.getGlobalConfigUrl().orNull();
        String linkUri = linkFixture.createLink(linkType, sourceArtifact,
                targetArtifact, "link label", linkProjectUri, linkConfigUri,
                201, gcUri);

        RestMethodObject rmo = new RestMethodObject(linkConfigUri,
                linkProjectUri);
        linkFixture.doGet(rmo, linkUri, 200);

        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        Resource r = links.entrySet().iterator().next().getValue();
        String linkSubject = getLinkSubject(r);
        String linkObject = getLinkObject(r);
        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link to the right object", targetArtifact,
                linkObject);
        assertEquals("Should be a link from the subject", sourceArtifact,
                linkSubject);

        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(linkType);
        // ATTRIBUTEFROMLINKS writes identifiers from existing links into the attribute. The link
        // must survive, which the 200 GET and the one-link query afterwards check.
        lbaf.setReconciliation("ATTRIBUTEFROMLINKS");
        lbaf.testLinkByAttribute(200);
        think();

        linkFixture.doGet(rmo, linkUri, 200);

        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);
        r = links.entrySet().iterator().next().getValue();
        linkSubject = getLinkSubject(r);
        linkObject = getLinkObject(r);
        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link to the right object", targetArtifact,
                linkObject);
        assertEquals("Should be a link from the subject", sourceArtifact,
                linkSubject);

        Artifact sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Artifact targetArt = getArtifact(targetArtifact, targetConfig);
        String targetIdentifier = getArtifactIdentifier(targetArt,
                targetProject, targetConfig);

        Attribute attr = sourceArt.getAttribute(sourceAttrDef);
        String identifiersAttributeValue = attr.getAttrValue();
        // Comparing with a single identifier shows that the rule wrote exactly one value, with no
        // second identifier.
        assertEquals("Should be exactly one identifier in attr val",
                targetIdentifier, identifiersAttributeValue);
    }

    /**
     * Stores the target's identifier in the source attribute, runs link by
     * attribute with the LINKSFROMATTRIBUTE rule and checks that exactly one
     * link between source and target was created, in the expected direction.
     * 
     * @param incomingLink
     *            true to create an incoming link (target to source), false for
     *            an outgoing link (source to target)
     * @throws Exception
     */
    private void doTestSimpleLBACreateLink(boolean incomingLink)
            throws Exception {
        // no links exist yet for the source requirement
        String linkType = LinkByAttributeFixture.getLinkTypeByTitle(
                sourceProject, sourceConfig,
                RRMType.WellKnownLinkType.Link.name()).getUrl();
        Map<String, Resource> links = linkFixture.linkQuerySourceOrTarget(
                sourceArtifact, null, globalCtx);
        assertEquals("should be no links", 0, links.size());

        // does the same for the target requirement
        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        assertEquals("should be no links", 0, links.size());

        // Setup: store the target's identifier in the source attribute
        Artifact sourceArt = getArtifact(sourceArtifact, sourceConfig);
        Artifact targetArt = getArtifact(targetArtifact, targetConfig);
        String targetIdentifier = getArtifactIdentifier(targetArt,
                targetProject, targetConfig);

        sourceArt.addAttrVal(sourceAttrDef, targetIdentifier);
        updateArtifact(sourceArt, sourceProject, sourceConfig);
        think();

        // setup LBA and run it with simple link by attribute
        LinkByAttributeFixture lbaf = createLBAF();
        lbaf.setLinkType(linkType);
        lbaf.setReconciliation("LINKSFROMATTRIBUTE");
        // setOutgoingLink takes the opposite of incomingLink: true means a link from source to
        // target.
        lbaf.setOutgoingLink(!incomingLink);
        lbaf.testLinkByAttribute(200);
        think();

        String expectedSubject = sourceArtifact;
        String expectedObject = targetArtifact;

        if (incomingLink) {
            // the link will link target->source since we created an
            // "incoming link"
            expectedSubject = targetArtifact;
            expectedObject = sourceArtifact;
        }

        // 2. the source requirement should have one link now
        links = linkFixture.linkQuerySourceOrTarget(sourceArtifact, null,
                globalCtx);
        Resource r = links.entrySet().iterator().next().getValue();
        String linkSubject = getLinkSubject(r);
        String linkObject = getLinkObject(r);
        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link to the right object", expectedObject,
                linkObject);
        assertEquals("Should be a link from the subject", expectedSubject,
                linkSubject);

        // 3. the target requirement should have one link now
        links = linkFixture.linkQuerySourceOrTarget(targetArtifact, null,
                globalCtx);
        r = links.entrySet().iterator().next().getValue();
        linkSubject = getLinkSubject(r);
        linkObject = getLinkObject(r);
        assertEquals("Should have one link", 1, links.size());
        assertEquals("Should be a link from the right subject", expectedSubject,
                linkSubject);
        assertEquals("Should be a link to the right object", expectedObject,
                linkObject);
    }

    /**
     * Sends the artifact's RDF model as RDF/XML, with owning-context and configuration headers
     * taken from project and config. The resource updated is always sourceArtifact, and system
     * attributes are judged by the source project's type system. Every caller here passes the
     * source artifact with the source project and configuration.
     */
    private void updateArtifact(Artifact artifact, String project,
            String config) throws Exception {
        // System attributes are stripped from the model first, so only the remaining attributes
        // are serialized into the update.
        removeSystemAttributes(artifact, sourceProject, sourceConfig);

        Map<String, String> requestHeaderAttributes = Maps.newHashMap();

        requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project);
        requestHeaderAttributes.put("vvc.configuration", config);

        updateResourceInternal(sourceArtifact,
                RRMRequirements.serializeModelToString(artifact.getModel()),
                HttpContentTypes.RdfXml.getMimeType(), null,
                requestHeaderAttributes);
    }

    private LinkByAttributeFixture createLBAF() throws Exception {
        // Uses the requirement type created in setUp.
        return createLBAF(null);
    }

    /**
     * Configures a run in the source project and configuration over sourceAttrDef, for the given
     * type or, when that is null, the setup type. The caller still has to set the link type and
     * reconciliation rule before testLinkByAttribute.
     */
    private LinkByAttributeFixture createLBAF(String customSourceObjectType)
            throws Exception {

        LinkByAttributeFixture lbaf = new LinkByAttributeFixture(this);
        lbaf.setConfiguration(sourceConfig);
        // The global configuration is sent only when it differs from sourceConfig, which happens
        // only in the modes that built one in setupGCForSourceConfig.
        if (!sourceConfig.equals(globalConfig))
            lbaf.setGlobalconfig(globalConfig);
        lbaf.setProject(sourceProject);
        lbaf.setSourceAttributeDefinition(sourceAttrDef);
        if (customSourceObjectType != null) {
            lbaf.setObjectType(customSourceObjectType);
        } else {
            lbaf.setObjectType(sourceObjectType);
        }
        // Sort expression: ascending on the bookOrder property of R1.
        lbaf.setOrder("R1.<" + RRMModules.bookOrder.getURI() + "> asc");

        return lbaf;
    }

    /**
     * Includes the run mode and the current milliseconds, so project names differ per mode and per
     * run.
     */
    public String makeProjectName() {
        return "LBA_TestProject_" + testRunMode + " "
                + System.currentTimeMillis();
    }

    /**
     * Link queries return statement resources; the link's subject and object are read from their
     * rdf:subject and rdf:object properties.
     */
    private String getLinkSubject(Resource r) throws Exception {
        return getResourceForProperty(r, RDF.subject);
    }

    private String getLinkObject(Resource r) throws Exception {
        return getResourceForProperty(r, RDF.object);
    }

    /**
     * Requires exactly one value of p on r: next() fails when there is none, and the assertion
     * fails on a second one. The value must be a resource, and its URI is returned.
     */
    private String getResourceForProperty(Resource r, Property p)
            throws Exception {
        NodeIterator iter = r.getModel().listObjectsOfProperty(r, p);
        String result = iter.next().asResource().getURI();
        assertFalse("Should not have a second result here", iter.hasNext());
        return result;
    }

    /**
     * Builds the project's type system to find the URI of the well-known Identifier attribute
     * definition, then returns the artifact's value for it. This is the value that link by
     * attribute matches against the source attribute.
     */
    private String getArtifactIdentifier(Artifact art, String projectUrl,
            String configuration) throws Exception {
        TestProjectTypeSystem tpts = ProjectTypeSystemBuilder
                .buildProjectTypeSystem(repository, projectUrl, configuration);
        String uri = tpts.getWellKnownType(
                RRMType.WellKnownAttributeDefinition.Identifier).getURI();
        return art.getAttribute(uri).getAttrValue();
    }

    private void removeSystemAttributes(Artifact art, String projectUrl,
            String configuration) throws Exception {
        TestProjectTypeSystem tpts = ProjectTypeSystemBuilder
                .buildProjectTypeSystem(repository, projectUrl, configuration);
        // Iterates over a copy because removeAllAttributes changes the artifact's attribute list
        // during the loop.
        List<Attribute> attrs = Lists.newArrayList();
        attrs.addAll(art.getAttrValList());
        for (Attribute attribute : attrs) {
            if (tpts.isSystemType(attribute.getAttrDef())) {
                art.removeAllAttributes(attribute.getAttrDef());
            }
        }
    }

    /**
     * Creates a string-valued attribute type named with the current milliseconds, then an
     * attribute definition whose range is that type, both expecting 201, and returns the
     * definition URL. A placeholder URL is set before each create; the URL read afterwards is
     * whatever the fixture left on the object.
     */
    private String createAttrDef() throws Exception {
        // create attr types
        AttributeType attrType = new AttributeType();
        String title = "TestAttrType_" + System.currentTimeMillis();
        attrType.setTitle(title);
        attrType.setValueType(XSD.xstring);
        attrType.setUrl("http://emptyAboutUrlWorkaround");

        typeFixture
                .createAttributeType(
                        attrType,
                        new Expectation[] { new StatusCodeExpectation(
                                new int[] { 201 }) });
        String attributeTypeUrl = attrType.getUrl();

        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.setUrl("http://emptyAboutUrlWorkaround");
        attributeDefinition.setTitle("title");
        attributeDefinition.setRange(attributeTypeUrl);

        typeFixture
                .createAttributeDefinition(
                        attributeDefinition,
                        new Expectation[] { new StatusCodeExpectation(
                                new int[] { 201 }) });

        return attributeDefinition.getUrl();
    }

    /**
     * Creates an example requirement type in the source project, reads it back expecting 200, adds
     * sourceAttrDef to its attributes and saves it expecting 200. sourceAttrDef must already be
     * set, which setUp ensures by creating it first.
     */
    private String createRequirementType() throws Exception {
        RequirementServiceTest requirementService = new RequirementServiceTest();
        String typeLocation = requirementService.createExampleRequirementType(
                sourceProject, sourceConfig);

        // getCurrentConfiguration() equals sourceConfig here, because setUp sets it before any
        // type is made.
        ObjectType ot = typeFixture.getObjectType(sourceProject,
                getCurrentConfiguration(), typeLocation,
                new Expectation[] { EXPECT_OK });
        ot.addHasAttributes(new String[] { sourceAttrDef });
        typeFixture.updateObjectType(ot,
                new Expectation[] { new StatusCodeExpectation(new int[] { 200 }) });

        return ot.getUrl();
    }
}
