/*
 * Describes the Ecore package for the global configuration model and exposes its metadata in two
 * forms: integer IDs for each classifier and feature, and EClass, EAttribute and EReference
 * objects reached through the singleton eINSTANCE or the Literals constants. Classifier IDs run
 * from 0 to 7, giving item, handle, handle facade and facade for each of the two item kinds. Each
 * item kind numbers its shared base features 0 to 16, so its own features begin at 17.
 * Implementations such as GlobalConfigurationImpl switch on these same numbers, so reordering them
 * here means changing those switches too.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl.GlobalConfigurationModelPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface GlobalConfigurationModelPackage extends EPackage {
   String eNAME = "GlobalConfigurationModel";
   String eNS_URI = "com.ibm.team.globalconfiguration";
   String eNS_PREFIX = "GlobalConfigurationModel";
   /**
    * Built when the interface is first initialized, by calling the implementation's init. Every
    * constant in Literals is read from this instance, so this instance must exist before any of
    * them.
    */
   GlobalConfigurationModelPackage eINSTANCE = GlobalConfigurationModelPackageImpl.init();
   /**
    * Classifier ID of the global configuration item class. The constants that follow, up to
    * GLOBAL_CONFIGURATION_FEATURE_COUNT, are its feature IDs.
    */
   int GLOBAL_CONFIGURATION = 0;
   /**
    * IDs 0 to 16 are the base features, with the same names and order as in URI_PAIR.
    */
   int GLOBAL_CONFIGURATION__STATE_ID = 0;
   int GLOBAL_CONFIGURATION__ITEM_ID = 1;
   int GLOBAL_CONFIGURATION__ORIGIN = 2;
   int GLOBAL_CONFIGURATION__IMMUTABLE = 3;
   int GLOBAL_CONFIGURATION__CONTEXT_ID = 4;
   int GLOBAL_CONFIGURATION__MODIFIED = 5;
   int GLOBAL_CONFIGURATION__MODIFIED_BY = 6;
   int GLOBAL_CONFIGURATION__WORKING_COPY = 7;
   int GLOBAL_CONFIGURATION__STRING_EXTENSIONS = 8;
   int GLOBAL_CONFIGURATION__INT_EXTENSIONS = 9;
   int GLOBAL_CONFIGURATION__BOOLEAN_EXTENSIONS = 10;
   int GLOBAL_CONFIGURATION__TIMESTAMP_EXTENSIONS = 11;
   int GLOBAL_CONFIGURATION__LONG_EXTENSIONS = 12;
   int GLOBAL_CONFIGURATION__LARGE_STRING_EXTENSIONS = 13;
   int GLOBAL_CONFIGURATION__MEDIUM_STRING_EXTENSIONS = 14;
   int GLOBAL_CONFIGURATION__BIG_DECIMAL_EXTENSIONS = 15;
   int GLOBAL_CONFIGURATION__PREDECESSOR = 16;
   /**
    * Features added by this class are etag 17, configuration URI 18, children 19, mutable 20 and
    * component URI 21. The feature count of 22 is one past the last ID.
    */
   int GLOBAL_CONFIGURATION__ETAG = 17;
   int GLOBAL_CONFIGURATION__CONFIGURATION_URI = 18;
   int GLOBAL_CONFIGURATION__CHILDREN = 19;
   int GLOBAL_CONFIGURATION__MUTABLE = 20;
   int GLOBAL_CONFIGURATION__COMPONENT_URI = 21;
   int GLOBAL_CONFIGURATION_FEATURE_COUNT = 22;
   /**
    * Handle classes carry only the first four base features, IDs 0 to 3, and the facade classes
    * add none, which gives feature counts of 4 and 0.
    */
   int GLOBAL_CONFIGURATION_HANDLE = 1;
   int GLOBAL_CONFIGURATION_HANDLE__STATE_ID = 0;
   int GLOBAL_CONFIGURATION_HANDLE__ITEM_ID = 1;
   int GLOBAL_CONFIGURATION_HANDLE__ORIGIN = 2;
   int GLOBAL_CONFIGURATION_HANDLE__IMMUTABLE = 3;
   int GLOBAL_CONFIGURATION_HANDLE_FEATURE_COUNT = 4;
   int GLOBAL_CONFIGURATION_HANDLE_FACADE = 2;
   int GLOBAL_CONFIGURATION_HANDLE_FACADE_FEATURE_COUNT = 0;
   int GLOBAL_CONFIGURATION_FACADE = 3;
   int GLOBAL_CONFIGURATION_FACADE_FEATURE_COUNT = 0;
   int URI_PAIR = 4;
   int URI_PAIR__STATE_ID = 0;
   int URI_PAIR__ITEM_ID = 1;
   int URI_PAIR__ORIGIN = 2;
   int URI_PAIR__IMMUTABLE = 3;
   int URI_PAIR__CONTEXT_ID = 4;
   int URI_PAIR__MODIFIED = 5;
   int URI_PAIR__MODIFIED_BY = 6;
   int URI_PAIR__WORKING_COPY = 7;
   int URI_PAIR__STRING_EXTENSIONS = 8;
   int URI_PAIR__INT_EXTENSIONS = 9;
   int URI_PAIR__BOOLEAN_EXTENSIONS = 10;
   int URI_PAIR__TIMESTAMP_EXTENSIONS = 11;
   int URI_PAIR__LONG_EXTENSIONS = 12;
   int URI_PAIR__LARGE_STRING_EXTENSIONS = 13;
   int URI_PAIR__MEDIUM_STRING_EXTENSIONS = 14;
   int URI_PAIR__BIG_DECIMAL_EXTENSIONS = 15;
   int URI_PAIR__PREDECESSOR = 16;
   /**
    * URI_PAIR orders its own features differently from GLOBAL_CONFIGURATION, with component URI at
    * 17 rather than 21. An ID such as 17 therefore names a different feature depending on the
    * class.
    */
   int URI_PAIR__COMPONENT_URI = 17;
   int URI_PAIR__CONFIGURATION_URI = 18;
   int URI_PAIR__CHILDREN = 19;
   int URI_PAIR_FEATURE_COUNT = 20;
   int URI_PAIR_HANDLE = 5;
   int URI_PAIR_HANDLE__STATE_ID = 0;
   int URI_PAIR_HANDLE__ITEM_ID = 1;
   int URI_PAIR_HANDLE__ORIGIN = 2;
   int URI_PAIR_HANDLE__IMMUTABLE = 3;
   int URI_PAIR_HANDLE_FEATURE_COUNT = 4;
   int URI_PAIR_HANDLE_FACADE = 6;
   int URI_PAIR_HANDLE_FACADE_FEATURE_COUNT = 0;
   int URI_PAIR_FACADE = 7;
   int URI_PAIR_FACADE_FEATURE_COUNT = 0;

   /**
    * Returns the Ecore class for global configuration items; the getters after it return that
    * class's individual feature objects.
    */
   EClass getGlobalConfiguration();

   EAttribute getGlobalConfiguration_Etag();

   EAttribute getGlobalConfiguration_ComponentURI();

   /**
    * Children is a reference rather than an attribute, which is why this getter returns an
    * EReference.
    */
   EReference getGlobalConfiguration_Children();

   EAttribute getGlobalConfiguration_Mutable();

   EAttribute getGlobalConfiguration_ConfigurationURI();

   EClass getGlobalConfigurationHandle();

   EClass getGlobalConfigurationHandleFacade();

   EClass getGlobalConfigurationFacade();

   EClass getUriPair();

   EAttribute getUriPair_ComponentURI();

   EAttribute getUriPair_ConfigurationURI();

   EReference getUriPair_Children();

   EClass getUriPairHandle();

   EClass getUriPairHandleFacade();

   EClass getUriPairFacade();

   GlobalConfigurationModelFactory getGlobalConfigurationModelFactory();

   /**
    * Constant shortcuts to the same metaclass objects the getters return, each read once from
    * eINSTANCE when Literals is first loaded. GlobalConfigurationImpl uses these constants for its
    * metaclass and its ID offset.
    */
   public interface Literals {
      EClass GLOBAL_CONFIGURATION = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration();
      EAttribute GLOBAL_CONFIGURATION__ETAG = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration_Etag();
      EAttribute GLOBAL_CONFIGURATION__COMPONENT_URI = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration_ComponentURI();
      EReference GLOBAL_CONFIGURATION__CHILDREN = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration_Children();
      EAttribute GLOBAL_CONFIGURATION__MUTABLE = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration_Mutable();
      EAttribute GLOBAL_CONFIGURATION__CONFIGURATION_URI = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfiguration_ConfigurationURI();
      EClass GLOBAL_CONFIGURATION_HANDLE = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfigurationHandle();
      EClass GLOBAL_CONFIGURATION_HANDLE_FACADE = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfigurationHandleFacade();
      EClass GLOBAL_CONFIGURATION_FACADE = GlobalConfigurationModelPackage.eINSTANCE.getGlobalConfigurationFacade();
      EClass URI_PAIR = GlobalConfigurationModelPackage.eINSTANCE.getUriPair();
      EAttribute URI_PAIR__COMPONENT_URI = GlobalConfigurationModelPackage.eINSTANCE.getUriPair_ComponentURI();
      EAttribute URI_PAIR__CONFIGURATION_URI = GlobalConfigurationModelPackage.eINSTANCE.getUriPair_ConfigurationURI();
      EReference URI_PAIR__CHILDREN = GlobalConfigurationModelPackage.eINSTANCE.getUriPair_Children();
      EClass URI_PAIR_HANDLE = GlobalConfigurationModelPackage.eINSTANCE.getUriPairHandle();
      EClass URI_PAIR_HANDLE_FACADE = GlobalConfigurationModelPackage.eINSTANCE.getUriPairHandleFacade();
      EClass URI_PAIR_FACADE = GlobalConfigurationModelPackage.eINSTANCE.getUriPairFacade();
   }
}
