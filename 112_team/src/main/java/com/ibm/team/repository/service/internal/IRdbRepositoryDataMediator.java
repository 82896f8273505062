/*
 * Extends the repository data mediator with a settable and readable java.sql.Connection for the
 * transaction, plus its query rewriter, database provider and mediator dependencies.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;

public interface IRdbRepositoryDataMediator extends IRepositoryDataMediator
{
   public void setTxConnection(Connection txConnection);

   public Connection getTxConnection();

   /**
    * Like getProvider and getDependencies, may throw InternalRepositoryException.
    */
   public RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException;

   public IDbProvider getProvider() throws InternalRepositoryException;
   
   public MediatorDependencies getDependencies() throws InternalRepositoryException;
}
