/*
 * Sends a binding update plan to each registered subscriber in registration order. For each plan,
 * publishUpdatePlan computes the adjacent bindings of the container's after-state and wraps them,
 * with the strategy and before and after containers, in one UpdateState shared by all subscribers.
 * Each subscriber then gets callbacks in a fixed order: create, move, delete, property update and
 * finally binding update. Each callback runs only when its list is non-empty or its strategy
 * conditions hold. Resources created by any subscriber are accumulated in the plan's result.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder.AdjacentBindings;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanPublisher;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner.BindingUpdatePlan;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.CreatePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.DeletePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.MovePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.UpdateBindingPropertiesAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Publishes a binding update plan to its subscribers.
 *
 */
public class BindingUpdatePlanPublisher implements IBindingUpdatePlanPublisher
{
   /**
    * Registration order is kept, and it sets the order in which subscribers are notified.
    */
   private List<IBindingUpdateSubscriber> subscribers 
      = new ArrayList<IBindingUpdateSubscriber>();

   /**
    * Built once in the constructor from the module storage and reused for every published plan.
    */
   private IBindingFinder bindingFinder;

   
   // Public
   // ================================================================================================================ //
   
   public synchronized void addBindingUpdateSubscriber(IBindingUpdateSubscriber subscriber)
   {
      // Duplicate registrations are kept, so the same subscriber added twice is notified twice.
      subscribers.add(subscriber);
   }
   
   private synchronized List<IBindingUpdateSubscriber> getBindingUpdateSubscribers()
   {
      return subscribers;
   }
   /**
    * Creates a new instance of the <code>BindingUpdatePlanPublisher</code>.
    * 
    * @param context the binding context. 
    * @param storage the module storage.
    * @param subscribers a list of subscribers. 
    */
   public BindingUpdatePlanPublisher(
         IDoNothingInterface context, IModuleStorage storage, 
         List<IBindingUpdateSubscriber> subscribers)
   {
      // The finder depends only on the storage; the context argument is not used by the
      // constructor.
      bindingFinder = new BindingFinder(storage);
      // Each subscriber goes through the synchronized add method, in the order of the given list.
      for (IBindingUpdateSubscriber subscriber : subscribers) {
         addBindingUpdateSubscriber(subscriber);
      }
   }

   /*
    * (non-Javadoc)
    * @see com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanPublisher
    * #publishUpdatePlan
    * (com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner.BindingUpdatePlan)
    */
   public void publishUpdatePlan(BindingUpdatePlan updatePlan, IBindingUpdateStrategy updateStrategy,
         Container containerBefore, Container containerAfter,
         String resourceContext, Binding bindingAfter,
         String bindingEtag) throws Exception
   {
         // Get all adjacent bindings.
         Map<String, AdjacentBindings> adjAfterMap 
            = bindingFinder.getAdjacentBindingMap(containerAfter.getRoot());
         
         // Publish binding update plan for all subscribers. 
         UpdateState updateState 
            = new UpdateState(updateStrategy, resourceContext, containerBefore, containerAfter, 
                  bindingAfter, adjAfterMap, bindingEtag, updateStrategy.shouldUpdateTickParent());
         // Subscribers run one after another with the same plan and state; an exception from one
         // propagates out and the later subscribers are not called.
         for (IBindingUpdateSubscriber subscriber : getBindingUpdateSubscribers()) {
            publishUpdatePlanToSubscriber(updatePlan, updateState, subscriber);
         }
   }

   // Private
   // ================================================================================================================ //
   
   /**
    * Publish the binding plan to one of the subscribers.  
    * 
    * @param updatePlan the binding update plan.
    * @param updateState the update state. 
    * @param subscriber the subscriber.
    * 
    * @throws Exception if an exception occurs. 
    */
   private void publishUpdatePlanToSubscriber(BindingUpdatePlan updatePlan, 
         UpdateState updateState, IBindingUpdateSubscriber subscriber) throws Exception
   {
      //List of created bindings
      List<CreatePlanAction> toCreate = updatePlan.getToCreate();
      // Holds the locations of resources this subscriber created for the plan; it is rebuilt for
      // each subscriber.
      Set<String> toCreateUrls = new HashSet<String>();
      if (toCreate.size() > 0) {
         // The subscriber's create callback returns the resources it made, or null when it made
         // none.
         List<CreatedResource> created = subscriber.onCreate(updateState, toCreate);
         if (created != null)
         {
        	 // Created resources are added to the plan result, so results from all subscribers
        	 // accumulate there.
        	 updatePlan.getPlanResult().addCreated(created);
            for (CreatedResource createdResource : created){
               toCreateUrls.add(createdResource.getLocation());
            }
         }
      }
      
      // Moves are delivered after creates, so a subscriber sees its own new resources before it
      // handles moves.
      List<MovePlanAction> toMove = updatePlan.getToMove();
      if (toMove.size() > 0) {
         subscriber.onMove(updateState, toMove);
      }
      
      // Deletes come after creates and moves.
      List<DeletePlanAction> toDelete = updatePlan.getToDelete();
      if (toDelete.size() > 0) {
         subscriber.onDelete(updateState, toDelete);
      }
      
      IBindingUpdateStrategy strategy = updateState.getUpdateStrategy();
      
      Set<Binding> updatedBindings = new HashSet<Binding>();
      List<UpdateBindingPropertiesAction> toUpdateProperties = 
         updatePlan.getToUpdateBindingProperties();
      List<UpdateBindingPropertiesAction> filteredToUpdateProperties = 
         new ArrayList<UpdateBindingPropertiesAction>();
      // Property updates need both pending actions and a strategy that allows property updates.
      if (toUpdateProperties.size() > 0 && strategy.shouldUpdateProperties()) {
         for (UpdateBindingPropertiesAction updateBindingPropertiesAction : toUpdateProperties) {
            String updatedBindingUrl = updateBindingPropertiesAction.getUrl();
            // If create returned a resource whose location equals this action's URL, the update is
            // skipped; for example, with location X created, an update action for X is dropped.
            if (toCreateUrls.contains(updatedBindingUrl)) {
               // Don't update the binding properties if the resource has already been 
               // created in this plan. 
               continue;
            }
            filteredToUpdateProperties.add(updateBindingPropertiesAction);
            updatedBindings.add(updateBindingPropertiesAction.getBinding());
         }
         // The callback still runs when filtering removed every action, and it then receives an
         // empty list.
         subscriber.onBindingPropertiesUpdate(updateState, filteredToUpdateProperties);
      }

      // The binding update callback runs last, after all plan lists have been delivered to this
      // subscriber.
      if (strategy.updateBindings()) {
         // Only update bindings if the container before is a module and 
         // we're not updating the children only. 
         if (updateState.getContainerBefore().isModule()
            && !strategy.updateChildrenOnly()) {
            subscriber.onBindingUpdate(updateState);
         }
      }
      
   }

}
