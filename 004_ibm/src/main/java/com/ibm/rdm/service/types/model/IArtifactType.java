/*
 * Declares the read and write contract of an artifact type: its localized title and description,
 * default format, icon, creation-menu flag, ordered attribute lists, roles, an equivalence URI,
 * preferred module content, and creation and modification audit data. List getters return
 * ImmutableList and the setters take plain collections or UUIDs, so callers change list contents
 * only through the setters. The nested Role enum gives each role a string identifier and maps
 * identifiers back to roles through a table that is filled once when the enum is loaded.
 */
package com.ibm.rdm.service.types.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.rdm.service.provider.IConfigurationItem;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IArtifactType extends IArtifactTypeHandle, IConfigurationItem, IModelItem {

	StringValue getTitle();
	
	void setTitle(StringValue title);
	
	StringValue getDescription();
	
	void setDescription(StringValue description);

	ArtifactFormat getDefaultFormat();
	
	void setDefaultFormat(ArtifactFormat format);
	
	String getIcon();
	
	void setIcon(String icon);
	
	boolean isInCreationMenu();
	
	void setInCreationMenu(boolean inCreationMenu);
	
	String getActionId();
	
	void setActionId(String actionId);
	
	ImmutableList<IAttributeDefinitionHandle> getAttributes();
	
	void setAttributes(Iterable<? extends IAttributeDefinitionHandle> attributes);
	
	void setAttributesByUUID(Collection<UUID> attributes);
	
	ImmutableList<IAttributeDefinitionHandle> getSystemAttributes();
	
	ImmutableList<Role> getRoles();
	
	void setRoles(List<Role> roles);
	
	void setSystemAttributes(Collection<? extends IAttributeDefinitionHandle> attributes);

	URI getSameAs();

	void setSameAs(URI sameAs);
	
    /**
     * This is a list of preferred types for the module content.
     */
    ImmutableList<IArtifactTypeHandle> getPreferredModuleContent();

	void setSystemAttributesByUUID(Collection<UUID> attributes);

	IArtifactType getWorking();

	void setPreferredModuleContent(Iterable<? extends IArtifactTypeHandle> artifactTypes);

	IContributorHandle getModifiedBy();

	Timestamp getModified();

    Timestamp getCreated();

    void setCreated(Timestamp created);

    IContributorHandle getCreatedBy();

    void setCreatedBy(IContributorHandle createdBy);

    String getWorkflowId();

    void setWorkflowId(String workflowId);

	/**
	 * Each role carries a distinct identifier string. The implementation stores roles by ordinal,
	 * so reordering or inserting constants changes how stored roles are read back.
	 */
	static enum Role {
		ModuleHeading("http://www.ibm.com/xmlns/rdm/types/ObjectTypeRoles#ModuleHeading"),
		PreferredArtifactType("http://www.ibm.com/xmlns/rdm/types/ObjectTypeRoles#PreferredArtifactType"),
		GlossaryTerm("http://www.ibm.com/xmlns/rdm/types/ObjectTypeRoles#GlossaryTerm"),
		PreferredUploadType("http://www.ibm.com/xmlns/rdm/types/ObjectTypeRoles#PreferredUploadType"),
		;

		private final String roleId;

		/**
		 * Filled by the static block below, which runs after all constants exist. In the shown
		 * code it is read only by findById.
		 */
		private static Map<String,Role> table = Maps.newHashMap();
		
		static {
			for (Role t : values()) {
				Object o = table.put(t.getRoleId(), t);
				// Class initialization fails if two constants share an identifier, which keeps
				// findById unambiguous.
				Preconditions.checkState(o == null);
			}
		}

		Role(String roleId) {
			this.roleId = roleId;
		}

		public String getRoleId() {
			return roleId;
		}
		
		/**
		 * Returns null when no role has the given identifier, and also for a null argument.
		 */
		public static Role findById(String roleId) {
			return table.get(roleId);
		}
	}
	
}
