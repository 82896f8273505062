/*
 * Creates objects and data values for the application migration model. init reuses the factory
 * registered under the package's namespace or else builds a new one; create dispatches on
 * classifier ID to build status items, handles and DTOs; createFromString and convertToString
 * accept only the MigrationState data type and reject every other with IllegalArgumentException.
 */
package com.ibm.team.repository.migration.internal.applicationmigration.impl;

import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationFactory;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationPackage;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class ApplicationmigrationFactoryImpl extends EFactoryImpl implements ApplicationmigrationFactory
{
  /**
	 * Creates the default factory implementation.
	 */
  public static ApplicationmigrationFactory init()
  {
    // A failed registry lookup is logged, not thrown, and the code falls through to a new factory
    // instance.
    try
    {
      ApplicationmigrationFactory theApplicationmigrationFactory = (ApplicationmigrationFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.applicationmigration"); 
      // A null registry entry also falls through to a new factory.
      if (theApplicationmigrationFactory != null)
      {
        return theApplicationmigrationFactory;
      }
    }
    catch (Exception exception)
    {
      EcorePlugin.INSTANCE.log(exception);
    }
    return new ApplicationmigrationFactoryImpl();
  }

  /**
	 * Creates an instance of the factory.
	 */
  public ApplicationmigrationFactoryImpl()
  {
    super();
  }

  public EObject create(EClass eClass)
  {
    // Only classifier IDs 0, 1 and 4 are built here; any other ID, including 2 and 3, throws
    // IllegalArgumentException naming the class.
    switch (eClass.getClassifierID())
    {
      case 0: return (EObject)createApplicationMigrationStatus();
      case 1: return (EObject)createApplicationMigrationStatusHandle();
      case 4: return (EObject)createMigrationStatusDTO();
      default:
        throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
    }
  }

  public Object createFromString(EDataType eDataType, String initialValue)
  {
    switch (eDataType.getClassifierID())
    {
      // Only data type classifier 5 is parsed; others throw.
      case 5:
        return createMigrationStateFromString(eDataType, initialValue);
      default:
        throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
    }
  }

  public String convertToString(EDataType eDataType, Object instanceValue)
  {
    switch (eDataType.getClassifierID())
    {
      // Only data type classifier 5 is converted; others throw.
      case 5:
        return convertMigrationStateToString(eDataType, instanceValue);
      default:
        throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
    }
  }

  public ApplicationMigrationStatus createApplicationMigrationStatus()
  {
    // Same package as the protected ApplicationMigrationStatusImpl constructor, so the factory may
    // call it.
    ApplicationMigrationStatusImpl applicationMigrationStatus = new ApplicationMigrationStatusImpl();
    return applicationMigrationStatus;
  }

  public ApplicationMigrationStatusHandle createApplicationMigrationStatusHandle()
  {
    ApplicationMigrationStatusHandleImpl applicationMigrationStatusHandle = new ApplicationMigrationStatusHandleImpl();
    return applicationMigrationStatusHandle;
  }

  public MigrationStatusDTO createMigrationStatusDTO()
  {
    MigrationStatusDTOImpl migrationStatusDTO = new MigrationStatusDTOImpl();
    return migrationStatusDTO;
  }

  public MigrationState createMigrationStateFromString(EDataType eDataType, String initialValue)
  {
    // A null from MigrationState.get for an unrecognised string is turned into
    // IllegalArgumentException naming the value and the data type.
    MigrationState result = MigrationState.get(initialValue);
    if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
    return result;
  }

  public String convertMigrationStateToString(EDataType eDataType, Object instanceValue)
  {
    // Null passes through as null; otherwise the enumerator's toString is returned.
    return instanceValue == null ? null : instanceValue.toString();
  }

  public ApplicationmigrationPackage getApplicationmigrationPackage()
  {
    // Casts whatever package the base factory holds, so it fails if a different package type was
    // set.
    return (ApplicationmigrationPackage)getEPackage();
  }

  public static ApplicationmigrationPackage getPackage()
  {
    // Static access to the package singleton, usable without a factory instance.
    return ApplicationmigrationPackage.eINSTANCE;
  }

} //ApplicationmigrationFactoryImpl
