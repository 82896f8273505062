/*
 * Declares lookups that reach per-component metadata by component id, EClass or package id:
 * initializers, mediator services, the IComponentMetadataProvider itself, built schemas and
 * custom-table schemas, obsolete custom table names, and a generation context for a version. It
 * also exposes objects that take no key: the generic document mediator service, the database
 * provider and the mediator dependencies.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.GenericDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.verticalRegistry.IRepositoryInitializer;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import org.eclipse.emf.ecore.EClass;

public interface IComponentMetadataProviderManagerService
{
   public IRepositoryInitializer getInitializer(String componentId);
   
   public IMediatorService getMediatorService(EClass eClass);
   
   public IComponentMetadataProvider getProviderFor(EClass eClass);
   
   /**
    * Returns a Schema, whereas IComponentMetadataProvider.getSchemaMap returns a SchemaMap; both
    * throw MappingException.
    */
   public Schema getSchema(String packageId) throws MappingException;
   
   public Schema getSchemaForCustomTables(String packageId) throws MappingException;
   
   public String[] getObsoleteCustomTableNames(String packageId);
   
   public GenericDocumentMediatorService getGenericMediatorService() throws InternalRepositoryException;
   
   /**
    * Keyed by both a version string and a package id.
    */
   public GenerationContext getGenerationContext(String version, String packageId);
   
   public IComponentMetadataProvider getProviderForPackage(String packageId);
   
   public IDbProvider getDbProvider();

   public MediatorDependencies getMediatorDependencies() throws InternalRepositoryException;

   /**
    * Creates the conditional indexes (such as those of hashed URL columns) the feature needs in
    * the table.
    */
   public void updateConditionalIndexes(com.ibm.team.repository.service.internal.rdbmap.TableMap parentMap,
         com.ibm.team.repository.service.internal.rdbmap.FeatureMap feature, String packageNsUri) throws InternalRepositoryException;
}
