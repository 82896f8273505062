/*
 * Gives query services their shared steps: check and convert query parameters, optionally warn
 * when a query touches item types that have deferred writes, then pass the query to a data
 * mediator that returns rows. It also builds the context id arrays used for reads, and decides
 * redaction for data queries. It checks query-AST rules, such as gap-free input argument numbers
 * and a single root item type, by walking the AST with an iterator that follows only query-AST
 * objects. performQuery checks parameters before it logs or queries, so an ItemType argument has
 * already been replaced by its database id when the mediator sees it.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.internal.queryast.AggregateFunction;
import com.ibm.team.repository.common.internal.queryast.AggregateFunctionType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.NumericScalarFunction;
import com.ibm.team.repository.common.internal.queryast.PseudoVariable;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.queryast.SelectionElement;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.property.IRepositoryServicePropertyConstants;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.ItemsModifiedByTxnAndQueried;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.AbstractTreeIterator;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public abstract class AbstractQueryService extends AbstractService {

    /**
     * Static, so all instances share it; logQuery writes to it only when its debug level is
     * enabled.
     */
    protected static Logger ejbQlLogger = Logger.getLogger("ejbQlLogger");

    /**
     * Current time in milliseconds since epoch 
     */
    protected long now() {
        // Wall-clock time, so it can jump if the system clock is changed.
        return System.currentTimeMillis();
    }

    /**
     * Perform support services for query execution and then execute query with a mediator.
     * 
     * @param query
     * @return the Object[][] resulting from query execution
     */
    protected Object[][] performQuery(IQuery query, Object[] parameters, UUID[] contextIds, 
                    Boolean overrideReadAccessControl, IRepositoryDataMediator txMediator) throws TeamRepositoryException {

        // The returned array is the same one that was passed in, with ItemType entries replaced by
        // Integer database ids; a wrong count or type throws here, before any logging or database
        // work.
        parameters = validateParameterTypes(((AstQuery)query).getParameterTypes(), parameters);

        // Looks at the transaction's pending changes as they stand before the query runs, and only
        // when the config flag is set.
        logQueryWithDeferredWrites(query, txMediator);

        IComponentMetadataProviderManagerService cmpms = getComponentMetadataProviderManagerService();
        IMappingService mappingService = getMappingService();
        AstQuery astQuery = (AstQuery)query;
        
        // Perform query and materialize into Object[][] 
        List<Object[]> result = null ;
        result = txMediator.queryData(cmpms, mappingService, astQuery, parameters, overrideReadAccessControl, contextIds);
        // Each list element is one row; the target array has exactly the list's size, so toArray
        // fills it instead of allocating another.
        return result.toArray( new Object[result.size()][]);
    }
    
    /**
     * Convenience wrapper for getService()
     * @return the IComponentMetadataProviderManagerService
     */
    protected IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    /**
     * Convenience wrapper for getService()
     * @return the IMappingService
     */
    protected IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    /**
     * Returns all user contexts followed by the public contexts, leaving out IContext.PUBLIC
     * itself; an id present in both lists is kept twice.
     */
    protected UUID[] getUserAndPublicContexts() throws TeamRepositoryException {
        IReadOnlyContextManagerService service= getService(IReadOnlyContextManagerService.class);
        UUID[] userContexts= service.getUserContexts();
        UUID[] publicContexts= service.getPublicContexts();
        // The capacity is only a sizing hint that allows for the dropped PUBLIC entry; the list
        // grows if more entries arrive.
        List<UUID> userAndPublicContexts= new ArrayList<UUID>(userContexts.length + publicContexts.length - 1);
        for (UUID userContext : userContexts) {
            userAndPublicContexts.add(userContext);
        }
        for (UUID publicContext : publicContexts) {
            if (!publicContext.equals(IContext.PUBLIC)) {
                userAndPublicContexts.add(publicContext);
            }
        }
        return userAndPublicContexts.toArray(new UUID[userAndPublicContexts.size()]);
    }
    
    /**
     * Tree walk over a query AST whose children are an object's cross-referenced objects followed
     * by its contained objects, keeping only objects whose class is in the query-AST package, so
     * item types and other model objects, and everything below them, are never visited.
     */
    private static class QueryASTIterator extends AbstractTreeIterator<EObject> {

		private static final long serialVersionUID = -6732673551630887532L;

		public QueryASTIterator(EObject root){
        	// The single-argument AbstractTreeIterator constructor includes the root, so the walk
        	// returns the query object itself first.
        	super(root);
        }       	

		protected Iterator<? extends EObject> getChildren(Object object) {
			if (object instanceof EObject) {
        		List<EObject> results = new ArrayList<EObject>();
        		EObject eObject = (EObject)object;
        		List<EObject> allCrossReferences = eObject.eCrossReferences();
        		addAllASTReferences(results, allCrossReferences);
        		List<EObject> allContainedReferences = eObject.eContents();
        		// An object that is both cross-referenced and contained shows up in both lists and
        		// is visited once for each.
        		addAllASTReferences(results, allContainedReferences);        		 
        		return results.iterator();
        	}
        	
        	// Empty iterator
        	List<EObject> emptyList = Collections.emptyList();
			return emptyList.iterator();
	        		
		}

		private void addAllASTReferences(List<EObject> results, List<EObject> allCrossReferences) {
			for (EObject crossReference : allCrossReferences) {
				// Identity test against the package singleton.
				if(crossReference.eClass().getEPackage() == QueryastPackage.eINSTANCE){
					results.add(crossReference);
				}
			}
		}
    }
    
    /**
     * Checks each declared type code against the argument at the same index. Null arguments pass
     * any type, and IItemHandle and ItemType arguments pass regardless of the declared code.
     * Example: codes {2,0} with {"a", 5} passes; {"a"} fails as too few; {"a", 5, 6} finishes the
     * loop at count 2 and then fails the count check.
     */
    protected Object[] validateParameterTypes(int [] parameterTypes, Object [] parameters) throws TeamRepositoryException {
        if (parameters == null) {
            throw new TeamRepositoryException("Null parameters array submitted to query.");
        }
        
        if (parameterTypes == null) {
            throw new TeamRepositoryException("Null parameter types provided to query."); 
        }

        int count = 0;
        Class parameterClass;
        String typeName;
        String message; 
        for (count = 0; count < parameterTypes.length; count++) {
            // Unmapped codes yield null, which no class name equals, so any non-null argument of
            // another kind fails with "null was expected".
            typeName = getTypeName (parameterTypes[count]);

        	if (count < parameters.length) {
        	    if(parameters[count]!=null) { 
        	        parameterClass = parameters[count].getClass();
        	        // Handles and item types are let through before the class-name test.
        	        if (!((parameters[count] instanceof IItemHandle) || 
        	                (parameters[count] instanceof ItemType) || isInstanceOf(parameterClass, typeName)) ) {
        	            message = NLS.bind
        	                ("Incorrectly typed parameter submitted to query; Parameter {0} was {1} but {2} was expected",
        	                        Integer.valueOf(count), new Object [] {parameterClass, typeName});
        	            throw new TeamRepositoryException (message);
        	        } else if (parameters[count] instanceof ItemType) {
        	            ItemType aType = (ItemType) parameters[count];
                        // An abstract type is rejected before any id lookup, so only concrete
                        // types are mapped to database ids.
                        if (aType.isAbstract()) {
                            throw new InternalRepositoryException(
                                    com.ibm.team.repository.common.util.NLS.bind("The IItemType parameter ''{0}'' cannot be used " + //$NLS-InternalRepositoryException-0$
                                            "as the argument to an _isTypeOf predicate because " +
                                            "''{0}'' is an abstract type", aType.getName()));
                        }
        	            int i = ItemTypesToDBIDs.INSTANCE.getDBID(aType);
        	            // Writes into the caller's array, so the caller's parameters change too.
        	            parameters[count] = new Integer(i);
        	        }
        	    }
        	} else {
        		throw new TeamRepositoryException ("Insufficient number of parameters provided to query."); 
        	}
        }

        // After the loop count equals parameterTypes.length, so this rejects extra arguments.
        if (count != parameters.length) {
            message = NLS.bind
                ("There were {0} query parameters, but {1} arguments were passed into the query.",
                    Integer.valueOf(count), new Object [] {Integer.valueOf(parameters.length)});
            throw new TeamRepositoryException (message); 
        }

        return parameters;
    } 
    
    /**
     * Matches by fully qualified name, walking the superclass chain and every interface
     * recursively, including superinterfaces. Example: an Integer matches "java.lang.Integer" on
     * the first step and "java.lang.Number" through its superclass.
     */
    private boolean isInstanceOf(Class clazz, String expectedTypeName) {
        String className = clazz.getName();
        if (className.equals(expectedTypeName))
            return true;

        Class superClass = clazz.getSuperclass();
        if (superClass != null)
            if (isInstanceOf (superClass, expectedTypeName))
                return true;

        Class[] interfaces = clazz.getInterfaces();
        for (int i=0; i < interfaces.length; i++) {
            if (isInstanceOf (interfaces[i], expectedTypeName))
                return true;
        }

        return false;
    }	
    
    /**
     * Turns a parameter type code into the class name that arguments are checked against;
     * getQueryDataType(ElementType) produces codes from the same set.
     */
    private String getTypeName (int typeCode) {
        switch (typeCode) {
            case 2:
                return String.class.getName();
            case 1:
                return Boolean.class.getName();
            case 0:
                return Integer.class.getName();
            case 6:
                return Long.class.getName();
            case 3:
                return Timestamp.class.getName();
            case 5:
                return BigDecimal.class.getName();
            case 4:
                return UUID.class.getName();
            case 7:
                return IItemType.class.getName(); 
		}
        return null;
	}

    protected void logQueryWithDeferredWrites(IQuery query, IRepositoryDataMediator txMediator) {
        // The property may be absent; Boolean.TRUE.equals treats null the same as false.
        Boolean 
        logQueryWithDeferredWrites = 
          getBooleanConfigProperty("logQueryWithDeferredWrites");
        
        if (Boolean.TRUE.equals(logQueryWithDeferredWrites)) {
         
            ItemsModifiedByTxnAndQueried 
            pendingChangesVisitor = new ItemsModifiedByTxnAndQueried(query, null, null);
            // The mediator hands its pending saves and deletes to the visitor; a warning is logged
            // only if the visitor then reports at least one saved or deleted item.
            txMediator.visitPendingChanges(pendingChangesVisitor);
            
            if ((pendingChangesVisitor.getItemsSaved().size() > 0) ||
                (pendingChangesVisitor.getItemsDeleted().size() > 0)) {
                
                StringBuilder      
                buf = new StringBuilder(512);
                buf.append("Query applies to Item Type(s) that have pending (deferred) changes");
                buf.append("\n    query=\n");
                // AST queries are printed through toJavaString, one line per source line with an
                // eight-space indent and blank lines dropped; other queries use toString.
                if(query instanceof AstQuery) {
                    AstQuery ast = (AstQuery) query;
                    String s = ast.toJavaString();
                    append(buf,s.trim(),"        ");
                } else {
                    buf.append(query.toString()) ;
                }
                buf.append("\n    number of saved Items=");
                buf.append(pendingChangesVisitor.getItemsSaved().size());
                buf.append("\n    number of deleted Items=");
                buf.append(pendingChangesVisitor.getItemsDeleted().size());
                
                String msg;
                msg = buf.toString();
                getLog().warn(msg);
            }
        }
    }
    
    /**
     * Splits on LF or CRLF and appends each non-blank line after a newline and the lead. Example:
     * "a\r\n\r\nb" with lead "  " appends "\n  a\n  b".
     */
    private static void append(StringBuilder buf, String lines, String lead) {
        String array[] = lines.split("\\r?\\n");
        for(String s:array) {
            if(s==null||s.trim().length()==0) continue;
            buf.append('\n');
            buf.append(lead);
            buf.append(s);
        }
    }

    protected String getQualifiedItemTypeName(IItemType itemType) {
        // Namespace URI, '#', then name, e.g. URI "x" and name "Y" give "x#Y"; String.valueOf
        // turns a null URI into "null".
        return new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append('#').append(itemType.getName()).toString();
    }
    
    protected IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    protected IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    /**
     * The transaction service checked before the read-uncommitted queries run.
     */
    protected IInternalPrimitiveTransactionService getPrimitiveTransactionService() {
        // Delegates to getInternalPrimitiveTransactionService; subclasses can override it to
        // return a different service.
        return getInternalPrimitiveTransactionService();
    }

    /**
     * Decides the redaction rule of a data query that uses the query service's rules: when redaction
     * is not active on this server (property {@link IRepositoryServicePropertyConstants#REDACTION_ACTIVE}
     * is not "true"), nothing is redacted.
     */
    protected void evaluateRedaction(IDataQuery query) {
        // Only a query that asks for the query service's rules is touched; any other rule is kept
        // as given.
        if (query.getRedactionRule() != IDataQuery.RedactionRule.USE_QUERY_SERVICE_RULES) {
            return;
        }
        String active = RepositoryServiceProperties.INSTANCE.getProperty(IRepositoryServicePropertyConstants.REDACTION_ACTIVE);
        // Case-sensitive match on "true": a missing value or "TRUE" counts as inactive and sets
        // NO_REDACT, while "true" leaves USE_QUERY_SERVICE_RULES in place.
        if (!Boolean.TRUE.toString().equals(active)) {
            query.setRedactionRule(IDataQuery.RedactionRule.NO_REDACT);
        }
    }
    
    /**
     * Translates item handles and enumerator values in the parameters to primitive values.
     * 
     * @param parms
     * @return the converted parameters
     */
    protected Object [] convertParms (Object [] parms) {
        // Builds a new array and leaves the input unchanged. Handles become their item UUIDs,
        // enumerators become Integer values, and everything else, null included, is copied as is.
        Object [] converted = new Object [parms.length];

        for (int i=0; i < parms.length; i++) {
            if (parms[i] instanceof IItemHandle) {
                converted[i] = ((IItemHandle)parms[i]).getItemId();
            } else if (parms[i] instanceof Enumerator) {
                converted[i] = new Integer (((Enumerator)parms[i]).getValue());
            } else {
                converted[i] = parms[i];
            }
        }

        return converted;
    }

    /**
     * One display name per selection element, in select-list order.
     */
    protected List getNamesFrom(AstQuery aQuery) {
        Iterator it = aQuery.getSelectList().iterator();
        List aList = new ArrayList<Object>();
        SelectionElement each = null;
        while (it.hasNext()) {
            each = (SelectionElement)it.next();
            aList.add(each.toSelectionNameString());
        }
        return aList;
    }
    
    /**
     * Validate the query input arguments. 
     * - Need to ensure for all the input arguments created in the query, they are used in the query. Otherwise, they are
     * considered as gap(s) in the input arguments which is not allowed.
     */
    protected void computeAndValidateInputArgs(AstQuery astQuery) {
        boolean isInputArgPresent = false;
        // Starts at the query object and reaches every query-AST node in the tree.
        TreeIterator<EObject> iterator = new QueryASTIterator((EObject) astQuery);
        while (iterator.hasNext()) {
            EObject object = iterator.next();
            if (object instanceof InputArg) {
                InputArg inputArg = (InputArg)object;
                // The first InputArg seen for a number is kept and later ones with the same number
                // are ignored.
                InputArg args = findInputArg(astQuery, inputArg.getNum());
                if(args == null){
                    // A number already in the list is skipped, so calling this method again on the
                    // same query adds no duplicates.
                    astQuery.getInputArgs().add(inputArg);
                }
                isInputArgPresent = true;
            }
        }
        // Numbers must run 1..n with no gaps: with arguments numbered 1 and 3 the list has size 2,
        // number 2 is missing, and the query is rejected. A query with no input arguments skips the
        // check.
        if(isInputArgPresent){
            int inputArgSize = astQuery.getInputArgs().size();
            // Only numbers 1 to size are looked up, so arguments numbered 0 and 1 also fail: the
            // size is 2 and number 2 is absent.
            for(int i=0; i < inputArgSize; i++){
                if(findInputArg(astQuery, i+1) == null){
                    throw new IllegalArgumentException("There are gaps in query input arguments. All the input arguments created are not used in the query.");
                }
            }
        }
    }
    
    /**
     * @return the query's input argument with the number, or null
     */
    private static InputArg findInputArg(AstQuery astQuery, int num) {
        // Linear scan in list order; the first match wins.
        for (Object each : astQuery.getInputArgs()) {
            if (each instanceof InputArg && ((InputArg) each).getNum() == num) {
                return (InputArg) each;
            }
        }
        return null;
    }

    /**
     * Validate that all elements of the query are in the same item type root 
     * @param astQuery
     */
    protected void validateQueryElementsOfSameRoot(AstQuery astQuery) {
        TreeIterator<EObject> iterator = new QueryASTIterator((EObject) astQuery);
        while (iterator.hasNext()) {
            EObject object = iterator.next();
            if (object instanceof FeaturePath) {
                FeaturePath field = (FeaturePath) object;
                IItemType fieldRootItemType = field.getPathRootItemType();
                // The target path itself is exempt; every other feature path must have a root item
                // type equal to the query's root item type.
                if (astQuery.getTargetPath() != field
                        && !fieldRootItemType.equals(astQuery
                                .getRootItemType())) {
                    String msgPattern = "Query elements must belong to the same root item type - Query Root Item Type : ''{0}'', Field root item type : ''{1}''.";
                    String message = NLS.bind(msgPattern, 
                                getQualifiedItemTypeName(astQuery.getReturnItemType()), 
                            new Object[]{getQualifiedItemTypeName(fieldRootItemType)});
                    throw new IllegalArgumentException(message);
                }
            } else if (object instanceof Exists) {
                // do not check anything within the exists function
                iterator.prune();
            }
        }
    }

    /**
     * Picks a type code by element kind; any element that matches none of the four tests is cast
     * to AggregateFunction, and a ClassCastException results if it is not one.
     */
    private int getQueryDataType(SelectionElement selectionElement) {
        if (selectionElement instanceof Literal)
            return getQueryDataType(((Literal) selectionElement).getKind());
        if (selectionElement instanceof FeaturePath)
            return getQueryDataType(((FeaturePath) selectionElement).getKind());
        if (selectionElement instanceof ScalarFunction)
            return getQueryDataType((ScalarFunction) selectionElement);
        if (selectionElement instanceof PseudoVariable)
            return getQueryDataType((PseudoVariable) selectionElement);

        return getQueryDataType((AggregateFunction) selectionElement);
    }
    
    // Maps element kinds to the parameter type codes understood by getTypeName
    private int getQueryDataType(ElementType elementType) {
        switch (elementType.getValue()) {
        case 0/*ElementTypeEnum.STRING_VALUE*/:
            return 2;
        case 1/*ElementTypeEnum.DATE_TIME_VALUE*/:
            return 3;
        case 2/*ElementTypeEnum.INT_VALUE*/:
            return 0;
        case 3/*ElementTypeEnum.ENUMERATED_VALUE*/:
            // Enumerated values share the integer code, which matches convertParms turning
            // enumerators into Integer values.
            return 0;
        case 4/*ElementTypeEnum.UUID_VALUE*/:
            return 4;
        case 5/*ElementTypeEnum.LONG_VALUE*/:
            return 6;
        case 6/*ElementTypeEnum.DECIMAL_VALUE*/:
            return 5;
        case 7/*ElementTypeEnum.BOOLEAN_VALUE*/:
            return 1;
        }
        // Any unlisted kind falls back to the string code.
        return 2;
    }

    private int getQueryDataType(ScalarFunction scalarFunction) {
        // Numeric scalar functions give the integer code and all other scalar functions give the
        // string code.
        if (scalarFunction instanceof NumericScalarFunction)
            return 0;

        return 2;
    }

    private int getQueryDataType(PseudoVariable aVariable) {
        // Every pseudo variable gives the integer code.
        return 0;
    }

    private int getQueryDataType(AggregateFunction aggregateFunction) {
        // COUNT always gives the integer code; other aggregates take the code of their field.
        if (aggregateFunction.getFunction().equals(AggregateFunctionType.COUNT_LITERAL))
            return 0;

        return getQueryDataType(aggregateFunction.getField());
    }

    /**
     * Log the query if the ejbQlLogger is in Debug mode.
     * 
     * @param query
     *            the textual query
     * @param parameters
     *            the query parameters
     */
    protected void logQuery(AstQuery query, Object [] parameters) {
        // The check skips building the parameter text when debug is off. Example: parameters {"x",
        // 3} log "parm 1: x, parm 2: 3".
        if (ejbQlLogger.isDebugEnabled()) {
            ejbQlLogger.debug(query.getQueryString());
            if (parameters.length > 0) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < parameters.length; i++) {
                    String pattern = "parm {0}: {1}";
                    buf.append(NLS.bind(pattern, Integer.valueOf(i + 1), new Object[] { parameters[i] }));
                    if (i < parameters.length - 1) {
                        buf.append(", "); //$NON-NLS-1$
                    }
                }
                ejbQlLogger.debug(buf);
            }
        }
    }


    /**
     * Constructs an array of context Ids comprised of:
     *    - public context id 
     *    - contributor identities of the current service context
     *    - specified contexts
     */
    protected UUID [] constructContextIdArray (UUID [] contextIds) {
        // Result layout is PUBLIC, then the current context's contributor identities, then the
        // given ids, with no duplicate removal. Example: 2 identities and 1 id give length 4,
        // where index 0 is PUBLIC, 1 and 2 are the identities and 3 is the id.
        UUID [] identities = TeamServiceContext.getCurrent().getContributorIdentities();     
        UUID [] newContextIds = new UUID [contextIds.length + identities.length + 1];
        newContextIds[0] = IContext.PUBLIC; 
        System.arraycopy(identities,0,newContextIds,1,identities.length);
        // The destination offset is length minus contextIds.length, which places the given ids at
        // the end right after the identities.
        System.arraycopy(contextIds,0,newContextIds,newContextIds.length-contextIds.length,contextIds.length);

        return newContextIds;
    }
}
