package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;
import com.ibm.team.repository.service.mapping.internal.RepositoryItemURLRewriterRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

/**
 * Rewrites the URLs an item holds: the values of its URL attributes (attributes annotated
 * <code>teamAttribute URLString="true"</code>, in the item and its helpers) are stored in their
 * JPI form and given back as URLs, through the JPI mapping service; URLs the repository does not
 * know of are rewritten by the rewriters contributed for the item's type.
 */
public final class ItemURLRewriter {

	/**
	 * Names in braces are resolved by the query rewriter before the statement is prepared.
	 */
	private static final String INSERT_QUERYABLE_MAPPING = "Insert Into {REPOSITORY.QUERYABLE_JPI_MAPPING} ({JPI}, {URL}) Values (?, ?)"; //$NON-NLS-1$
	private static final String SELECT_QUERYABLE_MAPPING = "Select {URL} From {REPOSITORY.QUERYABLE_JPI_MAPPING} Where {JPI} = ?"; //$NON-NLS-1$

	private ItemURLRewriter() {
	}

	/**
	 * Gives the stored JPIs of the item back as URLs (the item is changed in place).
	 */
	public static void rewriteItemOnFetch(Item item, IJPIMappingService mappingService) throws TeamRepositoryException {
		// The contributed rewriters run after the attribute rewrite, so on fetch and on save they
		// see values that are already mapped.
		rewrite(item, mappingService, false);
		for (IRepositoryItemURLRewriter<?> rewriter : RepositoryItemURLRewriterRegistry.INSTANCE.getRewriters(item.getItemType())) {
			cast(rewriter).rewriteItemOnFetch(mappingService, item);
		}
	}

	/**
	 * Turns the URLs of the item into their JPIs (the item is changed in place).
	 * @return the JPIs now stored in the URL attributes, with their URLs
	 */
	public static Map<String, String> rewriteItemOnSave(Item item, IJPIMappingService mappingService) throws TeamRepositoryException {
		Map<String, String> jpis = rewrite(item, mappingService, true);
		for (IRepositoryItemURLRewriter<?> rewriter : RepositoryItemURLRewriterRegistry.INSTANCE.getRewriters(item.getItemType())) {
			// The returned map holds only what the attribute rewrite recorded; changes made by
			// contributed rewriters are not in it.
			cast(rewriter).rewriteItemOnSave(mappingService, item);
		}
		return jpis;
	}

	/**
	 * Rewrites the item (on save: to JPIs, else to URLs); on save, each JPI stored that has no
	 * queryable mapping yet gets one, so queries on the URL attributes find the item.
	 */
	public static void rewriteItemAndPopulateQueryableJPIMapping(Item item, IJPIMappingService mappingService, boolean onSave,
			IComponentMetadataProviderManagerService cmpms, Connection connection) throws TeamRepositoryException {
		if (!onSave) {
			rewriteItemOnFetch(item, mappingService);
			return;
		}
		Map<String, String> jpis = rewriteItemOnSave(item, mappingService);
		// No JPIs differ from their URLs, so no statements are prepared.
		if (jpis.isEmpty()) {
			return;
		}
		RepositoryQueryRewriter rewriter = cmpms.getMediatorDependencies().getQueryRewriter();
		try {
			PreparedStatement select = connection.prepareStatement(rewriter.rewriteQuery(SELECT_QUERYABLE_MAPPING));
			PreparedStatement insert = connection.prepareStatement(rewriter.rewriteQuery(INSERT_QUERYABLE_MAPPING));
			try {
				// A JPI that already has a row is left as it is, even when the row holds another
				// URL.
				for (Map.Entry<String, String> jpi : jpis.entrySet()) {
					select.setString(1, jpi.getKey());
					ResultSet rs = select.executeQuery();
					boolean present;
					try {
						present = rs.next();
					} finally {
						// The result set is closed before the insert runs on the same connection.
						rs.close();
					}
					if (!present) {
						insert.setString(1, jpi.getKey());
						insert.setString(2, jpi.getValue());
						insert.executeUpdate();
					}
				}
			} finally {
				select.close();
				insert.close();
			}
		} catch (SQLException e) {
			// SQL failures reach callers as internal TeamRepositoryExceptions.
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}

	/**
	 * Unchecked: rewriters registered for an item's type are taken to accept items of that type.
	 */
	@SuppressWarnings("unchecked")
	private static IRepositoryItemURLRewriter<IItem> cast(IRepositoryItemURLRewriter<?> rewriter) {
		return (IRepositoryItemURLRewriter<IItem>) rewriter;
	}

	/**
	 * @return on save, the JPIs written that differ from their URLs (JPI to URL)
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> rewrite(Item item, IJPIMappingService mappingService, boolean toJpi) throws TeamRepositoryException {
		Map<String, String> jpis = new LinkedHashMap<String, String>();
		// eAllContents excludes the root, so the root is added first and its own URL attributes
		// are rewritten too.
		EObject root = (EObject) item.getAdapter(EObject.class);
		List<EObject> objects = new ArrayList<EObject>();
		objects.add(root);
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			objects.add(it.next());
		}
		for (EObject object : objects) {
			for (EAttribute attribute : object.eClass().getEAllAttributes()) {
				if (!ItemUtil.isURLAttribute(attribute) || !object.eIsSet(attribute)) {
					continue;
				}
				if (attribute.isMany()) {
					List<Object> values = (List<Object>) object.eGet(attribute);
					for (int i = 0; i < values.size(); i++) {
						// Values that are not strings are left as they are.
						if (values.get(i) instanceof String) {
							String mapped = map((String) values.get(i), mappingService, toJpi, jpis);
							if (!mapped.equals(values.get(i))) {
								values.set(i, mapped);
							}
						}
					}
				} else if (object.eGet(attribute) instanceof String) {
					String value = (String) object.eGet(attribute);
					String mapped = map(value, mappingService, toJpi, jpis);
					if (!mapped.equals(value)) {
						object.eSet(attribute, mapped);
					}
				}
			}
		}
		return jpis;
	}

	private static String map(String value, IJPIMappingService mappingService, boolean toJpi, Map<String, String> jpis) throws TeamRepositoryException {
		if (!toJpi) {
			// On fetch nothing is recorded, so the returned map stays empty.
			return mappingService.jpiToUrl(value);
		}
		String jpi = mappingService.urlToJpi(value);
		// A JPI equal to its URL is not recorded. If two URLs map to one JPI, the last URL is
		// kept, at the place where the JPI was first seen.
		if (!jpi.equals(value)) {
			jpis.put(jpi, value);
		}
		return jpi;
	}
}
