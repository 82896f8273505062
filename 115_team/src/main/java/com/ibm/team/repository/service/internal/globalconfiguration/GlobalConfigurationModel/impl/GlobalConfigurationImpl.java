/*
 * Implements the global configuration item on top of SimpleItemImpl. Three strings and a lazily
 * created children list are stored in fields, while the mutable value and every feature's is-set
 * marker are kept as bits of ALL_FLAGS. Each setter records the value, turns on its is-set bit
 * and, when listeners need it, sends an EMF SET notification; each unset restores the default,
 * clears the bit and sends UNSET. The reflective eGet, eSet, eUnset and eIsSet methods route
 * feature IDs 17 to 21, shifted by EOFFSET_CORRECTION, to those accessors and pass every other ID
 * to the superclass.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfiguration;
import com.ibm.team.repository.service.globalconfiguration.model.IGlobalConfigurationHandle;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfiguration;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class GlobalConfigurationImpl extends SimpleItemImpl implements GlobalConfiguration {
   /**
    * Bit set shared by this class's features. The values 2048 through 32768 are distinct single
    * bits, so no marker overlaps another; a clear bit means unset or false.
    */
   protected int ALL_FLAGS = 0;
   /**
    * The string features default to null, so a new or unset item returns null from their getters.
    */
   protected static final String ETAG_EDEFAULT = null;
   protected String etag = ETAG_EDEFAULT;
   protected static final int ETAG_ESETFLAG = 2048;
   protected static final String CONFIGURATION_URI_EDEFAULT = null;
   protected String configurationURI = CONFIGURATION_URI_EDEFAULT;
   protected static final int CONFIGURATION_URI_ESETFLAG = 4096;
   /**
    * Stays null until getChildren first runs; isSetChildren and unsetChildren treat null as never
    * set.
    */
   protected EList children;
   /**
    * Mutable has no field of its own. MUTABLE_EFLAG holds its value and MUTABLE_ESETFLAG records
    * whether it was set, so an explicit false differs from unset.
    */
   protected static final boolean MUTABLE_EDEFAULT = false;
   protected static final int MUTABLE_EFLAG = 8192;
   protected static final int MUTABLE_ESETFLAG = 16384;
   protected static final String COMPONENT_URI_EDEFAULT = null;
   protected String componentURI = COMPONENT_URI_EDEFAULT;
   protected static final int COMPONENT_URI_ESETFLAG = 32768;
   /**
    * Difference between etag's actual feature ID in the GLOBAL_CONFIGURATION class and the value
    * 17 used in this file; every switch and notification adds or subtracts it. With etag at 17 it
    * is 0, and eGet(18) returns the configuration URI. If etag were at 20 it would be 3, and
    * eGet(21) would reach case 18.
    */
   private static final int EOFFSET_CORRECTION = GlobalConfigurationModelPackage.Literals.GLOBAL_CONFIGURATION.getFeatureID(GlobalConfigurationModelPackage.Literals.GLOBAL_CONFIGURATION__ETAG) - 17;

   /**
    * Protected, so only this package and subclasses can construct it directly.
    */
   protected GlobalConfigurationImpl() {
   }

   protected EClass eStaticClass() {
      return GlobalConfigurationModelPackage.Literals.GLOBAL_CONFIGURATION;
   }

   public String getEtag() {
      return this.etag;
   }

   /**
    * Marks the etag as set even when newEtag is null, so setting null and unsetting give different
    * isSet results. Event type 1 is SET, and the last argument is true only on the first set,
    * which lets listeners tell a first set from a replacement.
    */
   public void setEtag(String newEtag) {
      String oldEtag = this.etag;
      this.etag = newEtag;
      boolean oldEtagESet = (this.ALL_FLAGS & ETAG_ESETFLAG) != 0;
      this.ALL_FLAGS |= ETAG_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 1, 17 + EOFFSET_CORRECTION, oldEtag, this.etag, !oldEtagESet));
      }

   }

   /**
    * Reads the old is-set state before clearing it, so the UNSET notification (type 2) can report
    * whether there was anything to unset.
    */
   public void unsetEtag() {
      String oldEtag = this.etag;
      boolean oldEtagESet = (this.ALL_FLAGS & ETAG_ESETFLAG) != 0;
      this.etag = ETAG_EDEFAULT;
      this.ALL_FLAGS &= ~ETAG_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 2, 17 + EOFFSET_CORRECTION, oldEtag, ETAG_EDEFAULT, oldEtagESet));
      }

   }

   public boolean isSetEtag() {
      if ((this.ALL_FLAGS & ETAG_ESETFLAG) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public String getComponentURI() {
      return this.componentURI;
   }

   public void setComponentURI(String newComponentURI) {
      String oldComponentURI = this.componentURI;
      this.componentURI = newComponentURI;
      boolean oldComponentURIESet = (this.ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0;
      this.ALL_FLAGS |= COMPONENT_URI_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 1, 21 + EOFFSET_CORRECTION, oldComponentURI, this.componentURI, !oldComponentURIESet));
      }

   }

   public void unsetComponentURI() {
      String oldComponentURI = this.componentURI;
      boolean oldComponentURIESet = (this.ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0;
      this.componentURI = COMPONENT_URI_EDEFAULT;
      this.ALL_FLAGS &= ~COMPONENT_URI_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 2, 21 + EOFFSET_CORRECTION, oldComponentURI, COMPONENT_URI_EDEFAULT, oldComponentURIESet));
      }

   }

   public boolean isSetComponentURI() {
      if ((this.ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Creates the list on the first call. It holds IUriPairHandle elements, resolves proxies when
    * read, reports changes under feature ID 19 and, being unsettable, tracks its own is-set state.
    */
   public List getChildren() {
      if (this.children == null) {
         this.children = (EList)(new EObjectResolvingEList.Unsettable(IUriPairHandle.class, this, 19 + EOFFSET_CORRECTION));
      }

      return this.children;
   }

   /**
    * There is nothing to clear when the list was never created; otherwise the list's own unset
    * empties it and drops its is-set state.
    */
   public void unsetChildren() {
      if (this.children != null) {
         ((InternalEList.Unsettable)this.children).unset();
      }

   }

   public boolean isSetChildren() {
      if (this.children != null && ((InternalEList.Unsettable)this.children).isSet()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The value sits in the MUTABLE_EFLAG bit; when unset it reads as false, the default.
    */
   public boolean isMutable() {
      if ((this.ALL_FLAGS & MUTABLE_EFLAG) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Captures the old value before changing the bit. Setting the same value again still marks the
    * feature set and still sends a notification, with both booleans boxed.
    */
   public void setMutable(boolean newMutable) {
      boolean oldMutable = (this.ALL_FLAGS & MUTABLE_EFLAG) != 0;
      if (newMutable) {
         this.ALL_FLAGS |= MUTABLE_EFLAG;
      } else {
         this.ALL_FLAGS &= ~MUTABLE_EFLAG;
      }

      boolean oldMutableESet = (this.ALL_FLAGS & MUTABLE_ESETFLAG) != 0;
      this.ALL_FLAGS |= MUTABLE_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 1, 20 + EOFFSET_CORRECTION, oldMutable, newMutable, !oldMutableESet));
      }

   }

   /**
    * Clears both the value bit and the is-set bit, so isMutable returns false afterwards and the
    * notification reports false as the new value.
    */
   public void unsetMutable() {
      boolean oldMutable = (this.ALL_FLAGS & MUTABLE_EFLAG) != 0;
      boolean oldMutableESet = (this.ALL_FLAGS & MUTABLE_ESETFLAG) != 0;
      this.ALL_FLAGS &= ~MUTABLE_EFLAG;
      this.ALL_FLAGS &= ~MUTABLE_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 2, 20 + EOFFSET_CORRECTION, oldMutable, false, oldMutableESet));
      }

   }

   public boolean isSetMutable() {
      if ((this.ALL_FLAGS & MUTABLE_ESETFLAG) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public String getConfigurationURI() {
      return this.configurationURI;
   }

   public void setConfigurationURI(String newConfigurationURI) {
      String oldConfigurationURI = this.configurationURI;
      this.configurationURI = newConfigurationURI;
      boolean oldConfigurationURIESet = (this.ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0;
      this.ALL_FLAGS |= CONFIGURATION_URI_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 1, 18 + EOFFSET_CORRECTION, oldConfigurationURI, this.configurationURI, !oldConfigurationURIESet));
      }

   }

   public void unsetConfigurationURI() {
      String oldConfigurationURI = this.configurationURI;
      boolean oldConfigurationURIESet = (this.ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0;
      this.configurationURI = CONFIGURATION_URI_EDEFAULT;
      this.ALL_FLAGS &= ~CONFIGURATION_URI_ESETFLAG;
      if (this.eNotificationRequired()) {
         this.eNotify(new ENotificationImpl(this, 2, 18 + EOFFSET_CORRECTION, oldConfigurationURI, CONFIGURATION_URI_EDEFAULT, oldConfigurationURIESet));
      }

   }

   public boolean isSetConfigurationURI() {
      if ((this.ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Subtracting EOFFSET_CORRECTION turns the runtime feature ID back into this file's 17-to-21
    * numbering; the mutable bit is returned as a boxed Boolean.
    */
   public Object eGet(int featureID, boolean resolve, boolean coreType) {
      switch(featureID - EOFFSET_CORRECTION) {
      case 17:
         return this.getEtag();
      case 18:
         return this.getConfigurationURI();
      case 19:
         return this.getChildren();
      case 20:
         return this.isMutable() ? Boolean.TRUE : Boolean.FALSE;
      case 21:
         return this.getComponentURI();
      default:
         return super.eGet(featureID, resolve, coreType);
      }
   }

   /**
    * For children, newValue must be a Collection; the existing list is cleared and refilled rather
    * than replaced, so references to it stay valid. For mutable, newValue must be a non-null
    * Boolean because it is unboxed.
    */
   public void eSet(int featureID, Object newValue) {
      switch(featureID - EOFFSET_CORRECTION) {
      case 17:
         this.setEtag((String)newValue);
         return;
      case 18:
         this.setConfigurationURI((String)newValue);
         return;
      case 19:
         this.getChildren().clear();
         this.getChildren().addAll((Collection)newValue);
         return;
      case 20:
         this.setMutable((Boolean)newValue);
         return;
      case 21:
         this.setComponentURI((String)newValue);
         return;
      default:
         super.eSet(featureID, newValue);
      }
   }

   public void eUnset(int featureID) {
      switch(featureID - EOFFSET_CORRECTION) {
      case 17:
         this.unsetEtag();
         return;
      case 18:
         this.unsetConfigurationURI();
         return;
      case 19:
         this.unsetChildren();
         return;
      case 20:
         this.unsetMutable();
         return;
      case 21:
         this.unsetComponentURI();
         return;
      default:
         super.eUnset(featureID);
      }
   }

   /**
    * Answers from the is-set markers, so a feature explicitly set to its default value still
    * reports true.
    */
   public boolean eIsSet(int featureID) {
      switch(featureID - EOFFSET_CORRECTION) {
      case 17:
         return this.isSetEtag();
      case 18:
         return this.isSetConfigurationURI();
      case 19:
         return this.isSetChildren();
      case 20:
         return this.isSetMutable();
      case 21:
         return this.isSetComponentURI();
      default:
         return super.eIsSet(featureID);
      }
   }

   /**
    * Maps a feature ID declared on a supertype to this class's ID. The two handle interfaces and
    * IGlobalConfiguration return -1, so none of these IDs map through them. For
    * GlobalConfiguration, IDs 17 to 21 map to themselves after the offset, and any other ID
    * returns -1.
    */
   public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
      if (baseClass == IGlobalConfigurationHandle.class) {
         return -1;
      } else if (baseClass == GlobalConfigurationHandle.class) {
         return -1;
      } else if (baseClass == IGlobalConfiguration.class) {
         return -1;
      } else {
         if (baseClass == GlobalConfiguration.class) {
            switch(baseFeatureID - EOFFSET_CORRECTION) {
            case 17:
               return 17 + EOFFSET_CORRECTION;
            case 18:
               return 18 + EOFFSET_CORRECTION;
            case 19:
               return 19 + EOFFSET_CORRECTION;
            case 20:
               return 20 + EOFFSET_CORRECTION;
            case 21:
               return 21 + EOFFSET_CORRECTION;
            default:
               return -1;
            }
         } else {
            return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
         }
      }
   }

   /**
    * Proxies print only the superclass text. Otherwise, unset features show <unset>, and children
    * is not listed. With only etag set to x, the suffix reads (etag: x, configurationURI: <unset>,
    * mutable: <unset>, componentURI: <unset>).
    */
   public String toString() {
      if (this.eIsProxy()) {
         return super.toString();
      } else {
         StringBuffer result = new StringBuffer(super.toString());
         result.append(" (etag: ");
         if ((this.ALL_FLAGS & ETAG_ESETFLAG) != 0) {
            result.append(this.etag);
         } else {
            result.append("<unset>");
         }

         result.append(", configurationURI: ");
         if ((this.ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0) {
            result.append(this.configurationURI);
         } else {
            result.append("<unset>");
         }

         result.append(", mutable: ");
         if ((this.ALL_FLAGS & MUTABLE_ESETFLAG) != 0) {
            result.append((this.ALL_FLAGS & MUTABLE_EFLAG) != 0);
         } else {
            result.append("<unset>");
         }

         result.append(", componentURI: ");
         if ((this.ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0) {
            result.append(this.componentURI);
         } else {
            result.append("<unset>");
         }

         result.append(')');
         return result.toString();
      }
   }
}
