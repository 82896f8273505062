package com.ibm.rdm.richtext.model.ex.impl;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.richtext.model.ex.Text;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getCollection <em>Collection</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getDiagram <em>Diagram</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getRichtext <em>Richtext</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getStory <em>Story</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl#getText <em>Text</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class DocumentRootImpl extends EObjectImpl implements DocumentRoot, IAdaptable {
	/**
	 * The cached value of the '{@link #getMixed() <em>Mixed</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getMixed()
	 * @generated
	 * @ordered
	 */
    protected FeatureMap mixed;

    /**
	 * The cached value of the '{@link #getXMLNSPrefixMap() <em>XMLNS Prefix Map</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getXMLNSPrefixMap()
	 * @generated
	 * @ordered
	 */
    protected EMap<String, String> xMLNSPrefixMap;

    /**
	 * The cached value of the '{@link #getXSISchemaLocation() <em>XSI Schema Location</em>}' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getXSISchemaLocation()
	 * @generated
	 * @ordered
	 */
    protected EMap<String, String> xSISchemaLocation;

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    protected DocumentRootImpl() {
        super();
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    protected EClass eStaticClass() {
        return RichExtensionsPackage.Literals.DOCUMENT_ROOT;
    }

    //start of custom code
    public Body getBody() {
       Text text = getText();
       return text == null ? null : text.getBody();
    }

    public Body basicGetBody() {
       return getBody();
    }

    public void setBody(Body newBody) {
       getText().setBody(newBody);
    }

    //end of custom code
    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public FeatureMap getMixed() {
        if (mixed == null) {
            mixed = new BasicFeatureMap(this, RichExtensionsPackage.DOCUMENT_ROOT__MIXED);
        }
        return mixed;
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	public EMap<String, String> getXMLNSPrefixMap() {
        if (xMLNSPrefixMap == null) {
            xMLNSPrefixMap = (EMap<String, String>)new EcoreEMap<String, String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
        }
        return xMLNSPrefixMap;
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	public EMap<String, String> getXSISchemaLocation() {
        if (xSISchemaLocation == null) {
            xSISchemaLocation = (EMap<String, String>)new EcoreEMap<String, String>(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
        }
        return xSISchemaLocation;
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public EmbeddedCollection getCollection() {
        return (EmbeddedCollection)getMixed().get(RichExtensionsPackage.Literals.DOCUMENT_ROOT__COLLECTION, true);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public NotificationChain basicSetCollection(EmbeddedCollection newCollection, NotificationChain msgs) {
        return ((FeatureMap.Internal)getMixed()).basicAdd(RichExtensionsPackage.Literals.DOCUMENT_ROOT__COLLECTION, newCollection, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public void setCollection(EmbeddedCollection newCollection) {
        ((FeatureMap.Internal)getMixed()).set(RichExtensionsPackage.Literals.DOCUMENT_ROOT__COLLECTION, newCollection);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public EmbeddedDiagram getDiagram() {
        return (EmbeddedDiagram)getMixed().get(RichExtensionsPackage.Literals.DOCUMENT_ROOT__DIAGRAM, true);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public NotificationChain basicSetDiagram(EmbeddedDiagram newDiagram, NotificationChain msgs) {
        return ((FeatureMap.Internal)getMixed()).basicAdd(RichExtensionsPackage.Literals.DOCUMENT_ROOT__DIAGRAM, newDiagram, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public void setDiagram(EmbeddedDiagram newDiagram) {
        ((FeatureMap.Internal)getMixed()).set(RichExtensionsPackage.Literals.DOCUMENT_ROOT__DIAGRAM, newDiagram);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public EmbeddedRichtext getRichtext() {
        return (EmbeddedRichtext)getMixed().get(RichExtensionsPackage.Literals.DOCUMENT_ROOT__RICHTEXT, true);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public NotificationChain basicSetRichtext(EmbeddedRichtext newRichtext, NotificationChain msgs) {
        return ((FeatureMap.Internal)getMixed()).basicAdd(RichExtensionsPackage.Literals.DOCUMENT_ROOT__RICHTEXT, newRichtext, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public void setRichtext(EmbeddedRichtext newRichtext) {
        ((FeatureMap.Internal)getMixed()).set(RichExtensionsPackage.Literals.DOCUMENT_ROOT__RICHTEXT, newRichtext);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public EmbeddedStory getStory() {
        return (EmbeddedStory)getMixed().get(RichExtensionsPackage.Literals.DOCUMENT_ROOT__STORY, true);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public NotificationChain basicSetStory(EmbeddedStory newStory, NotificationChain msgs) {
        return ((FeatureMap.Internal)getMixed()).basicAdd(RichExtensionsPackage.Literals.DOCUMENT_ROOT__STORY, newStory, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public void setStory(EmbeddedStory newStory) {
        ((FeatureMap.Internal)getMixed()).set(RichExtensionsPackage.Literals.DOCUMENT_ROOT__STORY, newStory);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public Text getText() {
        return (Text)getMixed().get(RichExtensionsPackage.Literals.DOCUMENT_ROOT__TEXT, true);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public NotificationChain basicSetText(Text newText, NotificationChain msgs) {
        return ((FeatureMap.Internal)getMixed()).basicAdd(RichExtensionsPackage.Literals.DOCUMENT_ROOT__TEXT, newText, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    public void setText(Text newText) {
        ((FeatureMap.Internal)getMixed()).set(RichExtensionsPackage.Literals.DOCUMENT_ROOT__TEXT, newText);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
            case RichExtensionsPackage.DOCUMENT_ROOT__MIXED:
                return ((InternalEList<?>)getMixed()).basicRemove(otherEnd, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
                return ((InternalEList<?>)getXMLNSPrefixMap()).basicRemove(otherEnd, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
                return ((InternalEList<?>)getXSISchemaLocation()).basicRemove(otherEnd, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__COLLECTION:
                return basicSetCollection(null, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__DIAGRAM:
                return basicSetDiagram(null, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__RICHTEXT:
                return basicSetRichtext(null, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__STORY:
                return basicSetStory(null, msgs);
            case RichExtensionsPackage.DOCUMENT_ROOT__TEXT:
                return basicSetText(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case RichExtensionsPackage.DOCUMENT_ROOT__MIXED:
                if (coreType) return getMixed();
                return ((FeatureMap.Internal)getMixed()).getWrapper();
            case RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
                if (coreType) return getXMLNSPrefixMap();
                else return getXMLNSPrefixMap().map();
            case RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
                if (coreType) return getXSISchemaLocation();
                else return getXSISchemaLocation().map();
            case RichExtensionsPackage.DOCUMENT_ROOT__COLLECTION:
                return getCollection();
            case RichExtensionsPackage.DOCUMENT_ROOT__DIAGRAM:
                return getDiagram();
            case RichExtensionsPackage.DOCUMENT_ROOT__RICHTEXT:
                return getRichtext();
            case RichExtensionsPackage.DOCUMENT_ROOT__STORY:
                return getStory();
            case RichExtensionsPackage.DOCUMENT_ROOT__TEXT:
                return getText();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case RichExtensionsPackage.DOCUMENT_ROOT__MIXED:
                ((FeatureMap.Internal)getMixed()).set(newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
                ((EStructuralFeature.Setting)getXMLNSPrefixMap()).set(newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
                ((EStructuralFeature.Setting)getXSISchemaLocation()).set(newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__COLLECTION:
                setCollection((EmbeddedCollection)newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__DIAGRAM:
                setDiagram((EmbeddedDiagram)newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__RICHTEXT:
                setRichtext((EmbeddedRichtext)newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__STORY:
                setStory((EmbeddedStory)newValue);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__TEXT:
                setText((Text)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
            case RichExtensionsPackage.DOCUMENT_ROOT__MIXED:
                getMixed().clear();
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
                getXMLNSPrefixMap().clear();
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
                getXSISchemaLocation().clear();
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__COLLECTION:
                setCollection((EmbeddedCollection)null);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__DIAGRAM:
                setDiagram((EmbeddedDiagram)null);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__RICHTEXT:
                setRichtext((EmbeddedRichtext)null);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__STORY:
                setStory((EmbeddedStory)null);
                return;
            case RichExtensionsPackage.DOCUMENT_ROOT__TEXT:
                setText((Text)null);
                return;
        }
        super.eUnset(featureID);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case RichExtensionsPackage.DOCUMENT_ROOT__MIXED:
                return mixed != null && !mixed.isEmpty();
            case RichExtensionsPackage.DOCUMENT_ROOT__XMLNS_PREFIX_MAP:
                return xMLNSPrefixMap != null && !xMLNSPrefixMap.isEmpty();
            case RichExtensionsPackage.DOCUMENT_ROOT__XSI_SCHEMA_LOCATION:
                return xSISchemaLocation != null && !xSISchemaLocation.isEmpty();
            case RichExtensionsPackage.DOCUMENT_ROOT__COLLECTION:
                return getCollection() != null;
            case RichExtensionsPackage.DOCUMENT_ROOT__DIAGRAM:
                return getDiagram() != null;
            case RichExtensionsPackage.DOCUMENT_ROOT__RICHTEXT:
                return getRichtext() != null;
            case RichExtensionsPackage.DOCUMENT_ROOT__STORY:
                return getStory() != null;
            case RichExtensionsPackage.DOCUMENT_ROOT__TEXT:
                return getText() != null;
        }
        return super.eIsSet(featureID);
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
    @Override
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (mixed: ");
        result.append(mixed);
        result.append(')');
        return result.toString();
    }

    /**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 */
    public Object getAdapter(Class adapter)
     {
      Object retObject = null;
      if(adapter == Body.class)
        retObject = getBody();
      return retObject; 
     }

} //DocumentRootImpl
