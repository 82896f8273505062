package com.ibm.rdm.fronting.server.rrs.modules.internal.binding;

import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.CreatePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.DeletePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.MovePlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.PlanAction;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanner.UpdateBindingPropertiesAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A plan factory.
 * <p>
 * The binding update plan represents the set of actions that need to be
 * performed to reflect the module structure after the module content was 
 * updated. These actions include an exhaustive list of artifact to be created,
 * an exhaustive list of artifact to be deleted and an exhaustive list of 
 * artifact to be moved within the module structure.  
 * </p>
 */
public interface IBindingUpdatePlanner
{
   /**
    * Returns a binding update plan.
    * 
    * @return a binding plan. 
    */
   BindingUpdatePlan plan();
   
   /**
    * The binding update plan.
    */
   class BindingUpdatePlan
   {
      /**
       * Actions are grouped by their exact runtime class, so a subclass of an action type lands in
       * its own bucket and is not returned by the typed getters.
       */
      private Map<Class<? extends PlanAction>, 
                        List<PlanAction>> actionMap = new HashMap<Class<? extends PlanAction>, List<PlanAction>>();
      
      private BindingUpdatePlanResult planResult = new BindingUpdatePlanResult();
      
      public BindingUpdatePlan()
      {
      }
      
      /**
       * Add an action to the plan.
       * 
       * @param action the action. 
       */
      public void addAction(PlanAction action)
      {
         @SuppressWarnings("unchecked")
         Class<? extends PlanAction> cl = (Class<? extends PlanAction>)action.getClass();
         List<PlanAction> actions = actionMap.get(cl);
         if (actions == null) {
            actions = new ArrayList<PlanAction>();
            actionMap.put(cl, actions);
         }
         actions.add(action);
         
         // Set the plan result.
         if (!planResult.isStructureUpdated()) {
            // Once set to true, the structure-updated flag stays true; later actions that do not
            // update structure cannot clear it.
            planResult.setStructureUpdated(action.updatesStructure());
         }
      }
      
      //Merges the result and actions of another plan into this one
      public void merge(BindingUpdatePlan plan){
		// Merging ORs the other plan's structure flag and appends its created resources and
		// annotations.
		BindingUpdatePlanResult result2 = plan.getPlanResult();
		if (result2.isStructureUpdated())
		{
			planResult.setStructureUpdated(true);
		}
		planResult.addCreated(result2.getCreated());
		planResult.addAnnotations(new ArrayList<ModuleStructureAnnotation>(result2.getAnnotations()));
		// Each merged action goes through addAction, so it is bucketed and counted toward the
		// structure flag like a directly added action.
		for (PlanAction action : plan.getActions()){
			addAction(action);
		}
	}
      
      /**
       * Returns all plan actions.
       * 
       * @return the action list.
       */
      public List<PlanAction> getActions()
      {
         // The order across action types follows HashMap iteration and is not fixed; within one
         // type, insertion order is kept.
         List<PlanAction> allActions = new ArrayList<PlanAction>();
         for (List<PlanAction> actions :  actionMap.values())
         {
            allActions.addAll(actions);
         }
         return allActions;
      }
      
      /**
       * Returns the list to create actions.
       * 
       * @return the create actions.
       */
      public List<CreatePlanAction> getToCreate() 
      {
         List<? extends PlanAction> actions = actionMap.get(CreatePlanAction.class);
         // A missing type yields an empty, modifiable list; an existing type yields a fixed-size
         // copy, so callers cannot add to either result reliably.
         return actions == null ? new ArrayList<CreatePlanAction>() : 
            Arrays.asList(actions.toArray(new CreatePlanAction[0]));
      }
      
      /**
       * Returns the list to delete actions.
       * 
       * @return the delete actions.
       */
      public List<DeletePlanAction> getToDelete() 
      {
         List<? extends PlanAction> actions = actionMap.get(DeletePlanAction.class);
         return actions == null ? new ArrayList<DeletePlanAction>() : 
            Arrays.asList(actions.toArray(new DeletePlanAction[0]));
      }
      
      /**
       * Returns the list to move actions.
       * 
       * @return the move actions.
       */
      public List<MovePlanAction> getToMove()
      {
         List<? extends PlanAction> actions = actionMap.get(MovePlanAction.class);
         return actions == null ? new ArrayList<MovePlanAction>() : 
            Arrays.asList(actions.toArray(new MovePlanAction[0]));
      }

      /**
       * Returns the list to update actions.
       * 
       * @return the update actions.
       */
      public List<UpdateBindingPropertiesAction> getToUpdateBindingProperties()
      {
         List<? extends PlanAction> actions = actionMap.get(UpdateBindingPropertiesAction.class);
         return actions == null ? new ArrayList<UpdateBindingPropertiesAction>() : 
            Arrays.asList(actions.toArray(new UpdateBindingPropertiesAction[0]));
      }
      
      /**
       * Returns the binding update plan result after the plan execution
       * 
       * @return the plan result. 
       */
      public BindingUpdatePlanResult getPlanResult()
      {
    	  return planResult;
      }
               
      /*
       * (non-Javadoc)
       * @see java.lang.Object#toString()
       */
      public String toString()
      {
         // Each section header opens a brace that is never closed; only one closing brace is
         // appended at the end.
         StringBuilder sb = new StringBuilder();
         sb.append("CREATE Actions => {\n");
         for (CreatePlanAction createAction : getToCreate()) {
            sb.append("\t - ").append(createAction.toString()).append("\n");
         }
         sb.append("MOVE Actions => {\n");
         for (MovePlanAction moveAction : getToMove()) {
            sb.append("\t - ").append(moveAction.toString()).append("\n");
         }
         sb.append("DELETE Actions => {\n");
         for (DeletePlanAction deleteAction : getToDelete()){
            sb.append("\t - ").append(deleteAction.toString()).append("\n");
         }
         sb.append("UPDATE Actions => {\n");
         for (UpdateBindingPropertiesAction updateAction : getToUpdateBindingProperties()){
            sb.append("\t - ").append(updateAction.toString()).append("\n");
         }
         sb.append("}");
         return sb.toString();
      }
      
	public void addAnnotations(List<ModuleStructureAnnotation> inAnnotations)
	{
		planResult.addAnnotations(inAnnotations);

	}
	public void addAnnotation(ModuleStructureAnnotation inAnnotation)
	{
		planResult.addAnnotation(inAnnotation);

	}
	public List<ModuleStructureAnnotation> getAnnotations() 
	{
		return planResult.getAnnotations();
	}
	
	public void setPreviousStructureVersionUrl(String structureVersionUrl)
	{
		// Overwrites the previous version URI on every annotation already in the result;
		// annotations added afterward are not affected.
		for(ModuleStructureAnnotation annotation : this.getAnnotations())
		{
			annotation.setPreviousVersionUri(structureVersionUrl);
		}
	}

   }
   
   /**
    * The binding update plan result.
    */
   class BindingUpdatePlanResult
   {
	   private boolean structureUpdated;
	   private List<CreatedResource> created = new ArrayList<CreatedResource>();
	   private List<ModuleStructureAnnotation> annotations = new ArrayList<ModuleStructureAnnotation>(); 
	      
      public BindingUpdatePlanResult()
      {
      }
      
      /**
       * Sets whether the structure has been updated.
       * 
       * @param b <code>true</code> if the structure was updated, 
       *          <code>false</code> otherwise. 
       */
      public void setStructureUpdated(boolean b)
      {
         this.structureUpdated = b;
      }
      
      /**
       * Returns whether the structure was updated.
       * 
       * @return <code>true</code> if the structure was updated, 
       *         <code>false</code> otherwise. 
       */
      public boolean isStructureUpdated()
      {
         return structureUpdated;
      }

	/**
	 * Add a collection of created resources to the plan
	 * 
	 * @param rs
	 *            the resources created
	 */
	  public void addCreated(Collection<CreatedResource> rs)
	  {
		  // A null collection is ignored, so subscribers may return null from onCreate.
		  if (rs == null)
		  {
			  return;
		  }
		  created.addAll(rs);
	  }
	  
	  public List<CreatedResource> getCreated()
	  {
		  // Returns the live list; changes made by callers show up in this result.
		  return created;
	  }
      
        /**
         * Add a list of Module Structure Annotations   to the  plan result 
         * 
         * @param inAnnotations the ModuleStructure Annotations to add
         */
	public void addAnnotations(List<ModuleStructureAnnotation> inAnnotations)
	{
		// A null list throws NullPointerException here, unlike addCreated.
		for (ModuleStructureAnnotation in : inAnnotations )
		{
			annotations.add(in);
		}
	}

	/**
	 * Add a Module Structure Annotation to the  plan result 
	 * 
	 * @param inAnnotation the ModuleStructure Annotation to add
	 */
	public void addAnnotation(ModuleStructureAnnotation inAnnotation)
	{
		annotations.add(inAnnotation);
	}
	
	/**
	 * get the List of Module Structure Annotations   in the plan result
	 * 
	 * @return  the list of ModuleStructureAnnotation 
	 */
	public List<ModuleStructureAnnotation> getAnnotations() {
		// Returns the live list, which setPreviousStructureVersionUrl modifies in place.
		return annotations;
	}

   }
}
