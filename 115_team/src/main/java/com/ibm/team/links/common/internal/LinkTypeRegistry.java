/*
 * Reads link type declarations once, on first lookup, and caches them by id. getLinkTypes builds
 * the map under the lock, parsing each declaration into a LinkType whose two EndPoint ends point
 * back to it. getLinkType and isRegistered both go through that cache, so every later call sees
 * the same map.
 */
package com.ibm.team.links.common.internal;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reads the link types from the extension registry when first asked: elements "linkType" with the
 * attributes "id", "configurationAware" (true/false, default false) and "componentId" (optional),
 * and the child elements "source" and "target" naming the ends with the attributes "id" (default
 * "source" and "target") and "displayName" (default the id).
 * With no extension registry (outside the OSGi framework) no link type is declared.
 */
public class LinkTypeRegistry implements ILinkTypeRegistry {

	public static final String EXTENSION_POINT = "com.ibm.team.links.common.linkTypes"; //$NON-NLS-1$
	static final String ELEMENT_LINK_TYPE = "linkType"; //$NON-NLS-1$
	static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$
	static final String ATTRIBUTE_CONFIGURATION_AWARE = "configurationAware"; //$NON-NLS-1$
	static final String ATTRIBUTE_COMPONENT_ID = "componentId"; //$NON-NLS-1$
	static final String ELEMENT_SOURCE = "source"; //$NON-NLS-1$
	static final String ELEMENT_TARGET = "target"; //$NON-NLS-1$
	static final String ATTRIBUTE_DISPLAY_NAME = "displayName"; //$NON-NLS-1$

	/**
	 * Null until the first lookup; afterwards it holds the read map, possibly empty, and is never
	 * read again.
	 */
	private Map<String, ILinkType> linkTypes;

	public ILinkType getLinkType(String linkTypeId) {
		return linkTypeId == null ? null : getLinkTypes().get(linkTypeId);
	}

	public boolean isRegistered(String linkTypeId) {
		return getLinkType(linkTypeId) != null;
	}

	/**
	 * Synchronized so only one thread builds the map; the field is set only once the map is
	 * complete, so no caller sees a partial one.
	 */
	private synchronized Map<String, ILinkType> getLinkTypes() {
		if (linkTypes == null) {
			Map<String, ILinkType> read = new HashMap<String, ILinkType>();
			IExtensionRegistry registry = RegistryFactory.getRegistry();
			// With no registry the empty map is still cached, so declarations appearing later are
			// never picked up.
			if (registry != null) {
				for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					// Other element kinds under the extension point are skipped.
					if (!ELEMENT_LINK_TYPE.equals(element.getName())) {
						continue;
					}
					String id = element.getAttribute(ATTRIBUTE_ID);
					// A declaration without an id is ignored; with a duplicate id the one read
					// later replaces the earlier entry.
					if (id != null) {
						// parseBoolean gives false for a missing attribute or any value other than
						// "true" in any case.
						LinkType linkType = new LinkType(id, Boolean.parseBoolean(element.getAttribute(ATTRIBUTE_CONFIGURATION_AWARE)),
								element.getAttribute(ATTRIBUTE_COMPONENT_ID));
						// The ends are set after the LinkType is constructed because each EndPoint
						// needs the LinkType it belongs to.
						linkType.source = endPoint(linkType, element, ELEMENT_SOURCE, true);
						linkType.target = endPoint(linkType, element, ELEMENT_TARGET, false);
						read.put(id, linkType);
					}
				}
			}
			linkTypes = read;
		}
		return linkTypes;
	}

	private static EndPoint endPoint(LinkType linkType, IConfigurationElement element, String name, boolean source) {
		IConfigurationElement[] children = element.getChildren(name);
		// Only the first child of the given name is read; further ones are ignored.
		String id = children.length == 0 ? null : children[0].getAttribute(ATTRIBUTE_ID);
		String displayName = children.length == 0 ? null : children[0].getAttribute(ATTRIBUTE_DISPLAY_NAME);
		// Example: with no "target" child, the id falls back to "target" and the display name to
		// that id, also "target".
		id = id != null ? id : name;
		return new EndPoint(linkType, id, displayName != null ? displayName : id, source);
	}

	private static final class EndPoint implements IEndPointDescriptor {
		private final ILinkType linkType;
		private final String id;
		private final String displayName;
		private final boolean source;

		EndPoint(ILinkType linkType, String id, String displayName, boolean source) {
			this.linkType = linkType;
			this.id = id;
			this.displayName = displayName;
			this.source = source;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public ILinkType getLinkType() {
			return linkType;
		}

		public boolean isSource() {
			return source;
		}

		@Override
		public String toString() {
			// Yields the type id and end id joined by '#', for example "myType#source".
			return linkType.getLinkTypeId() + '#' + id;
		}
	}

	private static final class LinkType implements ILinkType {
		private final String id;
		private final boolean configAware;
		private final String componentId;
		private EndPoint source;
		private EndPoint target;

		LinkType(String id, boolean configAware, String componentId) {
			this.id = id;
			this.configAware = configAware;
			this.componentId = componentId;
		}

		public String getLinkTypeId() {
			return id;
		}

		public boolean isConfigAware() {
			return configAware;
		}

		public String getComponentId() {
			return componentId;
		}

		public IEndPointDescriptor getSourceEndPointDescriptor() {
			return source;
		}

		public IEndPointDescriptor getTargetEndPointDescriptor() {
			return target;
		}

		@Override
		public String toString() {
			return id;
		}
	}
}
