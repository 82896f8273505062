/*
 * Applies an incoming module update as an artifact-service update request and answers with the new
 * revision as the ETag. The module is parsed from the supplied FakeContext, and permissions are
 * checked by comparing the RDF model read from the request with the model PermissionsUtil loads
 * for the same URI. A change-set description is then set on the params before the module artifact
 * is updated. When the params ask for creation with a fixed concept, the module's bindings are
 * also updated and the module is moved under the params' folder. Headers that the updater wrote to
 * the context's response become the properties of the returned ServiceResponse, whose body is
 * empty.
 */
package com.ibm.rdm.fronting.server.core.artifacts.isrs;

import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.internal.AAction;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleFromContextParser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.services.process.permissions.ArtifactUpdatePermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.PermissionsUtil;
import com.ibm.rdm.fronting.server.services.vvc.ChangesetTitleUtils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.http.Header;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class UpdateModule extends OrdinaryServiceRequest<ArtifactParams> {

    private static final long serialVersionUID = 1L;
    private static final String MODULE_DEFAULT_PATH_SEGMENT = "module_";

    /**
     * Transient like the other per-request fields, so none of them is serialized with the request;
     * they are filled in during executeServiceRequest.
     */
    private transient ModuleFromContextParser moduleParser;
    private transient IModuleUpdater moduleUpdater;
    private transient Module module;
    private transient FakeContext fake;

    private final static Class serviceClass = IArtifactService.class;

    /**
     * The FakeContext is both the source the module is parsed from and the sink whose response
     * headers are later read back.
     */
    public UpdateModule(ArtifactParams params, FakeContext context) {
        super(serviceClass, null, AAction.UPDATE, params);
        fake= context;
    }

    @Override
    protected IServiceResponse executeServiceRequest() {

        // Callers may supply ready-made RestParams under this user-data key; otherwise they are
        // copied from the artifact params and given the params' change set as "storageChangeSet".
        // They are only used to supply the configuration URI for the permission check.
        RestParams rest = (RestParams)params.getUserData("restParamsForModule");
        if (null == rest) {
            rest = (RestParams)params.copy(new RestParams());
            rest.internalSetParameter("storageChangeSet",
                    params.getChangeSet());
        }

        // The updater is bound to the same context, so the headers it sets on that context's
        // response are the ones turned into the result below.
        moduleUpdater = ModuleUpdater.create(fake, new NullProgressMonitor());
        moduleParser = new ModuleFromContextParser();
        try {
            module = (Module) moduleParser.parse(fake);

            // Runs before any update, so an exception raised by the permission handler passes
            // through the catch below and leaves the module unchanged.
            checkPermissions(rest);

            String moduleIdAndTitle = ChangesetTitleUtils.getModuleIdAndTitle(module, params.getProjectContext(), params.getConfigurationUri());
            // The description is set on the params before updateModuleArtifact runs, so it is
            // already in place while the update is made.
            params.setMappingChangeSetDescription(NLS.bind(
                    ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).ChangeSetTitle_Update_Module2,
                    moduleIdAndTitle));

            moduleUpdater.updateModuleArtifact(module, params.getProjectContext(),
                    true, true, params.getFolderURI());

            if (params.getIsCreationWithFixedConcept()){
                moduleUpdater.updateAllModuleBindings(module.getRoot(), params.getProjectContext(),
                        true,
                        false);

                // Runs only after the artifact and its bindings have been updated, so a missing
                // folder URI fails here with those updates already made.
                moveRefactoredModuleToTargetFolder(module.getUrl(), params);
            }

        } catch (Exception e) {
            // Every checked or unchecked exception from parsing, permissions or updating goes
            // through RMThrowables.propagate, and whatever it returns is thrown.
            throw RMThrowables.propagate(e);
        }

        Header[] headers = fake.getResponse().getAllHeaders();

        // Header names become map keys, so when a name repeats, the last header's value wins.
        Map<String, Object> map = Maps.newHashMap();
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
            
        }
        ServiceResponse response = new ServiceResponse(map);
        // The revision query parameter of Content-Location becomes the ETag, e.g.
        // ".../module_1?revision=7" gives an ETag of "7".
        String responseLocation = (String)response.getProperty("Content-Location");
        URIUtil.ParsedURI locationParsedURI = URIUtil.parse(responseLocation);
        String revision = locationParsedURI.getFirstParamValue("revision");
        response.setEtag(revision);
        response.setStream(new ByteArrayInputStream(new byte[0]));
        return response;
    }

    private void checkPermissions(RestParams rest) throws Exception {
        // The incoming state comes from the request body and the stored state from PermissionsUtil
        // under the rest configuration URI. The process area taken from the stored resource is
        // passed with both resources to the handler.
        String resourceURI = RequestUtils.getBaseUri(params.getURI(), true);

        Model toModel = getModel(resourceURI);
        Resource toResource = toModel.getResource(resourceURI);

        String configurationUri = rest.getConfigurationUri();

        Model fromModel= PermissionsUtil.getFromModel(resourceURI, configurationUri);
        Resource fromResource = fromModel.getResource(resourceURI);
        String processArea = PermissionsUtil.getProcessAreaForResource(fromResource);

        IPermissionsHandler handler = new ArtifactUpdatePermissionsHandler(Activator.getInstance(), params.getProjectContext(),
                params.getConfigurationUri(), processArea, toResource, fromResource, params.getComponent());
        handler.handlePermissions();
    }

    private Model getModel(String resourceURI) throws Exception {
        // A model already on the params is reused. Otherwise the request stream is read once as
        // RDF/XML (Jena's default when the language is null) with the resource URI as base, and
        // cached on the params so later callers need not read the stream again.
        Model model = params.getModel();

        if (model== null) {
            model = RRMRequirements.initialiseRRMModel();
            model.read(params.getStream(), resourceURI, /*RDF/XML*/null);
            params.setModel(model);
        }
        return model;
    }

        private void moveRefactoredModuleToTargetFolder(String moduleUrl, ArtifactParams params) throws Exception {
            if (params.getFolderURI() == null){
                throw new RuntimeException("ArtifactParams.getFolderURI was not set. Cannot update the Module's parent folder.");
            }

            // The bookmark service is what changes the module's parent folder; the module artifact
            // itself is not touched here.
            IBookmarkService bookmarkService =(IBookmarkService) Activator.getInstance().getService(IBookmarkService.class);


            // The bookmark params are initialised from the artifact params and then set to
            // RDF/XML, with the target folder as parent and the module URL as the resource.
            BookmarkParams bookmarkParams =(BookmarkParams) params.init(new BookmarkParams());
            bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
            
            //move it to the target folder
            bookmarkParams.setParentFolder(params.getFolderURI());
            bookmarkParams.setResourceURL(moduleUrl);

            bookmarkService.updateParent(bookmarkParams);
        }

}
