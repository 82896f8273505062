/*
 * Defines a fixed catalogue of server operations and the runtime objects that attach URLs and
 * actions to them. OperationCategory and OperationInfo are enums whose constants carry an id and
 * localized text; every OperationInfo points at one category. An Operation pairs one OperationInfo
 * with a URL and an array of Action objects, and each Action holds ServiceRule entries made of an
 * alias, a method and an optional Scope. Operation's name, id, description, display name and
 * category getters all delegate to its OperationInfo. Lookups from a string to a constant are
 * linear scans over values(), matching either the constant name or the id field.
 */
package com.ibm.rdm.fronting.server.common.process;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.tag.Scope;

import org.eclipse.osgi.util.NLS;

public class Operation{

	/**
	 * Groups operations; each constant holds a localized description and a string id. Only
	 * SaveCLMLink uses CLM, and every other OperationInfo constant uses RRS.
	 */
	public enum OperationCategory{
		   RRS (CommonMessages.Process_Operation_Category_RRS_Description, "com.ibm.rrs.category"), //$NON-NLS-1$
		   CLM (CommonMessages.Process_Operation_Category_CLM_Description, "com.ibm.rrs.clm.category"); //$NON-NLS-1$
		   
		   private final String description;
		   private final String id;

		   OperationCategory(String description, String id){
		      // NLS.bind is called with no arguments, so the message is formatted once when the
		      // enum is initialized and the stored text never changes afterwards.
		      this.description = NLS.bind(description, new Object[0]);
		      this.id = id;
		   }
		   
		   public String getDescription(){
		      return description;
		   }	
		   
		   /**
		    * Matches the Java constant name exactly and case-sensitively, so "CLM" returns CLM
		    * while "clm" returns null. The argument must not be null, because equals is called on
		    * it.
		    */
		   public static OperationCategory findByLiteral(String aString) { 
			   OperationCategory[] categorys = OperationCategory.values(); 
			   for (OperationCategory operationCategory : categorys) { 
				  if (aString.equals(operationCategory.name())) 
					 return operationCategory; 
			   }
			   return null;
		   }
		   
		   /**
		    * Matches the id field rather than the constant name, so passing CLM's id string
		    * returns CLM and passing "CLM" returns null. The argument must not be null.
		    */
		   public static OperationCategory findById(String anId) { 
			   OperationCategory[] categorys = OperationCategory.values(); 
			   for (OperationCategory operationCategory : categorys) { 
				  if (anId.equals(operationCategory.getId())) 
					 return operationCategory; 
			   }
			   return null;
		   }

		   public String getId() {
			   return this.id;
		   }
		}
	
	/**
	 * Each constant ties an operation id to its description and display-name messages and to one
	 * category. Here the constructor takes the id first, while OperationCategory takes the
	 * description first.
	 */
	public enum OperationInfo{
	   ModifyProjectTemplate ("com.ibm.rrs.saveProjectTemplate", CommonMessages.Process_Operation_ModifyProjectTemplate_Description, CommonMessages.Process_Operation_ModifyProjectTemplate_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyTemplate ("com.ibm.rrs.saveTemplate", CommonMessages.Process_Operation_ModifyTemplate_Description, CommonMessages.Process_Operation_ModifyTemplate_Name, OperationCategory.RRS), //$NON-NLS-1$  
	   ModifyReqProIntegration ("com.ibm.rrs.saveRequisiteProIntegration",
	                            CommonMessages.Process_Operation_ModifyReqProIntegration_Description,
	                            CommonMessages.Process_Operation_ModifyReqProIntegration_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyDOORSIntegration ("com.ibm.rrs.saveDOORSIntegration",
	                            CommonMessages.Process_Operation_ModifyDOORSIntegration_Description,
	                            CommonMessages.Process_Operation_ModifyDOORSIntegration_Name, OperationCategory.RRS), //$NON-NLS-1$
	   MigrateReqProData ("com.ibm.rrs.migrateRequisitePro",
	                            CommonMessages.Process_Operation_MigrateReqProData_Description,
	                            CommonMessages.Process_Operation_MigrateReqProData_Name, OperationCategory.RRS), //$NON-NLS-1$                            
	   ModifyAnyReview ("com.ibm.rrs.saveAnyReview", CommonMessages.Process_Operation_ModifyAnyReview_Description,
	                     CommonMessages.Process_Operation_ModifyAnyReview_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyResource ("com.ibm.rrs.saveResource", CommonMessages.Process_Operation_ModifyResource_Description,
	                    CommonMessages.Process_Operation_ModifyResource_Name, OperationCategory.RRS), //$NON-NLS-1$
	   SaveRRCxResource ("com.ibm.rrs.saveRRCxResource", CommonMessages.Process_Operation_SaveRRCxResource_Description,
                    CommonMessages.Process_Operation_SaveRRCxResource_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyReview ("com.ibm.rrs.saveReview", CommonMessages.Process_Operation_ModifyReview_Description,
	                  CommonMessages.Process_Operation_ModifyReview_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyType ("com.ibm.rrs.saveType", CommonMessages.Process_Operation_ModifyType_Description,
	               CommonMessages.Process_Operation_ModifyType_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyComment ("com.ibm.rrs.saveComment", CommonMessages.Process_Operation_ModifyComment_Description,
	                  CommonMessages.Process_Operation_ModifyComment_Name, OperationCategory.RRS), //$NON-NLS-1$
	   ModifyReviewApproval ("com.ibm.rrs.saveReviewApproval",
	                         CommonMessages.Process_Operation_ModifyReviewApproval_Description,
	                         CommonMessages.Process_Operation_ModifyReviewApproval_Name, OperationCategory.RRS),
	   ModifyPrivateQuery ("com.ibm.rrs.savePrivateQuery",
	                         CommonMessages.Process_Operation_ModifyPrivateQuery_Description,
	                         CommonMessages.Process_Operation_ModifyPrivateQuery_Name, OperationCategory.RRS),
	   ModifyPrivateTag ("com.ibm.rrs.savePrivateTag", CommonMessages.Process_Operation_ModifyPrivateTag_Description,
                    CommonMessages.Process_Operation_ModifyPrivateTag_Name, OperationCategory.RRS), //$NON-NLS-1$
	   CreateProjectSnapshot ("com.ibm.rrs.createProjectSnapshot",
	                          CommonMessages.Process_Operation_CreateProjectSnapshot_Description,
	                          CommonMessages.Process_Operation_CreateProjectSnapshot_Name, OperationCategory.RRS),//$NON-NLS-1$
	   
	   //CLM Link Saving operation
	   SaveCLMLink   ("com.ibm.rrs.clm.link.save", CommonMessages.Process_Operation_Action_Save_CLM_Link_Description,
               CommonMessages.Process_Operation_Action_Save_CLM_Link_Name, OperationCategory.CLM);//$NON-NLS-1$
	   private final String description;
	   private final String id;
	   private final String displayName;
	   private final OperationCategory operationCategory;

	   /**
	    * Both the description and the display name are formatted once with no arguments, as in
	    * OperationCategory; the id is stored unchanged.
	    */
	   OperationInfo(String id, String description, String displayName, OperationCategory operationCategory){
	      this.id = id;
	      this.description = NLS.bind(description, new Object[0]);
	      this.displayName = NLS.bind(displayName, new Object[0]);
	      this.operationCategory = operationCategory;
	   }
	   
	   public String getId(){
	      return id;
	   }
	   
	   public String getDescription(){
	      return description;
	   }
	   
	   public String getDisplayName(){
	      return displayName;
	   }
	   
	   /**
	    * Resolves by constant name, such as "ModifyType"; the SAX handler uses this to map an
	    * operation element's name attribute. It returns null when nothing matches and needs a
	    * non-null argument.
	    */
	   public static OperationInfo findByLiteral(String aString) { 
		   OperationInfo[] licenseInfos = OperationInfo.values(); 
		   for (OperationInfo operationInfo : licenseInfos) { 
			  if (aString.equals(operationInfo.name())) 
				 return operationInfo; 
		   }
		   return null;
	   }
	   
	   /**
	    * Resolves by the id string and returns null when no constant carries it; the argument must
	    * not be null.
	    */
	   public static OperationInfo findById(String anId) { 
		   OperationInfo[] operationInfos = OperationInfo.values(); 
		   for (OperationInfo operationInfo : operationInfos) { 
			  if (anId.equals(operationInfo.getId())) 
				 return operationInfo; 
		   }
		   return null;
	   }
	   
	   public OperationCategory getOperationCategory(){
		   return this.operationCategory;
	   }
	}
	
	/**
	 * Every getter except getUrl and getActions dereferences this field, so an Operation built
	 * with a null OperationInfo fails on those calls.
	 */
	private final OperationInfo operationInfo;
	private final Action[] actions;
	private final String url;
	
	/**
	 * The actions array is stored as given and handed back by getActions, so caller and Operation
	 * share the same array.
	 */
	public Operation(OperationInfo operationInfo, String url, Action[] actions){
	   this.operationInfo = operationInfo;
	   this.url = url;
	   this.actions = actions;
	}
	
	/**
	 * Returns the enum constant name, not the id: for ModifyType this is "ModifyType", while getId
	 * returns the operation's save id string.
	 */
	public String getName(){
	   return operationInfo.name();
	}
	
	public String getId(){
	   return operationInfo.getId();
	}
	
	public String getUrl(){
	   return url;
	}
	
	public Action[] getActions(){
	   return actions;
	}

	public OperationCategory getOperationCategory(){
		return this.operationInfo.getOperationCategory();
	}
	
	public String getDescription() {
		return this.operationInfo.getDescription();
	}

	public String getDisplayName() {
		return this.operationInfo.getDisplayName();
	} 
	
	/**
	 * One named action within an operation, carrying the service rules that belong to it; the
	 * array is kept as passed in.
	 */
	public static class Action{
	   private String id;
	   private ServiceRule[] serviceRules;
	   
	   public Action(String id, ServiceRule[] serviceRules){
	      this.id = id;
	      this.serviceRules = serviceRules;
	   }
	   
	   public String getId(){
	      return id;
	   }
	   
	   public ServiceRule[] getServiceRules(){
	      return serviceRules;
	   }	   
	}

	/**
	 * A service rule identified by alias and method. The scope stays null when the two-argument
	 * constructor is used.
	 */
	public static class ServiceRule{
	   private String alias;
	   private String method;
	   private Scope scope;
	   public ServiceRule(String alias, String method){
	      this.alias = alias;
	      this.method = method;
	   }
	   
	   public ServiceRule(String alias, String method, Scope scope) {
	      this.alias = alias;
	      this.method = method;
	      this.scope = scope;
	   }

	   public String getAlias(){
	      return alias;
	   }
	   
	   public String getMethod(){
	      return method;
	   }
	   
	   public Scope getScope() {
		  return scope;
	   }	   
	}	
}
