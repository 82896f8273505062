/*
 * Records module structure annotations when a binding update plan contains moves; every other
 * subscriber callback does nothing. On a move it loads the first moved binding from storage under
 * the current project context and reads the module URL from the binding's RDF. It derives the
 * structure concept URL from that module URL and asks for the current version of that concept. It
 * then builds a single annotation that holds the version URI as its previous version and a moved
 * binding URL. The annotation is added to the shared update state, not stored here.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.CreatePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.DeletePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.MovePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.UpdateBindingPropertiesAction;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;

import java.util.List;

/**
 * A binding update subscriber that records module structure annotations for moved bindings.
 *
 */
public class AnnotationUpdateSubscriber implements IBindingUpdateSubscriber
{
   /**
    * The execution context supplies the project context for retrieval and the request context for
    * version lookup.
    */
   private InternalHttpExecutionContext context;
   /**
    * The storage service is used only to read the moved binding's resource.
    */
   private IStorageService storageService;

   /**
    * Both values are kept for later onMove calls; nothing is fetched at construction time.
    */
   public AnnotationUpdateSubscriber(InternalHttpExecutionContext context,IStorageService storageService)
   {
      this.context=context;
      this.storageService = storageService;
   }
 
   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onStartUpdate(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState)
    */
   public void onStartUpdate(UpdateState updateState){
   }
   
   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onBindingUpdate(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState)
    */
   public void onBindingUpdate(UpdateState updateState) throws Exception{
   }

   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onCreate(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState, java.util.List)
    */
   public List<CreatedResource> onCreate(UpdateState updateState, List<CreatePlanAction> createPlanActions) throws Exception{
      // Returning null tells the publisher that nothing was created, so it adds no created
      // resources for this subscriber.
      return null;
   }
   
   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onDelete(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState, java.util.List)
    */
   public void onDelete(UpdateState updateState, List<DeletePlanAction> deletePlanActions) throws Exception{
   }
   
   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onBindingPropertiesUpdate(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState, java.util.List)
    */
   public void onBindingPropertiesUpdate(UpdateState updateState,
         List<UpdateBindingPropertiesAction> updateBindingPropertiesPlanActions) throws Exception{
      
   }
   
   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onMove(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState, java.util.List)
    */
   //onMoving we get triggered
   public void onMove(UpdateState updateState, List<MovePlanAction> movePlanActions) throws Exception{
		//lookup structure model which contains the Container and Binding
	   //lookup moved Resource (Binding) ---> we use movePlanActions get url. 
	   String artifactUrl = movePlanActions.get(0).getUrl();
	   // Only the first move action's URL is used to locate the module, so the list must not be
	   // empty.
	   StorageParams params = new StorageParams();
	   params.setURI(artifactUrl);
	   // The project context scopes the retrieval to the current project.
	   params.setProjectContext(context.getProjectContext());
	   IServiceResponse result = this.storageService.retrieveResource(params);
	   // The retrieved response is read as a Jena model holding the binding's RDF.
	   Model model = (Model) result.getAdapter(Model.class);
	   String moduleUrl = getModuleUrlFromModel(model);
	   // If getModuleUrlFromModel found no module property it returns null, and this call then
	   // fails with a NullPointerException.
	   int index=moduleUrl.lastIndexOf("/");
	   // The segment after the last slash gets an "S_" prefix, so ".../modules/M1" becomes
	   // ".../modules/S_M1"; a URL with no slash gives index -1 and simply gains the prefix at the
	   // front.
	   String structureConceptUrl = moduleUrl.substring(0,index+1) + "S_" + 
	      moduleUrl.substring(index+1, moduleUrl.length());
	   //Get current structure version
	   VersionRequestUtils util = new VersionRequestUtils();
	   // The version URI returned for the structure concept becomes the annotation's previous
	   // version below.
	   String currentStructureVersionUrl = util.getVersionUri(context, structureConceptUrl);
	   // One annotation is built per onMove call, however many move actions there are.
	   ModuleStructureAnnotation annotation = new ModuleStructureAnnotation();
	   annotation.setPreviousVersionUri(currentStructureVersionUrl);
	   for (MovePlanAction movePlanAction : movePlanActions)
	   {
		   annotation.setBindingConceptUri(movePlanAction.getUrl());
	   }
	   // The annotation stays in the update state so that later steps can read it.
	   updateState.addAnnotation(annotation);
   }

   /**
    * Returns the object of the module property, or null when the model has none.
    */
   private String getModuleUrlFromModel(Model model)
   {
      Property p = RRMModules.module;
      // Every object of the module property is visited; when there are several, the last one
      // visited wins.
      NodeIterator iter = model.listObjectsOfProperty(p);
      String moduleUrl = null;
      while(iter.hasNext())
      {
         RDFNode node = iter.next();
         // toString on a URI resource node gives its URI, which is used as the module URL.
         moduleUrl = node.toString();
      }
      return moduleUrl;
   }

   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber
    * #onEndUpdate(com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber.UpdateState)
    */
   public void onEndUpdate(UpdateState updateState){
   }
 
}
