/*
 * Keeps the URL rewriters contributed to the extension point, grouped by item type in a concurrent
 * map whose key is the namespace URI and type name joined by '#'. handleExtensionAdded creates
 * each valid rewriter, adds it to its key's list and returns an id made of the key and the
 * rewriter's identity hash. handleExtensionRemoved parses that id to find and drop the same
 * instance, and getRewriters finds a list from an IItemType.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The URL rewriters of item types, from the extension point
 * <code>com.ibm.team.repository.service.itemURLRewriters</code>: an element <code>rewriter</code>
 * with the attributes <code>namespaceURI</code> and <code>itemType</code> (the type's model and
 * name) and <code>class</code> (the {@link IRepositoryItemURLRewriter}).
 */
public class RepositoryItemURLRewriterRegistry extends ExtensionRegistryReader<String> {

	private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_ID = "itemURLRewriters"; //$NON-NLS-1$
	private static final String ELEMENT_REWRITER = "rewriter"; //$NON-NLS-1$
	private static final String ATTRIBUTE_NAMESPACE_URI = "namespaceURI"; //$NON-NLS-1$
	private static final String ATTRIBUTE_ITEM_TYPE = "itemType"; //$NON-NLS-1$
	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

	public static final RepositoryItemURLRewriterRegistry INSTANCE = new RepositoryItemURLRewriterRegistry();

	private static final Log LOGGER = LogFactory.getLog(RepositoryItemURLRewriterRegistry.class);

	/** rewriters by "namespaceURI#itemType" */
	private final Map<String, List<IRepositoryItemURLRewriter<?>>> rewriters = new ConcurrentHashMap<String, List<IRepositoryItemURLRewriter<?>>>();

	private RepositoryItemURLRewriterRegistry() {
		super(PLUGIN_ID, EXTENSION_POINT_ID);
	}

	private static String key(String namespaceURI, String itemType) {
		return namespaceURI + '#' + itemType;
	}

	/**
	 * An element with another name registers nothing and yields null. So does a rewriter element
	 * that lacks either attribute, which is also logged with its contributor's name.
	 */
	@Override
	protected String handleExtensionAdded(IConfigurationElement element) throws Exception {
		if (!ELEMENT_REWRITER.equals(element.getName())) {
			return null;
		}
		String namespaceURI = element.getAttribute(ATTRIBUTE_NAMESPACE_URI);
		String itemType = element.getAttribute(ATTRIBUTE_ITEM_TYPE);
		if (namespaceURI == null || itemType == null) {
			LOGGER.error(NLS.bind("The item URL rewriter of {0} needs the attributes {1} and {2}", //$NON-NLS-1$
					element.getContributor().getName(), ATTRIBUTE_NAMESPACE_URI, ATTRIBUTE_ITEM_TYPE));
			return null;
		}
		// If the class cannot be created, the exception propagates before any list is touched.
		IRepositoryItemURLRewriter<?> rewriter = (IRepositoryItemURLRewriter<?>) element.createExecutableExtension(ATTRIBUTE_CLASS);
		String key = key(namespaceURI, itemType);
		List<IRepositoryItemURLRewriter<?>> list = rewriters.get(key);
		// A key's list is created when it is first used. Because it is a CopyOnWriteArrayList,
		// callers of getRewriters can iterate it while rewriters are added or removed.
		if (list == null) {
			list = new CopyOnWriteArrayList<IRepositoryItemURLRewriter<?>>();
			rewriters.put(key, list);
		}
		list.add(rewriter);
		return key + '@' + System.identityHashCode(rewriter);
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, String id) throws Exception {
		if (id == null) {
			return;
		}
		// The last '@' is used because the namespace URI may itself contain '@', while the hash
		// after it never does.
		int at = id.lastIndexOf('@');
		List<IRepositoryItemURLRewriter<?>> list = rewriters.get(id.substring(0, at));
		if (list != null) {
			// Removing inside the loop is allowed because the iterator of a CopyOnWriteArrayList
			// walks a snapshot; each rewriter whose identity hash matches the suffix is removed.
			for (IRepositoryItemURLRewriter<?> rewriter : list) {
				if (String.valueOf(System.identityHashCode(rewriter)).equals(id.substring(at + 1))) {
					list.remove(rewriter);
				}
			}
		}
	}

	/**
	 * @return the rewriters of the item type (none: an empty list)
	 */
	public List<IRepositoryItemURLRewriter<?>> getRewriters(IItemType itemType) {
		// Callers get the stored list itself, so rewriters added later show up in it; a type with
		// none gets an immutable empty list.
		List<IRepositoryItemURLRewriter<?>> list = rewriters.get(key(itemType.getNamespaceURI(), itemType.getName()));
		return list == null ? Collections.<IRepositoryItemURLRewriter<?>>emptyList() : list;
	}
}
