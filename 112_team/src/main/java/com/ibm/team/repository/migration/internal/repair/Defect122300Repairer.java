/*
 * Finds required, queryable attributes that the model descriptors report as added through
 * evolution, and makes their database columns non-nullable where the database still allows nulls.
 * repairTables first walks the managed item types of every component package, recursing through
 * Helper references, to build a set of paths, each made of an item type and a chain of features.
 * Each path is resolved through the mapping service to a mapped column. For a column the mapping
 * says must be non-null, the live JDBC metadata is checked, nulls are overwritten with the
 * attribute's default value, and the column is altered, each step in its own transaction. A
 * RepairMarker records whether the repair has been done.
 */
package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.repair.FeaturePath;
import com.ibm.team.repository.service.internal.repair.RepairMarker;
import com.ibm.team.repository.service.internal.repair.TypeAndFeaturePath;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Repairs repository table columns of required attributes added through evolution
 * which were left nullable in the database.
 */
public class Defect122300Repairer
{
	/**
	 * Key under which the RepairMarker records whether this repair has been done.
	 */
	private final static String REPAIR_MARKER = "com.ibm.team.repository.defect122300.repaired"; //$NON-NLS-1$

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Shared with the static isDbColumnNullable, and used for every database step.
	 */
	private final IInternalTransactionService transactionService;
	private final IComponentService componentService;
	private final IMappingService mappingService;
	/**
	 * Built once in the constructor; hasRepairBeenDone and markRepairDone only delegate to it.
	 */
	private RepairMarker repairMarker;

	public Defect122300Repairer(IInternalTransactionService transactionService, IComponentService componentService,
		IMappingService mappingService, IPersistentMappingService persistentMappingService)
	{
		this.transactionService = transactionService;
		this.componentService = componentService;
		this.mappingService = mappingService;

		repairMarker = new RepairMarker(REPAIR_MARKER, transactionService, persistentMappingService);
	}

	/**
	 * Collection finishes before any table is touched, so a failure while collecting leaves the
	 * database unchanged.
	 */
	public void repairTables() throws TeamRepositoryException
	{
		// Collect all the paths which are broken
		Set<TypeAndFeaturePath> affectedAttributePaths = collectAffectedAtributePaths();

		// search the tables for broken data and repair
		searchForAndRepairIncorrectColumnNullability(affectedAttributePaths);
	}

	private void searchForAndRepairIncorrectColumnNullability(Set<TypeAndFeaturePath> affectedAttributePaths)
		throws TeamRepositoryException
	{
		// Paths are handled one by one, each with its own transactions, so an exception on one
		// path leaves the columns repaired before it in place.
		for (TypeAndFeaturePath path : affectedAttributePaths)
		{
			searchForAndRepairIncorrectColumnNullability(path);
		}
	}

	/**
	 * Walks to the last node of the feature chain and returns the default of that feature; for a
	 * path of a Helper reference followed by one of its attributes, the reference's tail is
	 * followed and the attribute's default is returned.
	 */
	private Object getDefaultValue(FeaturePath attributePathWithoutType)
	{
		if (attributePathWithoutType.tail == null)
			return attributePathWithoutType.feature.getDefaultValue();
		else
			return getDefaultValue(attributePathWithoutType.tail);
	}

	private void searchForAndRepairIncorrectColumnNullability(TypeAndFeaturePath affectedAttributePath)
		throws TeamRepositoryException
	{
		// Each path is checked against the mapping before the database, so columns the mapping
		// allows to be null cost no query.
		logger.debug("Repairing incorrect column nullability for the following attribute path: " //$NON-NLS-1$
			+ affectedAttributePath.toString());

		// Get column that is affected by this broken attribute
		Column affectedColumn = getAffectedColumn(affectedAttributePath);

		// Skip if the mapped column is meant to be nullable
		if (affectedColumn.isNullable()) return;

		// Query the database to see if the column has been made nullable when it
		// should not be.
		if (isDbColumnNullable(affectedColumn))
		{
			// Set all null values in the column to the attribute's default value
			ensureNoNullRows(affectedAttributePath, affectedColumn);

			// Alter the column to be non-nullable
			makeColumnNonNullable(affectedColumn);
		}
	}

	/**
	 * Assumes the feature map holds at least one column map; only the first is used.
	 */
	private Column getAffectedColumn(TypeAndFeaturePath affectedAttributePath)
	{
		ItemTableMap tableMap = mappingService.getTableMapFor(affectedAttributePath.type);
		// The path's type selects the item table map, and the tail is followed from there one
		// feature at a time.
		AbstractORMap featureMap = findMapForFeature(tableMap, affectedAttributePath.tail);

		List<?> colmaps = featureMap.getColumnMaps();

		// Just grab first column map
		ColumnMap cmap = (ColumnMap) colmaps.get(0);
		return cmap.getColumn();
	}

	private boolean isDbColumnNullable(Column affectedColumn) throws TeamRepositoryException
	{
		// Queries the external meta data of the database to check nullability
		return isDbColumnNullable(transactionService, affectedColumn);
	}

	/**
	 * Queries the database to see if a given column has been made nullable when it should not have.
	 * 
	 * @return true if the column in the database is nullable, false otherwise
	 */
	public static boolean isDbColumnNullable(final IInternalTransactionService transactionService,
		final Column affectedColumn) throws TeamRepositoryException
	{
		// Runs with the flag true, whereas the two updating steps pass false; the Boolean result
		// is unboxed after the transaction ends.
		return transactionService.runInTransaction(true, new IRepositoryRunnable<Boolean>() {
			public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IDbProvider provider = mediator.getProvider();
				Connection connection = mediator.getTxConnection();

				Table table = affectedColumn.getTable();

				// Figure out the schema to use - either the single schema or
				// the split schema which contains the table
				String schemaName;
				// In single-schema mode every table lives in the provider's one schema, so the
				// table's own schema name is ignored.
				if (provider.useSingleSchema())
				{
					schemaName = provider.getSingleSchemaName();
				}
				else
				{
					schemaName = table.getSchema().getDbName();
				}

				try
				{
					DatabaseMetaData metaData = connection.getMetaData();

					// Get the column information
					ResultSet columns = metaData.getColumns(null, schemaName, table.getDbName(),
						affectedColumn.getDbName());

					// Check nullability info
					try
					{
						if (columns.next())
						{
							// JDBC reports YES, NO or an empty string for unknown; only YES, in
							// any case, counts as nullable, so NO and unknown both end in the
							// false return below.
							String nullability = columns.getString("IS_NULLABLE"); //$NON-NLS-1$
							if ("YES".equalsIgnoreCase(nullability)) return Boolean.TRUE; //$NON-NLS-1$

							// This should never happen
							if (columns.next()) { throw new IllegalStateException(NLS
								.bind(
									"More than one column was found in the DB for {0}.{1}.{2}", //$NON-NLS-1$
									schemaName, table.getDbName(), affectedColumn.getDbName())); }
						}
						else
						{
							// This should never happen
							throw new IllegalStateException(NLS.bind(
								"The column {0}.{1}.{2} was not found in the DB.", schemaName, table.getDbName(), //$NON-NLS-1$
								affectedColumn.getDbName()));
						}
					}
					finally
					{
						// Closed in finally so the result set is released on the early return and
						// on both exceptions.
						columns.close();
					}
				}
				catch (SQLException e)
				{
					// A SQLException is reported with the schema, table and column names bound
					// into the server message.
					throw new TeamRepositoryException(NLS.bind(
						Messages.getServerString("Defect122300Repairer.ErrorCheckingColumnNullability"), //$NON-NLS-1$
						schemaName, table.getDbName(), affectedColumn.getDbName()));
				}

				return Boolean.FALSE;
			}
		}).booleanValue();
	}

	/**
	 * Delegates the ALTER to the provider, so the SQL dialect is the provider's concern, and runs
	 * on the transaction's own connection.
	 */
	private void makeColumnNonNullable(final Column affectedColumn) throws TeamRepositoryException
	{
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				Connection connection = mediator.getTxConnection();
				mediator.getProvider().changeColumnNullability(affectedColumn, false, connection);
				return null;
			}
		});
	}

	/**
	 * For table S.T and column C this yields UPDATE S.T SET C = ? WHERE C IS NULL, whose single
	 * parameter RepairColumn binds.
	 */
	private String generateRepairStatement(Column affectedColumn)
	{
		String table = affectedColumn.getTable().getQualifiedName();
		String attributeCol = affectedColumn.getDbName();
		return String.format("UPDATE %s SET %s = ? WHERE %s IS NULL", table, attributeCol, attributeCol);//$NON-NLS-1$
	}

	/**
	 * Descends one feature map per path node; a path of reference r then attribute a returns the
	 * map for a inside the map for r.
	 */
	private AbstractORMap findMapForFeature(AbstractORMap currentMap, FeaturePath attributePath)
	{
		AbstractORMap map = currentMap.getFeatureMap(attributePath.feature);
		if (attributePath.tail == null)
			return map;
		else
			return findMapForFeature(map, attributePath.tail);
	}

	@SuppressWarnings("synthetic-access")
	private void ensureNoNullRows(TypeAndFeaturePath affectedAttributePath, Column affectedColumn)
		throws TeamRepositoryException
	{
		// The leading type is dropped because the default value belongs to the final feature, not
		// the item type.
		FeaturePath attributePathWithoutType = affectedAttributePath.tail;
		// Preset the values
		final String sql = generateRepairStatement(affectedColumn);
		final Object defaultValue = getDefaultValue(attributePathWithoutType);

		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(mediator.getTxConnection(),
					mediator.getDependencies());
				// The update runs through the row receiver, which calls RepairColumn for its SQL
				// and parameter binding.
				rowReceiver.receiveUpdate(new RepairColumn(sql, defaultValue));
				return null;
			}
		});
	}

	/**
	 * Only managed item types are inspected; the unmanaged list is filled but not read.
	 */
	private Set<TypeAndFeaturePath> collectAffectedAtributePaths()
	{
		Set<TypeAndFeaturePath> allAttributes = new HashSet<TypeAndFeaturePath>();

		for (EPackage componentPackage : componentService.getComponentPackages())
		{
			// Qualify all the attributes in each type which meet the criteria for affected columns.
			String packageURI = componentPackage.getNsURI();
			// Descriptors are looked up by the package's namespace URI; the model descriptor
			// answers the evolution question for that package.
			IComponentElementDescriptor componentDescriptor = ComponentRegistry.INSTANCE
				.getComponentDescriptorForModelUri(packageURI);
			IModelElementDescriptor modelElementDescriptor = componentDescriptor.getModelElementDescriptor(packageURI);

			List<ItemType> managedItemTypes = new ArrayList<ItemType>();
			List<ItemType> unmanagedItemTypes = new ArrayList<ItemType>();
			ReplicationUtil.INSTANCE.computeItemTypes(componentPackage, managedItemTypes, unmanagedItemTypes,
				managedItemTypes);

			for (ItemType type : managedItemTypes)
			{
				logger.debug(NLS.bind("Checking type {0} for the possibility of defect 122300", //$NON-NLS-1$
					ItemUtil.itemType2String(type)));

				EClass associatedEClass = type.getAssociatedEClass();
				// A set per type keeps each path once, and the later addAll into the overall set
				// merges paths found more than once across types.
				Set<TypeAndFeaturePath> possiblyBrokenAttributes = new HashSet<TypeAndFeaturePath>();

				// Recursion starts from a path holding only the item type, with no features yet.
				collectNotNullableQueryableAttributesAddedThroughEvolution(
					modelElementDescriptor,
					associatedEClass,
					new TypeAndFeaturePath(ItemUtil.itemTypeFor(associatedEClass), null),
					possiblyBrokenAttributes);

				for (TypeAndFeaturePath path : possiblyBrokenAttributes)
				{
					logger.debug(NLS.bind(
						"The following attribute is an non-nullable attribute that was added through evolution: {0}",
						path));
				}

				allAttributes.addAll(possiblyBrokenAttributes);
			}

		}

		return allAttributes;
	}

	/**
	 * Adds to foundPaths every required, evolved attribute reachable from eclass through queryable
	 * Helper references; only features declared directly on eclass are visited, not inherited
	 * ones.
	 */
	private void collectNotNullableQueryableAttributesAddedThroughEvolution(
		IModelElementDescriptor modelElementDescriptor, EClass eclass, TypeAndFeaturePath currentPath,
		Set<TypeAndFeaturePath> foundPaths)
	{
		for (EStructuralFeature feature : eclass.getEStructuralFeatures())
		{
			if (ItemUtil.isQueryable(feature))
			{
				if (feature instanceof EAttribute)
				{
					logger
						.debug(NLS.bind("Checking attribute {0} for the possibility of defect 122300", feature.getName())); //$NON-NLS-1$

					// Required attributes that were added through evolution are affected
					if (feature.isRequired() && modelElementDescriptor.hasAttributeEvolved(feature
						.getEContainingClass().getInstanceTypeName(), feature.getName()))
					{
						foundPaths.add(currentPath.append(feature));
					}
				}
				else if (feature instanceof EReference)
				{
					// Facade references are resolved to their target class first, so the Helper
					// test sees the real type.
					EReference reference = (EReference) feature;
					EClass referencedType = ItemUtil.getTargetClassIfFacade(reference);
					// Only Helper types are followed; references to other types end the walk on
					// that branch.
					if (RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(referencedType))
					{
						logger.debug(NLS.bind(
							"Starting to check Helper reference {0} for the possibility of defect 122300", //$NON-NLS-1$
							feature.getName()));

						// The finally block writes the closing debug line even when the nested
						// walk throws.
						try
						{
							collectNotNullableQueryableAttributesAddedThroughEvolution(
								modelElementDescriptor,
								referencedType,
								currentPath.append(feature),
								foundPaths);
						}
						finally
						{
							logger.debug(NLS.bind(
								"Done checking Helper reference {0} for the possibility of defect 122300", //$NON-NLS-1$
								feature.getName()));
						}
					}
				}
			}
		}

	}

	public boolean hasRepairBeenDone() throws TeamRepositoryException
	{
		return repairMarker.hasRepairBeenDone();
	}

	public void markRepairDone(boolean repairDone) throws TeamRepositoryException
	{
		repairMarker.markRepairDone(repairDone);
	}

	/**
	 * A row that carries one prepared UPDATE and one bound value; the item handle is null because
	 * the statement changes a column across many rows rather than one item.
	 */
	static final class RepairColumn extends AbstractRow
	{
		private final String sql;
		private final Object value;

		public RepairColumn(String sql, Object value)
		{
			super((ItemHandle) null);
			this.sql = sql;
			this.value = value;
		}

		@Override
		public String getSQL()
		{
			return sql;
		}

		/**
		 * Any row count is accepted, including zero when no null values were present.
		 */
		@Override
		public void validateResult(int result) throws TeamRepositoryException
		{
			// nothing
		}

		/**
		 * The value is always bound as parameter 1, the ? in the UPDATE; it comes from the
		 * attribute's default.
		 */
		@Override
		public void setParameters(PreparedStatement ps) throws TeamRepositoryException
		{
			if (value instanceof Timestamp)
			{
				setTimestamp(ps, "value", 1, (Timestamp) value); //$NON-NLS-1$
			}
			else if (value instanceof String)
			{
				// Strings pass through the provider's input conversion before binding, matching
				// how other string data is stored.
				String newString = getDbProvider().convertInputStringData((String) value);
				setString(ps, "value", 1, newString); //$NON-NLS-1$
			}
			else if (value instanceof UUID)
			{
				setUUID(ps, "value", 1, (UUID) value); //$NON-NLS-1$
			}
			else if (value instanceof Integer)
			{
				setInt(ps, "value", 1, ((Integer) value).intValue()); //$NON-NLS-1$
			}
			else if (value instanceof Boolean)
			{
				setBoolean(ps, "value", 1, ((Boolean) value).booleanValue()); //$NON-NLS-1$
			}
			else
			{
				// Any type not listed above, for example a Long, stops the update with this
				// exception.
				throw new InternalRepositoryException(NLS.bind("The value type \"{0}\" is not a supported type.", value //$NON-NLS-1$
					.getClass().getName()));
			}
		}
	}
}
