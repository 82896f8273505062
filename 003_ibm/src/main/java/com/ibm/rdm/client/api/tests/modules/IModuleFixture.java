/*
 * Declares the fixture operations that tests use to drive the module service: creating, reading,
 * updating and deleting modules, bindings and module-scoped artifacts, building sample modules in
 * the test model, creating and asserting links, applying templates, running copy policies and
 * sending bulk updates. Most REST-style operations end with RestExpectation varargs, so a caller
 * states the expected outcome, such as a status code, in the same call that performs the request.
 * Several deletes and puts also take a separate UriExpectation ahead of those varargs. The
 * interface extends IRRMFixture, so implementations also carry the operations declared there.
 */
package com.ibm.rdm.client.api.tests.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.fixture.IRRMFixture;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.RestExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.UriExpectation;
import com.ibm.rdm.fronting.server.common.modules.ArtifactCopy;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopyPolicy;
import com.ibm.rdm.fronting.server.common.modules.RelativeBindingTargetPosition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;

import java.util.Map;

/**
 * Fixture operations for modules, bindings and module-scoped artifacts used by the module tests.
 */
public interface IModuleFixture extends IRRMFixture {

		//module creation
		public String postModule(Module testModule, RestExpectation...expectations )throws Exception;

		//module retrieval
		public Module getModule(String location, String configuration, RestExpectation...expectations)throws Exception;
		/**
		 * Returns nothing, so a caller learns the outcome only through the expectations passed in
		 * or a thrown exception.
		 */
		public void putModule( Module module, String project, RestExpectation...expectations) throws Exception;
		/**
		 * The two deleteModule overloads differ only by the int uploadState argument; both return
		 * a String and take the UriExpectation separately from the RestExpectation varargs.
		 */
		public String deleteModule(String configuration, int uploadState, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		public String deleteModule(String configuration, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		/**
		 * Takes a versionQuery string alongside the configuration, which the other module deletes
		 * do not.
		 */
		public String deleteModuleCache(String configuration, String versionQuery, RestExpectation...expectations) throws Exception;
		public GridView getView(String location, RestExpectation...expectations) throws Exception;
		/**
		 * Both feed overloads take plain Expectation varargs rather than RestExpectation and
		 * return nothing; the second adds configuration and project arguments.
		 */
		public void getAssociatedViewsFeed(String moduleUrl, Expectation... expectations)throws Exception;
		public void getAssociatedViewsFeed(String moduleUrl,String configuration, String project,Expectation... expectations)throws Exception;
 
		//binding retrieval
		public Binding getBinding( String url, RestExpectation...expectations) throws Exception;
		/**
		 * A binding can be addressed either by its own URL or by its parent URL plus the binding
		 * id.
		 */
		public Binding getBinding( String parentUrl, String parentBindingId, RestExpectation...expectations) throws Exception;
		/**
		 * The expanded variants mirror the two getBinding addressing forms.
		 */
		public Binding getBindingExpanded( String url, RestExpectation...expectations) throws Exception;
		public Binding getBindingExpanded( String parentUrl, String parentBindingId, RestExpectation...expectations) throws Exception;
		
		//binding creation
		public String postModuleArtifact( String parentUrl, Artifact artifact, RestExpectation...expectations) throws Exception;
		/**
		 * Each postModuleArtifact overload extends the previous parameter list: first
		 * currentBindingUrl, then placeholderId, bindingId and position, then eTag.
		 */
		public String postModuleArtifact( String parentUrl, Artifact artifact, String currentBindingUrl, RestExpectation...expectations) throws Exception;
		public String postModuleArtifact( String parentUrl, Artifact artifact, String placeholderId, String bindingId, RelativeBindingTargetPosition position, String currentBindingUrl, RestExpectation...expectations) throws Exception;
		public String postModuleArtifact( String parentUrl, Artifact artifact, String placeholderId, String bindingId, RelativeBindingTargetPosition position, String currentBindingUrl, String eTag, RestExpectation...expectations) throws Exception;
		/**
		 * Same arguments as the longest postModuleArtifact overload, but returns the whole
		 * RestResponse instead of a String, so a caller can inspect more than one value from the
		 * reply.
		 */
		public RestResponse  postModuleArtifactFullResponse( String parentUrl, Artifact artifact, String placeholderId, String bindingId, RelativeBindingTargetPosition position, String currentBindingUrl, String eTag, RestExpectation...expectations) throws Exception;
		public String postBindingStructure(String location, Binding binding, String project, String bindingId, RestExpectation...expectations) throws Exception;
		
		//retrieval of Core layer artifact used for Module Scoped Artifact
		public Binding getModuleArtifact(String url, String configuration, RestExpectation...expectations ) throws Exception;
		/**
		 * Overloads add either module and placeholder ids or a project to the url and
		 * configuration pair.
		 */
		public Binding getModuleArtifact(String url, String moduleId, String placeholderId, String configuration, RestExpectation...expectations ) throws Exception;
		public Binding getModuleArtifact(String url, String configuration, String project, RestExpectation...expectations ) throws Exception;
		/**
		 * Returns a boolean rather than a parsed binding.
		 */
		public boolean headModuleArtifact(String configuration, RestExpectation... expectations) throws Exception;
		public boolean headModuleArtifact(String configuration, String project, RestExpectation... expectations) throws Exception;
		/**
		 * The first two putModuleArtifact overloads take a configuration and a UriExpectation; the
		 * third instead takes a versionQuery string and no UriExpectation.
		 */
		public void putModuleArtifact( Binding proposedCopy, String configuration, String project, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		public void putModuleArtifact( Binding proposedCopy, String configuration, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		public void putModuleArtifact( Binding theBinding, String versionQuery, RestExpectation... expectations) throws Exception;
		/**
		 * Takes an Artifact rather than a Binding, together with a versionQuery and a
		 * UriExpectation.
		 */
		public void putCoreArtifact( Artifact theBinding, String versionQuery, UriExpectation uriExpectation, RestExpectation... expectations) throws Exception;
		/**
		 * Deletes either by url with an uploadState or by configuration alone; both return a
		 * String.
		 */
		public String deleteModuleArtifact( String url, int uploadState, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		public String deleteModuleArtifact( String configuration, UriExpectation uriExpectation, RestExpectation...expectations) throws Exception;
		
		/**
		 * Takes a single title and an inline flag that apply across the module's bindings.
		 */
		public void updateAllModuleBindings(Module module, String title, boolean inline,
				RestExpectation... expectations) throws Exception; 

		/**
		 * None of the test-model builders below take expectation arguments, and each returns the
		 * resulting Module; overloads differ by optional folder, copy source and hidden-attribute
		 * flag.
		 */
		public Module createModuleMinimalInTestModel(String project, String title) throws Exception;
		public Module createModuleLayout1InTestModel(String project, String title, String folder) throws Exception;
		public Module createModuleLayout1InTestModel(String project, String title, String folder, boolean assignHiddenAttributes) throws Exception;
		public Module createModuleLayout2InTestModel(String project, String title, String folder) throws Exception;
		public Module createModuleLayout1InTestModel(String project, String title) throws Exception;
		public Module createModuleInTestModel(String project, String title) throws Exception;
		public Module createModuleInTestModel(String project, String title, Module copyFrom) throws Exception;
		public Module createModuleDirectlyInFolder(String folder, String project, String title) throws Exception;
		public Module createModuleLayout2InTestModel(String project, String title) throws Exception;
		/**
		 * The only builder that takes an artifactsPerLevel count.
		 */
		public Module createModuleLayout3InTestModel(String project, String title, String folder, int artifactsPerLevel, boolean assignHiddenAttributes) throws Exception;
		public Module recreateModuleInTestModel(String project, String title, Module module) throws Exception;
		public Module createReParentModuleLayoutInTestModel(String project, String title) throws Exception;
		public Module createReParentModuleLayoutInTestModel(String project, String title, String folder) throws Exception;
		public Module createModuleLayout3InTestModel(String project, String title) throws Exception;
		/**
		 * Returns a Binding and takes a boxed Integer position, so a caller can pass null.
		 */
		public Binding createModuleScopedArtifactInTestModel( String moduleUrl, Module module, String placeholderId, String bindingId, String artifactUrl, String currentBindingUrl, String eTag, Integer position) throws Exception;
		
		public String createLink(String source, String linkType, String target) throws Exception;
		/**
		 * linksPerArtifact is an int varargs, so a caller may supply zero, one or several counts;
		 * both link creators return a String-to-String map.
		 */
		public Map<String,String> createLinksForBindingsIn(Module module, boolean inline, int ... linksPerArtifact) throws Exception;
		public Map<String,String> createLinksOnCoreArtifacts(Module module, boolean inline, int ... linksPerArtifact) throws Exception;
		
		/**
		 * The link assertions take an isResult flag, and assertLink also takes an expected count.
		 */
		public void assertLink(String artifactUrl, String targetUrl, boolean isResult, int count) throws Exception;
		public void assertLinkSubObjAndLinkType(String location, String subObjUrl, String linkType, boolean isResult) throws Exception; 
		public void assertNoLinkSubObjAndLinkType(String location, String subObjUrl, String linkType, boolean isResult) throws Exception;

		/**
		 * Returns the query result as a Jena Model.
		 */
		public Model doModuleTemplateQuery(String templateUrl) throws Exception; 
		
		/**
		 * All six string parameters are final, and the result is returned as a String.
		 */
		public String applyModuleTemplate(final String templateUrl,final String bindingId,final String configuration,final String folderUrl, final String title, final String description) throws Exception;
		
		public String executeCopyPolicy(ModuleCopyPolicy artifact, String configuration, String currentConfiguration, String targetFolder, String currentConfiguration2,boolean preserve, RestExpectation... expectations) throws Exception;
		/**
		 * Adds boxed Integer start and limit arguments to the other overload, so either may be
		 * null.
		 */
		public String executeCopyPolicy(ModuleCopyPolicy artifactCopy, String configuration, String currentConfiguration, String targetFolder, String currentConfiguration2,boolean preserve, Integer start, Integer limit, RestExpectation... expectations) throws Exception;
		
		/**
		 * doSanityCheck is passed by the caller rather than fixed by the fixture.
		 */
		public ArtifactCopy postToCopier(ArtifactCopy artifactCopy, String copierUrl, boolean doSanityCheck,RestExpectation... expectations) throws Exception;
				
		public String getXLastModfiedXsd();
		
		/**
		 * Declares no checked exception, unlike the request methods around it.
		 */
		public Binding buildBinding(String parentUrl, String placeholderId, String currentConfiguration, String currentProject, String currentConfiguration2);
		
		/**
		 * Both bulk methods take the same BulkUpdateRequest type and return nothing, so results
		 * are checked through the expectations.
		 */
		public void bulkUpdate(BulkUpdateRequest bulkRequest, RestExpectation...expectations) throws Exception;
		
		public void rmMultiRequestBulkUpdate(BulkUpdateRequest request,
				RestExpectation...expecations) throws Exception;
		
		/**
		 * Compares two bindings and returns a boolean instead of asserting.
		 */
		public boolean structureEquals(Binding b1, Binding b2);

		public void setReportUnboundArtifacts(boolean report);
		
		public void vvcThink();

		/**
		 * Takes only the binding URL, with no configuration or expectation arguments.
		 */
		public void deleteModuleCoreArtifactLeavingBinding(String bindingUrl) throws Exception;

}
