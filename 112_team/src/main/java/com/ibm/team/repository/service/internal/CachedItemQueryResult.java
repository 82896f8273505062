/*
 * Serves pages of a cached item query result as item handles. Each row holds an item id string, a
 * state id string and, optionally, a numeric type discriminator. getPage takes a slice through the
 * inherited getSubset and turns each non-null row into a handle of either the query's return type
 * or the subtype the discriminator names. It then wraps the handles in an ItemQueryPage with the
 * total count, page size, start position and token.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.common.model.ItemQueryPage;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.math.BigDecimal;

import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;

public class CachedItemQueryResult extends CachedQueryResult<Object[]>{

	private static final long serialVersionUID = 612991445016354180L;
	/**
	 * The query's return type is kept as a string and turned back into an IItemType on each
	 * getPage call.
	 */
	private String returnType;
	
	public CachedItemQueryResult(IItemQuery query, Object[][] result) {
		super(result);
		// The query must be an AstQuery, or this cast throws ClassCastException.
		IItemType type = ((AstQuery)query).getReturnType();
		this.returnType=ItemUtil.itemType2String(type);
	}
		
	protected int getMaximumPageSize() {
		// getSubset caps requests at this value, so asking for 1000 rows yields at most 512.
		return 512;
	}
	
	protected Object[][] createResultArray(int length) {
		return new Object[length][];
	}
	
	protected ItemQueryPage getPage(int startIndex, int pageSize, UUID token) throws TeamRepositoryException {
		IItemType type=ItemUtil.string2ItemType(returnType);
		// The slice may be shorter than pageSize: with 550 rows, startIndex 500 and pageSize 100,
		// it holds min(100, 50) = 50 rows.
		Object[][] pageResults=getSubset(startIndex, pageSize);
		IItemHandle[] handles=fetchHandles(pageResults,type);
    	
    	ItemQueryPage page = RepositoryFactory.eINSTANCE.createItemQueryPage();
    	page.setResultSize(fullResult.length);
    	// The size counts null rows too, but only non-null rows add a handle below, so the handle
    	// list can be shorter than the reported size.
    	page.setSize(pageResults.length);
    	page.setStartPosition(startIndex);
    	page.setToken(token);
    	for (int i = 0; i < pageResults.length; i++) {
    		if (pageResults[i] != null) page.getItemHandles().add(handles[i]);
    	}
    	
    	return page;
	}
	
	private IItemHandle[] fetchHandles(Object[][] subset,IItemType returnType) throws TeamRepositoryException {
		
		IItemHandle[] handles=new IItemHandle[subset.length];
		for (int i=0; i<handles.length; i++){
			if (subset[i] != null) handles[i]=createHandle(subset[i], returnType);
		}
		return handles;
	}
	
	private IItemHandle createHandle(Object[] dataRow,IItemType returnType) throws TeamRepositoryException{
		Integer discriminator=getDiscriminator(dataRow);
		
		IItemType instanceType=returnType;
		UUID itemId=UUID.valueOf((String)dataRow[0]);
		// A null item id is only logged, and the handle is still built with it.
		if (itemId==null)
			LogFactory.getLog(getClass()).warn("Returned itemId is null");
		UUID stateId=UUID.valueOf((String)dataRow[1]);
		
		if (discriminator!=null){
			instanceType=ItemTypesToDBIDs.INSTANCE.getType(discriminator);
			
			// isSuperTypeOf also holds when both EClasses are the same, so a row whose type
			// exactly matches the return type passes.
			if (!isSubclass(instanceType, returnType)){
				String pattern="{0} is not an instance of return type: {1}";
				String message=NLS.bind(pattern, instanceType.getName(),returnType.getName());
				throw new TeamRepositoryException(message);
			}
		}
		return instanceType.createItemHandle(itemId, stateId);
	}
	
	private Integer getDiscriminator(Object[] row){
		boolean hasDiscriminator=row.length>2; //result field discriminator
		if (!hasDiscriminator)
			return null;
		if (row[2]==null)
			return null;
		// A BigDecimal is narrowed with intValue; any other non-null value must be an Integer, or
		// the cast throws ClassCastException.
		int result = row[2] instanceof BigDecimal
		? ((BigDecimal)row[2]).intValue()
		: (Integer)row[2];
		return result;
	}
	
	private boolean isSubclass(IItemType instanceType, IItemType returnType){
		EClass supertype=ItemUtil.getTypeEClass((Type) returnType);
		EClass subtype=ItemUtil.getTypeEClass((Type) instanceType);
		return supertype.isSuperTypeOf(subtype);
	}
	
	@Override
	public long getObjectSize(ObjectSizer objectSizer) {
		// Adds the return type string to the base size, which counts a fixed 16 plus the full
		// result array.
		long thisSize = objectSizer.getSize(returnType, 4);
		
		return super.getObjectSize(objectSizer) + thisSize;
	}
}
