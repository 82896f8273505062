/*
 * Implements the artifact type contract on top of the persisted database item it extends,
 * translating between the public types and the stored representation. Enums are converted by
 * ordinal in both directions. Handle lists are cleared and refilled on the lists the superclass
 * returns, and getters hand out immutable copies. Attribute order is kept as a separate
 * space-separated string of item ids: setAttributes writes it and getAttributes sorts by it. Title
 * and description are delegated to HashedContentHelper.
 */
package com.ibm.rdm.service.types.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.ibm.rdm.service.artifacts.model.impl.HashedContentHelper;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.rdm.service.provider.Visitor;
import com.ibm.rdm.service.types.internal.dngtypes.ArtifactTypeRole;
import com.ibm.rdm.service.types.internal.dngtypes.DBArtifactTypeHandle;
import com.ibm.rdm.service.types.internal.dngtypes.DBAttributeDefinitionHandle;
import com.ibm.rdm.service.types.internal.dngtypes.impl.DBArtifactTypeImpl;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.rdm.service.types.model.IArtifactType;
import com.ibm.rdm.service.types.model.IArtifactTypeHandle;
import com.ibm.rdm.service.types.model.IAttributeDefinitionHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArtifactType extends DBArtifactTypeImpl implements IArtifactType {

	// Log
	private static final Log log = LogFactory.getLog(ArtifactType.class);
	
	public <T> T accept(Visitor<T> visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * The stored value is used directly as an array index, so ArtifactFormat must list its
	 * constants in the same order as the stored format enum.
	 */
	public ArtifactFormat getDefaultFormat() {
		return ArtifactFormat.values()[super.get_defaultFormat().getValue()];
	}

	public ImmutableList<IAttributeDefinitionHandle> getAttributes() {
		final List<IAttributeDefinitionHandle> unorderedHandles = super.get_attributes();
		final String ordering = super.get_ordering();

		// A null or empty ordering leaves the handles in stored order. For example, ordering ids A
		// B C with stored handles [C, A] sorts to [A, C].
		if (!Strings.isNullOrEmpty(ordering)) {
			try {
				List<UUID> orderedIds = fromIds(ordering);
				Ordering<IAttributeDefinitionHandle> explicit = Ordering.explicit(orderedIds).onResultOf((handle) -> {
					return handle.getItemId();
				});

				// Ordering.explicit throws when an id repeats in the ordering string or a handle's
				// id is missing from it, and UUID.valueOf throws on a malformed token. Any such
				// exception is logged and the stored order is returned instead.
				Collections.sort(unorderedHandles, explicit);
			} catch (Exception e) {
				log.warn(String.format(
						"Unexpected failure ordering the attribute definitions on artifact type '%s'.  The ordering will be ignored.",
						this), e);
			}
		}

		return ImmutableList.copyOf(unorderedHandles);
	}

	/**
	 * Splits on single spaces, matching the separator that getIds joins with.
	 */
	private List<UUID> fromIds(final String ordering) {
		final List<String> orderedIds = Arrays.asList(ordering.split(" "));
		return orderedIds.stream().map(id -> UUID.valueOf(id)).collect(Collectors.toList());
	}

	public ImmutableList<IAttributeDefinitionHandle> getSystemAttributes() {
		List<IAttributeDefinitionHandle> l = super.get_systemAttributes();
		return ImmutableList.copyOf(l);
	}
	
	public IArtifactType getWorking() {
		return (IArtifactType)super.getWorkingCopy();
	}
	
	/**
	 * Replaces the stored attribute list and rewrites the ordering string from the new list, so a
	 * later getAttributes returns the same order. Because of the cast, every element must be a
	 * DBAttributeDefinitionHandle.
	 */
	public void setAttributes(Iterable<? extends IAttributeDefinitionHandle> attributes) {
		List<IItemHandle> current = super.get_attributes();
		
		current.clear();
		
		if (attributes != null) {
			for (IAttributeDefinitionHandle handle : attributes) {
				Preconditions.checkNotNull(handle);
				current.add((DBAttributeDefinitionHandle)handle);
			}
			
			final String orderedListOfIds = getIds(current);
			// Keep the explicit ordering only if it is below 32768 characters, and write it only when it differs from the stored one
			if (orderedListOfIds.length() >= 32768) {
				super.set_ordering(null);
			} else if (!orderedListOfIds.equals(super.get_ordering())) {
				super.set_ordering(orderedListOfIds);
			}
		} else {
			// A null argument leaves an empty list and no ordering.
			super.set_ordering(null);
		}
	}

	/**
	 * Joins the handles' UUID values with single spaces, in list order.
	 */
	private String getIds(final List<IItemHandle> handles) {
		return String.join(" ", handles.stream().map(h->h.getItemId().getUuidValue()).collect(Collectors.toList()));
	}

	public ImmutableList<IArtifactTypeHandle> getPreferredModuleContent() {
		List<IArtifactTypeHandle> current = super.get_preferredModuleContent();
		return ImmutableList.copyOf(current);
	}
	
	/**
	 * Clears and refills the stored list. A null argument leaves it empty, and each handle must be
	 * a DBArtifactTypeHandle.
	 */
	public void setPreferredModuleContent(Iterable<? extends IArtifactTypeHandle> handles) {
		List<IItemHandle> current = super.get_preferredModuleContent();
		
		current.clear();
		
		if (handles != null) {
	        for (IArtifactTypeHandle handle : handles) {
	            current.add((DBArtifactTypeHandle) handle);
	        }
		}
	}
	
	public void setSystemAttributes(Collection<? extends IAttributeDefinitionHandle> attributes) {
		List<IItemHandle> current = super.get_systemAttributes();
		
		current.clear();
		
		if (attributes != null) {
			for (IAttributeDefinitionHandle handle : attributes) {
				current.add((DBAttributeDefinitionHandle)handle);
			}
		}
	}
	
	/**
	 * Builds one handle per id through the attribute definition item type, passing null as the
	 * second argument, then delegates to setSystemAttributes. A null collection clears the list.
	 */
	public void setSystemAttributesByUUID(Collection<UUID> attributes) {
		
		if (attributes != null) {
			List<IAttributeDefinitionHandle> handles = Lists.newArrayList();
			for (UUID id : attributes) {
				AttributeDefinitionHandle itemHandle = (AttributeDefinitionHandle) DngTypeFactory.ATTRIBUTE_DEFINITION_ITEM_TYPE.createItemHandle(id, null);
				handles.add(itemHandle);
			}
			
			setSystemAttributes(handles);
		}
		else {
			setSystemAttributes(null);
		}
	}
	
	/**
	 * Unlike setSystemAttributesByUUID, a null collection becomes an empty list here. As a result,
	 * setAttributes takes its non-null branch and writes the ordering of an empty list instead of
	 * setting it to null.
	 */
	public void setAttributesByUUID(Collection<UUID> attributes) {
		final List<IAttributeDefinitionHandle> handles = Lists.newArrayList();

		if (attributes != null) {

			for (UUID id : attributes) {
				AttributeDefinitionHandle itemHandle = (AttributeDefinitionHandle) DngTypeFactory.ATTRIBUTE_DEFINITION_ITEM_TYPE
						.createItemHandle(id, null);
				handles.add(itemHandle);
			}
		}

		setAttributes(handles);
	}
	
	public boolean isWorkingCopy() {
		return super.isWorkingCopy();
	}

	public void setDefaultFormat(ArtifactFormat format) {
		if (format == null) {
			super.set_defaultFormat(null);
		} else {
			final com.ibm.rdm.service.types.internal.dngtypes.ArtifactFormat fmt = com.ibm.rdm.service.types.internal.dngtypes.ArtifactFormat
					.get(format.ordinal());
			super.set_defaultFormat(fmt);
		}
	}

	/**
	 * Maps each stored role onto the Role enum by ordinal, so both enums must list their constants
	 * in the same order.
	 */
	public ImmutableList<Role> getRoles() {
		List<ArtifactTypeRole> current = super.get_roles();
		return ImmutableList.copyOf(Lists.transform(current, new Function<ArtifactTypeRole, Role>() {
			public Role apply(ArtifactTypeRole input) {
				return Role.values()[input.getValue()];
			}
		}));
	}
	
	public void setRoles(List<Role> typeRoles) {
		List<ArtifactTypeRole> current = super.get_roles();
		current.clear();
		for (Role role : typeRoles) {
			if (role == null) {
				throw new IllegalArgumentException("Role must be non-null");
			}
			current.add(ArtifactTypeRole.get(role.ordinal()));
		}
		
		// Keeps the separate glossary-term flag in step with the role list. The flag becomes false
		// whenever GlossaryTerm is absent.
		super.setIsGlossaryTerm(typeRoles.contains(Role.GlossaryTerm));
	}

	public StringValue getTitle() {
		return HashedContentHelper.getTitle(this);
	}

	public void setTitle(StringValue title) {
		// A null title is rejected, while setDescription passes null through to the helper.
		Preconditions.checkNotNull(title);
		HashedContentHelper.setTitle(this, title);
	}

	public StringValue getDescription() {
		return HashedContentHelper.getDescription(this);
	}

	public void setDescription(StringValue description) {
		HashedContentHelper.setDescription(this, description);
	}

	public URI getSameAs() {
		String uri = super.getSameAsUri();
		if (uri == null) {
			return null;
		} else {
			try {
				return new URI(uri);
			} catch (URISyntaxException e) {
				// A stored value that does not parse as a URI is reported as an unchecked
				// inconsistent-state error rather than a checked exception.
				throw new IllegalStateException("sameAs of persisted artifact type has ill-formed URI", e);
			}
		}
	}

	public void setSameAs(URI uri) {
		if (uri != null) {
			super.setSameAsUri(uri.toString());
		} else {
			super.setSameAsUri(null);
		}

	}
}
