/*
 * Binds timestamp attribute values to a prepared statement parameter through the current
 * database's provider. A null value for the item's modified attribute is replaced by the current
 * time, so that column is never bound to NULL. Nulls of every other timestamp attribute go to the
 * inherited null handling.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

class SaveTimestamp extends SaveAttribute 
{
    public SaveTimestamp( FeatureMap featureMap, int parameterIndex )
    {
    	super( featureMap, parameterIndex );
    }

    @Override
    protected void setParameter(PreparedStatement ps, Object rawValue) 
    	throws SQLException
    {
    	Timestamp value = (Timestamp)rawValue;
	    IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
	    dbProvider.setTimestampArg( ps, getParameterIndex(), value );
    }

	@Override
	protected void setNull(PreparedStatement ps)
		throws InternalRepositoryException, SQLException
	{
		// Identity comparison works because the EMF package exposes one EAttribute instance per
		// feature; the substituted time is taken from the server clock when the parameter is
		// bound.
		if( getEAttribute() == RepositoryPackage.eINSTANCE.getItem_Modified() )
		{
		    // make sure modifiedDate doesn't get set to NULL
			Timestamp now = new Timestamp( System.currentTimeMillis() );
		    IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
		    dbProvider.setTimestampArg( ps, getParameterIndex(), now );
		} else {
			super.setNull( ps );
		}
	}
}
