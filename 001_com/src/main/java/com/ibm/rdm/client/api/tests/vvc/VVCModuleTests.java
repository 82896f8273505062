package com.ibm.rdm.client.api.tests.vvc;

import com.google.common.collect.Lists;
import com.ibm.icu.util.Calendar;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.client.api.tests.CommentsServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.TemplateServiceTest;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.IVvcRevisionsFixture;
import com.ibm.rdm.client.api.tests.fixture.VvcRevisionsFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.UriExpectation;
import com.ibm.rdm.client.api.tests.importer.ImportServiceTest;
import com.ibm.rdm.client.api.tests.modules.IModuleFixture;
import com.ibm.rdm.client.api.tests.modules.LockFixture;
import com.ibm.rdm.client.api.tests.modules.ModuleFixture;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.client.api.tests.views.model.ViewTestModel;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.locks.Lock;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.RelativeBindingTargetPosition;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;

/**
 * These tests check module, structure and binding behaviour across stream, child configuration and
 * changeset contexts, including version URIs, the view service, locks and history.
 */
public class VVCModuleTests extends VVCTestCase
{
	/**
	 * This field is used for binding and module requests. The template test declares a local
	 * variable with the same name that hides it.
	 */
	IModuleFixture modules = new ModuleFixture(this);
	private final LockFixture lockFixture = new LockFixture(this);
	
	public VVCModuleTests(String name)
	{
		super(name);
	}

	
	@Override
	public void tearDown() throws Exception
	{
		// The test switches back to the default user before the base tearDown, so that cleanup
		// runs as that user even when a test fails while acting as another user.
		switchToDefaultUser();
		
		super.tearDown();
	}
	
	/**
	 * Verifies that bindings created in a stream and in its child configuration are only visible where they belong.
	 */
    public void testVerifySideBySide() throws Exception
    {

        // Setup streams for testing
        final String CONFIG_1= getCurrentConfiguration();
        String CONFIG_2 = getChildConfiguration(repository, CONFIG_1, personalWorkspace);
		// An existing child configuration is reused. Only a newly created one needs the wait for
		// the query scope and components to catch up.
		if (CONFIG_2 == null)
		{
            CONFIG_2= createChildConfiguration(repository,CONFIG_1, personalWorkspace);
            waitForQueryScopeEvent();
            think();//wait for components to update
		}
        
        // create a module in config 1
        ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
		
		final String B1;
		try
		{
	        // create a binding in config 1
	        B1 = createBindingMinimalChecks(CONFIG_1, module, module.getStructure().getUrl(), null);
	        
	        // deliver the module to config 2 (includes initial binding)
	        vvcFixture.deliverModuleAndContents(repository, CONFIG_1, CONFIG_2, module);

	        // create a binding in Config 2
	        final String B2 = createBindingMinimalChecks(CONFIG_2,module,module.getStructure().getUrl(),null);
	        
	        // with only B1 in config 1, verify the module only has 1 binding
	        setCurrentConfiguration(CONFIG_1);
	        resourceFixture.doGet(module.getRoot().getUrl() + "?expanded=true");
	        Binding tree1 = Binding.fromModel(resourceFixture.getModel(), module.getRoot().getUrl());
	        assertTrue(tree1.getChildren().size() == 1);
	        assertTrue(tree1.getChildUrlList().contains(B1));

	        // with both B1 & B2 available in config 2, verify the module shows 2 bindings
	        setCurrentConfiguration(CONFIG_2);
	        resourceFixture.doGet(module.getRoot().getUrl() + "?expanded=true");
	        Binding tree2 = Binding.fromModel(resourceFixture.getModel(), module.getRoot().getUrl());
	        assertTrue(tree2.getChildren().size() == 2);	            		
	        assertTrue(tree2.getChildUrlList().contains(B1));
	        assertTrue(tree2.getChildUrlList().contains(B2));

	        // config 1 still only has B1
	        setCurrentConfiguration(CONFIG_1);
	        resourceFixture.doGet(module.getRoot().getUrl() + "?expanded=true");
	        Binding tree3 = Binding.fromModel(resourceFixture.getModel(), module.getRoot().getUrl());
	        assertTrue(tree3.getChildren().size() == 1);	            		
	        assertTrue(tree3.getChildUrlList().contains(B1));
	        
	        // create a binding in Config 1
	        final String B3 = createBindingMinimalChecks(CONFIG_1,module,module.getStructure().getUrl(),null);
	        
	        // now that we've created B3 in config 1, the server will return B1 and B3
	        resourceFixture.doGet(module.getRoot().getUrl() + "?expanded=true");
	        Binding tree4 = Binding.fromModel(resourceFixture.getModel(), module.getRoot().getUrl());
	        assertTrue(tree4.getChildren().size() == 2);	            		
	        assertTrue(tree4.getChildUrlList().contains(B1));
	        assertTrue(tree4.getChildUrlList().contains(B3));
	        
	        // config 2 still shows B1 and B2 only
	        setCurrentConfiguration(CONFIG_2);
	        resourceFixture.doGet(module.getRoot().getUrl() + "?expanded=true");
	        Binding tree5 = Binding.fromModel(resourceFixture.getModel(), module.getRoot().getUrl());
	        assertTrue(tree5.getChildren().size() == 2);
	        assertTrue(tree5.getChildUrlList().contains(B1));
	        assertTrue(tree5.getChildUrlList().contains(B2));
		}
		finally
		{
			// in any case (pass/fail), reset to the default
			setCurrentConfiguration(CONFIG_1);
		}
	}
	
	/**
	 * Tests all CRUD operations on Modules against a stream.
	 */
    @AcceptanceTest
	public void testModuleCRUD() throws Exception
	{
        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
		
    	final String parentFolder = foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "folder0", "");
    	
		// ensure the new module, its structure and default view together with their respective asset folders
		// are added to the current configuration query scope
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, parentFolder, moduleType, "m1");
        String moduleConceptURI = module.getUrl();
        String structureConceptURI = module.getStructure().getUrl();
        String streamConceptURI = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptURI);
        // This drops the query part of the default view URL so it can be compared with concept and
        // version URIs. It assumes the URL contains a "?". Without one, indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        String defaultView = module.getDefaultViewUrl().substring(0,module.getDefaultViewUrl().indexOf("?"));
        String assetFolder = module.getAssetFolder();
        
        //capture the versions and verify the concept uris are the 'versionless' urls in the stream
        String moduleVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI);
        String structureVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
        assertEquals("The concept URI should match the version URI", structureConceptURI, structureVersionUri1);
        String streamVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
        assertEquals("The concept URI should match the version URI", streamConceptURI, streamVersionUri1);
        String defaultViewVersionUri = vvcFixture.getVersion(repository, configurationUrl, defaultView);
        assertEquals("The concept URI should match the version URI", defaultView, defaultViewVersionUri);
        String assetFolderVersionUri = vvcFixture.getVersion(repository, configurationUrl, assetFolder);
        assertEquals("The concept URI should match the version URI", assetFolder, assetFolderVersionUri);

        // replaceFirst treats "resources" as a regex and changes only its first occurrence. For
        // example, ".../resources/abc" becomes ".../bookmarks/abc". The bookmark concept is
        // expected to be unversioned, so concept and version should be equal.
        assertQueryScopeContains(configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks"), moduleConceptURI.replaceFirst("resources", "bookmarks"));
        assertQueryScopeContains(configurationUrl, structureConceptURI, structureConceptURI);
        assertQueryScopeContains(configurationUrl, streamConceptURI, streamConceptURI);
        assertQueryScopeContains(configurationUrl, defaultView, defaultView);
        assertQueryScopeContains(configurationUrl, assetFolder, assetFolder);
        
        // verify the view service does not complain about asset folders
        verifyViewResults(configurationUrl, module, 0);
        
        //verify the contained resources includes the module
        {
            ContainedResources containedResources = FolderServiceClient.getContainedResources(parentFolder, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
            boolean found = containsResource(containedResources, moduleConceptURI);
            assertTrue("The contained resources should contain the Module concept URI", found);            
        }
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // update the module and capture the new version URIs
        // the concept URIs should not have changed
        //----------------------------------------------------------------------------------------------------------------------------//
        
        //update the module
        final TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(
				repository, project, getCurrentConfiguration());
        String titleDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
        module.setAttrVal(new Attribute(titleDefinition, "m1v2"));
        fixture.updateModule(repository, project, module, 200);
        module = fixture.getModule(moduleConceptURI, repository, getCurrentConfiguration());

        // verify that the asset folder has NOT changed
        assertEquals(module.getUrl(), moduleConceptURI);
        assertTrue("The asset folder should be the same.", assetFolder.equals(module.getAssetFolder()));
		assertEquals("The title should have been updated.", "m1v2", module.getAttribute(titleDefinition).getAttrValue());
		assertEquals("The module should still have the structures concept URI", structureConceptURI, module.getStructure().getUrl());
		
        //capture the versions after first update it
        String moduleVersionUri2 = vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI);
		// This comparison goes through a storage GET for the module concept instead of plain
		// string equality. After an attribute update, the module version must differ from both the
		// concept URI and the previous version.
		compareVersionsWithStorageGET("The concept URI should NOT match the version URI", moduleConceptURI, moduleVersionUri2, moduleConceptURI);
		compareVersionsWithStorageGET("The version URI should NOT match the previous version URI", moduleVersionUri1, moduleVersionUri2, moduleConceptURI);
        // An attribute-only update must not create new versions of the structure or the stream.
        assertEquals("The version should not have changed.", structureVersionUri1, vvcFixture.getVersion(repository, configurationUrl, structureConceptURI));
        assertEquals("The version should not have changed.", streamVersionUri1, vvcFixture.getVersion(repository, configurationUrl, streamConceptURI));
        assertQueryScopeContains(configurationUrl, moduleConceptURI, moduleVersionUri2);
        assertQueryScopeContains(configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks"), vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks")));
        assertQueryScopeContains(configurationUrl, module.getStructure().getUrl(), module.getStructure().getUrl());
        
        //verify the contained resources includes the module
        {
            ContainedResources containedResources = FolderServiceClient.getContainedResources(parentFolder, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
            boolean found = containsResource(containedResources, moduleConceptURI);
            assertTrue("The contained resources should contain the Module concept URI", found);            
        }
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // create a binding in the stream context
        //----------------------------------------------------------------------------------------------------------------------------//
        String binding= createBinding(configurationUrl, module,module.getStructure().getUrl(),null,false);

        // verify the view service returns 1 result with the expected data
        verifyViewResults(configurationUrl, module, 1);
        
        //verify the contained resources includes the module
        {
            ContainedResources containedResources = FolderServiceClient.getContainedResources(parentFolder, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
            boolean found = containsResource(containedResources, moduleConceptURI);
            assertTrue("The contained resources should contain the Module concept URI", found);
        }      
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // delete the binding in the stream context; the structure and stream versions should change
        //----------------------------------------------------------------------------------------------------------------------------//
        String versionUri= vvcFixture.getVersion(repository, configurationUrl, binding);
        vvcFixture.deleteResource(binding, repository);
        assertGone(repository, configurationUrl, binding, versionUri);
        {
            String structureVersionUri2= vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
            // Deleting a binding is a structural change, so the structure and stream versions must
            // move away from their original concept-equal versions.
            assertFalse("The version URI should NOT match the previous version URI", structureVersionUri1.equals(structureVersionUri2));
            String streamVersionUri2= vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
            assertFalse("The version URI should NOT match the previous version URI", streamVersionUri1.equals(streamVersionUri2));
        }

        //----------------------------------------------------------------------------------------------------------------------------//
        // verify the view service does not complain about asset folders
        //----------------------------------------------------------------------------------------------------------------------------//
        verifyViewResults(configurationUrl, module, 0);
        
        //verify the contained resources includes the module
        {
            ContainedResources containedResources = FolderServiceClient.getContainedResources(parentFolder, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
            boolean found = containsResource(containedResources, moduleConceptURI);
            assertTrue("The contained resources should contain the Module concept URI", found);
        }
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // delete the module
        //----------------------------------------------------------------------------------------------------------------------------//
        {
        	final UriExpectation expectGone = new UriExpectation(module.getUrl());
        	modules.deleteModule(module.getUrl(), expectGone, new StatusCodeExpectation(202));
        }
	}
	
	/**
	 * Tests creating and deleting bindings of a Module against a stream.
	 */
    @AcceptanceTest
	public void testModuleCreateBindings() throws Exception 
	{
        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
		
		// ensure the new module, its structure and default view together with their respective asset folders
		// are added to the current configuration query scope
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
        String moduleConceptURI = module.getUrl();
        String structureConceptURI = module.getStructure().getUrl();
        String streamConceptURI = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptURI);
        String defaultView = module.getDefaultViewUrl().substring(0,module.getDefaultViewUrl().indexOf("?"));
        String assetFolder = module.getAssetFolder();
        
        //capture the versions and verify the concept uris are the 'versionless' urls in the stream
        vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI);
        String structureVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
        assertEquals("The concept URI should match the version URI", structureConceptURI, structureVersionUri1);
        String streamVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
        assertEquals("The concept URI should match the version URI", streamConceptURI, streamVersionUri1);
        String defaultViewVersionUri = vvcFixture.getVersion(repository, configurationUrl, defaultView);
        assertEquals("The concept URI should match the version URI", defaultView, defaultViewVersionUri);
        String assetFolderVersionUri = vvcFixture.getVersion(repository, configurationUrl, assetFolder);
        assertEquals("The concept URI should match the version URI", assetFolder, assetFolderVersionUri);

        assertQueryScopeContains(configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks"), moduleConceptURI.replaceFirst("resources", "bookmarks"));
        assertQueryScopeContains(configurationUrl, structureConceptURI, structureConceptURI);
        assertQueryScopeContains(configurationUrl, streamConceptURI, streamConceptURI);
        assertQueryScopeContains(configurationUrl, defaultView, defaultView);
        assertQueryScopeContains(configurationUrl, assetFolder, assetFolder);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // create a binding in the stream context
        //----------------------------------------------------------------------------------------------------------------------------//
        createBinding(configurationUrl, module,module.getStructure().getUrl(),null,false);
        
        // verify the view service returns 1 result with the expected data
        verifyViewResults(configurationUrl, module, 1);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // create a second binding in the stream context
        //----------------------------------------------------------------------------------------------------------------------//
        String binding= createBinding(configurationUrl, module,module.getStructure().getUrl(),null,true);

        // verify the view service returns 2 results with the expected data
        verifyViewResults(configurationUrl, module, 2);

        //----------------------------------------------------------------------------------------------------------------------------//
        // delete the binding in the stream context; the structure and stream versions should change
        //----------------------------------------------------------------------------------------------------------------------------//
        String versionUri= vvcFixture.getVersion(repository, configurationUrl, binding);
        vvcFixture.deleteResource(binding, repository);
        assertGone(repository, configurationUrl, binding, versionUri);
        {
            String structureVersionUri2= vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
            assertFalse("The version URI should NOT match the previous version URI", structureVersionUri1.equals(structureVersionUri2));
            String streamVersionUri2= vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
            assertFalse("The version URI should NOT match the previous version URI", streamVersionUri1.equals(streamVersionUri2));
        }

        // verify the view service returns 1 results with the expected data
        verifyViewResults(configurationUrl, module, 1);
	}

    /**
     * Executes a module structural update in a changeset and verifies that the versions
     * of the structure and the stream change in the changeset.
     */
    @AcceptanceTest
    public void testUpdateStructureInChangeset() throws Exception {

        String configurationUrl= getCurrentConfiguration();
        assertNotNull(configurationUrl);

        // create a module entity in stream in which we will update a structure (add/remove a binding)
        ObjectType moduleType = getModuleType(project);
        Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
        String moduleConceptURI = module.getUrl();
        String structureConceptURI = module.getStructure().getUrl();
        String streamConceptURI = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptURI);
        
        //capture the versions and verify the structure and stream versions in stream
        String structureVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
        assertEquals("The concept URI should match the version URI", structureConceptURI, structureVersionUri1);
        String streamVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
        assertEquals("The concept URI should match the version URI", streamConceptURI, streamVersionUri1);

        // add a binding to module structure in stream
        String r1 = createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);

        try {
            // Create a changeset and capture its name & config uri
            String changesetName= "junit changeset "+System.currentTimeMillis();
            String changesetConfigurationUrl= createChangeset(repository,configurationUrl,changesetName);
            assertNotNull(changesetConfigurationUrl);
            waitForQueryScopeEvent();

            // Update the query scope to reflect the new changeset context
            setCurrentConfiguration(changesetConfigurationUrl);

            // add 1st binding to module structure in Changeset
            String r1_1 = createBinding(changesetConfigurationUrl, module, r1, RelativeBindingTargetPosition.Below, false);
            // assert that view service returns 2
            verifyViewResults(changesetConfigurationUrl, module, 2);

            // add 2nd binding to module structure in Changeset
            createBinding(changesetConfigurationUrl, module, r1_1, RelativeBindingTargetPosition.Below, false);
            
            // assert that view service returns 3
            verifyViewResults(changesetConfigurationUrl, module, 3);

            // verify that the versions of structure and stream have changed
            String structureVersionUri2= vvcFixture.getVersion(repository, changesetConfigurationUrl, structureConceptURI);
            assertFalse("The version URI should NOT match the previous version URI", structureVersionUri1.equals(structureVersionUri2));
            String streamVersionUri2= vvcFixture.getVersion(repository, changesetConfigurationUrl, streamConceptURI);
            assertFalse("The version URI should NOT match the previous version URI", streamVersionUri1.equals(streamVersionUri2));
            
        } finally {
            // The current configuration is shared state for later tests, so it is restored even
            // when an assertion fails.
            setCurrentConfiguration(configurationUrl);
        }
    }

    /**
     * Verifies that a conditional update of a binding in a changeset is rejected when it uses a stale etag.
     */
    @AcceptanceTest
    public void testBindingCacheConditionalUpdatesInChangeset() throws Exception {

        String streamConfigurationUrl= getCurrentConfiguration();
        assertNotNull(streamConfigurationUrl);

        ObjectType moduleType = getModuleType(project);
        Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");

        // add 1st binding to module structure in stream
        String r1 = createBinding(streamConfigurationUrl, module, module.getStructure().getUrl(), null, false);

        // Create a Changeset context
        String changesetName= "junit changeset "+System.currentTimeMillis();
        String changesetConfigurationUrl= createChangeset(repository,streamConfigurationUrl,changesetName);
        assertNotNull(changesetConfigurationUrl);
        waitForQueryScopeEvent();

        // push the changeset as the current configuration for the UI
        setCurrentConfiguration(changesetConfigurationUrl);

        // add 2nd binding to module structure under the first in Changeset
        String r1_1 = createBinding(changesetConfigurationUrl, module, r1, RelativeBindingTargetPosition.Below, false);

        // assert that view service returns 2
        verifyViewResults(changesetConfigurationUrl, module, 2);
        
        //----------------------------------------------------------------------------------------------------------------------------
        // perform a conditional update of the resource against the Changeset (not Stream) to turn the binding into a heading
        // pull current artifact, store/update etag and do a conditional update
        //----------------------------------------------------------------------------------------------------------------------------
        Binding r11Binding= modules.getBinding(r1_1, new StatusCodeExpectation(200));
        // The etag must be read right after this GET. A later request would replace the value the
        // fixture returns.
        String r1_1_etag= modules.getETag();
        // do a partial update to convert the r1.1 Binding to a heading
        Binding partialUpdate= new Binding(r11Binding.getUrl());
        partialUpdate.setModule(r11Binding.getModule());
        partialUpdate.setHeading(true);
        // The first put uses the etag that was just read, so it must succeed with 200. That
        // success changes the server-side etag.
        modules.put(r11Binding.getUrl(), partialUpdate.toRdfXml().getBytes(), r1_1_etag, null,new StatusCodeExpectation(200));

        //----------------------------------------------------------------------------------------------------------------------------
        // update again with the now stale etag; the precondition should fail
        //----------------------------------------------------------------------------------------------------------------------------
        partialUpdate.setHeading(false);
        // The same etag is now stale after the previous successful put, so the precondition must
        // fail with 412.
        modules.put(r11Binding.getUrl(), partialUpdate.toRdfXml().getBytes(), r1_1_etag, null,new StatusCodeExpectation(412));
        
        //----------------------------------------------------------------------------------------------------------------------------
        // restore the stream as the current configuration
        //----------------------------------------------------------------------------------------------------------------------------
        setCurrentConfiguration(streamConfigurationUrl);
    }
    
    /**
     * Verifies that a conditional update of a module in a changeset is rejected when it uses a stale etag.
     */
    @AcceptanceTest
    public void testModuleArtifactCacheConditionalUpdatesInChangeset() throws Exception {

        String streamConfigurationUrl= getCurrentConfiguration();
        assertNotNull(streamConfigurationUrl);

        // create a module entity in stream
        ObjectType moduleType = getModuleType(project);
        Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
        
        // add 1st binding to module structure in stream
        createBinding(streamConfigurationUrl, module, module.getStructure().getUrl(), null, false);

        // Create a Changeset context
        String changesetName= "junit changeset "+System.currentTimeMillis();
        String changesetConfigurationUrl= createChangeset(repository,streamConfigurationUrl,changesetName);
        assertNotNull(changesetConfigurationUrl);
        waitForQueryScopeEvent();

        // push the changeset as the current configuration for the UI
        setCurrentConfiguration(changesetConfigurationUrl);

        //----------------------------------------------------------------------------------------------------------------------------
        // perform a conditional update of the module title against the Changeset (not Stream)
        // pull current artifact, store/update etag and do a conditional update
        //----------------------------------------------------------------------------------------------------------------------------
        module = fixture.getModule(module.getUrl(), repository,getCurrentConfiguration());
        // The etag must be read right after this GET. A later request would replace the value the
        // fixture returns.
        String moduleEtag= fixture.getETag();
        final TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(
				repository, project, getCurrentConfiguration());
        String titleDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
        module.setAttrVal(new Attribute(titleDefinition, "m1v2"));
        // conditional update of the module title
        fixture.updateModule(repository, project, module, moduleEtag, 200);
        
        // perform one more conditional update with an older etag.
        module.setAttrVal(new Attribute(titleDefinition, "m1v3"));
        // attempt to update the changeset a second time using the etag from before
        fixture.updateModule(repository, project, module, moduleEtag, 412);
        
        //----------------------------------------------------------------------------------------------------------------------------
        // restore the stream as the current configuration
        //----------------------------------------------------------------------------------------------------------------------------
        setCurrentConfiguration(streamConfigurationUrl);
    }

    @AcceptanceTest
    public void testModuleCreateHierarchy() throws Exception {

        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
		
		// ensure the new module, its structure and default view together with their respective asset folders
		// are added to the current configuration query scope
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
        String moduleConceptUri = module.getUrl();
        String msrConceptUri = computeMsrConceptUrl(moduleConceptUri);
        String rooBindingConceptUri = module.getStructure().getUrl();
        String streamConceptUri = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptUri);
        String defaultView = module.getDefaultViewUrl().substring(0,module.getDefaultViewUrl().indexOf("?"));
        String assetFolder = module.getAssetFolder();
        
        //capture the versions and verify the concept uris are the 'versionless' urls
        String moduleVersionUri = vvcFixture.getVersion(repository, configurationUrl, moduleConceptUri);
        String msrVersionUri = vvcFixture.getVersion(repository, configurationUrl, msrConceptUri);
        String rootBindingVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, rooBindingConceptUri);
        assertEquals("The concept URI should match the version URI", rooBindingConceptUri, rootBindingVersionUri1);
        String streamVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, streamConceptUri);
        assertEquals("The concept URI should match the version URI", streamConceptUri, streamVersionUri1);
        String defaultViewVersionUri = vvcFixture.getVersion(repository, configurationUrl, defaultView);
        assertEquals("The concept URI should match the version URI", defaultView, defaultViewVersionUri);
        String assetFolderVersionUri = vvcFixture.getVersion(repository, configurationUrl, assetFolder);
        assertEquals("The concept URI should match the version URI", assetFolder, assetFolderVersionUri);

        assertQueryScopeContains(configurationUrl, moduleConceptUri.replaceFirst("resources", "bookmarks"), moduleConceptUri.replaceFirst("resources", "bookmarks"));
        assertQueryScopeContains(configurationUrl, rooBindingConceptUri, rooBindingConceptUri);
        assertQueryScopeContains(configurationUrl, streamConceptUri, streamConceptUri);
        assertQueryScopeContains(configurationUrl, defaultView, defaultView);
        assertQueryScopeContains(configurationUrl, assetFolder, assetFolder);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // create a new binding under root; then create a new binding under the last one
        // both operations should not cause the MAR version to change, but the MSR version
        // should change every time.
        //----------------------------------------------------------------------------------------------------------------------------//

        //create a new binding under root
        String binding1= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
        // verify the view service returns 1 result with the expected data
        verifyViewResults(configurationUrl, module, 1);
        // The version of the MAR (= moduleConceptUri) should NOT change
        String moduleVersionAfterStructuralUpdate1= vvcFixture.getVersion(repository, configurationUrl, moduleConceptUri);
        // Adding a binding changes only the MSR, not the module artifact resource, so this version
        // must stay the same while the MSR version changes.
        assertEquals("The version of the module MAR should not change after structural update.", moduleVersionUri, moduleVersionAfterStructuralUpdate1);
        // The version of the MSR ("MSR_" + module uuid) SHOULD change
        String msrVersionAfterStructuralUpdate1= vvcFixture.getVersion(repository, configurationUrl, msrConceptUri);
        assertFalse("The version of the MSR SHOULD change after structural update.", msrVersionUri.equals(msrVersionAfterStructuralUpdate1));
        
        //create a new binding under the last one
        String binding11= createBinding(configurationUrl, module, binding1, RelativeBindingTargetPosition.Below, false);
        // verify the view service returns 2 results with the expected data
        verifyViewResults(configurationUrl, module, 2);
        // The version of the MAR (= moduleConceptUri) should NOT change
        String moduleVersionAfterStructuralUpdate2= vvcFixture.getVersion(repository, configurationUrl, moduleConceptUri);
        assertEquals("The version of the module MAR should not change after structural update.", moduleVersionAfterStructuralUpdate1, moduleVersionAfterStructuralUpdate2);
        // The version of the MSR ("MSR_" + module uuid) SHOULD change
        String msrVersionAfterStructuralUpdate2= vvcFixture.getVersion(repository, configurationUrl, msrConceptUri);
        // Each structural change must produce a new MSR version, not just the first one.
        assertFalse("The version of the MSR SHOULD change after structural update.", msrVersionAfterStructuralUpdate1.equals(msrVersionAfterStructuralUpdate2));
        
        //create a new binding under root
        String binding2= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
        // verify the view service returns 3 result with the expected data
        verifyViewResults(configurationUrl, module, 3);
        //create a new binding after the last one
        createBinding(configurationUrl, module, binding2, RelativeBindingTargetPosition.After, false);
        // verify the view service returns 4 results with the expected data
        verifyViewResults(configurationUrl, module, 4);
        // The version of the MAR (= moduleConceptUri) should NOT change
        String moduleVersionAfterStructuralUpdate3= vvcFixture.getVersion(repository, configurationUrl, moduleConceptUri);
        assertEquals("The version of the module MAR should not change after structural update.", moduleVersionAfterStructuralUpdate2, moduleVersionAfterStructuralUpdate3);
        // The version of the MSR ("MSR_" + module uuid) SHOULD change
        String msrVersionAfterStructuralUpdate3= vvcFixture.getVersion(repository, configurationUrl, msrConceptUri);
        assertFalse("The version of the MSR SHOULD change after structural update.", msrVersionAfterStructuralUpdate2.equals(msrVersionAfterStructuralUpdate3));
        
        //delete the bindings
        modules.deleteModuleArtifact(binding11, new UriExpectation(binding11));
        modules.deleteModuleArtifact(binding1, new UriExpectation(binding1));
        // The version of the MAR (= moduleConceptUri) should NOT change
        String moduleVersionAfterStructuralUpdate4= vvcFixture.getVersion(repository, configurationUrl, moduleConceptUri);
        assertEquals("The version of the module MAR should not change after structural update.", moduleVersionAfterStructuralUpdate3, moduleVersionAfterStructuralUpdate4);
        // The version of the MSR ("MSR_" + module uuid) SHOULD change
        String msrVersionAfterStructuralUpdate4= vvcFixture.getVersion(repository, configurationUrl, msrConceptUri);
        assertFalse("The version of the MSR SHOULD change after structural update.", msrVersionAfterStructuralUpdate3.equals(msrVersionAfterStructuralUpdate4));
        
    }
    
    @AcceptanceTest
    public void testModuleUpdateBinding() throws Exception {

        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
		
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");

        String bindingConceptUri= createBinding(configurationUrl, module,module.getStructure().getUrl(),null,true);
        
        verifyViewResults(getCurrentConfiguration(), module, 1);
        
        String bindingVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, bindingConceptUri);
        assertEquals("The concept URI should match the version URI", bindingConceptUri, bindingVersionUri1);
        
		final Binding binding1 = fixture.getBinding(bindingConceptUri);
        {
        	assertEquals("The conceptUri should always match the binding URL",bindingConceptUri,binding1.getUrl());
		    String boundArtifactConceptUri= binding1.getBoundArtifact();
		    String boundArtifactVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, boundArtifactConceptUri);
		    // Right after creation in the stream, the bound artifact is still at its concept
		    // version.
		    assertTrue(boundArtifactConceptUri.equals(boundArtifactVersionUri1));
		    System.out.println("\t\tBound Artifact Concept URI:\t"+boundArtifactConceptUri);
        }
        
        //Update the binding
        updateBinding(configurationUrl, module, binding1);
        
        verifyViewResults(getCurrentConfiguration(), module, 1);
        
        // A second update of the same binding object checks that a repeated update still leaves
        // exactly one view result.
        updateBinding(configurationUrl, module, binding1);
        
        verifyViewResults(getCurrentConfiguration(), module, 1);
    }
    
    
    /*
     * A binding added to a delivered module in the child configuration is visible there
     * but not in the parent configuration.
     */
   public void testModuleViewResultsInChildConfiguration() throws Exception {

        String configurationUrl= getCurrentConfiguration();
        assertNotNull(configurationUrl);

        // Setup streams for testing
        String configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
		// An existing child configuration is reused. Only a newly created one needs the wait for
		// the query scope and components to catch up.
		if (configurationUrl2 == null)
		{
            configurationUrl2= createChildConfiguration(repository,configurationUrl, personalWorkspace);
            waitForQueryScopeEvent();
            think();//wait for components to update
		}
        assertNotNull(configurationUrl2);
        
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");

        // create a binding under root
        String bindingUri= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
        verifyViewResults(configurationUrl, module, 1);

        // fetch the binding
        Binding binding= operationsFixture.getBinding(bindingUri);
        assertNotNull(binding);
        // from that, of course, then you get the Artifact URI for the bound thing
        String artifactUri= binding.getBoundArtifact();
        assertNotNull(artifactUri);
        
        String assetFolderConceptUri = module.getAssetFolder();
        assertNotNull(assetFolderConceptUri);
        String assetFolderVersionUri = vvcFixture.getVersion(repository, configurationUrl, assetFolderConceptUri);
        assertNotNull(assetFolderVersionUri);
        
		
        // deliver the module and its contents to the child configuration
        vvcFixture.deliverModuleAndContents(repository, configurationUrl,configurationUrl2,module);

        setCurrentConfiguration(configurationUrl2);
        waitForQueryScopeEvent();

        verifyViewResults(configurationUrl2, module, 1);
        
        createBinding(configurationUrl2, module, module.getStructure().getUrl(), null, false);

        verifyViewResults(configurationUrl2, module, 2);
        
        // verify the binding structure from config_2
        {
        	Binding expectedStructure= modules.getBindingExpanded(module.getStructure().getUrl(), new StatusCodeExpectation(200));
        	// assert that the expected data is in fact present
        	assertEquals("Root should have 2 Child Bindings in downstream config", 2, expectedStructure.getNumChildren());
        }

        setCurrentConfiguration(configurationUrl);
        waitForQueryScopeEvent();

        verifyViewResults(configurationUrl, module, 1);
        
        // verify binding structure from config_1
        {
        	Binding expectedStructure= modules.getBindingExpanded(module.getStructure().getUrl(), new StatusCodeExpectation(200));
        	// assert that the expected data is in fact present
        	assertEquals("Root should have 1 Child Bindings in parent config", 1, expectedStructure.getNumChildren());
        }
   }
   
   /*
    * This integration test demonstrates that demoting a Binding in child 
    * configuration is not visible in the parent.
    */
   public void testModuleBindingDemoteIsNotVisibleInParentConfiguration() throws Exception {

       String configurationUrl= getCurrentConfiguration();
       assertNotNull(configurationUrl);

       // Setup streams for testing
       String configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
		if (configurationUrl2 == null)
		{
           configurationUrl2= createChildConfiguration(repository,configurationUrl, personalWorkspace);
		}
       assertNotNull(configurationUrl2);
       
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");

		// create two bindings under root in the parent config
		createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
        createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);

		
        // deliver the module and its contents to the child configuration
        vvcFixture.deliverModuleAndContents(repository, configurationUrl, configurationUrl2, module);

        setCurrentConfiguration(configurationUrl2);
        waitForQueryScopeEvent();

        verifyViewResults(configurationUrl2, module, 2);
        
         // verify the binding structure from config_2
        Binding expectedStructure= modules.getBindingExpanded(module.getStructure().getUrl(), new StatusCodeExpectation(200));
       	
        // This assumes the expanded root has exactly the two delivered bindings, in creation
        // order. It is indexed without checking the size first.
        Binding sibling1= (Binding)expectedStructure.getChildren().get(0);
        Binding sibling2= (Binding)expectedStructure.getChildren().get(1);

       	// The artifact is fetched again so that the etag read next belongs to this binding.
       	sibling1= modules.getModuleArtifact(sibling1.getUrl(), null, new StatusCodeExpectation(200));
       	String bindingEtag= modules.getETag();
       	
        // Adding sibling2 as sibling1's child is the demote. After the put, the root has one
        // direct child in the child configuration.
        sibling1.addChild(sibling2);

       final TestProjectTypeSystem c2TypeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, project, configurationUrl2);
       List<String> attrsToRemove = Lists.newArrayList();
       
       // drop the system attributes so they are not sent back with the update
       for (Attribute attr : sibling1.getAttrValList()) {
    	   if (c2TypeSystem.isSystemType(attr.getAttrDef())) {
    		   attrsToRemove.add(attr.getAttrDef());
    	   }
       }
       
       // This is done in a second loop because removing attributes while iterating getAttrValList
       // could change the list being iterated.
       for (String attrToRemove : attrsToRemove) {
          	sibling1.removeAllAttributes(attrToRemove);
       }
       
       // put sibling1 with sibling2 as its child, demoting sibling2
       modules.putModuleArtifact(sibling1, bindingEtag);

       // validate the structure since the demote has been done 
       expectedStructure= modules.getBindingExpanded(module.getStructure().getUrl(), new StatusCodeExpectation(200));
       // assert that only sibling1 remains
       assertEquals("Root should have 1 Child Binding in child config", 1, expectedStructure.getNumChildren());

       setCurrentConfiguration(configurationUrl);
       waitForQueryScopeEvent();

       // The parent must still show both bindings at the top level, because the demote happened
       // only in the child configuration.
       verifyViewResults(configurationUrl, module, 2);
       
       // verify both bindings are still present
       expectedStructure= modules.getBindingExpanded(module.getStructure().getUrl(), new StatusCodeExpectation(200));
       assertEquals("Root should have 2 Child Bindings in parent config", 2, expectedStructure.getNumChildren());
  }


    @AcceptanceTest
    public void testModuleTemplate() throws Exception {

	       String configurationUrl= getCurrentConfiguration();
	       assertNotNull(configurationUrl);

		// ensure the new module, its structure and default view together with their respective asset folders
		// are added to the current configuration query scope
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
        String moduleConceptURI = module.getUrl();
        String structureConceptURI = module.getStructure().getUrl();
        String streamConceptURI = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptURI);
        String defaultView = module.getDefaultViewUrl().substring(0,module.getDefaultViewUrl().indexOf("?"));
        String assetFolder = module.getAssetFolder();
        
        //capture the versions and verify the concept uris are the 'versionless' urls in the stream
        String moduleVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI);
        String structureVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, structureConceptURI);
        assertEquals("The concept URI should match the version URI", structureConceptURI, structureVersionUri1);
        String streamVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
        assertEquals("The concept URI should match the version URI", streamConceptURI, streamVersionUri1);
        String defaultViewVersionUri = vvcFixture.getVersion(repository, configurationUrl, defaultView);
        assertEquals("The concept URI should match the version URI", defaultView, defaultViewVersionUri);
        String assetFolderVersionUri = vvcFixture.getVersion(repository, configurationUrl, assetFolder);
        assertEquals("The concept URI should match the version URI", assetFolder, assetFolderVersionUri);

        assertQueryScopeContains(configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks"), moduleConceptURI.replaceFirst("resources", "bookmarks"));
        assertQueryScopeContains(configurationUrl, structureConceptURI, structureConceptURI);
        assertQueryScopeContains(configurationUrl, streamConceptURI, streamConceptURI);
        assertQueryScopeContains(configurationUrl, defaultView, defaultView);
        assertQueryScopeContains(configurationUrl, assetFolder, assetFolder);
        
        // verify the view service does not complain about asset folders
        verifyViewResults(configurationUrl, module, 0);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // update the module and capture the new version URIs
        // the concept URIs should not have changed
        //----------------------------------------------------------------------------------------------------------------------------//
        //update the module
        final TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(
				repository, project, getCurrentConfiguration());
        String titleDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
        module.setAttrVal(new Attribute(titleDefinition, "m1v2"));
        fixture.updateModule(repository, project, module, 200);
        module = fixture.getModule(moduleConceptURI, repository, getCurrentConfiguration());

        // verify that the asset folder has NOT changed
        assertEquals(module.getUrl(), moduleConceptURI);
        assertTrue("The asset folder should be the same.", assetFolder.equals(module.getAssetFolder()));
		assertEquals("The title should have been updated.", "m1v2", module.getAttribute(titleDefinition).getAttrValue());
		assertEquals("The module should still have the structures concept URI", structureConceptURI, module.getStructure().getUrl());
		
        //capture the versions after first update it
        String moduleVersionUri2 = vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI);
		compareVersionsWithStorageGET("The concept URI should NOT match the version URI", moduleConceptURI, moduleVersionUri2, moduleConceptURI);
		compareVersionsWithStorageGET("The version URI should NOT match the previous version URI", moduleVersionUri1, moduleVersionUri2, moduleConceptURI);
        assertEquals("The version should not have changed.", structureVersionUri1, vvcFixture.getVersion(repository, configurationUrl, structureConceptURI));
        assertEquals("The version should not have changed.", streamVersionUri1, vvcFixture.getVersion(repository, configurationUrl, streamConceptURI));
        assertQueryScopeContains(configurationUrl, moduleConceptURI, moduleVersionUri2);
        assertQueryScopeContains(configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks"), vvcFixture.getVersion(repository, configurationUrl, moduleConceptURI.replaceFirst("resources", "bookmarks")));
        assertQueryScopeContains(configurationUrl, module.getStructure().getUrl(), module.getStructure().getUrl());
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // create a binding in the stream context
        //----------------------------------------------------------------------------------------------------------------------------//
        String bindingConceptUri= createBinding(configurationUrl, module,module.getStructure().getUrl(),null , false);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // Create a template from the modules created above
        //----------------------------------------------------------------------------------------------------------------------------//
        TemplateServiceTest templateTest = new TemplateServiceTest();
        // The template is built from the module after the title update and the binding creation,
        // so it holds one binding.
        String createdTemplateUrl = templateTest.createTemplate(project, getCurrentConfiguration(), module.getUrl(), "test title", "test desc", true);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // Create a module from the template and compare the resulting module the the template one we already have
        //----------------------------------------------------------------------------------------------------------------------------//
        IModuleFixture modules = new ModuleFixture(this);
        String createdModuleUrl1 = modules.applyModuleTemplate(createdTemplateUrl, null, null, getRootFolder(repository, project), project, getCurrentConfiguration());
        assertNotNull(createdModuleUrl1);

        // compare the template module returned by the factory to the one we created above
        compareModuleToTemplateModule(createdModuleUrl1, module.getUrl());
        
        // get the bindings in the new module (new Bindings will be created based on the template bindings and assigned to the structure)
        QueryResults queryResults = vvcFixture.executeViewWhereModule(repository,project,configurationUrl,createdModuleUrl1);
        // A module created from the template must get exactly one new binding, copied from the
        // template's single binding.
        assertEquals(1,queryResults.getResults().size());
        
        // just to make sure the test continues to get a valid binding
        String createdBindingUrl1 = ((Result) queryResults.getResults().get(0)).getBindingByName("R1").getUri();
        // assert that the binding returned by the factory is not part of the original module
        assertFalse(bindingConceptUri.equals(createdBindingUrl1));
        // compare the module binding to the one returned by the factory
        compareBindingToTemplateBinding(configurationUrl, createdBindingUrl1, bindingConceptUri);
        
        //update the binding
        final Binding binding1 = fixture.getBinding(bindingConceptUri);
        // The original binding is updated before the second module is applied. The comparisons
        // after that still expect the same differences.
        updateBinding(configurationUrl, module, binding1);
        
        //----------------------------------------------------------------------------------------------------------------------------//
        // Create a module from the template and compare the resulting module the the template one we already have
        //----------------------------------------------------------------------------------------------------------------------------//
        String createdModuleUrl2 = modules.applyModuleTemplate(createdTemplateUrl, null, null, getRootFolder(repository, project), project, getCurrentConfiguration());
        assertNotNull(createdModuleUrl2);

        // This extra wait lets the binding update settle before the second module is compared.
        vvcThink(); //giving extra thinking to allow the changes to the module to go through

        // compare the template module returned by the factory to the one we created above
        compareModuleToTemplateModule(createdModuleUrl2, module.getUrl());
        
        // get the bindings in the new module (new Bindings will be created based on the template bindings and assigned to the structure)
        queryResults = vvcFixture.executeViewWhereModule(repository,project,configurationUrl,createdModuleUrl2);
        assertEquals(1,queryResults.getResults().size());
        
        // just to make sure the test continues to get a valid binding
        String createdBindingUrl2 = ((Result) queryResults.getResults().get(0)).getBindingByName("R1").getUri();
        // assert that the binding returned by the factory is not part of the original module
        assertFalse(bindingConceptUri.equals(createdBindingUrl2));
        // compare the module binding to the one returned by the factory
        compareBindingToTemplateBinding(configurationUrl, createdBindingUrl2, bindingConceptUri);
    }

    /**
     * The template module and the module created from it must differ in structure, asset folder
     * and identifier.
     */
    private void compareModuleToTemplateModule(String createdModuleUrl, String tempateModuleUrl) {
    	// compare the template module returned by the factory to the one we created above
        DescribeResult describeTemplate = QueryServiceClient.describeResource(tempateModuleUrl, requirementsRepository, new RestMethodObject(""));
        DescribeResult describeCreated = QueryServiceClient.describeResource(createdModuleUrl, requirementsRepository, new RestMethodObject(""));
        // A module created from the template must get its own structure, asset folder and
        // identifier.
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "structure");
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "assetFolder");
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "identifier");
    }

    /**
     * Compares a binding created from a template with the template's binding: the structural
     * references and the bound artifacts differ, while the bound artifacts' titles match.
     * 
     * @param configurationUrl - the configuration of the test
     * @param createdBindingUrl - the binding created from the template
     * @param templateBinding - the binding of the template module
     */
	private void compareBindingToTemplateBinding(String configurationUrl, String createdBindingUrl, String templateBinding) throws Exception {
    	// compare the template binding returned by the factory to the one we created above
        DescribeResult describeTemplate = QueryServiceClient.describeResource(templateBinding, requirementsRepository, new RestMethodObject(""));
        DescribeResult describeCreated = QueryServiceClient.describeResource(createdBindingUrl, requirementsRepository, new RestMethodObject(""));
        // These structural references must differ between the template binding and the copy.
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "module");
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "parentBinding");
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "boundIdentifier");
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "boundArtifact");

        // get the boundArtifact uri from both bindings
        String boundArtifactTemplate = describeTemplate.getFirstDescribeEntry("boundArtifact").getValue();
        String boundArtifactCreated = describeCreated.getFirstDescribeEntry("boundArtifact").getValue();

        // make sure that they have different parents
        describeTemplate = QueryServiceClient.describeResource(boundArtifactTemplate, requirementsRepository, new RestMethodObject(""));
        describeCreated = QueryServiceClient.describeResource(boundArtifactCreated, requirementsRepository, new RestMethodObject(""));
        compareDescribeValueIsDifferent(describeTemplate, describeCreated, "parent");

        // describe both in the current configuration and compare their titles
    	describeTemplate = QueryServiceClient.describeResource(boundArtifactTemplate, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
        describeCreated = QueryServiceClient.describeResource(boundArtifactCreated, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
        compareDescribeValue(describeTemplate, describeCreated, "title");
	}

	/**
     * Ensure that a user can acquire a lock on a Module structure in a child workspace
     * while another user holds a lock on it in the parent stream.
     * 
     * 1) user1 creates Module in the stream
     * 2) user1 acquires a lock on the Module structure in the stream.
     *    user2 acquires a lock on the Module structure in the child workspace and releases it.
     */
    @AcceptanceTest
    public void testShouldAcquireLockOnModuleStructureIfLockedInParentWorkspace() throws Exception {

        // single pass
        for (int repeat = 1; repeat-->0; )
        {
            String configurationUrl= getCurrentConfiguration();
        	assertNotNull(configurationUrl);
        	
        	String configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
        	if (configurationUrl2 == null)
        	{
        		configurationUrl2= createChildConfiguration(repository,configurationUrl, personalWorkspace);
        	}
        	assertNotNull(configurationUrl2);
        	
        	//setup the default project with both users as Author
        	fixture.addUserToProject(repository, project, ViewTestModel.TestUser1.getUserId(), "Author");
        	fixture.addUserToProject(repository, project, ViewTestModel.TestUser2.getUserId(), "Author");
        	fixture.grantTeamPrivileges(project, "Author", IOperationsFixture.OperationIds.CreateView.getId(), new String[] {"/" + IOperationsFixture.OperationIds.CreateView.getId() + "#modify" });
        	think();
        	
    		ObjectType moduleType = getModuleType(project);
    		Module module;
    		// start as user1; create a module in stream
            switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
        	{
        		String projectCompContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project);
        		module = createModule(project, getRootFolder(repository, projectCompContext), moduleType, "m1");
        	}

    		Lock lock1, lock2;
    		
            // Lock for user1 (the author) 
            {
                // The lock is taken in the stream, which is still the current configuration at
                // this point, so it is held before the switch to the child.
                lock1 = lockFixture.acquire(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setResourceURI(module.getStructure().getUrl())).getLock();
            }
            // Switch to the child configuration for user2;
            setCurrentConfiguration(configurationUrl2);
            waitForQueryScopeEvent();

            // This stays null unless the child acquire succeeds.
            lock2 = null;

            try {
                // Lock for user2 in the child configuration
                switchToUser(ViewTestModel.TestUser2.getUserId(), ViewTestModel.TestUser2.getUserId());
                LockFixture.LockResponse resp = lockFixture.acquire(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
                    .setResourceURI(module.getStructure().getUrl()));
                // User1 still holds lock1 on the same structure in the parent stream. A 201 here
                // shows that a lock in the child workspace is independent of the parent's lock.
                assertTrue (resp.getResponseCode() == 201);
                lock2 = resp.getLock();
                lockFixture.release(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setLockURI(lock2.getLockURI()));
            } catch (Exception e) {
                // Any exception from the lock calls becomes a test failure, and the finally block
                // still reverts the configuration, user and privileges.
                fail(e.toString());
            } finally {
            	// revert back to config 1
                setCurrentConfiguration(configurationUrl);
                
                waitForQueryScopeEvent();

                switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
                
                // Unlock
                lockFixture.release(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setLockURI(lock1.getLockURI()));
                
                // clean up the resource
                vvcFixture.deleteResource(module.getUrl(), repository);
                
                switchToDefaultUser();

            	// This undoes the grant made at the start of the test, so later tests do not
            	// inherit the extra CreateView privilege.
            	fixture.revokeProjectPrivileges(project, "Author", IOperationsFixture.OperationIds.CreateView.getId(), new String[] {"/" + IOperationsFixture.OperationIds.CreateView.getId() + "#modify" });
            }
        }
    }
    
    /**
     * Ensure that a module owner with Author privileges can acquire a lock on a Module structure
     * while another user holds a lock on it in a child workspace.
     * 
     * 1) user1 creates Module in the stream
     * 2) user2 acquires a lock on the Module structure in the child workspace.
     *    user1 acquires a lock on the Module structure in the stream.
     */
    @AcceptanceTest
    public void testShouldAcquireLockOnModuleStructureIfLockedInChildWorkspace() throws Exception {

        // single pass
        for (int repeat = 1; repeat-->0; )
        {
            String configurationUrl= getCurrentConfiguration();
        	assertNotNull(configurationUrl);
        	
        	String configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
        	if (configurationUrl2 == null)
        	{
        		configurationUrl2= createChildConfiguration(repository,configurationUrl, personalWorkspace);
        	}
        	assertNotNull(configurationUrl2);
        	
        	//---------------------------------------------------------------------------------------------------------------------
        	// setup the default project with both users as Author
        	//---------------------------------------------------------------------------------------------------------------------
        	fixture.addUserToProject(repository, project, ViewTestModel.TestUser1.getUserId(), "Author");
        	fixture.addUserToProject(repository, project, ViewTestModel.TestUser2.getUserId(), "Author");
        	fixture.grantTeamPrivileges(project, "Author", IOperationsFixture.OperationIds.CreateView.getId(), new String[] {"/" + IOperationsFixture.OperationIds.CreateView.getId() + "#modify" });
        	think();
        	
    		ObjectType moduleType = getModuleType(project);
    		Module module;
    		// start as user1; create a module in stream
            switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
        	{
        		String projectCompContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project);
                module = createModule(project, getRootFolder(repository, projectCompContext), moduleType, "m1");
        	}

    		Lock lock1, lock2;
    		
            // Switch to the child configuration for user2;
            setCurrentConfiguration(configurationUrl2);
            waitForQueryScopeEvent();

            lock1 = null;
            lock2 = null;
            
            try {
            	// Start by taking a lock in the child workspace
                switchToUser(ViewTestModel.TestUser2.getUserId(), ViewTestModel.TestUser2.getUserId());
                LockFixture.LockResponse resp = lockFixture.acquire(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
                    .setResourceURI(module.getStructure().getUrl()));
                // This only rules out a permission refusal. Any other status is accepted before
                // the stream lock is tried.
                assertTrue (resp.getResponseCode() != 403);
                lock1 = resp.getLock();
            	
                // Revert back to the stream
                setCurrentConfiguration(configurationUrl);
                waitForQueryScopeEvent();

            	// Then acquire the lock on the same structure as user1 in the stream
                switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
                resp = lockFixture.acquire(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setResourceURI(module.getStructure().getUrl()));
                // User2 holds a lock on this structure in the child workspace. User1 must still
                // get 201 in the stream.
                assertTrue (resp.getResponseCode() == 201);
                lock2 = resp.getLock();
            } catch (Exception e) {
                fail(e.toString());
            } finally {
            	//---------------------------------------------------------------------------------------------------------------------
            	// Unlock as TestUser2
                switchToUser(ViewTestModel.TestUser2.getUserId(), ViewTestModel.TestUser2.getUserId());
                // Unlock
                lockFixture.release(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setLockURI(lock1.getLockURI()));
                lockFixture.release(new LockFixture.LockParams(ServerSetupTestCase.repository, getProject(), getCurrentConfiguration())
	                .setLockURI(lock2.getLockURI()));

                // Revert back to the stream
                setCurrentConfiguration(configurationUrl);
                waitForQueryScopeEvent();
                
            	// switch back to TestUser1
                switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
                // clean up the resource
                vvcFixture.deleteResource(module.getUrl(), repository);
                
               // cleanup and revert to the default user
                switchToDefaultUser();

            	// This undoes the grant made at the start of the test, so later tests do not
            	// inherit the extra CreateView privilege.
            	fixture.revokeProjectPrivileges(project, "Author", IOperationsFixture.OperationIds.CreateView.getId(), new String[] {"/" + IOperationsFixture.OperationIds.CreateView.getId() + "#modify" });
            }
        }
    }
    

    /**
     * Ensure that the view service does not return a binding of another configuration
     * 
     * create a module in stream 1 and deliver it to stream 2
     * create binding in 2 under the module structure
     * create binding in 1 under the module structure
     * 
     * verify that the view service returns only the configuration's own binding in each stream.
     */
    @AcceptanceTest
    public void testViewServiceShouldNotReturnOrphanBinding() throws Exception {

        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
    	
    	String configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
    	if (configurationUrl2 == null)
    	{
    		configurationUrl2= createChildConfiguration(repository,configurationUrl, personalWorkspace);
    	}
    	assertNotNull(configurationUrl2);

		//---------------------------------------------------------------------------------------------------------------------
		// setup the default project as stream Admin
    	//---------------------------------------------------------------------------------------------------------------------
    	fixture.addUserToProject(repository, project, ViewTestModel.TestUser1.getUserId(), "Administrator");
    	fixture.addUserToProject(repository, project, ViewTestModel.TestUser2.getUserId(), "Administrator");
    	
		ObjectType moduleType = getModuleType(project);
		Module module;
		// start as user1; create a module in stream
        switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
    	{
    		String projectCompContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project);
            module = createModule(project, getRootFolder(repository, projectCompContext), moduleType, "m1");
    	}

    	//deliver module to stream 2
    	vvcFixture.deliverModuleAndContents(repository, configurationUrl, configurationUrl2, module);
    	
        // Switch to stream 2;
        setCurrentConfiguration(configurationUrl2);
        waitForQueryScopeEvent();

        //---------------------------------------------------------------------------------------------------------------------
        //create binding in stream 2
        //---------------------------------------------------------------------------------------------------------------------
        switchToUser(ViewTestModel.TestUser2.getUserId(), ViewTestModel.TestUser2.getUserId());
        // Each stream gets its own binding under the shared delivered module. Each view must then
        // return only the binding of its own stream.
        String bindingInC2 = createBinding(configurationUrl2, module, module.getStructure().getUrl(), null, false);
        
        // Switch to stream 1;
        setCurrentConfiguration(configurationUrl);
        waitForQueryScopeEvent();

        //---------------------------------------------------------------------------------------------------------------------
        //create binding in stream 1
        //---------------------------------------------------------------------------------------------------------------------
        switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());
        String bindingInC1 = createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
        
        // verify the view service returns 1 result with the expected data
        verifyViewResults(configurationUrl, module, 1);
        // In the stream, the single result must be the stream's own binding, not the one created
        // in stream 2.
        verifyViewResultBinding(configurationUrl, module, bindingInC1);
        
        // Switch to stream 2;
        setCurrentConfiguration(configurationUrl2);
        waitForQueryScopeEvent();
        switchToUser(ViewTestModel.TestUser2.getUserId(), ViewTestModel.TestUser2.getUserId());
        
        // verify the view service returns 1 result with the expected data
        verifyViewResults(configurationUrl2, module, 1);
        verifyViewResultBinding(configurationUrl2, module, bindingInC2);

        //---------------------------------------------------------------------------------------------------------------------
        // finally, clean up and revert the context back to config 1 to keep landscape consistent
        //---------------------------------------------------------------------------------------------------------------------
        setCurrentConfiguration(configurationUrl);
        waitForQueryScopeEvent();
        switchToUser(ViewTestModel.TestUser1.getUserId(), ViewTestModel.TestUser1.getUserId());

        // clean up the resource
        vvcFixture.deleteResource(module.getUrl(), repository);
    }
    
    /**
     * Ensure that a .CSV can be imported into a Module created in a child configuration.
     * 
     * 1) create a Module in the child configuration
     * 2) import a .CSV into that Module
     */
    @AcceptanceTest
    public void testImportCsvIntoStreamModule() throws Exception {

        String configurationUrl1 = getCurrentConfiguration();
        	
    	String configurationUrl2 = getChildConfiguration(repository, configurationUrl1, personalWorkspace);
    	// An existing child configuration is reused. Only a newly created one needs the wait for
    	// the query scope event.
    	if (configurationUrl2 == null)
    	{
    		configurationUrl2 = createChildConfiguration(repository, configurationUrl1, personalWorkspace);
			waitForQueryScopeEvent();
    	}
    	assertNotNull(configurationUrl2);
    	setCurrentConfiguration(configurationUrl2);
    	
		//---------------------------------------------------------------------------------------------------------------------
    	// setup the Artifact Type "CsvTestObjectType" in the child configuration
    	//---------------------------------------------------------------------------------------------------------------------
        // Create artifact type
        final TestProjectTypeSystem typeSystem= ProjectTypeSystemBuilder.buildProjectTypeSystem(repository,project,configurationUrl2);
        // The artifact type must exist in the child configuration before the import, because the
        // CSV row names it.
        createSimpleObjectType(typeSystem,"CsvTestObjectType",ImportServiceTest.SIMPLE_TYPESYSTEM,null);
        think();
        
		ObjectType moduleType = getModuleType(project);
		// create a module in the child configuration
        {
            Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
            think();
            
            {
        		//--------------------------------------------------------------------------------------------------------------
        		// setup the REST import parameters
        		//--------------------------------------------------------------------------------------------------------------
        		String csvContents = "Primary Text, Artifact Type\n" +
					"\"some text\", \"CsvTestObjectType\"";
        		String requestUrl = repository.getImportUrl(); 
        		requestUrl += "/csv";
                // The CSV targets the module created in the child configuration, and the parent
                // configuration is passed as well.
                ImportServiceTest.postImportRequestAndCheckErrors(requestUrl, configurationUrl1, configurationUrl2, project, null, module.getUrl(), csvContents,new int[]{0, 1},new int[0]);
            }
            
            
            // clean up the resource
            vvcFixture.deleteResource(module.getUrl(), repository);
        }
    }

    /**
     * Ensures that version history on a module returns the versions of the 
     * module and its neighbours, and that the history of a bound artifact includes its links and comments.
     */
    @AcceptanceTest
    public void testGetModuleVersionsWithNeighbors() throws Exception {

		// setup required loop variables and sets
		List<VvcRevision> revisions= new ArrayList<VvcRevision>();

		String configurationUrl= getCurrentConfiguration();
		assertNotNull(configurationUrl);
		
		IVvcRevisionsFixture vvcRevFixture= new VvcRevisionsFixture(repository, project, this);
		
		//----------------------------------------------------------------------------------------------------
		// create a Module (with structure) and a two Bindings
		//----------------------------------------------------------------------------------------------------
		ObjectType moduleType= getModuleType(project);
		Module module= createModule(project,getRootFolder(repository, project),moduleType,"m1");
		
		String newBinding= createBinding(configurationUrl,module, module.getStructure().getUrl(), null, false);
		Binding binding1= modules.getBinding(newBinding, new StatusCodeExpectation(200));
		String boundArtifact1= binding1.getBoundArtifact();
		
		String existingBinding= createBinding(configurationUrl,module, module.getStructure().getUrl(), null, true);
		Binding binding2= modules.getBinding(existingBinding, new StatusCodeExpectation(200));
		String boundArtifact2= binding2.getBoundArtifact();

		// verify the view service is returning 2 bindings under the module root
        verifyViewResults(configurationUrl, module, 2);
		
		//----------------------------------------------------------------------------------------------------
		// create a Link between the two Bindings inside a Module
		//----------------------------------------------------------------------------------------------------		
        LinkType linkTo= getLinkType(project, "Link");
		String linkUri = operationsFixture.createLink(repository, project, configurationUrl, linkTo.getUrl(), "Test link", boundArtifact1, boundArtifact2, 201);

		//----------------------------------------------------------------------------------------------------
		// create a Tag and tag the first Binding... create (below) a Comment directed at the second
		//----------------------------------------------------------------------------------------------------		
		String tagName= String.valueOf(System.currentTimeMillis());
		String tagUri= createTag(tagName, tagName, Scope.PUBLIC, project, repository, configurationUrl);
		RestMethodObject rmo = new RestMethodObject(configurationUrl);
		rmo.setResourceContext(project);
		// Tagging the first bound artifact adds a revision to its bookmark, which is why two
		// bookmark revisions are expected for it later.
		tagResources(tagUri, new String[] { boundArtifact1 }, rmo);

		//----------------------------------------------------------------------------------------------------
		// create a Comment for the first Binding
		//----------------------------------------------------------------------------------------------------		
		List<String> commentList= new ArrayList<String>(); 
		commentList.add(boundArtifact1);
		List<String> directedTo = new ArrayList<String>();
		directedTo.add(getJFSUserUrl(repository.getUserName()));
	    // Each comment gets a fresh location id, so the two comments do not share one.
	    String locationId = UUID.generate().getUuidValue();
	    String priority = "Low";
	    String isResolved = "false";
		CommentEntry newComment = CommentsServiceTest.buildComment("Bill Murray",commentList, directedTo, getXML("data/commentUTF8.txt"), locationId, priority, isResolved,null,null,null);  
		ClientComments.init(repository, getProject(), configurationUrl);
		ClientComments.createComment(newComment);
		String commentUri= newComment.getLink().getHref();
	    // enforce difference between timestamps for results, since fast machines might generate the results too close
	    // to each other and we end up with undeterministic results
		thinkPlus(2000);
		
		//----------------------------------------------------------------------------------------------------
		// create a Comment directed at the second Binding
		//----------------------------------------------------------------------------------------------------		
		List<String> commentList2= new ArrayList<String>(); 
		commentList2.add(boundArtifact2);
		List<String> goTo= new ArrayList<String>(); 
		goTo.add(getJFSUserUrl(repository.getUserName()));
	    String location = UUID.generate().getUuidValue();
	    String pr = "Medium";
	    String resolved = "false";
		CommentEntry lastComment = CommentsServiceTest.buildComment("Jack the Ripper",commentList2, goTo, getXML("data/commentUTF8.txt"), location, pr, resolved,null,null,null);  
		ClientComments.init(repository, getProject(), configurationUrl);
		ClientComments.createComment(lastComment);
		String commentUri2= lastComment.getLink().getHref();
	    // enforce difference between timestamps for results, since fast machines might generate the results too close
	    // to each other and we end up with undeterministic results
		thinkPlus(2000);

		//----------------------------------------------------------------------------------------------------
		// Get the version history for the Module using the REST API
		//----------------------------------------------------------------------------------------------------		
		vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,module.getUrl());
		revisions= vvcRevFixture.getResults().getResults();
		
		String modConceptUri= module.getUrl();
		// Unlike replaceFirst elsewhere in this class, replace changes every occurrence of
		// "/resources" in the URI.
		String modConceptBookmark= modConceptUri.replace("/resources", "/bookmarks");
		
		assertNotNull(revisions);
		// Eight revisions are expected: three of the module concept, plus one each of its
		// bookmark, the two bindings and the two bound artifacts (3+1+1+1+1+1).
		assertEquals("Number of revision URIs is different than expected", 8, revisions.size());
		// Verify the number of instances of the Module, its bookmark URI
		// AND each Binding and bound artifact
		assertEquals(3,vvcRevFixture.countConceptsInResult(modConceptUri));
		assertEquals(1,vvcRevFixture.countConceptsInResult(modConceptBookmark));
		assertEquals(1,vvcRevFixture.countConceptsInResult(newBinding));
		assertEquals(1,vvcRevFixture.countConceptsInResult(boundArtifact1));
		assertEquals(1,vvcRevFixture.countConceptsInResult(existingBinding));
		assertEquals(1,vvcRevFixture.countConceptsInResult(boundArtifact2));

		//----------------------------------------------------------------------------------------------------
		// Get the version history for the first Binding inside the Module
		//----------------------------------------------------------------------------------------------------		
		vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,boundArtifact1);
		List<VvcRevision> newBindingRevisions= vvcRevFixture.getResults().getResults();
		String newerBookmark= boundArtifact1.replace("/resources", "/bookmarks");
		
		assertNotNull(newBindingRevisions);
		// Five revisions are expected for the first bound artifact: one of the artifact, two of
		// its bookmark (the tag adds one), one link and one comment (1+2+1+1).
		assertEquals("Number of revision URIs is different than expected", 5, newBindingRevisions.size());
		// Verify if there is only one instance of the artifact and two instances of the bookmark
		assertEquals(1,vvcRevFixture.countConceptsInResult(boundArtifact1));
		assertEquals(2,vvcRevFixture.countConceptsInResult(newerBookmark));
		// verify if there is only one instance of the link and the comment associated to this Binding
		assertEquals(1,vvcRevFixture.countConceptsInResult(linkUri));
		assertEquals(1,vvcRevFixture.countConceptsInResult(commentUri));
		
		//----------------------------------------------------------------------------------------------------
		// Get the version history for the second Binding inside the Module
		//----------------------------------------------------------------------------------------------------		
		vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,boundArtifact2);
		List<VvcRevision> existingBindingRevisions= vvcRevFixture.getResults().getResults();
		String existingBookmark= boundArtifact2.replace("/resources", "/bookmarks");
		
		assertNotNull(existingBindingRevisions);
		// Four revisions are expected for the second bound artifact: one each of the artifact, its
		// bookmark, the link and its comment. It has no tag revision.
		assertEquals("Number of revision URIs is different than expected", 4, existingBindingRevisions.size());
		// Verify if there is only one instance of its artifact, one bookmark, one Link and
		// one comment
		assertEquals(1,vvcRevFixture.countConceptsInResult(boundArtifact2));
		assertEquals(1,vvcRevFixture.countConceptsInResult(existingBookmark));
		assertEquals(1,vvcRevFixture.countConceptsInResult(linkUri));
		assertEquals(1,vvcRevFixture.countConceptsInResult(commentUri2));
	
    }

    /**
     * Verifies that each binding deletion adds a revision to the module structure history.
     */
    public void testModuleStructureRevisions() throws Exception {
        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
    	
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
    	
    	// create four bindings under the module root
    	createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
		// Only the second and third bindings are kept, because they are deleted one at a time
		// below.
		String b2= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
		String b3= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, true);
		createBinding(configurationUrl, module, module.getStructure().getUrl(), null, true);
    	
    	// verify the view service is returning the four bindings
        verifyViewResults(configurationUrl, module, 4);
    	
		IVvcRevisionsFixture vvcRevFixture= new VvcRevisionsFixture(repository, project, this);
		List<VvcRevision> revisions= new ArrayList<VvcRevision>();
		
		// verify the history emitted for the module structure
		String structureUri= ModuleResourceUris.getStructureConceptFromModuleUrl(module.getUrl());
		
		vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,structureUri);
		revisions= vvcRevFixture.getResults().getResults();
		// Five revisions are expected after four bindings are added to the structure. Each
		// deletion below must add exactly one more, giving 6 and then 7.
		assertEquals("Number of revision URIs is different than expected", 5, revisions.size());
		revisions.clear();
		
		// delete the second binding and verify the view reports
		deleteResource(b2);
        verifyViewResults(configurationUrl, module, 3);
        vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,structureUri);
		revisions= vvcRevFixture.getResults().getResults();
		// The first deletion adds one revision, taking the count from 5 to 6.
		assertEquals("Number of revision URIs is different than expected", 6, revisions.size());
		revisions.clear();
		
		// delete the third binding and verify the view reports as expected
		deleteResource(b3);
		verifyViewResults(configurationUrl, module, 2);
        vvcRevFixture.fetchVersionHistory(configurationUrl,"withoutState",true,true,null,null,structureUri);
		revisions= vvcRevFixture.getResults().getResults();
		// The second deletion adds one more revision, taking the count to 7.
		assertEquals("Number of revision URIs is different than expected", 7, revisions.size());
		revisions.clear();
    }

    /**
     * Verifies that structural updates of a module in a child stream are not visible in the parent.
     */
    public void testModuleStructuralUpdatesInChildStreamNotVisibleInParent() throws Exception {
    	// The parent is a child stream here. The changeset test below runs the same steps with a
    	// changeset.
    	testModuleStructuralUpdatesNotVisibleInParent(false);
    }

    /**
     * Verifies that structural updates of a module in a changeset are not visible in the parent.
     */
    public void testModuleStructuralUpdatesInChangesetNotVisibleInParent() throws Exception {
    	// The parent is a changeset here. The test above runs the same steps with a child stream.
    	testModuleStructuralUpdatesNotVisibleInParent(true);
    }

    /**
     * The module and first binding are created with splitting off, and splitting is turned back on
     * before any change in the child configuration. The parent's ModifiedOn value is captured
     * afterwards and must stay the same.
     */
    private void testModuleStructuralUpdatesNotVisibleInParent(boolean changesInChangeset) throws Exception {
    	// turn off module splitting
    	setServerProp("modules.split.enabled", "false");
    	
        String configurationUrl= getCurrentConfiguration();
    	assertNotNull(configurationUrl);
    	
		ObjectType moduleType = getModuleType(project);
		Module module = createModule(project, getRootFolder(repository, project), moduleType, "m1");
    	
    	String bindingUri1= createBinding(configurationUrl, module, module.getStructure().getUrl(), null, false);
    	
    	// turn module splitting back on
    	setServerProp("modules.split.enabled", "true");
    	
    	TestProjectTypeSystem typeSystem= ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, project, configurationUrl);
    	String modifiedOnDef= typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.ModifiedOn).getURI();
    	// This is the baseline ModifiedOn value in the stream. The value read after the child-side
    	// deletion must equal it.
    	String modifiedDate= modules.getModule(module.getUrl(), module.getId()).getAttribute(modifiedOnDef).getAttrValue();
    	assertNotNull(modifiedDate);
    	
		String configurationUrl2= null;
		if (changesInChangeset)
			configurationUrl2 = createChangeset(repository, configurationUrl, "CS_"+Calendar.getInstance().getTimeInMillis());
        else
    	{
    		configurationUrl2 = getChildConfiguration(repository, configurationUrl, personalWorkspace);
    		if (configurationUrl2 == null)
    			configurationUrl2 = createChildConfiguration(repository, configurationUrl, personalWorkspace);
    	}
        assertNotNull(configurationUrl2);
    	
    	setCurrentConfiguration(configurationUrl2);
        waitForQueryScopeEvent();

        // modify the module structure in the child configuration
        modules.deleteModuleArtifact(bindingUri1, new UriExpectation(bindingUri1));
    	
        // The configuration is switched back before the parent is read. Otherwise the read would
        // see the child's state.
        setCurrentConfiguration(configurationUrl);
        waitForQueryScopeEvent();
        
        // module in stream should have not changed
    	try {
    		// This is kept separate from the equality check so that a missing ModifiedOn attribute
    		// is reported as an incorrect update rather than as an exception.
    		modules.getModule(module.getUrl(), module.getId()).getAttribute(modifiedOnDef);
    	} catch (IllegalArgumentException e){
    		fail("Module in parent stream has been updated incorrectly.");
    	}
    	assertEquals(modifiedDate, modules.getModule(module.getUrl(), module.getId()).getAttribute(modifiedOnDef).getAttrValue());
    }

    /////////////////////////////////////
    // Private support methods
    /////////////////////////////////////
    
	private String computeMsrConceptUrl(String moduleConceptUri) {
		// The MSR concept keeps the module's parent path, and its last segment is the module's
		// last segment with "MSR_" in front. For example, a module whose last segment is "X1"
		// gives an MSR concept ending in "MSR_X1".
		String moduleUuid = URIUtil.parse(moduleConceptUri).toLastSegment();
		String msrConceptUuid = "MSR_" + moduleUuid;
		// This relies on stripLastSegment leaving the parent path in a form that the new segment
		// can be appended to directly.
		return URIUtil.parse(moduleConceptUri).stripLastSegment() + msrConceptUuid;
	}


}
