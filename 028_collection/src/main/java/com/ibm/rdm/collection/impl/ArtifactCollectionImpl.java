/*
 * Implements an EMF model object for a collection of artifacts that keeps its data in two forms: a
 * stored form (title and description literals in feature maps, plus link, attribute-group and
 * attribute entries) and an editing form (a plain-text name, a rich-text Body, Link objects and
 * Annotation objects). getLinks and getAnnotations build the editing form lazily from the stored
 * entries the first time they run. After that, the getters for the stored entries regenerate those
 * entries from the editing form on every call. eSet and eUnset on the attribute entries drop the
 * annotations so they are rebuilt from the new entries. The reflective methods handle feature IDs
 * up to 14 here and pass any other ID to the superclass.
 */
package com.ibm.rdm.collection.impl;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.BooleanAttribute;
import com.ibm.rdm.attribute.CollectionAttribute;
import com.ibm.rdm.attribute.DateAttribute;
import com.ibm.rdm.attribute.DecimalAttribute;
import com.ibm.rdm.attribute.EnumerationAttribute;
import com.ibm.rdm.attribute.FloatAttribute;
import com.ibm.rdm.attribute.IntegerAttribute;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.attribute.URIAttribute;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.impl.ElementWithIDImpl;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionPackage;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.collection.rrm.RrmFactory;
import com.ibm.rdm.collection.rrm.impl.LinkImpl;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.math.BigDecimal;
import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

/**
 * An implementation of the model object '<em><b>Artifact Collection</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getTitleGroup
 * <em>Title Group</em>}</li>
 * <li>
 * {@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getDcDescriptionGroup
 * <em>Dc Description Group</em>}</li>
 * <li>{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getArtifacts
 * <em>Artifacts</em>}</li>
 * <li>{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getHasLinks <em>Has Links</em>}
 * </li>
 * <li>
 * {@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getProjectSnapshot
 * <em>Project Snapshot</em>}</li>
 * <li>{@link com.ibm.rdm.collection.impl.ArtifactCollectionImpl#getAbout
 * <em>About</em>}</li>
 * </ul>
 * </p>
 */
public class ArtifactCollectionImpl extends ElementWithIDImpl implements ArtifactCollection {

	/** The cached value of the '{@link #getTitleGroup() <em>Title Group</em>}' attribute. */
	protected FeatureMap titleGroup;

	/** The cached value of the '{@link #getDcDescriptionGroup() <em>Dc Description Group</em>}' attribute. */
	protected FeatureMap dcDescriptionGroup;

	/** The cached value of the '{@link #getArtifacts() <em>Artifacts</em>}' containment reference list. */
	protected EList<Artifact> artifacts;

	/** The cached value of the '{@link #getHasLinks() <em>Has Links</em>}' containment reference list. */
	protected EList<HasLink> hasLinks;

	/** The cached value of the '{@link #getProjectSnapshot() <em>Project Snapshot</em>}' reference. */
	protected Artifact projectSnapshot;

	/** The cached value of the '{@link #getHasAttributeGroups() <em>Has Attribute Group</em>}' containment reference list. */
	protected EList<HasAttributeGroup> hasAttributeGroups;

	/** The cached value of the '{@link #getHasAttributes() <em>Has Attribute</em>}' containment reference list. */
	protected EList<HasAttribute> hasAttributes;

	/** The default value of the '{@link #getAbout() <em>About</em>}' attribute. */
	protected static final URI ABOUT_EDEFAULT = null;
	/** The cached value of the '{@link #getAbout() <em>About</em>}' attribute. */
	protected URI about = ABOUT_EDEFAULT;

	/**
	 * suppresses notifications while the annotations are being rebuilt
	 */
	protected boolean updatingAnnotations;
	/**
	 * Editing form of the links, created by getLinks from hasLinks; once it exists, getHasLinks
	 * converts it back into hasLinks on each call.
	 */
	private EList<Link> linksList;

	/**
	 * Derived from the title literal, so the name has no field of its own and always reflects the
	 * current title.
	 */
	public String getName(){
		return SimpleLiteralUtil.getStringFromLiteral(getTitle());
	}
	
	/**
	 * Stores the name as the title literal and raises a notification on feature 3 carrying the old
	 * and new name strings.
	 */
	public void setName(String newName) {
		// names are limited to 1000 characters
		if (newName != null && newName.length() > 1000)
			newName = newName.substring(0, 1000);
		// The old name must be read before setTitle replaces the literal, or the notification
		// would carry the new value twice.
		String oldName = getName();
		setTitle(SimpleLiteralUtil.getLiteralFromString(newName));
		// The notification carries the truncated string: a 1500-character name is reported, and
		// stored, as its first 1000 characters.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldName, newName));
	}

	/**
	 * The cached value of the '{@link #getAnnotations() <em>Annotations</em>}'
	 * containment reference list.
	 */
	protected EList<Annotation> annotations = null;

	/**
	 * Starts with a description literal built from an empty string and a non-null about URI, so
	 * eIsSet(14) is true from construction onward.
	 */
	protected ArtifactCollectionImpl() {
		super();
		// Cleared explicitly so eNotificationRequired defers to the superclass from the very first
		// setter call below.
		updatingAnnotations = false;
		setDcDescription(SimpleLiteralUtil.getLiteralFromString(""));
		setAbout(URI.createURI(""));
	}

	protected EClass eStaticClass() {
		return CollectionPackage.Literals.ARTIFACT_COLLECTION;
	}

	/**
	 * Lazily creates the feature map for feature 5; the title (feature 6) is stored as an entry
	 * inside this map rather than in a field.
	 */
	public FeatureMap getTitleGroup() {
		if (titleGroup == null) {
			titleGroup = new BasicFeatureMap(this, 5);
		}
		return titleGroup;
	}

	/**
	 * Reads the title entry from the group map, resolving proxies, so the result is null while the
	 * map holds no title entry.
	 */
	public SimpleLiteral getTitle() {
		return (SimpleLiteral) getTitleGroup().get(CollectionPackage.Literals.ARTIFACT_COLLECTION__TITLE, true);
	}

	/**
	 * Adds the title to the group map without firing notifications itself; they are appended to
	 * msgs for the caller to dispatch.
	 */
	public NotificationChain basicSetTitle(SimpleLiteral newTitle, NotificationChain msgs) {
		return ((FeatureMap.Internal) getTitleGroup()).basicAdd(CollectionPackage.Literals.ARTIFACT_COLLECTION__TITLE, newTitle, msgs);
	}

	public void setTitle(SimpleLiteral newTitle) {
		((FeatureMap.Internal) getTitleGroup()).set(CollectionPackage.Literals.ARTIFACT_COLLECTION__TITLE, newTitle);
	}

	/**
	 * Lazily creates the feature map for feature 7; the description literal (feature 8) lives
	 * inside it.
	 */
	public FeatureMap getDcDescriptionGroup() {
		if (dcDescriptionGroup == null) {
			dcDescriptionGroup = new BasicFeatureMap(this, 7);
		}
		return dcDescriptionGroup;
	}

	public SimpleLiteral getDcDescription() {
		return (SimpleLiteral) getDcDescriptionGroup().get(CollectionPackage.Literals.ARTIFACT_COLLECTION__DC_DESCRIPTION, true);
	}

	public NotificationChain basicSetDcDescription(SimpleLiteral newDcDescription, NotificationChain msgs) {
		return ((FeatureMap.Internal) getDcDescriptionGroup()).basicAdd(CollectionPackage.Literals.ARTIFACT_COLLECTION__DC_DESCRIPTION, newDcDescription, msgs);
	}

	public void setDcDescription(SimpleLiteral newDcDescription) {
		((FeatureMap.Internal) getDcDescriptionGroup()).set(CollectionPackage.Literals.ARTIFACT_COLLECTION__DC_DESCRIPTION, newDcDescription);
	}

	/**
	 * Containment list for feature 9, created on first access; adding an artifact here makes this
	 * collection its container.
	 */
	public EList<Artifact> getArtifacts() {
		if (artifacts == null) {
			artifacts = new EObjectContainmentEList<Artifact>(Artifact.class, this, 9);
		}
		return artifacts;
	}

	/**
	 * Each call pushes the current editing links into hasLinks via LinkImpl, so callers see edits
	 * made through getLinks; before getLinks has run, the stored list is returned as is.
	 */
	public EList<HasLink> getHasLinks() {
		if (hasLinks == null) {
			hasLinks = new EObjectContainmentEList<HasLink>(HasLink.class, this, 10);
		}
		if (linksList != null)
			LinkImpl.transformLinksToRDF(linksList, hasLinks);
		return hasLinks;
	}

	public Artifact getProjectSnapshot() {
		return projectSnapshot;
	}

	/**
	 * Sets the field and, when anyone listens, appends a SET notification for feature 11 to msgs,
	 * creating the chain if msgs is null.
	 */
	public NotificationChain basicSetProjectSnapshot(Artifact newProjectSnapshot, NotificationChain msgs) {
		Artifact oldProjectSnapshot = projectSnapshot;
		projectSnapshot = newProjectSnapshot;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 11, oldProjectSnapshot, newProjectSnapshot);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Keeps the reference bidirectional: the old target is told to drop this object and the new
	 * one to add it, before the field changes.
	 */
	public void setProjectSnapshot(Artifact newProjectSnapshot) {
		if (newProjectSnapshot != projectSnapshot) {
			NotificationChain msgs = null;
			if (projectSnapshot != null)
				msgs = ((InternalEObject) projectSnapshot).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 11, null, msgs);
			if (newProjectSnapshot != null)
				msgs = ((InternalEObject) newProjectSnapshot).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 11, null, msgs);
			// The inverse updates and this change share one notification chain, dispatched once at
			// the end so listeners see a consistent state.
			msgs = basicSetProjectSnapshot(newProjectSnapshot, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, newProjectSnapshot, newProjectSnapshot));
	}

	/**
	 * Once annotations exist, this list is cleared and rebuilt from them on every call, with fresh
	 * HasAttributeGroup objects each time, so changes belong in getAnnotations.
	 */
	public EList<HasAttributeGroup> getHasAttributeGroups() {
		if (hasAttributeGroups == null) {
			hasAttributeGroups = new EObjectContainmentEList<HasAttributeGroup>(HasAttributeGroup.class, this, 12);
		}
		
		if (annotations != null) {
			hasAttributeGroups.clear();
			for (Annotation a : getAnnotations()) {
				if (a instanceof AttributeGroup) {
					HasAttributeGroup hasAttgrp = RrmFactory.eINSTANCE.createHasAttributeGroup();
					hasAttgrp.setAttributeGroup(createAttributeGroup((AttributeGroup)a));
					hasAttributeGroups.add(hasAttgrp);
				}
			}
		}
		return hasAttributeGroups;
	}

	/**
	 * Same rebuild as getHasAttributeGroups, but only for annotations that are Attributes and not
	 * AttributeGroups, so a group never shows up in both lists.
	 */
	public EList<HasAttribute> getHasAttributes() {
		if (hasAttributes == null) {
			hasAttributes = new EObjectContainmentEList<HasAttribute>(HasAttribute.class, this, 13);
		}

		if (annotations != null) {
			hasAttributes.clear();
			for (Annotation a : getAnnotations()) {
				if (a instanceof Attribute && !(a instanceof AttributeGroup)) {
					HasAttribute hasAttr = RrmFactory.eINSTANCE.createHasAttribute();
					hasAttr.setAttribute(createAttribute((Attribute)a));
					hasAttributes.add(hasAttr);
				}
			}
		}
		return hasAttributes;
	}

	
	/**
	 * Only the key of the group is carried over into the stored form.
	 */
	private com.ibm.rdm.collection.rrm.AttributeGroup createAttributeGroup(AttributeGroup attrGroup) {
		com.ibm.rdm.collection.rrm.AttributeGroup attrGroupImpl = RrmFactory.eINSTANCE.createAttributeGroup();
		attrGroupImpl.setKey(attrGroup.getKey());
		return attrGroupImpl;
	}
	
	
	/**
	 * Copies the key and records the attribute's concrete kind as a type name next to its value as
	 * a string, so createAttributeForAttribute can rebuild the typed attribute later.
	 */
	private com.ibm.rdm.collection.rrm.Attribute createAttribute(Attribute attr) {
		com.ibm.rdm.collection.rrm.Attribute attrImpl = RrmFactory.eINSTANCE.createAttribute();
		attrImpl.setKey(attr.getKey());
		attrImpl.setType(getTypeForAttribute(attr));
		attrImpl.setValue(getValueForAttribute(attr));
		return attrImpl;
	}

	
	/**
	 * Turns the typed value into a string, using the first instanceof branch that matches; an
	 * attribute of none of these kinds yields null.
	 */
	private String getValueForAttribute(Attribute attr) {
		String value = null;
		if (attr instanceof BooleanAttribute) {
			value = String.valueOf(((BooleanAttribute)attr).isValue());
		} else if (attr instanceof CollectionAttribute) {
			value = ((CollectionAttribute)attr).getValue();
		} else if (attr instanceof DateAttribute) {
			value = String.valueOf(((DateAttribute)attr).getValue());
		} else if (attr instanceof DecimalAttribute) {
			value = String.valueOf(((DecimalAttribute)attr).getValue());
		} else if (attr instanceof EnumerationAttribute) {
			value = ((EnumerationAttribute)attr).getValue();
		} else if (attr instanceof FloatAttribute) {
			value = String.valueOf(((FloatAttribute)attr).getValue());
		} else if (attr instanceof IntegerAttribute) {
			value = String.valueOf(((IntegerAttribute)attr).getValue());
		} else if (attr instanceof StringAttribute) {
			value = ((StringAttribute)attr).getValue();
		} else if (attr instanceof URIAttribute) {
			value = ((URIAttribute)attr).getValue();
		}
		return value;
	}


	/**
	 * Checks the kinds in the same order as getValueForAttribute, so each type name matches the
	 * value string produced for the same attribute; unmatched kinds give null.
	 */
	private String getTypeForAttribute(Attribute attr) {
		String type = null;
		if (attr instanceof BooleanAttribute) {
			type = AttributeType.BOOLEAN.getName();
		} else if (attr instanceof CollectionAttribute) {
			type = AttributeType.COLLECTION.getName();
		} else if (attr instanceof DateAttribute) {
			type = AttributeType.DATE.getName();
		} else if (attr instanceof DecimalAttribute) {
			type = AttributeType.DECIMAL.getName();
		} else if (attr instanceof EnumerationAttribute) {
			type = AttributeType.ENUM.getName();
		} else if (attr instanceof FloatAttribute) {
			type = AttributeType.FLOAT.getName();
		} else if (attr instanceof IntegerAttribute) {
			type = AttributeType.INTEGER.getName();
		} else if (attr instanceof StringAttribute) {
			type = AttributeType.STRING.getName();
		} else if (attr instanceof URIAttribute) {
			type = AttributeType.URI.getName();
		}
		return type;
	}


	/**
	 * rebuilds the annotations from the stored attribute groups and attributes
	 */
	private void updateAnnotations() {
		
		// Requires annotations to be non-null; getAnnotations creates the list just before calling
		// this.
		annotations.clear();
		
		// All groups are added before all attributes, so the rebuilt annotation order is groups
		// first, each in stored order.
		if (hasAttributeGroups != null) {
			for (HasAttributeGroup aHasAttrGrp : hasAttributeGroups) {
				AttributeGroup attrGrp = AttributeFactory.eINSTANCE.createAttributeGroup();
				attrGrp.setKey(aHasAttrGrp.getAttributeGroup().getKey());
				annotations.add(attrGrp);
			}
		}
		if (hasAttributes != null) {
			for (HasAttribute aHasAttr : hasAttributes) {
				// A stored entry whose value cannot be parsed for its type throws here, which
				// aborts the whole rebuild.
				Attribute attr = createAttributeForAttribute(aHasAttr.getAttribute());
				annotations.add(attr);
			}
		}
	}
	

	/**
	 * Looks up the AttributeType by its stored name and builds the matching typed attribute,
	 * parsing the value string where the kind needs it.
	 */
	private Attribute createAttributeForAttribute(com.ibm.rdm.collection.rrm.Attribute attribute) {
		Object obj = null;
		AttributeType type = AttributeType.getByName(attribute.getType());
		
		switch (type) {
		case ENUM:
			EnumerationAttribute enumAttr = AttributeFactory.eINSTANCE.createEnumerationAttribute();
			enumAttr.setValue(attribute.getValue());
			obj = enumAttr;
			break;
		case STRING:
			StringAttribute stringAttr = AttributeFactory.eINSTANCE.createStringAttribute();
			stringAttr.setValue(attribute.getValue());
			obj = stringAttr;
			break;
		case DATE:
			DateAttribute dateAttr = AttributeFactory.eINSTANCE.createDateAttribute();
			// The second constructor argument selects how XMLCalendar interprets the stored
			// string.
			dateAttr.setValue(new XMLCalendar(attribute.getValue(), (short) 2));
			obj = dateAttr;
			break;
		case INTEGER:
			IntegerAttribute intAttr = AttributeFactory.eINSTANCE.createIntegerAttribute();
			// Integer.parseInt throws NumberFormatException for text such as "1.5", which
			// getAnnotations rethrows after discarding the partial list; "12" becomes 12.
			intAttr.setValue(Integer.parseInt(attribute.getValue()));
			obj = intAttr;
			break;
		case BOOLEAN:
			BooleanAttribute boolAttr = AttributeFactory.eINSTANCE.createBooleanAttribute();
			// Boolean.parseBoolean never throws: only "true", in any letter case, gives true, and
			// every other string, including null, gives false.
			boolAttr.setValue(Boolean.parseBoolean(attribute.getValue()));
			obj = boolAttr;
			break;
		case DECIMAL:
			DecimalAttribute decimalAttr = AttributeFactory.eINSTANCE.createDecimalAttribute();
			// new BigDecimal throws NumberFormatException for non-numeric text, such as an empty
			// value.
			decimalAttr.setValue(new BigDecimal(attribute.getValue()));
			obj = decimalAttr;
			break;
		case FLOAT:
			FloatAttribute floatAttr = AttributeFactory.eINSTANCE.createFloatAttribute();
			floatAttr.setValue(Float.parseFloat(attribute.getValue()));
			obj = floatAttr;
			break;
		case URI:
			URIAttribute uriAttr = AttributeFactory.eINSTANCE.createURIAttribute();
			uriAttr.setValue(attribute.getValue());
			obj = uriAttr;
			break;
		case COLLECTION:
			CollectionAttribute collAttr = AttributeFactory.eINSTANCE.createCollectionAttribute();
			collAttr.setValue(attribute.getValue());
			obj = collAttr;
			break;
		}
		
		// obj stays null when the type matches no case, so the method then returns null without
		// setting a key.
		if (obj != null)
			((Attribute)obj).setKey(attribute.getKey());
		return (Attribute) obj;
	}


	/**
	 * The first call builds the list from the stored attribute-group and attribute entries; after
	 * that it is the source that getHasAttributeGroups and getHasAttributes rebuild from.
	 */
	public EList<Annotation> getAnnotations() {
		if (annotations == null) {
			annotations = new EObjectContainmentEList<Annotation>(Annotation.class, this, 0);
			// The flag makes eNotificationRequired return false while the freshly created list is
			// filled, so the rebuild raises no change events; it is reset even when the rebuild fails.
			updatingAnnotations = true;
			try {
				updateAnnotations();
			} catch (RuntimeException e) {
				// Dropping the half-filled list means the next call retries the rebuild instead of
				// returning partial data.
				annotations = null;
				throw e;
			} finally {
				updatingAnnotations = false;
			}
		}
		return annotations;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.emf.ecore.impl.BasicEObjectImpl#eNotificationRequired()
	 */
	public boolean eNotificationRequired() {
		// While true, this silences every notification from this object, not only those of the
		// annotations list.
		if (updatingAnnotations) {
			return false;
		} else if (super.eNotificationRequired()) {
			return true;
		}
		return false;
	}

	public URI getAbout() {
		return about;
	}

	/**
	 * No equality check: a notification on feature 14 fires even when the URI is unchanged.
	 */
	public void setAbout(URI newAbout) {
		URI oldAbout = about;
		about = newAbout;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldAbout, about));
	}
	
	/**
	 * Wraps the plain-text description in a new Body holding one Paragraph with one TextRun; each
	 * call builds new objects, and a null description string gives a null Body.
	 */
	public Body getDescription(){
		Body bod = null;
		String desc = SimpleLiteralUtil.getStringFromLiteral(getDcDescription());
		if(desc != null){
			bod = RichtextFactory.eINSTANCE.createBody();
			Paragraph par = RichtextFactory.eINSTANCE.createParagraph();
			TextRun run = RichtextFactory.eINSTANCE.createTextRun();
			run.setText(desc);
			par.adaptAndAdd(run, 0);
			bod.adaptAndAdd(par, 0);
		}
		return bod;
	}
	
	/**
	 * Only the text from getFlowContainerAsText is kept, so any structure or formatting in the
	 * Body is lost on storing.
	 */
	public void setDescription(Body newDescription) {
		// The old Body is built before the literal changes so the notification on feature 2 can
		// report it.
		Body bod = getDescription();
		setDcDescription(SimpleLiteralUtil.getLiteralFromString(getFlowContainerAsText(newDescription)));
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, bod, newDescription));
	}

	/**
	 * Cases 6 and 8 remove the title or description entry from its feature map; case 11 clears the
	 * snapshot reference without touching its opposite end, which is already being updated.
	 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case 5:
			return ((InternalEList<?>) getTitleGroup()).basicRemove(otherEnd, msgs);
		case 6:
			return basicSetTitle(null, msgs);
		case 7:
			return ((InternalEList<?>) getDcDescriptionGroup()).basicRemove(otherEnd, msgs);
		case 8:
			return basicSetDcDescription(null, msgs);
		case 9:
			return ((InternalEList<?>) getArtifacts()).basicRemove(otherEnd, msgs);
		case 10:
			return ((InternalEList<?>) getHasLinks()).basicRemove(otherEnd, msgs);
		case 11:
			return basicSetProjectSnapshot(null, msgs);
		case 12:
			return ((InternalEList<?>) getHasAttributeGroups()).basicRemove(otherEnd, msgs);
		case 13:
			return ((InternalEList<?>) getHasAttributes()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * For the two feature maps, coreType selects the raw map; otherwise the map's wrapper is
	 * returned.
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 5:
			if (coreType)
				return getTitleGroup();
			return ((FeatureMap.Internal) getTitleGroup()).getWrapper();
		case 6:
			return getTitle();
		case 7:
			if (coreType)
				return getDcDescriptionGroup();
			return ((FeatureMap.Internal) getDcDescriptionGroup()).getWrapper();
		case 8:
			return getDcDescription();
		case 9:
			return getArtifacts();
		case 10:
			return getHasLinks();
		case 11:
			return getProjectSnapshot();
		case 12:
			return getHasAttributeGroups();
		case 13:
			return getHasAttributes();
		case 14:
			return getAbout();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 5:
			((FeatureMap.Internal) getTitleGroup()).set(newValue);
			return;
		case 6:
			setTitle((SimpleLiteral) newValue);
			return;
		case 7:
			((FeatureMap.Internal) getDcDescriptionGroup()).set(newValue);
			return;
		case 8:
			setDcDescription((SimpleLiteral) newValue);
			return;
		case 9:
			getArtifacts().clear();
			getArtifacts().addAll((Collection<? extends Artifact>) newValue);
			return;
		case 10:
			getHasLinks().clear();
			getHasLinks().addAll((Collection<? extends HasLink>) newValue);
			return;
		case 11:
			setProjectSnapshot((Artifact) newValue);
			return;
		case 12:
			// Dropping the annotations first keeps the getter from rebuilding the stored entries
			// from stale annotations; the next getAnnotations call rebuilds them from the new
			// entries.
			annotations = null;
			getHasAttributeGroups().clear();
			getHasAttributeGroups().addAll((Collection<? extends HasAttributeGroup>) newValue);
			return;
		case 13:
			annotations = null;
			getHasAttributes().clear();
			getHasAttributes().addAll((Collection<? extends HasAttribute>) newValue);
			return;
		case 14:
			setAbout((URI) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID) {
		case 5:
			getTitleGroup().clear();
			return;
		case 6:
			setTitle((SimpleLiteral) null);
			return;
		case 7:
			getDcDescriptionGroup().clear();
			return;
		case 8:
			setDcDescription((SimpleLiteral) null);
			return;
		case 9:
			getArtifacts().clear();
			return;
		case 10:
			getHasLinks().clear();
			return;
		case 11:
			setProjectSnapshot((Artifact) null);
			return;
		case 12:
			// The getter may first rebuild the entries from existing annotations, but they are
			// cleared anyway; dropping the annotations afterward makes them rebuild empty.
			getHasAttributeGroups().clear();
			annotations = null;
			return;
		case 13:
			getHasAttributes().clear();
			annotations = null;
			return;
		case 14:
			setAbout(ABOUT_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID) {
		// Annotations, links, description and name are derived from other features, so they always
		// report unset.
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		case 5:
			return titleGroup != null && !titleGroup.isEmpty();
		case 6:
			return getTitle() != null;
		case 7:
			return dcDescriptionGroup != null && !dcDescriptionGroup.isEmpty();
		case 8:
			return getDcDescription() != null;
		case 9:
			return artifacts != null && !artifacts.isEmpty();
		case 10:
			// Looks only at the editing links: if getLinks has never run, this is false even when
			// hasLinks holds entries.
			return linksList != null && !linksList.isEmpty();
		case 11:
			return projectSnapshot != null;
		case 12:
			// Both attribute features answer from the annotations list once it is built, and from
			// the stored entries before that.
			return annotations != null ? !annotations.isEmpty() : hasAttributeGroups != null && !hasAttributeGroups.isEmpty();
		case 13:
			return annotations != null ? !annotations.isEmpty() : hasAttributes != null && !hasAttributes.isEmpty();
		case 14:
			// With a null default, about counts as set whenever it is non-null.
			return ABOUT_EDEFAULT == null ? about != null : !ABOUT_EDEFAULT.equals(about);
		}
		return super.eIsSet(featureID);
	}

	public String toString() {
		// A proxy prints only the superclass form, without reading any feature values.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (titleGroup: ");
		result.append(titleGroup);
		result.append(", dcDescriptionGroup: ");
		result.append(dcDescriptionGroup);
		result.append(", about: ");
		result.append(about);
		result.append(')');
		return result.toString();
	}

	/**
	 * Built once from the stored link entries; later changes to hasLinks are not reread, because
	 * this list becomes the source getHasLinks converts back from.
	 */
	public EList<Link> getLinks() {
		if (linksList == null) {
			linksList = new EObjectContainmentEList<Link>(Link.class, this, 1);
			if (hasLinks != null && !hasLinks.isEmpty()){
				LinkImpl.transformLinksFromRDF(hasLinks, linksList);
			}
		}
		return linksList;
	}


	/**
	 * Returns the first link whose relationship is "created-from", or null when none exists.
	 */
	public Link getCreatedFrom(){
		Link createdLink = null;
		for(Link aLink : getLinks()){
			if("created-from".equals(aLink.getRelationship())){
				createdLink = aLink;
				break;
			}
		}
		return createdLink;
	}
	

	/**
	 * Replaces the first existing created-from link with a new one holding the given URI and
	 * title; the new link goes at the end of the links list.
	 */
	public void setCreatedFrom(URI value, String title) {
		removeCreatedFrom();
		Link createdLink = RichtextFactory.eINSTANCE.createLink();
		createdLink.setHref(value);
		createdLink.setTitle(title);
		createdLink.setRelationship("created-from"); //$NON-NLS-1$
		getLinks().add(createdLink);
	}
	
	/**
	 * Removes only the first matching link and returns it, or null when there was none, so a
	 * second created-from link would remain.
	 */
	public Link removeCreatedFrom(){
		Link createdLink = getCreatedFrom();
		if(createdLink != null){
			getLinks().remove(createdLink);
		}
		return createdLink;
	}

} // ArtifactCollectionImpl
