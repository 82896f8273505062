/*
 * Describes process operations: a fixed catalog of operation kinds with ids, localized texts and a
 * category, plus the actions and service rules bound to each operation. The OperationInfo and
 * OperationCategory enums take their texts from ProcessMessages once, when each enum class is
 * initialized. An Operation pairs one OperationInfo with a URL and an Action array, and each
 * Action holds ServiceRule entries made of an alias, a method and an optional Scope. Both enums
 * can be looked up by constant name or by id, which turns parsed names back into constants.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.process;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.tag.Scope;

public class Operation {
	static public enum OperationCategory {
		RRS(ProcessMessages.Process_Operation_Category_RRS_Description, "com.ibm.rrs.category"), //$NON-NLS-1$
		CLM(ProcessMessages.Process_Operation_Category_CLM_Description, "com.ibm.rrs.clm.category"); //$NON-NLS-1$
		private final String description;
	
		private OperationCategory(String description, String id) {
			// Runs once per constant while the enum initializes, and the bound text is kept in the
			// final field.
			this.description = NLS.bind(description, new Object[] {});
			this.id = id;
		}
		public String getDescription() {
			return description;
		}
	
		private final String id;
		
		/**
		 * Matches the constant name exactly and with case: "CLM" gives CLM and "clm" gives null. A
		 * null literal throws because equals is called on it.
		 */
		public static OperationCategory findByLiteral(String literal) {
			for (OperationCategory operationCategory : OperationCategory.values()) {
				if (literal.equals(operationCategory.name())) {
					return operationCategory;
				}
			}
			return null;
		}
		
		/**
		 * Compares against the id strings: "com.ibm.rrs.clm.category" gives CLM. No match returns
		 * null, and a null id throws.
		 */
		public static OperationCategory findById(String id) {
			for (OperationCategory operationCategory : OperationCategory.values()) {
				if (id.equals(operationCategory.getId())) {
					return operationCategory;
				}
			}
			return null;
		}
		
		public String getId() {
			return id;
		}
	}
	
	public static enum OperationInfo {
		/**
		 * Each constant supplies an id, a description text, a name text and a category. Ids must
		 * stay distinct, because findById returns the first match.
		 */
		ModifyProjectTemplate("com.ibm.rrs.saveProjectTemplate", ProcessMessages.Process_Operation_ModifyProjectTemplate_Description, ProcessMessages.Process_Operation_ModifyProjectTemplate_Name, OperationCategory.RRS),
 		ModifyTemplate("com.ibm.rrs.saveTemplate", ProcessMessages.Process_Operation_ModifyTemplate_Description, ProcessMessages.Process_Operation_ModifyTemplate_Name, OperationCategory.RRS),
 		ModifyReqProIntegration("com.ibm.rrs.saveRequisiteProIntegration", ProcessMessages.Process_Operation_ModifyReqProIntegration_Description, ProcessMessages.Process_Operation_ModifyReqProIntegration_Name, OperationCategory.RRS),
 		ModifyDOORSIntegration("com.ibm.rrs.saveDOORSIntegration", ProcessMessages.Process_Operation_ModifyDOORSIntegration_Description, ProcessMessages.Process_Operation_ModifyDOORSIntegration_Name, OperationCategory.RRS),
 		ModifyResource("com.ibm.rrs.saveResource", ProcessMessages.Process_Operation_ModifyResource_Description, ProcessMessages.Process_Operation_ModifyResource_Name, OperationCategory.RRS),
 		ModifyReview("com.ibm.rrs.saveReview", ProcessMessages.Process_Operation_ModifyReview_Description, ProcessMessages.Process_Operation_ModifyReview_Name, OperationCategory.RRS),
 		ModifyType("com.ibm.rrs.saveType", ProcessMessages.Process_Operation_ModifyType_Description, ProcessMessages.Process_Operation_ModifyType_Name, OperationCategory.RRS),
 		ModifyComment("com.ibm.rrs.saveComment", ProcessMessages.Process_Operation_ModifyComment_Description, ProcessMessages.Process_Operation_ModifyComment_Name, OperationCategory.RRS),
 		ModifyReviewApproval("com.ibm.rrs.saveReviewApproval", ProcessMessages.Process_Operation_ModifyReviewApproval_Description, ProcessMessages.Process_Operation_ModifyReviewApproval_Name, OperationCategory.RRS),
 		ModifyPrivateQuery("com.ibm.rrs.savePrivateQuery", ProcessMessages.Process_Operation_ModifyPrivateQuery_Description, ProcessMessages.Process_Operation_ModifyPrivateQuery_Name, OperationCategory.RRS),
 		ModifyPrivateTag("com.ibm.rrs.savePrivateTag", ProcessMessages.Process_Operation_ModifyPrivateTag_Description, ProcessMessages.Process_Operation_ModifyPrivateTag_Name, OperationCategory.RRS),
 		CreateProjectSnapshot("com.ibm.rrs.createProjectSnapshot", ProcessMessages.Process_Operation_CreateProjectSnapshot_Description, ProcessMessages.Process_Operation_CreateProjectSnapshot_Name, OperationCategory.RRS),
 		SaveCLMLink("com.ibm.rrs.clm.link.save", ProcessMessages.Process_Operation_Action_Save_CLM_Link_Description, ProcessMessages.Process_Operation_Action_Save_CLM_Link_Name, OperationCategory.CLM);
 		
		private OperationInfo(String id, String description, String displayName, OperationCategory operationCategory) {
			this.id = id;
			this.description = NLS.bind(description, new Object[] {});
			this.displayName = NLS.bind(displayName, new Object[] {});
			this.operationCategory = operationCategory;
		}
		private final String id;
		private final String description;
		private final String displayName;
		private final OperationCategory operationCategory;
		
		public String getId() {
			return id;
		}
	
		public String getDescription() {
			return description;
		}
	
		public String getDisplayName() {
			return displayName;
		}
	
		/**
		 * Same exact-name lookup as for categories: "SaveCLMLink" returns SaveCLMLink, while an
		 * unknown name or a name with different case returns null.
		 */
		public static OperationInfo findByLiteral(String literal) {
			for (OperationInfo operationInfo : OperationInfo.values()) {
				if (literal.equals(operationInfo.name())) {
					return operationInfo;
				}
			}
			return null;
		}
		
		/**
		 * Looks up by id: "com.ibm.rrs.saveReview" returns ModifyReview, and an id with no match
		 * gives null.
		 */
		public static OperationInfo findById(String id) {
			for (OperationInfo operationInfo : OperationInfo.values()) {
				if (id.equals(operationInfo.getId())) {
					return operationInfo;
				}
			}
			return null;
		}

		public OperationCategory getOperationCategory() {
			return operationCategory;
		}
	}

	public static class ServiceRule {
		private String alias;
		private String method;
		private Scope scope;

		/**
		 * Leaves scope null; only the three-argument constructor sets it.
		 */
		public ServiceRule(String alias, String method) {
			this.alias = alias;
			this.method = method;
		}
		
		
		
		public ServiceRule(String alias, String method, Scope scope) {
			super();
			this.alias = alias;
			this.method = method;
			this.scope = scope;
		}



		public String getAlias() {
			return alias;
		}
	
		public String getMethod() {
			return method;
		}



		public Scope getScope() {
			return scope;
		}
		
	}

	public static class Action {
		private String id;
		private ServiceRule[] serviceRule;
	
		/**
		 * The array is kept and returned by reference, not copied.
		 */
		public Action(String id, ServiceRule[] serviceRule) {
			this.id = id;
			this.serviceRule = serviceRule;
		}
		
		public String getId() {
			return id;
		}
		
		public ServiceRule[] getServiceRules() {
			return serviceRule;
		}
	}

	private final OperationInfo operationInfo;

	private final Action[] actions;

	private final String url;

	/**
	 * A null operationInfo is accepted here, but then every getter except getUrl and getActions
	 * throws when called.
	 */
	public Operation(OperationInfo operationInfo, String url, Action[] actions) {
		this.operationInfo = operationInfo;
		this.url = url;
		this.actions = actions;
	}

	/**
	 * name() is the enum constant name, such as "ModifyResource", not the localized display name.
	 */
	public String getName() {
		return operationInfo.name();
	}

	public String getId() {
		return operationInfo.getId();
	}

	public String getUrl() {
		return url;
	}

	public Action[] getActions() {
		return actions;
	}

	public OperationCategory getOperationCategory() {
		return operationInfo.getOperationCategory();
	}
	
	public String getDescription() {
		return operationInfo.getDescription();
	}
	
	public String getDisplayName() {
		return operationInfo.getDisplayName();
	}
}
