package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.IRepositoryInitializer;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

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

   public String getJavaURI();
}
