package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Builds an "insert into T (cols) select ... from T where STATE_ID=?" statement that copies a
 * previous state row, replacing only the columns being written.
 */
public class InsertSelectSqlGenerator {
	private final WriterCollector collector;
	private final Map<String, EStructuralFeature> collectionFeatures;
	private final IDbProvider provider;
	private final boolean useUrlHashes;

	public InsertSelectSqlGenerator(WriterCollector collector, IDbProvider provider, boolean useUrlHashes) {
		this.collector = collector;
		List<ISaveCollection> saveCollections = collector.getCollectionSavers();

		// we'll be modestly generous with capacity of the in-memory cache to avoid rehashes/resizes
		collectionFeatures = new HashMap<String, EStructuralFeature>(saveCollections.size()*4/3);
		Iterator<ISaveCollection> iterator = saveCollections.iterator();

		while (iterator.hasNext()) {
			SaveCollection sc = (SaveCollection) iterator.next();
			// note: there is only ever one column per collection
			String key = sc.featureMap.getCollectionIdColumn().getColumn().getLogicalName();
			EStructuralFeature feature = sc.featureMap.getFeature();
			collectionFeatures.put(key, feature);
		}

		// we also need to worry about embedded collections
		List<ISaveFeature> saveFeatures = collector.getFeatureSavers();
		for (ISaveFeature saveFeature : saveFeatures) {
			// Embedded collections share the same map; a repeated logical name keeps the last
			// feature put.
			for (ISaveCollection embeddedCollection : saveFeature.getEmbeddedCollections()) {
				SaveCollection ec = (SaveCollection) embeddedCollection;
				// note: there is only ever one column per collection
				String key = ec.featureMap.getCollectionIdColumn().getColumn().getLogicalName();
				EStructuralFeature feature = ec.featureMap.getFeature();
				collectionFeatures.put(key, feature);
			}
		}
		this.provider = provider;
		this.useUrlHashes = useUrlHashes;
	}

	/**
	 * Returns null when no insert-select applies: no previous state, server not configuration
	 * aware, or item not configuration aware.
	 */
	public String generateSql(Item item, UUID previousStateId) {
		/** Steps:
		 * 1. check whether the DB supports the feature
		 * 2. check whether the item to write is of the right type
		 * 3. loop over all the columns to set, generate the sql
		 */

		if (previousStateId == null) {
			// nothing else to do, if there is no predecessor state id there is no previous state
			return null;
		}

		if (!SimpleServerDescription.INSTANCE.isConfigurationAware()) {
			// still not configuration aware
			return null;
		}

		if (!item.isConfigurationAware()) {
			// the item is not configuration aware
			return null;
		}

		// The cast holds only because isConfigurationAware() was true just above.
		IConfigurationAwareItem configAwareItem = (IConfigurationAwareItem) item;

		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append(collector.getMap().getQualifiedName()).append(" (");
		boolean first = true;
		for (ColumnMap columnToSet : collector.getColumnsToSet()) {
			String columnName = columnToSet.getDbName();
			if (!first) {
				sb.append(", ");
			} else {
				first = false;
			}
			sb.append(columnName);
		}
		sb.append(") select ");
		first = true;

		String literal = null;
		// Column order must match the column list built above, since both loops walk
		// getColumnsToSet() and the select values pair with the names by position.
		for (ColumnMap aCol : collector.getColumnsToSet()) {
			literal = (String) collector.getLiteral(aCol);
			if (!first) {
				sb.append(", ");
			} else {
				first = false;
			}

			// An untouched collection column selects its own value from the previous row, so it
			// consumes no "?" parameter; callers must bind parameters accordingly.
			if (isUntouchedCollectionColumn(aCol, configAwareItem)) {
				// a collection that wasn't touched, does not require a parameter
				sb.append(aCol.getDbName());
			} else if (useUrlHashes && isURLColumnThatNeedsHashing(aCol)) {
				// the parameter value is hashed in the database
				String convertToHashSql = provider.getSqlConvertToHash("?", true);
				sb.append(convertToHashSql);
			} else if (literal == null) {
				// everything that relates to things we're not changing
				sb.append(provider.getArgumentWithCastIfNecessary(aCol.getColumn().getDbType()));
			} else {
				sb.append(literal);
			}
		}
		// The final "?" binds the previous state id and always comes after all value parameters.
		sb.append(" from ").append(collector.getMap().getQualifiedName()).append(" where STATE_ID=?");

		return sb.toString();
	}

	private boolean isURLColumnThatNeedsHashing(ColumnMap aCol) {
		EObject container = aCol.eContainer();
		if (container == null) {
			return false;
		}
		if (!(container instanceof FeatureMap)) {
			return false;
		}
		FeatureMap aFeature = (FeatureMap) container;
		return aFeature.isURLStringAttributeToHash();
	}

	/**
	 * True only for a collection id column whose feature has no collection id on the item, meaning
	 * the collection was not modified.
	 */
	private boolean isUntouchedCollectionColumn(ColumnMap aCol, IConfigurationAwareItem configAwareItem) {
		// check whether the current column is part of a collection as not all
		// updates are configuration aware
		// to check this we get the column, get its name, then get the feature
		// with that name, then query the configAwareItem to see if
		// the collection was modified.
		EObject container = aCol.eContainer();
		if (container == null) {
			return false;
		}

		String name = aCol.getColumn().getLogicalName();
		EStructuralFeature feature = collectionFeatures.get(name);
		if (feature == null) {
			return false;
		}

		if (configAwareItem.getCollectionIdForFeature(feature) == null) {
			return true;
		}
		return false;
	}
}
