/*
 * Test fixture that drives the module REST services and builds module structures in the shared
 * test model. Read methods GET a module, binding or module artifact, strip the query from the URL
 * and parse the RDF into Module or Binding objects. Write methods serialise those objects' models
 * for POST and PUT. Copy-policy, copier and template calls poll a task tracker until a result
 * appears. Link helpers query the links service and assert on counts. The layout builders assemble
 * binding trees with the shared model generator and record each created module URL on the test
 * case so it can be deleted later. The static client, the reportUnboundArtifacts flag and the
 * inherited test, m and restMethodObject are shared across calls.
 */
package com.ibm.rdm.client.api.tests.modules;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.TemplateServiceTest;
import com.ibm.rdm.client.api.tests.calm.OSLCTestCase;
import com.ibm.rdm.client.api.tests.fixture.RRMFixture;
import com.ibm.rdm.client.api.tests.fixture.RestMethodObjectUtility;
import com.ibm.rdm.client.api.tests.fixture.expectation.Expectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.RestExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.fixture.expectation.UriExpectation;
import com.ibm.rdm.client.api.tests.views.model.JazzViewTestModelGenerator;
import com.ibm.rdm.client.api.tests.views.model.ViewTestModel;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinks;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.modules.ArtifactCopy;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Binding.BindingModelView;
import com.ibm.rdm.fronting.server.common.modules.Container.ContainerModelView;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopyPolicy;
import com.ibm.rdm.fronting.server.common.modules.RelativeBindingTargetPosition;
import com.ibm.rdm.fronting.server.common.modules.parsing.BindingParser;
import com.ibm.rdm.fronting.server.common.modules.parsing.ModuleParser;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.test.model.IRRMTestProjectTypeModel.AttributeType;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.BulkUpdateRequest;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Contains REST methods for interacting with modules. 
 * 
 */
public class ModuleFixture extends RRMFixture implements IModuleFixture {

   /**
    * One client shared by every instance. It is handed to the superclass and also used directly
    * for the form posts of copy policies and templates.
    */
   private static final RRCRestClient client = new RRCRestClient();
   /**
    * Batch size passed to delete when a caller gives none; the module and module-artifact delete
    * overloads without a batch size use it.
    */
   private static final int DEFAULT_BATCH_SIZE = 2;
   /**
    * Defaults to false and changes only through setReportUnboundArtifacts. When true, module and
    * module-artifact deletes send reportUnboundArtifacts=true as a query parameter;
    * deleteModuleCache does not read it.
    */
   private boolean reportUnboundArtifacts;  
   /**
    * Singleton generator shared with other fixtures; every layout builder, binding builder and
    * link helper below goes through it, so they all write into the same test model.
    */
   private JazzViewTestModelGenerator modelGenerator = JazzViewTestModelGenerator.getInstance();

   
   /**
    * Passes the shared static client and the test case to the base fixture; test later supplies
    * the project, the current configuration and the cleanup lists.
    */
   public ModuleFixture(ServerTestCase test) {
      super(client, test);   
   }
   
   @SuppressWarnings("unchecked")
   public Module getModule(String moduleUrl, String id) throws Exception {
      
      // Delegates with no configuration, so no vvc.configuration header is sent.
      return getModule(moduleUrl, id, new RestExpectation[]{(RestExpectation)null});   
   }

   public Module getModule(String moduleUrl, String id, String configuration) throws Exception {
      
      // Same as the two-argument form, but forwards the configuration so the GET carries it in a
      // header.
      return getModule(moduleUrl, id, configuration, new RestExpectation[]{(RestExpectation)null});
   }

   @Override
   public Module getModule(String moduleUrl, String id, RestExpectation... expect) throws Exception {  
      // Expectation-taking entry point with a null configuration.
      return getModule(moduleUrl, id, null, expect);
   }

   /**
    * Performs the GET, parses the body into a Module whose base URL is the request URL without its
    * query, and optionally links the id to the parsed URL.
    */
   private Module getModule(String moduleUrl, String id, String configuration, RestExpectation... expect) throws Exception {
      
      Module module = null;
      Map<String, String> headers = null;
      
      // The headers map is created only when a configuration is given; otherwise get receives null
      // headers.
      if (configuration != null) {
         headers = new Hashtable<String, String>();
         headers.put("vvc.configuration", configuration);
      }
      
      // When get yields null, parsing and id mapping are skipped and null is returned.
      byte[] bytes = get(moduleUrl, headers, expect);
      if (bytes != null) {
         ModuleParser parser = new ModuleParser();
         
         // The parser's base URL must be the resource itself, so the query is cut off, e.g.
         // ".../mod?x=1" becomes ".../mod".
         if (moduleUrl.contains("?")) moduleUrl = moduleUrl.substring(0, moduleUrl.indexOf("?"));
         module = (Module)parser.parse(moduleUrl, new ByteArrayInputStream(bytes));
         
         // The id is passed to m only when both an id and m are present, and it is paired with the
         // URL read back from the parsed module rather than the request URL.
         if (id != null && m != null) {
            m.mapLocationToId(module.getUrl(), id); 
         }   
      }
      return module;
   }

   @Override
   public Binding getBinding(String structureUrl, RestExpectation... expect) throws Exception {
      return getBinding(structureUrl, false, expect);
   }

   @Override
   public Binding getBinding(String structureUrl, String configuration, RestExpectation... expect) throws Exception {
      return getBinding(structureUrl, false, configuration, expect);
   }

   @Override
   public Binding getBindingExpanded(String structureUrl, RestExpectation... expect) throws Exception {
      return getBinding(structureUrl, true, expect);
   }
   
   @Override
   public Binding getBindingExpanded(String structureUrl, String configuration, RestExpectation... expect) throws Exception {
      return getBinding(structureUrl, true, configuration, expect);
   }
   
   /**
    * Binding fetch without a configuration header.
    */
   private Binding getBinding(String bindingUrl, boolean expanded, RestExpectation... expect) throws Exception {
      return getBinding(bindingUrl, expanded, null, expect);
   }

   /**
    * Shared GET for bindings: optionally asks for the expanded form, adds the configuration
    * header, then parses the body against the query-free URL.
    */
   private Binding getBinding(String bindingUrl, boolean expanded, String configuration, RestExpectation... expect) throws Exception {
      
      Binding binding = null;
      
      // Chooses the separator from the existing URL: ".../b" becomes ".../b?expanded=true", while
      // ".../b?x=1" becomes ".../b?x=1&expanded=true".
      if (expanded) bindingUrl += (bindingUrl.contains("?") ? "&" : "?")+"expanded=true";
      
      Map<String, String> headers = null;      
      if (configuration != null) {
         headers = new Hashtable<String, String>();
         headers.put("vvc.configuration", configuration);
      }
      
      byte[] bytes = get(bindingUrl, headers, expect);
      if (bytes != null) {
         
         // Everything after the first "?" is dropped, including the expanded flag added above, so
         // the parser sees the plain binding URL.
         if (bindingUrl.contains("?")) bindingUrl = bindingUrl.substring(0, bindingUrl.indexOf("?"));
         
         BindingParser parser = new BindingParser();
         binding = (Binding)parser.parse(bindingUrl, new ByteArrayInputStream(bytes));
      }
      
      return binding;
   }

   @Override
   public Binding getModuleArtifact(String url, String id, String project, String configuration, RestExpectation... expect) throws Exception {
      return getModuleArtifact(url, id, null, project, configuration, expect);
   }
   
   /**
    * Sends up to three optional headers and parses the response as a Binding; the id is mapped to
    * the parsed URL when given.
    */
   public Binding getModuleArtifact(String artifactUrl, String id, String etag, String project, String configuration, RestExpectation... expect) throws Exception {
      
      Binding moduleArtifact = null;
             
      Map<String, String> additionalHeaders = new HashMap<String, String>();
      // An etag is sent as If-None-Match, so a caller can exercise a conditional GET against a
      // version it already holds.
      if (etag != null) additionalHeaders.put("If-None-Match", etag);
      // The owning-context header scopes the request to the given project or component.
      if (project != null) additionalHeaders.put("net.galbenia.jfs.owning-context", project);
      if (configuration != null) additionalHeaders.put("vvc.configuration", configuration);
        
      byte[] bytes = get(artifactUrl, additionalHeaders, expect);
      if (bytes != null) {
         
         // The query is removed before parsing, for the same reason as in getModule.
         if (artifactUrl.contains("?")) artifactUrl = artifactUrl.substring(0, artifactUrl.indexOf("?"));
         
         BindingParser parser = new BindingParser();
         moduleArtifact = (Binding)parser.parse(artifactUrl, new ByteArrayInputStream(bytes));
         
         if (id != null) m.mapLocationToId(moduleArtifact.getUrl(), id);         
      }
       
      return moduleArtifact;
   }

   @Override
   public Binding getModuleArtifact(String artifactUrl, String id, RestExpectation... expect) throws Exception {
      return getModuleArtifact(artifactUrl, id, null, expect);
   }   

   /**
    * Sends only the optional If-None-Match header, with no project or configuration headers, then
    * parses and maps exactly as the longer overload does.
    */
   @Override
   public Binding getModuleArtifact(String artifactUrl, String id, String etag, RestExpectation... expect) throws Exception {
      
      Binding moduleArtifact = null;
      
      Map<String, String> additonalHeaders = new HashMap<String, String>();
      if (etag != null) additonalHeaders.put("If-None-Match", etag);
      
      byte[] bytes = get(artifactUrl, additonalHeaders, expect);
      if (bytes != null) {
         
         if (artifactUrl.contains("?")) artifactUrl = artifactUrl.substring(0, artifactUrl.indexOf("?"));
         
         BindingParser parser = new BindingParser();
         moduleArtifact = (Binding)parser.parse(artifactUrl, new ByteArrayInputStream(bytes));
         
         if (id != null) m.mapLocationToId(moduleArtifact.getUrl(), id);         
      }
      
      return moduleArtifact;
   }   

   /**
    * HEAD without a conditional header.
    */
   @Override
   public boolean headModuleArtifact(String artifactUrl, RestExpectation... expect) throws Exception {
      return headModuleArtifact(artifactUrl, null, expect);
   }

   /**
    * Issues a HEAD with If-None-Match when an etag is given and returns whatever boolean the base
    * head call reports.
    */
   @Override
   public boolean headModuleArtifact(String artifactUrl, String etag, RestExpectation... expect) throws Exception {
      
      Map<String, String> additonalHeaders = new HashMap<String, String>();
      if (etag != null) additonalHeaders.put("If-None-Match", etag);
      
      return head(artifactUrl, additonalHeaders, expect);
   }

   /**
    * Creates the module on the server by posting its full logical structure to the repository's
    * modules URL, then stores the returned location on the module.
    */
   @Override
   @SuppressWarnings("unchecked")
   public String postModule(Module module, RestExpectation... expect) throws Exception {
      
      // An unset URL becomes the empty string before the model is built; the location from the
      // server replaces it after the post.
      if (module.getUrl() == null) module.setUrl("");
      
      //everything by reference, logical structure
      Model model = module.getModel(ContainerModelView.Complete, BindingModelView.LogicalRecurseChildren);
      
      // The endpoint comes from the repository configured on the test setup, not from the module.
      String moduleServiceUrl = ServerTestCase.getRepository().getModulesUrl();
      String location = post(moduleServiceUrl, model, expect);
      
      // The module object now carries the server URL, so later putModule calls on the same object
      // address the created resource.
      module.setUrl(location);
      return location;
   }

   @Override
   public String executeCopyPolicy(ModuleCopyPolicy policy, String targetFolderUrl, String assetFolderUrl, String titleOverride,
      String projectUrl, boolean copyLinks, RestExpectation... expect) throws Exception {      
      
      // Delegates with null page and batch sizes, so those two form parameters are left out of the
      // request.
      return executeCopyPolicy(policy, targetFolderUrl, assetFolderUrl, titleOverride, projectUrl, copyLinks, null, null, expect);
   }

   /**
    * Runs a copy policy through a form post, checks the expectations against that response, then
    * waits on the returned task tracker for the created artifact URL.
    */
   @Override
   public String executeCopyPolicy(ModuleCopyPolicy policy, String targetFolderUrl, String assetFolderUrl, String titleOverride,
      String projectUrl, boolean copyLinks, Integer linkCopyArtifactPageSize, Integer linkCreationBatchSize, RestExpectation... expect) throws Exception {      
      
      // The project and the test's current configuration are always sent as headers, even if
      // either is null.
      Map<String, String> copyHeaders = new HashMap<String, String>();
      copyHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
      copyHeaders.put("vvc.configuration", test.getCurrentConfiguration());
      
      // targetFolder and copyLinks are always posted (copyLinks as "true" or "false"); asset
      // folder, title and the two link paging sizes are posted only when not null, e.g.
      // linkCreationBatchSize 50 posts linksCopyBatchSize=50.
      Map<String, String> formParameters = new HashMap<String, String>();
      formParameters.put("targetFolder", targetFolderUrl);
      formParameters.put("copyLinks", Boolean.toString(copyLinks));
      if (assetFolderUrl != null) formParameters.put("assetFolder", assetFolderUrl);
      if (titleOverride != null) formParameters.put("title", titleOverride);
      if (linkCopyArtifactPageSize != null) formParameters.put("linksCopyArtifactPageSize", Integer.toString(linkCopyArtifactPageSize));
      if (linkCreationBatchSize != null) formParameters.put("linksCopyBatchSize", Integer.toString(linkCreationBatchSize));
      
      // The form post goes straight through the shared client instead of the base post helpers, so
      // the response is not recorded automatically.
      RestResponse executeCopyResponse = client.performFormPost(ServerSetupTestCase.repository, policy.getUrl(), formParameters, copyHeaders);
      
      // A fresh RestMethodObject is filled from this response so that evaluateExpectations checks
      // the copy response and not an earlier call.
      restMethodObject = new RestMethodObject(test.getCurrentConfiguration());
      RestMethodObjectUtility.updateRestMethodObjectWithResponse(getRmo(), executeCopyResponse);
      evaluateExpectations(expect);       

      // The Location header is read only after the expectations have passed, so a failing
      // expectation stops the method before any polling.
      String taskTrackerUrl = executeCopyResponse.getLocation().toExternalForm(); 
      
      ServerTestCase.think();
      
      // Blocks in the template test's polling helper until the tracker reports the created
      // artifact URL.
      String createdArtifactUrl = new TemplateServiceTest().pollTaskTrackerForResult(taskTrackerUrl);
      
      ServerTestCase.think();
      ((ModuleServiceTestCase)test).moduleTrackAndDelete.add(createdArtifactUrl);
      return createdArtifactUrl;
   }

   /**
    * Posts an ArtifactCopy request to the artifact copier and polls the task tracker until a
    * copy-policy resource appears in it, returning that copy or null.
    */
   @Override
   public ArtifactCopy postToCopier(ArtifactCopy copyRequest, String projectUrl, boolean shouldTimeout, RestExpectation... expect) throws Exception {
      
      // The copier endpoint is the repository resources URL followed by "/artifactcopier".
      String copierUrl = ServerSetupTestCase.repository.getResourcesUrl() + "/artifactcopier";
      
      Map<String, String> copyHeaders = new HashMap<String, String>();
      copyHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
      copyHeaders.put("vvc.configuration", test.getCurrentConfiguration());
      
      String taskTrackerUrl = post(copierUrl, copyRequest.getModel(), copyHeaders, expect);
      
      // With no tracker location, for example when the post did not return one, the method returns
      // null and does not poll.
      if ( taskTrackerUrl == null ) return null;
      RRCRestClient client = new RRCRestClient();
      Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
      ArtifactCopy completedCopy = null;
      // Polling waits 2000 ms between attempts and stops after 120000 ms of counted waits, which
      // is 60 empty polls.
      int elapsedTime = 0;
      int pollInterval = 2000; //ms
      int timeOut = 120000; //ms
      do {
          // Each poll re-reads the whole tracker into a new model; headers are empty and the
          // requirements repository is used for the GET.
          RestResponse taskTrackerGETResponse = client.performGet(ServerSetupTestCase.requirementsRepository, taskTrackerUrl, requestHeaderAttributes);
                
          Model taskTrackerModel = RRS30.createModel();
          taskTrackerModel.read(taskTrackerGETResponse.getStream(), taskTrackerUrl);
          
          ResIterator artifactCopyResources =  taskTrackerModel.listResourcesWithProperty(RDF.type, RRMModules.copyPolicyType);
          // A resource typed as a copy policy means the copy finished; the ArtifactCopy is rebuilt
          // from the entire tracker model.
          if (artifactCopyResources.hasNext()) {
             completedCopy = ArtifactCopy.fromModel(taskTrackerModel);// Complete: the artifact was copied
             break;
          } else {
             Thread.sleep( pollInterval );    
             // Time is counted only when shouldTimeout is true; when it is false, elapsedTime
             // stays 0 and the loop keeps polling until the copy resource appears.
             if (shouldTimeout) elapsedTime += pollInterval;
          }
        } while (elapsedTime < timeOut);
        
        ServerTestCase.think();
      // Null here means the 120000 ms limit ran out before the tracker reported a copy.
      return completedCopy;
   }

   /**
    * Use this version of postModuleArtifact to post a new (that is don't bind - so not reuse so a new core artifact
    * will be created) artifact to the supplied project or component
    */
   public String postModuleArtifact(String bindingUrl, Artifact artifact,
      String projectOrComponent, String configuration, RestExpectation... expect) throws Exception{
      // Posts a new artifact with no target folder, reuse mode or position, under the given
      // project or component and configuration.
      return postModuleArtifact(bindingUrl, artifact, null, null, null, null, projectOrComponent, configuration, expect);
   }
   
   @Override
   public String postModuleArtifact(String bindingUrl, Artifact artifact, RestExpectation... expect) throws Exception {
      
      // Shortest form: every optional setting is null, and the project and configuration come from
      // the test.
      return postModuleArtifact(bindingUrl, artifact, null, null, null, null, expect);
   }

   @Override
   public String postModuleArtifact(String bindingUrl, Artifact artifact, String targetFolder, RestExpectation... expect) throws Exception {
      
      // Adds only a target folder to the defaults.
      return postModuleArtifact(bindingUrl, artifact, targetFolder, null, null, null, expect);
   }
   
   /**
    * Posts a whole binding subtree under bindingUrl and returns the new location.
    */
   @Override
   public String postBindingStructure(String bindingUrl, Binding binding, String targetFolder, String reuseMode, RestExpectation... expect) throws Exception {
      
      // An unset URL becomes the empty string before the model is built, and the location from the
      // post replaces it afterwards.
      if (binding.getUrl() == null) binding.setUrl("");
      
      // LogicalRecurseChildren serialises the binding together with all its descendants, so one
      // post creates the whole subtree.
      Model model = binding.getModel(BindingModelView.LogicalRecurseChildren);
            
      return postModuleArtifactInternal(bindingUrl, binding, targetFolder, reuseMode, model, null, null, null, expect);
   }

   @Override
   public String postModuleArtifact(String bindingUrl, Artifact artifact, String targetFolder, String reuseMode, RelativeBindingTargetPosition relativePosition, String relativeTo, RestExpectation... expect) throws Exception {
      // Fills the project and configuration from the test, then uses the explicit overload below.
      return postModuleArtifact(bindingUrl, artifact, targetFolder, reuseMode, 
         relativePosition, relativeTo, test.getProject(), test.getCurrentConfiguration(), expect);
   }
   
   /**
    * Use this version of postModuleArtifact to post a (reused or newly created, based on reuseMode) artifact
    * into the supplied project or component
    */
   public String postModuleArtifact(String bindingUrl, Artifact artifact,
      String targetFolder, String reuseMode, RelativeBindingTargetPosition relativePosition, 
      String relativeTo, String projectOrComponent, String configuration, RestExpectation... expect) throws Exception {
     
      // An unset URL becomes the empty string; postModuleArtifactInternalFullResponse later sets
      // the artifact URL to the Location header.
      if (artifact.getUrl() == null) artifact.setUrl("");
      Model model = artifact.getModel();
      
      RestResponse response = postModuleArtifactInternalFullResponse(bindingUrl, artifact, targetFolder, reuseMode, 
    		  model, relativePosition, relativeTo, null, projectOrComponent, configuration, expect);
      // Returns only the Location header; the artifact object has already been updated with the
      // same value.
      return (String)response.getResponseHeaders().get("Location");
   }
   
   @Override
   public String postModuleArtifact(String bindingUrl, Artifact artifact,
      String targetFolder, String reuseMode, RelativeBindingTargetPosition relativePosition, 
      String relativeTo, String slug, RestExpectation... expect) throws Exception {
     
      // Variant that also sends a slug as the Name header, using the test's project and
      // configuration.
      if (artifact.getUrl() == null) artifact.setUrl("");
      Model model = artifact.getModel();
            
      return postModuleArtifactInternal(bindingUrl, artifact, targetFolder, reuseMode, model, relativePosition, relativeTo, slug, expect);
   }

   @Override
   public RestResponse postModuleArtifactFullResponse(String bindingUrl, Artifact artifact,
      String targetFolder, String reuseMode, RelativeBindingTargetPosition relativePosition, 
      String relativeTo, String slug, RestExpectation... expect) throws Exception {
     
      // Same as the slug variant, but the caller gets the whole response, for example to inspect
      // status or headers.
      if (artifact.getUrl() == null) artifact.setUrl("");
      Model model = artifact.getModel();
            
      return postModuleArtifactInternalFullResponse(bindingUrl, artifact, targetFolder, reuseMode, model, relativePosition, relativeTo, slug, expect);
   }

   
   /**
    * Fills the project and configuration from the test case.
    */
   private RestResponse postModuleArtifactInternalFullResponse(String bindingUrl, Artifact artifact,
         String targetFolder, String reuseMode, Model model, RelativeBindingTargetPosition relativePosition, 
         String relativeTo, String slug, RestExpectation... expect) throws UnsupportedEncodingException, Exception {
      return postModuleArtifactInternalFullResponse(bindingUrl, artifact,
         targetFolder, reuseMode, model, relativePosition, relativeTo, slug, test.getProject(), 
         test.getCurrentConfiguration(), expect);
      
   }

   /**
    * Builds the headers and the query string for a module-artifact POST, sends the serialised
    * model, and copies the Location header onto the artifact.
    */
   private RestResponse postModuleArtifactInternalFullResponse(String bindingUrl, Artifact artifact,
      String targetFolder, String reuseMode, Model model, RelativeBindingTargetPosition relativePosition, 
      String relativeTo, String slug, String project, String configuration, RestExpectation... expect) throws UnsupportedEncodingException, Exception {
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("net.galbenia.jfs.owning-context", project);
      headers.put("vvc.configuration", configuration);
      // The reuse mode header is sent only when given; without it the server's default applies to
      // whether an existing artifact is bound or a new one created.
      if (reuseMode != null) {
         headers.put("X-com-ibm-rdm-reuse-mode", reuseMode);
      }
      if (slug != null) {
         headers.put("Name", slug);
      }
      // targetFolder is UTF-8 encoded and always starts the query with "?", so bindingUrl is
      // expected to carry no query of its own.
      if (targetFolder != null) {
         bindingUrl += "?targetFolder="+URLEncoder.encode(targetFolder, CharSet.Utf8.getJavaNioCanonicalForm());
      }
      // With no relativeTo, only relativeTargetPosition is sent. With relativeTo, Before maps to
      // beforeSibling and After to afterSibling, and any other position throws. For example,
      // target folder "f", After and relativeTo "u" give "...?targetFolder=f&afterSibling=u".
      if (relativePosition != null) {
         if (relativeTo == null) {
            // The separator follows from whether targetFolder already opened the query.
            bindingUrl += (targetFolder == null ? "?" : "&")+"relativeTargetPosition="+relativePosition.getParameterName();
         } else {
            String encodedRelativeTo = URLEncoder.encode(relativeTo, CharSet.Utf8.getJavaNioCanonicalForm()); 
            String relativeParam = null;
            if (relativePosition == RelativeBindingTargetPosition.Before) {
               relativeParam = "beforeSibling";
            } else if (relativePosition == RelativeBindingTargetPosition.After) {
               relativeParam = "afterSibling";
            } else {
               throw new RuntimeException("Relative position must be before or after when defining 'relativeTo'");
            }
            bindingUrl += (targetFolder == null ? "?" : "&")+relativeParam+"="+encodedRelativeTo;
         }
      }
      
      // A null model sends an empty body; otherwise the model is serialised with the final URL,
      // query included, as its base.
      byte[] bytes = model == null ? new byte[0] : serialiseModel(model, bindingUrl);
      RestResponse response = postFullResponse(bindingUrl, bytes, HttpContentTypes.RdfXml.getMimeType(), headers, expect);
      // The artifact takes the Location header, which is null when the server sends none.
      String location = (String)response.getResponseHeaders().get("Location");
      artifact.setUrl(location);
      return response; 
   }

   
   /**
    * Location-only wrapper around the full-response post that uses the test's project and
    * configuration.
    */
   private String postModuleArtifactInternal(String bindingUrl,
         Artifact artifact, String targetFolder, String reuseMode,
         Model model, RelativeBindingTargetPosition relativePosition, String relativeTo, String slug, RestExpectation[] expect) throws UnsupportedEncodingException, Exception {
      RestResponse response = postModuleArtifactInternalFullResponse(bindingUrl,
            artifact, targetFolder, reuseMode, model, relativePosition,
            relativeTo, slug, expect);
      return (String)response.getResponseHeaders().get("Location");
   }

   /**
    * Replaces the module with its Artifact container view and a single logical binding, not the
    * recursive structure postModule sends; the etag is passed to put.
    */
   @Override
   public void putModule(Module module, String etag, RestExpectation... expect) throws Exception {
      
      String url = module.getUrl();
      Model model = module.getModel(ContainerModelView.Artifact, BindingModelView.LogicalSingleBinding);
      put(url, model, etag, null, expect);
   }
   
   /**
    * Prints one RDF serialisation of the module to standard output. Flags 1 to 3 pair the
    * Complete, Artifact and Structure views with LogicalSingleBinding, 4 to 6 pair them with
    * LogicalRecurseChildren, and 11 to 13 pair Complete with the three physical views.
    */
   public void debugOutputModule(Module module, int flag) {
      { // just for debug
         // Any flag outside those listed keeps the label "Bad Flag".
         String label = "Bad Flag";
         if (flag==1) {
            label = "Complete - LogicalSingleBinding";
         } else if (flag==2) {
            label = "Artifact - LogicalSingleBinding";
         } else if (flag==3) {
            label = "Structure - LogicalSingleBinding";
         } else if (flag==4) {
            label = "Complete - LogicalRecurseChildren";
         } else if (flag==5) {
            label = "Artifact - LogicalRecurseChildren";
         } else if (flag==6) {
            label = "Structure - LogicalRecurseChildren";
         } else if (flag==11) {
            label = "Complete - PhysicalModuleBindingStructureOnly";       
         } else if (flag==12) {
             label = "Complete - PhysicalModuleCore";   
         } else if (flag==13) {
            label = "Complete - PhysicalModuleBinding";
         }
         System.out.println("==== Module Shape ["+label+"] ====");
         String url = module.getUrl();
         System.out.println("==== url:         ["+url+"] ====");

         // The cases repeat the flag mapping of the label chain above, so the label printed always
         // matches the model written.
         switch (flag) {
            case 1: {
               Model model = module.getModel(ContainerModelView.Complete, BindingModelView.LogicalSingleBinding);
               model.write(System.out);
               break;
            }
            case 2: {
               Model model = module.getModel(ContainerModelView.Artifact, BindingModelView.LogicalSingleBinding);
               model.write(System.out);
               break;
            }
            case 3: {
               Model model = module.getModel(ContainerModelView.Structure, BindingModelView.LogicalSingleBinding);
               model.write(System.out);
               break;
            }
            case 4: {
               Model model = module.getModel(ContainerModelView.Complete, BindingModelView.LogicalRecurseChildren);
               model.write(System.out);
               break;
            }
            case 5: {
               Model model = module.getModel(ContainerModelView.Artifact, BindingModelView.LogicalRecurseChildren);
               model.write(System.out);
               break;
            }
            case 6: {
               Model model = module.getModel(ContainerModelView.Structure, BindingModelView.LogicalRecurseChildren);
               model.write(System.out);
               break;
            } 
            case 11: {
                Model model = module.getModel(ContainerModelView.Complete, BindingModelView.PhysicalModuleBindingStructureOnly);
                model.write(System.out);
                break;
            }
            case 12: {
               Model model = module.getModel(ContainerModelView.Complete, BindingModelView.PhysicalModuleCore);
               model.write(System.out);
               break;
           }
            case 13: {
               Model model = module.getModel(ContainerModelView.Complete, BindingModelView.PhysicalModuleBinding);
               model.write(System.out);
               break;
            }
            // Flags such as 0, 7 to 10 or 14 write no model and only report the invalid value.
            default:
               System.out.println("Invalid flag value [debugOutputModule]: "+flag);
               break;
         }
         System.out.println("==== Module Shape end ====");
      }
   }

   @Override
   public void putModuleArtifact(Binding moduleArtifact, String etag, RestExpectation... expect) throws Exception {
      // Delegates with no expectGone check.
      putModuleArtifact(moduleArtifact, etag, null, expect);
   }

   public void putModuleArtifact(Binding moduleArtifact, String etag, String projectComponent, String configuration, RestExpectation... expect) throws Exception {
      // The callee takes the etag after project and configuration, so the arguments are reordered
      // here.
      putModuleArtifact(moduleArtifact, projectComponent, configuration, etag, null, expect);
   }
   
   /**
    * Puts the binding's single-binding model through the base put, with no project or
    * configuration headers.
    */
   @Override
   public void putModuleArtifact(Binding moduleArtifact, String etag, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      
      String url = moduleArtifact.getUrl();
      Model model = moduleArtifact.getModel(BindingModelView.LogicalSingleBinding);
      
      put (url, model, etag, expectGone, expect);
   }

   @Override
   public void putModuleArtifact(Binding moduleArtifact, String project,
      String etag, UriExpectation expectGone, RestExpectation... expect)
      throws Exception {
      // Uses the test's current configuration.
      putModuleArtifact(moduleArtifact, project, test.getCurrentConfiguration(), etag, expectGone, expect);
   }

   /**
    * Sends the binding with the owning-context and configuration headers, plus If-Match when an
    * etag is given.
    */
   public void putModuleArtifact(Binding moduleArtifact, String project, String configuration,
      String etag, UriExpectation expectGone, RestExpectation... expect)
      throws Exception {
      String url = moduleArtifact.getUrl();
      Model model = moduleArtifact.getModel(BindingModelView.LogicalSingleBinding);
      
      Map<String, String> headers = new Hashtable<String, String>();
      headers.put("net.galbenia.jfs.owning-context", project);
      headers.put("vvc.configuration", configuration);
      
      if (etag != null) {
         // If-Match makes the PUT conditional under HTTP rules, so a stale etag should be rejected
         // rather than overwrite newer state.
         headers.put("If-Match", etag);
      }
      // The model is serialised with the binding URL as its base before the headers-based put
      // overload is called.
      byte[] bytes = serialiseModel(model, url);
      
      put(url, bytes, headers, expectGone, expect);
   }

   
   
   /**
    * Puts the root binding with all its descendants in one request and asks the server to update
    * every binding.
    */
   @Override
   public void updateAllModuleBindings(Module module, String etag,
         boolean updateProperties, RestExpectation... expect) throws Exception {
      
      Binding moduleArtifact = module.getRoot();
      // The query always starts with all=true; when updateProperties is false,
      // "&updateProperties=false" follows, e.g. ".../root?all=true&updateProperties=false".
      String url = moduleArtifact.getUrl() + "?all=true";
      if (!updateProperties) {
      	url += "&updateProperties=false";
      }
      Model model = moduleArtifact.getModel(BindingModelView.LogicalRecurseChildren);
      // Serialised explicitly as RDF/XML with the final URL as base.
      byte[] bytes = serialiseModel(model, url, "RDF/XML");
      
      put (url, bytes, etag, null, expect);
   }
   
   /**
    * Puts the core artifact's own model to its URL, bypassing any binding.
    */
   @Override
   public void putCoreArtifact(Artifact artifact, String etag, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      String url = artifact.getUrl();
      Model model = artifact.getModel();
      put(url, model, etag, expectGone, expect);
   }

   @Override
   public String deleteModule(String moduleUrl, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      // Uses the default batch size of 2.
      return deleteModule( moduleUrl, DEFAULT_BATCH_SIZE, expectGone, expect);
   }

   /**
    * No project is sent; the only query parameter is the optional reportUnboundArtifacts flag.
    */
   @Override
   public String deleteModule(String moduleUrl, int batchSize, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      String queryParams = null;
      if (reportUnboundArtifacts) queryParams = "reportUnboundArtifacts=true";
      return delete(null, moduleUrl, queryParams, batchSize, expectGone, expect);
   }

   /**
    * Same as above, but with an explicit configuration passed to the delete helper.
    */
   public String deleteModule(String moduleUrl, String configuration, int batchSize,
      UriExpectation expectGone, RestExpectation... expect) throws Exception {
         String queryParams = null;
         if (reportUnboundArtifacts) queryParams = "reportUnboundArtifacts=true";
         return delete(null, configuration, moduleUrl, queryParams, batchSize, expectGone, expect);
   }   
   
   /**
    * Asks the server to drop only its cached copy of the module, optionally for one baseline.
    * reportUnboundArtifacts is ignored, and no batch size or expectGone check is used.
    */
   @Override
   public String deleteModuleCache(String moduleUrl, String baselineUrl, RestExpectation... expect) throws Exception {
      String queryParams = "fromModuleCacheOnly=true";
      // The baseline is appended as given, e.g. "fromModuleCacheOnly=true&baseline=<url>".
      if (baselineUrl != null) queryParams += "&baseline="+baselineUrl;
      return delete(null, moduleUrl, queryParams, null, null, expect);
   }
   
   @Override
   public String deleteModuleArtifact(String moduleArtifactUrl, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      return deleteModuleArtifact(moduleArtifactUrl, DEFAULT_BATCH_SIZE, expectGone, expect);
   }
   
   /**
    * Explicit project and configuration, with the default batch size.
    */
   public String deleteModuleArtifact(String moduleArtifactUrl, String project, String configuration, 
      UriExpectation expectGone, RestExpectation... expect) throws Exception {
      return deleteModuleArtifact(moduleArtifactUrl, project, configuration, DEFAULT_BATCH_SIZE, expectGone, expect);
   }


   @Override
   public String deleteModuleArtifact(String moduleArtifactUrl, int batchSize, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      // Takes the project and configuration from the test.
      return deleteModuleArtifact(moduleArtifactUrl, test.getProject(), test.getCurrentConfiguration(), batchSize, expectGone, expect);
   }

   /**
    * Every module-artifact delete overload ends here, sending the project, configuration and batch
    * size with the optional report flag.
    */
   public String deleteModuleArtifact(String moduleArtifactUrl, String project, String configuration,
      int batchSize, UriExpectation expectGone, RestExpectation... expect) throws Exception {
      String queryParams = null;
      if (reportUnboundArtifacts) queryParams = "reportUnboundArtifacts=true";         
      return delete(project, configuration, moduleArtifactUrl, queryParams, batchSize, expectGone, expect);
   }

   @Override
   public Module createModuleMinimalInTestModel(String project, String moduleId) throws Exception {
      
      // Creates a module with no bindings in the test model and sets its id, so later lookups by
      // id work.
      Module module = createModuleInTestModel(project, moduleId);
      module.setId(moduleId);
      return module;
   }
   
   @Override
   public Module createModuleLayout1InTestModel(String project, String moduleId) throws Exception {
      return createModuleLayout1InTestModel(project, moduleId, null, false);
   }

   @Override
   public Module createModuleLayout1InTestModel(String project, String moduleId, String assetFolder, boolean incrementDaysWork) throws Exception {
      
      // Layout 1 tree: r1 and r4 and r5 under the module, with r2 and r3 under r1. Each binding id
      // is moduleId plus "_rN", e.g. "M3_r2".
      Module module = modelGenerator.createModuleObject();
      // The asset folder is set only when given; otherwise the module keeps the generator's
      // default.
      if (assetFolder != null) {
         module.setAssetFolder(assetFolder);
      }
      int artifactNumber = 0;      
      // days worked for the requirements
      int daysWork = 1;
      
      // createRequirementIds(0, 6) gives r0 to r5, of which r1 to r5 are used.
      String[] requirementIds = createRequirementIds(artifactNumber, 6);
      
      String r1Id = requirementIds[1];
      String r1Title = moduleId + "_r1"; 
      String r1Desc  = moduleId + "_r1_Desc";
      int r1Days;
      
      // With incrementDaysWork, r1 to r5 get 1, 2, 3, 4 and 5 days; without it they all get 1.
      if( incrementDaysWork ) {
         r1Days = daysWork++;
      } else {
         r1Days = daysWork;
      }
      
      Binding mX_r1 = buildBinding(project, moduleId, r1Id, r1Title, r1Desc, r1Days);
      module.addChild(mX_r1);
      
      String r2Id = requirementIds[2];      
      String r2Title = moduleId + "_r2"; 
      String r2Desc  = moduleId + "_r2_Desc";
      int r2Days;
      
      if( incrementDaysWork ) {
         r2Days = daysWork++;
      } else {
         r2Days = daysWork;
      }
      
      Binding mX_r2 = buildBinding(project, moduleId, r2Id, r2Title, r2Desc, r2Days);
      mX_r1.addChild(mX_r2);
      
      String r3Id = requirementIds[3];      
      String r3Title = moduleId + "_r3"; 
      String r3Desc  = moduleId + "_r3_Desc";
      int r3Days;
      
      if( incrementDaysWork ) {
         r3Days = daysWork++;
      } else {
         r3Days = daysWork;
      }
      
      Binding mX_r3 = buildBinding(project, moduleId, r3Id, r3Title, r3Desc, r3Days);
      mX_r1.addChild(mX_r3);

      String r4Id = requirementIds[4];      
      String r4Title = moduleId + "_r4"; 
      String r4Desc  = moduleId + "_r4_Desc";
      int r4Days;
      
      if( incrementDaysWork ) {
         r4Days = daysWork++;
      } else {
         r4Days = daysWork;
      }
      
      Binding mX_r4 = buildBinding(project, moduleId, r4Id, r4Title, r4Desc, r4Days);
      module.addChild(mX_r4);
      
      String r5Id = requirementIds[5];      
      String r5Title = moduleId + "_r5"; 
      String r5Desc  = moduleId + "_r5_Desc";
      int r5Days;
      
      if( incrementDaysWork ) {
         r5Days = daysWork++;
      } else {
         r5Days = daysWork;
      }
      
      Binding mX_r5 = buildBinding(project, moduleId, r5Id, r5Title, r5Desc, r5Days);
      module.addChild(mX_r5);
      
      // Registers the prepared tree in the test model, which also queues the module for cleanup,
      // before the id is set on the local module.
      createModuleInTestModel(project, moduleId, module);
      module.setId(moduleId);
      return module;
   }

   @Override
   public Module createModuleLayout3InTestModel(String project, String moduleId) throws Exception {
      // Defaults: no asset folder, six top-level bindings and no daysWork increment.
      return createModuleLayout3InTestModel(project, moduleId, null, 6, false);
   }

   @Override
   public Module createModuleLayout3InTestModel(String project, String moduleId, String assetFolder, int numTopLevel, boolean incrementDaysWork) throws Exception {
      
      Module module = modelGenerator.createModuleObject();
      if (assetFolder != null) {
         module.setAssetFolder(assetFolder);
      }
      int artifactNumber = 0;      
      // days worked for the requirements
      int daysWork = 1;
      // The array gets one extra slot so indices 1 to numTopLevel exist. For example, 3 gives r0
      // to r3 and bindings titled "<moduleId>_r1" to "<moduleId>_r3"; 0 builds a module with no
      // children.
      String[] requirementIds = createRequirementIds(artifactNumber, numTopLevel+1);

      for( int i = 0; i < numTopLevel; i++ ) {
         String requirementId = requirementIds[i+1];
         String title = moduleId + "_r" + (i+1); 
         String desc  = moduleId + "_r" + (i+1) + "_Desc";
         
         int daysWorkValue;
         // As in layout 1, days run 1, 2, 3 and so on when incrementing, and otherwise stay at 1.
         if( incrementDaysWork ) {
            daysWorkValue = daysWork++;
         } else {
            daysWorkValue = daysWork;
         }
         
         Binding mX_ri = buildBinding(project, moduleId, requirementId, title, desc, daysWorkValue);
         module.addChild(mX_ri); 
      }
      
      createModuleInTestModel(project, moduleId, module);
      module.setId(moduleId);
      return module;
   }

   @Override
   public Module createModuleLayout1InTestModel(String project, String moduleId, String assetFolder) throws Exception {
      return createModuleLayout1InTestModel(project, moduleId, assetFolder, false);
   }
   
   
   @Override
   public Module createModuleLayout2InTestModel(String project, String moduleId) throws Exception {
      // No target folder.
      return createModuleLayout2InTestModel(project, moduleId, null);
   }
   
   @Override
   public Module createModuleLayout2InTestModel(String project, String moduleId, String targetFolder) throws Exception {
      
      // Layout 2 tree: r1 and r3 at top level, with r2 under r1 and r4 and r5 under r3. The
      // targetFolder argument is stored as the asset folder.
      Module module = modelGenerator.createModuleObject();
      if (targetFolder != null) {
         module.setAssetFolder(targetFolder);
      }
      int artifactNumber = 0;
      String[] r = createRequirementIds(artifactNumber, 6);
      
      Binding mX_r1 = buildBinding(project, moduleId, r[1], moduleId + "_r1", moduleId + "_r1_Desc");
      module.addChild(mX_r1);

      Binding mX_r2 = buildBinding(project, moduleId, r[2], moduleId + "_r2", moduleId + "_r2_Desc");
      mX_r1.addChild(mX_r2);
      
      Binding mX_r3 = buildBinding(project, moduleId, r[3], moduleId + "_r3", moduleId + "_r3_Desc");
      module.addChild(mX_r3);
      
      Binding mX_r4 = buildBinding(project, moduleId, r[4], moduleId + "_r4", moduleId + "_r4_Desc");
      mX_r3.addChild(mX_r4);
      
      Binding mX_r5 = buildBinding(project, moduleId, r[5], moduleId + "_r5", moduleId + "_r5_Desc");
      mX_r3.addChild(mX_r5);
      
      createModuleInTestModel(project, moduleId, module);
      module.setId(moduleId);
      return module;
   }
   
   @Override
   public Module createReParentModuleLayoutInTestModel(String project, String moduleId) throws Exception {
      // Uses m.getFolder(1) as the target folder.
      return createReParentModuleLayoutInTestModel(project, moduleId, m.getFolder(1));
   }

   @Override
   public Module createReParentModuleLayoutInTestModel(String project, String moduleId, String targetFolder) throws Exception {
      
      // Builds three top-level subtrees for re-parenting tests: r1 to r5 reach four levels deep,
      // r6 to r11 include r9 and r10 under r8 under r7, and r12 to r15 are shallower. Titles are
      // plain "rN" without the module id, while binding ids still carry it.
      Module module = modelGenerator.createModuleObject();
      if (targetFolder != null) {
         module.setAssetFolder(targetFolder);
      }
      int artifactNumber = 0;
      // Sixteen ids, r0 to r15, are made and r0 is not used.
      String[] r = createRequirementIds(artifactNumber, 16);
      
      Binding mX_r1 = buildBinding(project, moduleId, r[1], "r1", "r1_Desc");
      module.addChild(mX_r1);

      Binding mX_r2 = buildBinding(project, moduleId, r[2], "r2", "r2_Desc");
      mX_r1.addChild(mX_r2);

      Binding mX_r3 = buildBinding(project, moduleId, r[3], "r3", "r3_Desc");
      mX_r2.addChild(mX_r3);
      
      Binding mX_r4 = buildBinding(project, moduleId, r[4], "r4", "r4_Desc");
      mX_r3.addChild(mX_r4);
      
      Binding mX_r5 = buildBinding(project, moduleId, r[5], "r5", "r5_Desc");
      mX_r3.addChild(mX_r5);
      
      
      
      Binding mX_r6 = buildBinding(project, moduleId, r[6], "r6", "r6_Desc");
      module.addChild(mX_r6);
      
      Binding mX_r7 = buildBinding(project, moduleId, r[7], "r7", "r7_Desc");
      mX_r6.addChild(mX_r7);

      Binding mX_r8 = buildBinding(project, moduleId, r[8], "r8", "r8_Desc");
      mX_r7.addChild(mX_r8);
         
      Binding mX_r9 = buildBinding(project, moduleId, r[9], "r9", "r9_Desc");
      mX_r8.addChild(mX_r9);

      Binding mX_r10 = buildBinding(project, moduleId, r[10], "r10", "r10_Desc");
      mX_r8.addChild(mX_r10);
      
      Binding mX_r11 = buildBinding(project, moduleId, r[11], "r11", "r11_Desc");
      mX_r6.addChild(mX_r11);
      
            
      
      Binding mX_r12 = buildBinding(project, moduleId, r[12], "r12", "r12_Desc");
      module.addChild(mX_r12);
      
      Binding mX_r13 = buildBinding(project, moduleId, r[13], "r13", "r13_Desc");
      mX_r12.addChild(mX_r13);
      
      Binding mX_r14 = buildBinding(project, moduleId, r[14], "r14", "r14_Desc");
      mX_r13.addChild(mX_r14);
      
      Binding mX_r15 = buildBinding(project, moduleId, r[15], "r15", "r15_Desc");
      mX_r12.addChild(mX_r15);
      
      
      createModuleInTestModel(project, moduleId, module);
      module.setId(moduleId);
      return module;
   }

   @Override
   public Module createModuleInTestModel(String project, String moduleId) throws Exception {
      
      // Both numbers are needed by the generator; the module id must look like "M" followed by
      // digits.
      int projectNumber = m.getProjectNum(project);
      int moduleNumber = getModuleNumberFromId(moduleId);
      
      // The module is created with no prepared structure and no folder, and its URL is queued for
      // deletion; the cast requires a ModuleServiceTestCase.
      Module module = modelGenerator.createModule(projectNumber, moduleNumber, moduleId, null);
      ((ModuleServiceTestCase)super.test).moduleTrackAndDelete.add(module.getUrl());
      
      return module;
   }
   
   @Override
   public Module createModuleInTestModel(String project, String moduleId,
      Module module) throws Exception {
      
      int projectNumber = m.getProjectNum(project);
      int moduleNumber = getModuleNumberFromId(moduleId);
      
      // The generator fills in the prepared module. A null result skips registration, and
      // otherwise the URL goes to whichever cleanup list matches the test type,
      // ModuleServiceTestCase or OSLCTestCase.
      module = modelGenerator.createModule(projectNumber, moduleNumber, moduleId, module, null);
      if (module != null) {
         if (super.test instanceof ModuleServiceTestCase)
            ((ModuleServiceTestCase)super.test).moduleTrackAndDelete.add(module.getUrl());
         if ((Object)super.test instanceof OSLCTestCase)
            ((OSLCTestCase)(Object)super.test).moduleTrackAndDelete.add(module.getUrl());
      }
      return module;
   }
   
   /**
    * Use this method to re-create a previously deleted module so that the test model has a different URL
    * for the requested module ID rather than mapping to a module that has been deleted and no longer exists.
    */
   @Override
   public Module recreateModuleInTestModel(String project, String moduleId, Module module) throws Exception {
      int projectNumber = m.getProjectNum(project);
      int moduleNumber = getModuleNumberFromId(moduleId);
      
      // Same registration as createModuleInTestModel, but through the generator's recreate path,
      // so the id is tied to the new module URL.
      module = modelGenerator.recreateModule(projectNumber, moduleNumber, moduleId, module, null);
      if (module != null) {
         if (super.test instanceof ModuleServiceTestCase)
            ((ModuleServiceTestCase)super.test).moduleTrackAndDelete.add(module.getUrl());
         if ((Object)super.test instanceof OSLCTestCase)
            ((OSLCTestCase)(Object)super.test).moduleTrackAndDelete.add(module.getUrl());
      }
      return module;
   }
   
   @Override
   public Module createModuleDirectlyInFolder(String project, String moduleId, String targetFolder) throws Exception {
      
      int projectNumber = m.getProjectNum(project);
      int moduleNumber = getModuleNumberFromId(moduleId);
      
      // The target folder is handed to the generator instead of null, placing the module in that
      // folder.
      Module module = modelGenerator.createModule(projectNumber, moduleNumber, moduleId, targetFolder);
      ((ModuleServiceTestCase)super.test).moduleTrackAndDelete.add(module.getUrl());
      
      return module;
   }
   

   @Override
   public String createLink(String from, String to, String project) {
      
      // The project URL is turned into its number with m before the generator creates the link.
      return modelGenerator.createLink(from, to, m.getProjectNum(project));
   }
   
   /**
    * Creates link between bindings with regard to the given orders in the given module.
    * 
    * @param module the module containing the bindings
    * @param isSubject determines which part of the link will be bound to the given bindings
    * @param bookOrders orders of the bindings within the given book
    * @return the map with the linked binding URLs as keys and newly created Link URLs as values
    * @throws Exception
    */
   @Override
   public Map<String, String> createLinksForBindingsIn(Module module, boolean isSubject, int... bookOrders) throws Exception {
      return createLinks(module, isSubject, true, bookOrders);
   }
   
   /**
    * Creates link between core artifacts behind bindings with regard to the given orders in the given module.
    * 
    * @param module the module containing the bindings
    * @param isSubject determines which part of the link will be bound to the given core artifact behind the binding
    * @param bookOrders orders of the bindings within the given book
    * @return the map with the linked core artifact URLs as keys and newly created Link URLs as values
    * @throws Exception
    */
   @Override
   public Map<String, String> createLinksOnCoreArtifacts(Module module, boolean isSubject, int... bookOrders) throws Exception {      
      return createLinks(module, isSubject, false, bookOrders);
   }

   /**
    * Creates one link for each book order, placing either the binding URL or its bound artifact
    * URL at the chosen end.
    */
   private Map<String, String> createLinks(Module module, boolean isSubject,
      boolean createOnBinding, int... bookOrders) throws Exception {
      Map<String, String> createdLinkUrls = new HashMap<String, String>();
      for (int i = 0; i < bookOrders.length; i++) {
         int bookOrderNum = bookOrders[i];
         String prefix = createOnBinding ? "mX_R" : "R"; 
         String urlToBeLinked;
         if (createOnBinding) {
            // findByBookOrder must find a binding for every order passed; a missing order fails
            // with an exception here.
            urlToBeLinked = module.getStructure().findByBookOrder(bookOrderNum).getUrl();
         } else {
            urlToBeLinked = module.getStructure().findByBookOrder(bookOrderNum).getBoundArtifact();
         }
         // A repeated book order maps to the same key, so only the last link URL is kept for it.
         if (isSubject) {
            // All links are created in m.getProject(1), whatever project the module belongs to.
            createdLinkUrls.put(urlToBeLinked, createLink(urlToBeLinked, "http://"+prefix+bookOrderNum+"/target", m.getProject(1)));
         } else {
            createdLinkUrls.put(urlToBeLinked, createLink("http://"+prefix+bookOrderNum+"/source", urlToBeLinked, m.getProject(1)));
         }
      }
      return createdLinkUrls;
   }
   
   /**
    * 
    * Makes sure the object of linking from the given binding has the desired value, and asserts that the link appears the number of times expected in Jazz based on this objects count. 
    * @param expectedOtherLinkEndUrl The URL for the desired value object in the resulting "From" quad
    * @param artifactUrl   The URL of the artifact the link has been bound to 
    * @param isSubject determines which part of the link will be bound to the given bindings 
    * @param expectedLinkCount number of times the link is expected to appear in Jazz
    * @throws Exception
    */
   @Override
   public void assertLink(String expectedOtherLinkEndUrl, String artifactUrl, boolean isSubject,
      int expectedLinkCount) throws Exception {
      
      // Lists every link whose source (if isSubject) or target is the artifact, then checks the
      // other end and the total count.
      String param = isSubject ? "source" : "target";
      String queryUrl = ServerSetupTestCase.repository.getLinks20Url()+"?"+param+"="+URLEncoder.encode(artifactUrl, CharSet.Utf8.toString());
      RestResponse response = ServerTestCase.getResourceResponse(queryUrl, test.getCurrentConfiguration());  
      // A status other than 200 fails the test before any link is read.
      ServerTestCase.assertEquals(HttpURLConnection.HTTP_OK, response.getResponseCode());
      
      Model m = RRMLinks.initialiseRRMModel();      
      m.read(response.getStream(), "");
      
      // count the links and make sure that the link is bound the the expected Link End URL
      ResIterator links = m.listResourcesWithProperty(RDF.type, RRS30.linkClass);
      int linkCount = 0;
      boolean linkFound = false;
      while (links.hasNext()) {
         linkCount++;
         Resource linkResource = (Resource)links.nextResource();
         // The other end is the object when the artifact is the subject, and the subject
         // otherwise.
         Property linkEndToTest = isSubject ? RDF.object : RDF.subject;
         // getRequiredProperty throws when a returned link lacks that end.
         String actualLinkTo = linkResource.getRequiredProperty(linkEndToTest).getResource().getURI();
         getTest();
         if (expectedOtherLinkEndUrl.equals(actualLinkTo)) {
            linkFound = true;
         }
      }
      
      // A count of 0 requires that the expected URL is absent; any other count requires it at
      // least once. The total must then match too: two links, one of them to the expected URL,
      // pass with expectedLinkCount 2.
      if( expectedLinkCount == 0 ) {
         ServerTestCase.assertFalse( linkFound );
      } else {
         ServerTestCase.assertTrue (linkFound );         
      }
      ServerTestCase.assertEquals(expectedLinkCount, linkCount);
   }
   
   /**
    * Builds an in-memory binding with a placeholder URL and the id moduleId_artifactId, with fixed
    * attribute values taken from m: priority high, three multi-value enum values, three users and
    * a universal priority.
    */
   public Binding buildBinding(String project, String moduleId, String artifactId, String title, String desc, int daysWork) {
      String id = moduleId+"_"+artifactId;      
      Binding binding = modelGenerator.buildBinding(modelGenerator.getPlaceHolderUrl(id), id, m.getObjectType(1), 
         title, desc, ViewTestModel.REQ1_TEXT_WITH_DIV, daysWork, 
         m.getEnumValue(1, m.getAttrType(AttributeType.Priority), "#high"), 
         new String[] {
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv1"),
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv2"),
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv3"),
         },
         new String[]{m.getUser(1), m.getUser(2), m.getUser(3)}, 
         false, m.getProjectTypes(1), project, false, 
         m.getEnumValue(1, m.getAttrType(AttributeType.UniversalPriority), "#umedium"), "utextval");
      return binding;
   }

   @Override
   public Binding buildBinding(String project, String moduleId, String artifactId, String title, String desc) {
      // Uses 1 day of work.
      return buildBinding(project, moduleId, artifactId, title, desc, 1); 
   }
   
   @Override
   public Binding createModuleScopedArtifactInTestModel(String project, Module module,
      String moduleId, String parentBinding, String artifactId, String title, String desc, Integer bindingNumInModel) throws Exception {
      
      // The number is the id after its first character, e.g. "r7" gives 7; a non-numeric suffix
      // throws NumberFormatException.
      int artifactNumber = getArtifactNumberFromId(artifactId);
      // Adds the binding under parentBinding in the given module of the test model, with the same
      // fixed attribute values as buildBinding but a different universal priority value.
      Binding moduleScopedArtifact = modelGenerator.addModuleBinding(artifactNumber, 
         moduleId+"_"+artifactId, artifactId, module, parentBinding, m.getObjectType(1), title, desc, ViewTestModel.REQ1_TEXT_WITH_DIV, 1, 
         m.getEnumValue(1, m.getAttrType(AttributeType.Priority), "#high"),
         new String[] {
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv1"),
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv2"),
            m.getEnumValue(1, m.getAttrType(AttributeType.MultiValueEnum), "#mv3"),
         },
         new String[] { m.getUser(1), m.getUser(2), m.getUser(3)}, false, m.getProjectTypes(1), project, bindingNumInModel, false,
         m.getEnumValue(1, m.getAttrType(AttributeType.UniversalPriority), "#p1"), "utextval");
     
      // Pauses after the generator call before returning the binding.
      ServerTestCase.think();
      return moduleScopedArtifact;
   }
   
   /**
    * Makes a binding that reuses an existing artifact, then gives it a placeholder URL and the
    * moduleId_artifactId id.
    */
   public Binding buildReusedBinding(String moduleId, String artifactId, String boundArtifact) {
      
      String id = moduleId+"_"+artifactId;
      
      Binding binding = modelGenerator.buildBinding(boundArtifact);
      binding.setUrl(modelGenerator.getPlaceHolderUrl(id));
      binding.setId(id);
          
      return binding;
   }
   
   public Binding createReusedArtifactInTestModel(String project, Module module,
      String moduleId, String parentBinding, String artifactId, String title, String desc, String boundArtifact, Integer bindingNumInModel) throws Exception {
            
      // Adds a reused binding under parentBinding in the test model, pointing at boundArtifact,
      // then pauses.
      Binding reusedArtifact = modelGenerator.addReusedModuleBinding(
         moduleId+"_"+artifactId, module, parentBinding, title, desc, boundArtifact, m.getProjectTypes(1), project, bindingNumInModel);
      
      ServerTestCase.think();
      return reusedArtifact;
   }
   
   // create an array of num 'r' ids numbered from base
   // callers leave index 0 unused
   private static String[] createRequirementIds(int base, int num) {
      // Ids run from base upward, e.g. createRequirementIds(2, 3) gives r2, r3 and r4.
      String[] req = new String[num];
      for (int i = 0; i < num; i++) {
         req[i] = "r" + (base+i);
      }
      return req;
   }
   
   /**
    * "M12" gives 12. Any id not starting with "M" fails the test, and a bare "M" throws
    * NumberFormatException.
    */
   private static int getModuleNumberFromId(String moduleId) {
      
      if (!moduleId.startsWith("M")) {
         Assert.fail("Expected module id to start with M");
      }
      return Integer.parseInt(moduleId.substring(1));
   }
   
   private static int getArtifactNumberFromId(String artifactId) {
      
      // Only the first character is skipped, so "r15" gives 15.
      return Integer.parseInt(artifactId.substring(1));
   }
   
   @Override
   public GridView getView(String viewUrl, RestExpectation... expect) throws Exception {
      
      // The full URL, query included, is fetched, while the model uses the query-free URL as its
      // base.
      String baseViewUrl = viewUrl.split("\\?")[0];
      
      byte[] bytes = get(viewUrl, expect);   
      Model m = RRMViews.initialiseRRMModel();      
      m.read(new ByteArrayInputStream(bytes), baseViewUrl);
              
      // The GridView is built from the parsed view model.
      GridView view = new GridView(m);
  
      return view;
   }

   @Override
   public void getAssociatedViewsFeed(String viewUrl, Expectation... expect) throws Exception {
      
      // No project or client-version header.
      getAssociatedViewsFeed(viewUrl, null, null, expect);
   }

   @Override
   @SuppressWarnings("unchecked")
   public void getAssociatedViewsFeed(String viewUrl, String projectUrl, String richClientVersion, Expectation... expect) throws Exception {
      // Fetches a views feed with optional headers, stores the parsed results, and only then
      // evaluates the expectations, so they can inspect the stored results.
      Map<String, String> additionalHeaders = new HashMap<String, String>();
      
      if (projectUrl != null) additionalHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
      if (richClientVersion != null) additionalHeaders.put("X-Rich-Client-Version", richClientVersion);
      
      // No expectations are passed to get; they are checked below against the recorded state.
      byte[] bytes = get(viewUrl, additionalHeaders);
      if (bytes != null) {
         QueryResultsParser parser = new QueryResultsParser(new ByteArrayInputStream(bytes));
         setQueryResults(parser.getQueryResults());        
      }
      
      evaluateExpectations(expect);     
   }
   

   @Override
   public Model doModuleTemplateQuery(String templateQuery) throws Exception {

      // The template query must return 200, and the body is read into a fresh model with an empty
      // base.
      Model resultsModel = RRS30.createModel();

      byte[] responseBytes = get(templateQuery, new StatusCodeExpectation(HttpURLConnection.HTTP_OK));

      resultsModel.read(new ByteArrayInputStream(responseBytes), "");

      return resultsModel;
  }

   @Override
   public String applyModuleTemplate(String templateUrl, String title, String description, String folderUrl, String projectUrl, String configuration) throws Exception {
          

       // Title, description and folder are posted only when given; the project and configuration
       // headers are always set.
       Map<String, String> applyTemplateFormParams = new HashMap<String, String>();
       if (title != null) applyTemplateFormParams.put("title", title);
       if (description != null) applyTemplateFormParams.put("description", description);
       if (folderUrl != null) applyTemplateFormParams.put("targetFolder", folderUrl);
       
       Map<String, String> applyTemplateHeaders = new HashMap<String, String>();
       applyTemplateHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
       applyTemplateHeaders.put("vvc.configuration", configuration);
       
       // Applies the template by posting the form to the template URL plus "?apply", sent directly
       // through the shared client with no expectations checked.
       RestResponse applyTemplateResponse = client.performFormPost(ServerSetupTestCase.repository, templateUrl+"?apply", applyTemplateFormParams, applyTemplateHeaders);

       String taskTrackerUrl = applyTemplateResponse.getLocation().toExternalForm(); 
       
       ServerTestCase.think();
   
       // Waits on the task tracker named in the Location header and returns the created module
       // URL.
       String createdArtifactUrl = new TemplateServiceTest().pollTaskTrackerForResult(taskTrackerUrl);
      
      return createdArtifactUrl;
   }
   
   @Override
   public String getXLastModfiedXsd(){
      // Reads X-Last-Modified-XSD from the most recent recorded response, so it reflects whichever
      // call ran last.
      return (String)getRmo().getResponseHeaderAttributes().get("X-Last-Modified-XSD");
   }
   
   @Override
   public void bulkUpdate(BulkUpdateRequest bulkReq, RestExpectation... expect)
         throws Exception {
      // The bulk request must produce an entity-enclosing HTTP request, or the cast throws.
      BasicHttpEntityEnclosingRequest httpMultiPart = (BasicHttpEntityEnclosingRequest) bulkReq.toHttpRequest();
      postBulk(httpMultiPart,  expect);
   }

   @Override
   public void rmMultiRequestBulkUpdate(BulkUpdateRequest bulkReq,
         RestExpectation... expect) throws Exception {
      // Describes each queued request in one RDF/XML body and posts it to the bulk URL with
      // multipart=true, sending the bulk request's own headers.
      String uri = bulkReq.getBulkPostUrl() + "?multipart=true";
      
      Map<String, String> headers = bulkReq.getHeaders();      
      StringBuilder contentSb = new StringBuilder();

      contentSb.append("<rdf:RDF xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\" xmlns:rrmMulti=\"http://com.ibm.rdm/multi-request#\" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">");
      Iterator<HttpRequest> requestIt = bulkReq.getRequestMap().values().iterator();
      // Each request becomes a MultiRequest identified by its URI, carrying its HTTP method and
      // four fixed headers; the configuration header value is copied from the bulk headers.
      while(requestIt.hasNext()) {
         HttpRequest req = requestIt.next();
         contentSb.append("<rrmMulti:MultiRequest rdf:about=\"" + req.getRequestLine().getUri() + "\">");
         contentSb.append(addHeader("Content-Type", "text/plain"));
         contentSb.append(addHeader("Accept", "none"));
         contentSb.append(addHeader("DoorsRP-Request-Type", "private"));
         contentSb.append(addHeader("vvc.configuration", headers.get("vvc.configuration")));
         contentSb.append("<rrmMulti:httpMethod>" + req.getRequestLine().getMethod() + "</rrmMulti:httpMethod>");
         contentSb.append("</rrmMulti:MultiRequest>");
      }
      contentSb.append("</rdf:RDF>");

      // getBytes() encodes with the platform default charset.
      post(uri, contentSb.toString().getBytes(), "application/rdf+xml", headers, expect);
   }
   
   /**
    * Returns one httpHeader element as a blank node holding a name and a value, inserted as-is
    * into the MultiRequest XML.
    */
   private String addHeader(String name, String value) {
      StringBuilder headerSb = new StringBuilder();
      headerSb.append("<rrmMulti:httpHeader rdf:parseType=\"Resource\">");
      headerSb.append("<rrmMulti:httpHeaderName>" + name + "</rrmMulti:httpHeaderName>");
      headerSb.append("<rrmMulti:httpHeaderValue>" + value + "</rrmMulti:httpHeaderValue>");
      headerSb.append("</rrmMulti:httpHeader>");
      return headerSb.toString();
   }
   
   /**
    * Compares two binding trees by URL and shape, in child order. Children are compared pairwise
    * only after the counts match, so [a,b] and [b,a] under the same root are not equal.
    */
   @Override
   public boolean structureEquals(Binding b1, Binding b2){
      if( !b1.getUrl().equals(b2.getUrl()) ) {
         return false;
      }
      if( b1.getNumChildren() != b2.getNumChildren() ) {
         return false;
      } else {
         List<Binding> children1 = b1.getChildren();
         List<Binding> children2 = b2.getChildren();
         for( int i = 0; i < b1.getNumChildren(); i++ ) {
            if( !structureEquals(children1.get(i), children2.get(i)) ) {
               return false;
            }
         }
      }
      return true;
   }

   @Override
   public void setReportUnboundArtifacts(boolean reportUnboundArtifacts) {
      // Affects every later module and module-artifact delete from this fixture.
      this.reportUnboundArtifacts = reportUnboundArtifacts;
   }
  
   @Override
   public void vvcThink() {
      // Fixed 7000 ms pause; an interrupt ends the wait early without raising an error.
      try {
         Thread.sleep(7000L);
      } catch (InterruptedException e) {
         
      }
   }
   
   @Override
   public void assertLinkSubObjAndLinkType(String expectedOtherLinkEndUrl, String artifactUrl, String linkType, 
      boolean isSubject) throws Exception {
      
      // Exactly one link must match the source, target and link type.
      ResIterator links = getLinks(expectedOtherLinkEndUrl, artifactUrl, linkType, isSubject);
      List<Resource> list = links.toList();
      
      ServerTestCase.assertEquals(1, list.size()); 
     
   }

   @Override
   public void assertNoLinkSubObjAndLinkType(String expectedOtherLinkEndUrl, String artifactUrl, String linkType, 
      boolean isSubject) throws Exception {
      
      // No link may match the source, target and link type.
      ResIterator links = getLinks(expectedOtherLinkEndUrl, artifactUrl, linkType, isSubject);
      List<Resource> list = links.toList();
      
      ServerTestCase.assertEquals(0, list.size()); 

   }
   
   /**
    * Queries links filtered by both ends and the link type; isSubject decides whether artifactUrl
    * is placed as source or as target.
    */
   private ResIterator getLinks(String expectedOtherLinkEndUrl, String artifactUrl, String linkType,
      boolean isSubject) throws Exception {
      
      String sourceParam = null;
      String targetParam = null;
      if (isSubject) {
         sourceParam = "source="+URLEncoder.encode(artifactUrl, CharSet.Utf8.toString());
         targetParam = "target="+URLEncoder.encode(expectedOtherLinkEndUrl, CharSet.Utf8.toString());
      } else {
         sourceParam = "source="+URLEncoder.encode(expectedOtherLinkEndUrl, CharSet.Utf8.toString());
         targetParam = "target="+URLEncoder.encode(artifactUrl, CharSet.Utf8.toString());
      }
      
      String queryUrl = ServerSetupTestCase.repository.getLinks20Url()+"?"+sourceParam+"&"+targetParam+"&linkType="+linkType;
      RestResponse response = ServerTestCase.getResourceResponse(queryUrl, test.getCurrentConfiguration());  
      // A status other than 200 fails the test before the links are returned.
      ServerTestCase.assertEquals(HttpURLConnection.HTTP_OK, response.getResponseCode());
      
      Model m = RRMLinks.initialiseRRMModel();      
      m.read(response.getStream(), "");
      
      return m.listResourcesWithProperty(RDF.type, RRS30.linkClass);
   }
   
   /**
    * Deletes the stored core artifact through the repository's debug endpoint with an empty text
    * post that must return 200; the binding pointing at it is left in place.
    */
   @Override
   public void deleteModuleCoreArtifactLeavingBinding(String boundArtifactToDelete) throws Exception {
      String debugDeleteUrl = buildDebugDeleteUrlFor(boundArtifactToDelete);
      test.postResourceReturnResponse(debugDeleteUrl, "", HttpContentTypes.TextPlain.getMimeType(), "", HttpURLConnection.HTTP_OK);
   }

   private String buildDebugDeleteUrlFor(String boundArtifactToDelete)
         throws UnsupportedEncodingException {
      // The storage name is everything after the last "/", e.g. ".../resources/abc" gives "abc".
      // It is joined to the repository's storage path, URL-encoded, and passed as the uri
      // parameter with method=DELETE.
      String slug = boundArtifactToDelete.substring(boundArtifactToDelete.lastIndexOf("/") + 1);
      String storageUrl = String.format("%sstorage/com.ibm.rdm.resources/%s", ServerTestCase.getRepository().getUrlString(), slug);
      String encodedStorageUrl = URLEncoder.encode(storageUrl, "UTF-8");
      return String.format("%s?uri=%s&method=DELETE&poster=true", ServerTestCase.getRepository().getDebugUrl(),encodedStorageUrl);
   }
}
