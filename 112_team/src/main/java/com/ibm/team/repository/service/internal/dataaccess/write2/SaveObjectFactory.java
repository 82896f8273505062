package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.IDataAccessConstants;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;

/** Factory that creates specific ISaveFeature implementations
 *  for features in the EObjectMap hierarchy.
*/
public class SaveObjectFactory implements IDataAccessConstants  {

	/**
	 * Cached once because every reference writer looks up the handle's item ID map through this
	 * attribute.
	 */
	static final EAttribute ITEM_ID_ATTR = RepositoryPackage.eINSTANCE.getItemHandle_ItemId();
	static final EAttribute STATE_ID_ATTR = RepositoryPackage.eINSTANCE.getItemHandle_StateId();

	protected SaveObjectFactory(){
		super();
	}
	
	/**
	 * Create single and multi-valued feature writers for 
	 * all features of the collector's associated eObject
	 * and add them to the collector.
	 * @param collector
	 */
	public static void createSaveEObjectFeatures( WriterCollector collector )
		throws InternalRepositoryException
	{
		List features = collector.getMap().getFeatureMaps( collector.getEClass() );
		createSaveEObjectFeatures( features, collector );
	}
	
	/** Create single- and multi-valued feature writers for
	 *  the features of a SingleValuedFeatureMap.
	 * @param inlinedHelper
	 * @param parentCollector is the WriteCollector for inlinedHelper's parent;
	 *   all scalar features and collections write to the parentCollector.
	 */
	public static void createSaveEObjectFeatures( SingleValuedFeatureMap inlinedHelper, WriterCollector parentCollector )
		throws InternalRepositoryException 
	{
		List features = inlinedHelper.getFeatureMaps();
		createSaveEObjectFeatures( features, parentCollector );
	}
	
	/**
	 * Walks the feature maps in list order, so the order of savers and of columns added to the
	 * collector follows the order of the maps. Multi-valued maps become collection savers and
	 * everything else becomes a scalar feature saver on the same collector.
	 */
	private static void createSaveEObjectFeatures( List featureMaps, WriterCollector collector )
		throws InternalRepositoryException
	{
		FeatureMap f = null;
		ISaveCollection collectionSaver = null;
		ISaveFeature featureSaver = null;
		for(int i=0; i < featureMaps.size(); i++){
			f = (FeatureMap)featureMaps.get(i);
			// The casts below assume a map that reports isMany is always a MultivaluedFeatureMap
			// and any other map is a SingleValuedFeatureMap.
			if( f.isMany() ){
				collectionSaver = createSaveCollection( (MultivaluedFeatureMap)f );
				collector.addCollectionSaver( collectionSaver );
			} else {
				featureSaver = createSaveScalarFeature( (SingleValuedFeatureMap)f, collector );
				collector.addFeatureSaver( featureSaver );	
			}
		}
	}
	
	protected static ISaveFeature createSaveScalarFeature( SingleValuedFeatureMap featureMap, WriterCollector collector )
		throws InternalRepositoryException 
	{
		// Kind 0 is an attribute; every other kind, including unknown values, is handled as a
		// reference.
		switch( featureMap.getKind().getValue() ){
		case 0: // attribute
			return createSaveScalarAttribute( featureMap, collector );
		default:
			return createSaveScalarReference( featureMap, collector );
		}
	}
	
	
	private static ISaveFeature createSaveScalarReference( SingleValuedFeatureMap featureMap, WriterCollector collector )
		throws InternalRepositoryException
	{		
		// Pushes fresh saver lists so everything added until the pops below is captured for this
		// one reference rather than mixed into the parent's lists. The two pushes and the two pops
		// must stay paired, or later features land in the wrong list.
		collector.pushEmbeddedSaversForInlinedFeature();
		collector.pushEmbeddedCollectionsForInlinedFeature();
		
		switch( featureMap.getKind().getValue() ){
		case 1: // handle kinds
		case 2:
		case 3:

			// ISaveFeature for itemId
			FeatureMap itemIdMap = featureMap.getFeatureMap( ITEM_ID_ATTR );
			// The returned index is the parameter position of this column in the INSERT built from
			// the same collector, so the saver binds to the matching "?".
			int index = collector.addColumnToSet( itemIdMap.getFirstAttributeColumn() );
			ISaveFeature saveItemId = SaveFeatureFactory.createSaveAttribute( itemIdMap, index );		
			collector.addFeatureSaver( saveItemId );
			
			// ISaveFeature for itemType
			if( featureMap.isAbstractReferenceType() ){
				ColumnMap discriminator = featureMap.getReferenceDiscriminatorColumn();
				index = collector.addColumnToSet( discriminator );
				ISaveFeature saveType = new SaveItemType( discriminator, index );
				collector.addFeatureSaver( saveType );
			}
			break;
			
		default:
			// inlined composite reference (a.k.a. inlined EObject)
			createSaveEObjectFeatures( featureMap, collector );
			break;
		}
		
		// The pops return what was captured since the pushes, so the embedded saver holds exactly
		// this reference's writers.
		List<ISaveFeature> featureSavers = collector.popEmbeddedSavers();
		List<ISaveCollection> collectionSavers = collector.popEmbeddedCollections();
		
		return new SaveEmbeddedEObject( featureMap, featureSavers, collectionSavers );
	}
	
	private static ISaveFeature createSaveScalarAttribute( FeatureMap featureMap, WriterCollector collector )
		throws InternalRepositoryException
	{
		int index = collector.addColumnToSet( featureMap.getFirstAttributeColumn() );
		return SaveFeatureFactory.createSaveAttribute( featureMap, index );
	}
	
	public static ISaveCollection createSaveCollection( MultivaluedFeatureMap featureMap )
		throws InternalRepositoryException
	{
		IRowGenerator generator = createSaveCollectionGenerator( featureMap );
		return new SaveCollection( featureMap, generator );
	}
	
	public static IRowGenerator createSaveCollectionGenerator( MultivaluedFeatureMap featureMap )
		throws InternalRepositoryException
	{
		// Kinds 1 to 3 are handle references and 4 is a helper; kind 0 and any unknown kind throw
		// instead of returning a generator.
		switch( featureMap.getKind().getValue() ){
		case 0: // attribute
			throw new UnsupportedOperationException(
					"Need to support multivalued attributes."
			);
		case 1: // handle kinds
		case 2:
		case 3:
			return createSaveHandleCollectionGenerator( featureMap );
		case 4: // helper
			return createSaveHelperCollectionGenerator( featureMap );
		default: 
			throw new IllegalArgumentException( "Unknown feature kind." );
		}
	}
	
	/** Returns a HandleRowGenerator to create/update an EObject 
	 * represented as an ArrayList of handles, one handle per row
	 * in a parent-ID/(position)+childHandle table.
	 * @return HandleRowGenerator for the featureMap.
	 * @throws InternalRepositoryException
	 */
	private static IRowGenerator createSaveHandleCollectionGenerator(MultivaluedFeatureMap featureMap) throws InternalRepositoryException
	{
		// A separate collector per collection, because the rows go into the child table rather
		// than the parent's table.
		WriterCollector collector = new WriterCollector( featureMap );
		
		// create list of columns for the parent-ID/(position)+child table
		addAllColumns(featureMap, collector);
		
		// create a complete insert statement
		String stmt = createInsertStatement( collector );
		
		// create handle row generator
		return new HandleRowGenerator(
			featureMap,
			stmt
		);
	}

	
	/**
	 * Adds the columns of the feature map itself and of all
	 * of its child feature maps to the collector.
	 * 
	 * @param collector
	 * @throws InternalRepositoryException
	 */
	private static void addAllColumns( MultivaluedFeatureMap featureMap, WriterCollector collector )
		throws InternalRepositoryException
	{
		// FIXME what about the kinds of handles that have callbacks?

		// add the columns for the EObject itself
		List columns = featureMap.getColumnMaps();
		// The collection map's own columns come first, so they take the lowest parameter indices
		// in the generated INSERT.
		collector.addColumnsToSet( columns );
		
		// add the columns for all of the featureMaps
		List childMaps = featureMap.getFeatureMaps( collector.getEClass() );
		FeatureMap childMap = null;
		for(int i=0; i < childMaps.size(); i++){
			childMap = (FeatureMap)childMaps.get(i);
			collector.addColumnsToSet( childMap.getColumnMaps() );
		}
	}
	
	/** Returns a HelperRowGenerator to create/update a structured EObject 
	 * represented as an ArrayList of handles, one structured EObject per row
	 * in a parent-ID/(position)+... table.
	 * @return HelperRowGenerator for the featureMap.
	 * @throws InternalRepositoryException
	 */
	private static IRowGenerator createSaveHelperCollectionGenerator( MultivaluedFeatureMap featureMap )
		throws InternalRepositoryException
	{
		WriterCollector collector = new WriterCollector( featureMap );
		
		// add columns for parent key
		int parentIdIndex = collector.addColumnToSet( featureMap.getChildTableMap().getParentKeyColumn() );
		
		// add column for root key, if any
		ColumnMap rootColumn = featureMap.getChildTableMap().getRootKeyColumn();
		
		// -1 marks that there is no root column and is passed on to the row generator.
		int rootIdIndex = -1;
		if (rootColumn != null)
		{
			rootIdIndex = collector.addColumnToSet( rootColumn );
		}
		
		// add column for position, if any
		int positionIndex = -1; 
		ColumnMap positionColumn = featureMap.getChildTableMap().getPositionColumn();
		if( positionColumn != null ){
			positionIndex = collector.addColumnToSet( positionColumn );
		}
		
		// add the columns for all of the featureMaps
		createSaveEObjectFeatures( collector );
		
		// create a complete insert statement
		String sql = createInsertStatement( collector );
		
		// create helper row generator
		return new HelperRowGenerator(
			sql,
			featureMap,
			collector.getFeatureSavers(),
			collector.getCollectionSavers(),
			parentIdIndex,
			rootIdIndex,
			positionIndex
		);
	}
	
	/** Create a correct INSERT statement for the set of columns in this collector.
	 */
	protected static String createInsertStatement( WriterCollector collector )
		throws InternalRepositoryException
	{
		// sanity check: make sure all literals are consistent
		collector.checkLiteralConsistency();
		
		// Both lists below walk this list in the same order, which keeps each column name aligned
		// with its value or "?" slot.
		List columnsToSet = collector.getColumnsToSet();

		/* Build the INSERT statement.
		 */
		StringBuffer stmt = new StringBuffer( 128 );
		stmt.append( "INSERT INTO " )
			.append( collector.getMap().getQualifiedName() )
			.append( " " )
			.append( "(" );
		
		boolean first = true;
		for(int i=0; i < columnsToSet.size(); i++){
			String columnName = ((ColumnMap)columnsToSet.get(i)).getDbName();
			if( first == false ){
				stmt.append( ", " );
			} else {
				first = false;
			}
			stmt.append( columnName );
		}
		stmt.append( ") VALUES (" );
		
		// append values list; use parameters for all columns not bound to 
		// a literal
		first = true;
		ColumnMap aCol = null;
		String literal = null;
		for(int i=0; i < columnsToSet.size(); i++){
			aCol = (ColumnMap)columnsToSet.get(i);
			literal = (String)collector.getLiteral( aCol );
			if( first == false ){
				stmt.append( ", " );
			} else {
				first = false;
			}
			// A column with a literal gets the literal inlined and no parameter. For example, with
			// columns A, B, C and a literal only on B, the result is "INSERT INTO T (A, B, C)
			// VALUES (?, lit, ?)".
			if( literal == null ){
				stmt.append( "?" );
			} else {
				stmt.append( literal );
			}
		}
		stmt.append( ")" );
		return stmt.toString();
	}
}
