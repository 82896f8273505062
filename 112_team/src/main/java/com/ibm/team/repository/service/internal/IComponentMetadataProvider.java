package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.IRepositoryInitializer;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

import java.util.List;

/**
 * Supplies the schema maps, initializer, EMF package and mediators for a component.
 */
public interface IComponentMetadataProvider
{
   public SchemaMap getSchemaMap() throws MappingException;

   /**
    * Custom tables get a schema map separate from getSchemaMap.
    */
   public SchemaMap getSchemaMapForCustomTables() throws MappingException;

   /**
    * Names of custom tables no longer in use.
    */
   public String[] getObsoleteCustomTableNames();

   public String getComponentVersion();

   public IRepositoryInitializer getInitializer();

   public EPackage getEPackage();

   public IMediatorService getMediatorService(EClass eClass);

   /**
    * Drops the mediator services made so far, so they are made again (e.g. after the mapping changed).
    */
   public void clearMediatorServices();

   /**
    * Adds the indexes the feature's column gets under conditions that may change after the column was mapped.
    */
   public void updateConditionalIndexes(TableMap parentMap, FeatureMap feature) throws InternalRepositoryException;

   public String getJavaURI();

   /**
    * The version tables of the component's configuration-aware types, leaving out the types named.
    */
   public List<Table> getAllVersionTables(List<String> typesToExclude) throws MappingException;

   /**
    * The table maps of the component's types that have a version table.
    */
   public List<ItemTableMap> getAllTableMapsWithVersionTables() throws MappingException;
}
