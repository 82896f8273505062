package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TableJoins implements ISqlGenerator
{

	protected static Log logger = LogFactory.getLog(QueryService.class);
    
	/** The database mapping service */
	private IMappingService mappingService;
	
	/** Used to generate unique table aliases */
	private int fTableNo = 1;
	
	/** Used to generate join table aliases */
	private int fJoinTableNo  = 1;
	
	/** Used to keep the list of join steps */
	private List<IJoinStep> fJoins = new ArrayList<IJoinStep>();
	
	/** Will get set to the current/source "SELECT AST" being generated */
	private AstQuery fQuery;

	/** Mapping from path expressions to aliases */
	private Map<String, IJoinStep> fPathsToAliases;

	/**
	 * An optional table string table alias prefix. This is to avoid collisions between 
	 * aliases in different contexts (applicable when there is a subselect).
	 */
	private String fAliasPrefix;
	
	public TableJoins(IMappingService mappingService, AstQuery q, List extraPaths, String anAlias) throws InternalRepositoryException
	{		
		super();
		this.mappingService = mappingService;
		
		initialize(q, extraPaths, anAlias);
	}
	
	public void tableAliasPrefix(String aString)
	{
		fAliasPrefix = aString;
	}
	
	/**
	 * Returns the an optional prefix for the table Strings or <b>t</b>
	 * by default.
	 * @see #tableAliasPrefix(String)
	 * @return an optional prefix for the table Strings or <b>t</b>
	 * 		by default.
	 */
	private String tableAliasPrefix()
	{
		if (fAliasPrefix == null) return "t";
		return fAliasPrefix;
	}
	
	/**
	 * Initialize with the current/source "SELECT AST" being generated.
	 * @param q
	 * @throws InternalRepositoryException 
	 */
	private void initialize(AstQuery q, List extraPaths, String anAlias) throws InternalRepositoryException
	{
		// The query must be set before the root step is built, because rootTableMap() and
		// getRootName() read it. The alias prefix must also be set first, so that the root gets
		// alias prefix+"1", for example "t1".
		query(q);
		tableAliasPrefix(anAlias);
		RootJoinStep r =  new RootJoinStep(mappingService, this.rootTableMap(), nextTableAlias(), query().getRootName());
		// The root step is always the first entry in joins(). rootTableExpression(), hasJoins()
		// and the root-path branch of addJoinForFeature all rely on this position.
		joins().add(r);
		// add inheritance discriminator
		this.addDiscriminators(r,rootTableMap().getInheritanceDiscriminatorColumn(), q.getRootEClass());
		
		// now process all paths
		Map<String, IJoinStep> steps = new HashMap<String, IJoinStep>(); 
		steps.put(r.path(), r);
		List allPaths = q.allPaths();
        // Extra paths are added to the list returned by the query, so whether the query's own path
        // list grows depends on whether allPaths() returns a copy.
        allPaths.addAll(extraPaths);
		for (Iterator it = allPaths.iterator(); it.hasNext(); ) 
		{
			String p = (String) it.next();
			addTablesFromPath(p, steps);					
		}
		// The map is stored only after every path is processed, and markUnnecessaryInLinedJoins
		// reads it. Swapping the order would leave pathsToAliases() null.
		pathsToAliases(steps);
		// Leaf steps may decide to drop themselves here. tableAlias(String) then falls back to the
		// previous step's alias for excluded steps.
		markUnnecessaryInLinedJoins();
    }
	
	
	/**
	 * Lets each included leaf join step decide about its inclusion,
	 * given the paths that map to it.
	 */
	private void markUnnecessaryInLinedJoins() throws InternalRepositoryException
	{
		AstQuery query = query();
		for (IJoinStep each : allLeafJoinSteps()) 
		{
			if (each.isIncluded())
				each.markInclusion(query.getRootItemType(), this.pathsForJoinStep(each), query);
		}
	}

	/**
	 * Returns the paths that are mapped to the <code>aStep</code>
	 * @return the paths that are mapped to the <code>aStep</code>
	 */
	private List<String> pathsForJoinStep(IJoinStep aStep)
	{
		List<String> aList = new ArrayList<String>();
		for (Iterator<Map.Entry<String,IJoinStep>> iter = pathsToAliases().entrySet().iterator(); iter.hasNext(); ) 
		{
			Map.Entry<String,IJoinStep> entry = iter.next();
			IJoinStep eachJoin = entry.getValue();
		    // The map can hold several paths for the same step. All of them are collected, for
		    // example the reference path and its ".itemId" child.
		    if (eachJoin.equals(aStep)) aList.add(entry.getKey());
		}
	    
		return aList;
	}

	
	public void query(AstQuery aQuery) {
        fQuery = aQuery;
    }
	
	
    public AstQuery query() {
        return fQuery;
    }

	
	/**
	 * @return the join expressions for this object.
	 * The list will always contain at least the table expression
	 * for the root table.
	 */
	public List<IJoinStep> joins()
	{
		return fJoins;
	}

	
	private int nextTableNumber()
	{
		// Aliases are numbered from 1 and never reused within one instance, so table aliases are
		// unique per prefix.
		return fTableNo++;
	}	
	
	private int nextJoinTableNumber()
	{
		return fJoinTableNo++;
	}	
	
	 public String nextTableAlias() 
	 {          
        JazzStringBuilder b = new JazzStringBuilder();
        b.append(this.tableAliasPrefix()).append(nextTableNumber());        
        return b.toString();
    }
	
	 
	 public String nextJoinTableAlias() 
	 {          
	        JazzStringBuilder b = new JazzStringBuilder();
	        b.append("j").append(nextJoinTableNumber());        
	        return b.toString();
	    }
	
	private TableMap rootTableMap() throws InternalRepositoryException
	{
		IItemType aType = query().getRootItemType();
		TableMap aMap = mappingService.getTableMapFor(aType);
		if (aMap == null) 
		{
			// The exception is logged before it is thrown, so the error is recorded even if a
			// caller swallows it.
			InternalRepositoryException e = new InternalRepositoryException(NLS.bind("Missing table map for item type named \"{0}\".", aType.getName()));
			logger.error(e);
			throw e;
		}
		return aMap;
	}
	/** @returns the alias of the given {@link Table} */
	public String tableAlias(Table t) throws InternalRepositoryException
	{
		for (IJoinStep each : joins())
		{
			if (each.table().getQualifiedName().equals(t.getQualifiedName())) return each.alias();
		}
		throw new InternalRepositoryException(NLS.bind("No alias for table \"{0}\"", t.getQualifiedName()));
				
	}
	
	private String addStep(String path, String step)
	{
		JazzStringBuilder b = new JazzStringBuilder();
		b.append(path).append(".").append(step);
		return b.toString();
	}
	
	/**
	 * Walks the steps of the given <code>targetPath</code> and adds the joins
	 * needed for each step, recording the join step for every partial path
	 * in <code>pathsToAliases</code>.
	 * Given the class hierarchy
	 * 
	 *             ABSTRACT TYPE
	 *                  F(ABS)               F=SingleValueFeatureMap)
     *          ------------------------
     *         |                        |
     *      SUBTYPE 1                SUBTYPE 2
     *      F1(S1,S2)
     * 
   	 *  We assume that a single map (either BLOB or ABS) is shared by all equality comparisons in the entire class hierarchy.
     *  However, the SQL renderer can generate either a table join for requests involving S1 or S2 or a BLOB comparisons for
     *  any requests involving an ABSTRACT type.
	 *  
	 *  ADDITIONAL AST INFORMATION NEEDED:
	 *  The parser or assistants must therefore resolve all names to a consistent map, normally the highest feature map in the hierarchy.
	 *  For name resolution, this may require that the table map found in the tag inheritance form the highest named type.
	 * @param targetPath
	 * @param pathsToAliases
	 */
	@SuppressWarnings("unchecked")
	private void addTablesFromPath(String targetPath, Map<String, IJoinStep> pathsToAliases) throws InternalRepositoryException
	{
		Iterator<String> tok = Path.parsePath(targetPath).iterator();
		
		EClass currentClass = ItemUtil.getTypeEClass((Type)query().getRootItemType());
        
		AbstractORMap targetMap = mappingService.getTableMapFor(query().getRootItemType());
		AbstractORMap prevMap = targetMap;
		EStructuralFeature prevFeature = null;
		EStructuralFeature result = null;
		String path = currentClass.getName();  // get the root table name
		boolean isItemId = false;
		while(tok.hasNext()) 
		{ 
			prevFeature = result;
			String nextStep = (String) tok.next();
			String nextStepPath = addStep(path, nextStep);
			result = currentClass.getEStructuralFeature(Path.pathStepName(nextStep));
			// A step counts as the item id only when it is the itemId feature, it is the last step
			// of the path, and the feature before it is not many-valued. Only then is the join of
			// the previous feature reused instead of the current one.
			isItemId = 
				result == RepositoryPackage.eINSTANCE.getItemHandle_ItemId() && !tok.hasNext() && (prevFeature == null || !prevFeature.isMany());
			if(isItemId) 
			{
				// using the previous feature since we want to add to the join of the previous feature
				// Ex, extensionsAsssoicationA.extensionsItemToItemsA.itemId, we want to append a join of
				// extensionsItemsItemToItemsA between extensionsAssociationA and extensionsItemItemToItemsA
				// since the is no itemA featuremap in extensionItemToItemA table
				targetMap = prevMap; 
			}
			FeatureMap f = targetMap.getFeatureMap(result);	
			if (f == null)
			{
				throw new InternalRepositoryException(NLS.bind("No feature map for the path \"{0}\"", targetPath));				
			}
			// Paths share prefixes, so a partial path that already has a join step is not joined
			// again. The walk still continues, so deeper steps resolve against the existing join.
			if (pathsToAliases.get(nextStepPath) == null)
			{
				addJoinForFeature(f, result, targetMap, prevMap, pathsToAliases, nextStep, path, nextStepPath, isItemId);
			}

		    EClass aCast = Path.pathStepClassCast(nextStep);
		    if(f.isHelperRef() || f.isItemRef()) 
		    {
		        // Without a cast, the next step resolves against the declared reference type. With
		        // a cast such as a subtype in the path step, the cast class is used instead.
		        // Non-reference features end the walk by setting currentClass to null, so any
		        // further step on such a path would fail.
		        if(aCast == null) {
		            currentClass = ItemUtil.resolveReferenceTypeCompletely((EReference) f.getFeature());            
		        }
		        else currentClass = aCast;
		    } else {
		        currentClass = null;
		    }
		    
		    prevMap = f;
		    // This uses the same test as addJoinForFeature. An item reference that got its own
		    // join continues from the referenced class's table map, and any other feature
		    // continues from its own feature map.
		    if(f.isItemRef()
		            && (f.getKind() != FeatureKind.ITEM_BUILTIN_LITERAL
		                    || aCast != null)) 
		    {
	    		targetMap = mappingService.getTableMapForEClass(currentClass);
		    } else {
		        targetMap = f;
		    }
			path = nextStepPath; // starting a new iteration, so set this as the new "path"		    
		}
	}
	private void addJoinForFeature(FeatureMap f, EStructuralFeature result, AbstractORMap targetMap,
			AbstractORMap prevMap, Map<String, IJoinStep> pathsToAliases, String nextStep, String path,
			String nextStepPath, boolean isItemId) throws InternalRepositoryException
	{
		if (result instanceof EReference)
		{
			if(targetMap == null) { 
				throw new InternalRepositoryException(NLS.bind("No feature map for the path \"{0}\"", result));
			}
			if(f.isMany())
			{
				addNewManyJoin((MultivaluedFeatureMap) f, targetMap, path, nextStepPath, pathsToAliases);
			} else {
				EClass aCast = Path.pathStepClassCast(nextStep);
				if(f.isItemRef()
						&& (f.getKind() != FeatureKind.ITEM_BUILTIN_LITERAL
							|| aCast != null))
				{
					addNewSingleJoin((SingleValuedFeatureMap) f, targetMap, aCast, path, nextStepPath, pathsToAliases);
				} else {
					// itemId - use the previous alias
					pathsToAliases.put(nextStepPath, pathsToAliases.get(path));
				}
			}
		} else {
			// can happen with the root table only, take the 1st entry
			if (path.equals(query().getRootName())) 
			{
				pathsToAliases.put(nextStepPath, joins().get(0));
			} else {
				IJoinStep step = pathsToAliases.get(path);
				// For a trailing itemId reached through a non-top-level join, the id lives in the
				// table of the previous step, so the mapping is moved one step back. When prevMap
				// is null or a top-level map, the current step is kept.
				if(isItemId && step.previous() != null
						&& (prevMap == null ||
							(prevMap instanceof FeatureMap //not top level
							 && ((FeatureMap)prevMap).getKind() != FeatureKind.ITEM_BUILTIN_LITERAL)))
				{
					// get the join table map
					step = step.previous();
				}
				pathsToAliases.put(nextStepPath, step);
			}
		}
	}
	
	private void addNewSingleJoin(SingleValuedFeatureMap m, AbstractORMap targetMap, EClass aCast, String path, String nextStepPath, Map<String, IJoinStep> pathsToAliases)
	throws InternalRepositoryException
	{		
		JoinStep j;
		if (aCast == null)
		{
			j = new JoinStep(mappingService, m, targetMap, pathsToAliases.get(path), nextStepPath, nextTableAlias());
		} else {
			j = new JoinStep(mappingService, m, targetMap, pathsToAliases.get(path), nextStepPath, nextTableAlias(), aCast);
		}
		joins().add(j);
		pathsToAliases.put(j.path(), j);
		addDiscriminators(j, m);
	}
	
	private void addNewManyJoin(MultivaluedFeatureMap m, AbstractORMap targetMap, String path, String nextStepPath, Map pathsToAliases) throws InternalRepositoryException
	{		
		JoinStep j;
		// Helper references and builtin-literal many-valued features join their target directly.
		// Item references need an extra join table, which gets its own alias from the "j" counter,
		// and only these get reference discriminators.
		if (m.isHelperRef() || FeatureKind.ITEM_BUILTIN_LITERAL.equals(m.getKind()))
		{
			j = new JoinStep(mappingService, m, (IJoinStep) pathsToAliases.get(path), nextStepPath, nextTableAlias());
		} else {
			EClass targetClass = ItemUtil.resolveReferenceTypeCompletely((EReference) m.getFeature());
			ItemTableMap tableMap = mappingService.getTableMapForEClass(targetClass);
			j = new JoinStepWithJoinTable(mappingService, m, tableMap,(IJoinStep)pathsToAliases.get(path), nextStepPath, nextTableAlias(), nextJoinTableAlias());
			
			addDiscriminators(j, m);
		}
		joins().add(j);
		pathsToAliases.put(j.path(), j);
	}

	/**
	 * @return a map from paths to joins
	 */
	private Map<String, IJoinStep> pathsToAliases()
	{ 
		return fPathsToAliases;
	}
	
	/**
	 * Sets the path aliases lookup map to <code>m</code>
	 * @param m
	 */
	private void pathsToAliases(Map<String,IJoinStep> m) {
	    fPathsToAliases = m;
	}	
	
	/**
	 * Returns the table alias for the given <code>path</code>.
	 * @param path
	 * @return the table alias for the given <code>path</code>.
	 */
	public String tableAlias(String path)
	{
	    IJoinStep aStep = joinStepFor(path);
	    // An excluded step has its columns inlined into the previous table, so that table's alias
	    // is used. The step for this path must exist and, if excluded, must have a previous step.
	    if(aStep.isIncluded())
	        return aStep.alias();
	    else
	        return aStep.previous().alias();
	}
        
	/**
	 * Returns the alias to be used for the given Common Table Expression
	 * or <b>null</b> if none can be found.
	 * @param cteTableName
	 * @return the alias to be used for the given Common Table Expression
	 * or <b>null</b> 
	 */
	public String tableAliasForCTE(String cteTableName)
	{
	    for (Iterator iter = joins().iterator(); iter.hasNext(); ) 
		{
			IJoinStep each = (IJoinStep) iter.next();			
			if (each instanceof PivotTableJoinStep && ((PivotTableJoinStep) each).cteName().equalsIgnoreCase(cteTableName)) return each.alias();
		}
	    return null;
	}
		
	/**
	 * Returns the join table or <b>null</b> if none can be found
	 * for the index <code>path</code>
	 * @param path
	 * @return the join table or <b>null</b>
	 */	
	public Table targetJoinTable(String path)
	{
		IJoinStep s = joinStepFor(path);
		if (s instanceof JoinStep) return ((JoinStep)s).targetTable();
		return null;
	}
	
	/**
	 * Appends a predicate for the Subselect equi-joining
	 * with welding columns for the subselect taken from the
	 * given <code>path</code>
	 * @param path
	 * @param b
	 */
	public void addJoinPredicateForSubselect(String path, JazzStringBuilder b)
	{
		IJoinStep s = joinStepFor(path);
		((JoinStep)s).equiJoinForSubselectOn(b);
	}
	
	/** Adds {@link DiscriminatorCollection}s for the given <code>featureMap</code> */
	private void addDiscriminators(IJoinStep s, FeatureMap featureMap) throws InternalRepositoryException
	{ 
	    // abstract reference types get no discriminators
	    if(featureMap.isAbstractReferenceType())
	        return;
	    EClass targetClass = ItemUtil.getItemEClass(
				featureMap.getEReferenceType());
		ColumnMap discrimColumn = featureMap.getReferenceDiscriminatorColumn();
		addDiscriminators(s, discrimColumn, targetClass);
	}
	
	/** Adds {@link DiscriminatorCollection}s for the given <code>discrimColumn</code> */
	private void addDiscriminators(IJoinStep s, ColumnMap discrimColumn, EClass clazz)
	throws InternalRepositoryException
	{
		if (discrimColumn == null) return;
		// The discriminator collection is always created with the fixed name "z1", whatever the
		// step.
		DiscriminatorCollection c = new DiscriminatorCollection(mappingService, discrimColumn, clazz, "z1");
		if (c.hasDiscriminator()) s.discriminators(c);
	}

    public boolean hasJoins() {
        // Only the root step means no joins, so a single-table query has size 1.
        if (joins().size() > 1)
           return true;
        return false;
    }

    public RootJoinStep rootTableExpression() {
        return (RootJoinStep)joins().get(0);
    }

    
    /**
     * @return true if this is a single table query (no joins) whose root
     * table expression has discriminators
     * @see TableJoins#hasJoins()
     */
    public boolean hasDiscriminatorInWhereClause() {
        // The root's discriminators are rendered in the WHERE clause only when no join exists to
        // carry them.
        if(!hasJoins() && rootTableExpression().discriminators() != null)
            return true;
        return false;
    }

    
    private List<IJoinStep> allLeafJoinSteps() 
    {
		List<IJoinStep> aList = new ArrayList<IJoinStep>();
		for (IJoinStep each : joins()) 
		{
			// Root steps are never candidates for dropping, even when they have no successors.
			if (each.isRoot() || !each.isLeaf()) continue;
			aList.add(each);
		}
		return aList;
	}
    
    /**
     * @return the cached {@link IJoinStep} for the given <code>path</code>
     * @param path
     */
    public IJoinStep joinStepFor(String path)
    {
        JazzStringBuilder b = new JazzStringBuilder();
        // do not prepend root name if rootname or an empty path is requested 
        if(!query().getRootName().equals(path))
            b.append(query().getRootName());
        if(path != null && !path.equals(new String()))
            b.append(query().getRootName().equals(path) ? "" : ".").append(path);
        return pathsToAliases().get(b.toString());
    }
    
	public Column getPKColumnFor(String path) throws InternalRepositoryException 
	{		
		Path p = new Path(mappingService, path, query().getRootItemType());
		if (!p.isPrimaryKey()) return null;
		IJoinStep s = joinStepFor(path);
		// For an excluded step, the first column of the join is used as the primary key, because
		// the referenced id is already held in the joining table. An included step returns null.
		if(!s.isIncluded())
			return (Column) ((JoinStep)s).columns().get(0);
		else
			return null;
	}

	public List<String> aliases()
	{
	    List<String> l = new ArrayList<String>();
	    for (Iterator<IJoinStep> it = joins().iterator(); it.hasNext(); ) 
		{
			IJoinStep each = it.next();
			l.add(each.alias());
		}
	    return l;
	}
	
    private Path newPath(String aPath) {
        return new Path(mappingService, aPath, query().getRootItemType());
    }
    
    /**
     * Adds a CTE-OuterJoin for the given <code>cteTable</code>
     * @param cteTable
     * @throws InternalRepositoryException 
     */
    public void addCTEJoin(OrderByPivotTable cteTable) throws InternalRepositoryException
    {        
    	// A path with no previous step hangs the pivot join off the root. Otherwise it attaches to
    	// the join for the parent path, which must already exist in the map.
    	Path prevPath = newPath(cteTable.path()).toPreviousStepPath();
    	final IJoinStep prev; 
    	if (prevPath == null) 
    	{
    	    prev = rootTableExpression();         
    	}
    	else
    	    prev = joinStepFor(prevPath.path());
    	// The path must end at a many-valued feature, or the cast fails.
    	MultivaluedFeatureMap f = (MultivaluedFeatureMap) newPath(cteTable.path()).getPathTerminalMap();
    	PivotTableJoinStep cteJoin = new PivotTableJoinStep(mappingService, f, cteTable, prev, nextTableAlias());
    	joins().add(cteJoin);        
    }

}
