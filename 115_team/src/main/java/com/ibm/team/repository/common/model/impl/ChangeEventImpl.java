package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.ChangeEventHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ChangeEvent</b></em>'.
 * @generated
 */
public class ChangeEventImpl extends SimpleItemImpl implements ChangeEvent {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CHANGE_EVENT.getFeatureID(RepositoryPackage.Literals.CHANGE_EVENT__EVENT_CATEGORY) - 17;

	/**
	 * The default value of the '{@link #getEventCategory() <em>EventCategory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String EVENT_CATEGORY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEventCategory() <em>EventCategory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String eventCategory = EVENT_CATEGORY_EDEFAULT;

	/**
	 * The flag representing whether the EventCategory attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_CATEGORY_ESETFLAG = 1 << 10;

	/**
	 * The cached value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IItemHandle item;

	/**
	 * The flag representing whether the Item reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getEventTitle() <em>EventTitle</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String EVENT_TITLE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEventTitle() <em>EventTitle</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String eventTitle = EVENT_TITLE_EDEFAULT;

	/**
	 * The flag representing whether the EventTitle attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_TITLE_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getEventDescription() <em>EventDescription</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String EVENT_DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEventDescription() <em>EventDescription</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String eventDescription = EVENT_DESCRIPTION_EDEFAULT;

	/**
	 * The flag representing whether the EventDescription attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_DESCRIPTION_ESETFLAG = 1 << 13;

	/**
	 * The cached value of the '{@link #getEventAuthor() <em>EventAuthor</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IContributorHandle eventAuthor;

	/**
	 * The flag representing whether the EventAuthor reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_AUTHOR_ESETFLAG = 1 << 14;

	/**
	 * The cached value of the '{@link #getEventProcessArea() <em>EventProcessArea</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IItemHandle eventProcessArea;

	/**
	 * The flag representing whether the EventProcessArea reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_PROCESS_AREA_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getEventTime() <em>EventTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp EVENT_TIME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEventTime() <em>EventTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp eventTime = EVENT_TIME_EDEFAULT;

	/**
	 * The flag representing whether the EventTime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EVENT_TIME_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getExpiration() <em>Expiration</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp EXPIRATION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getExpiration() <em>Expiration</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp expiration = EXPIRATION_EDEFAULT;

	/**
	 * The flag representing whether the Expiration attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EXPIRATION_ESETFLAG = 1 << 17;

	/**
	 * The default value of the '{@link #getOwnerNamespace() <em>OwnerNamespace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String OWNER_NAMESPACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getOwnerNamespace() <em>OwnerNamespace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String ownerNamespace = OWNER_NAMESPACE_EDEFAULT;

	/**
	 * The flag representing whether the OwnerNamespace attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int OWNER_NAMESPACE_ESETFLAG = 1 << 18;

	/**
	 * The cached value of the '{@link #getContributors() <em>Contributors</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList contributors;

	/**
	 * @generated
	 */
	protected ChangeEventImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CHANGE_EVENT;
	}

	/**
	 * @generated
	 */
	public String getEventCategory() {
		return eventCategory;
	}

	/**
	 * @generated
	 */
	public void setEventCategory(String newEventCategory) {
		String oldEventCategory = eventCategory;
		eventCategory = newEventCategory;
		boolean oldEventCategoryESet = (ALL_FLAGS & EVENT_CATEGORY_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_CATEGORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldEventCategory, eventCategory, !oldEventCategoryESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventCategory() {
		String oldEventCategory = eventCategory;
		boolean oldEventCategoryESet = (ALL_FLAGS & EVENT_CATEGORY_ESETFLAG) != 0;
		eventCategory = EVENT_CATEGORY_EDEFAULT;
		ALL_FLAGS &= ~EVENT_CATEGORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldEventCategory, EVENT_CATEGORY_EDEFAULT, oldEventCategoryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventCategory() {
		return (ALL_FLAGS & EVENT_CATEGORY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IItemHandle getItem() {
		if (item != null && ((EObject)item).eIsProxy()) {
			InternalEObject oldItem = (InternalEObject)item;
			item = (IItemHandle)eResolveProxy(oldItem);
			if (item != oldItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 18 + EOFFSET_CORRECTION, oldItem, item));
			}
		}
		return item;
	}

	/**
	 * @generated
	 */
	public IItemHandle basicGetItem() {
		return item;
	}

	/**
	 * @generated
	 */
	public void setItem(IItemHandle newItem) {
		IItemHandle oldItem = item;
		item = newItem;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldItem, item, !oldItemESet));
	}

	/**
	 * @generated
	 */
	public void unsetItem() {
		IItemHandle oldItem = item;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		item = null;
		ALL_FLAGS &= ~ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldItem, null, oldItemESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetItem() {
		return (ALL_FLAGS & ITEM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getEventTitle() {
		return eventTitle;
	}

	/**
	 * @generated
	 */
	public void setEventTitle(String newEventTitle) {
		String oldEventTitle = eventTitle;
		eventTitle = newEventTitle;
		boolean oldEventTitleESet = (ALL_FLAGS & EVENT_TITLE_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_TITLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldEventTitle, eventTitle, !oldEventTitleESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventTitle() {
		String oldEventTitle = eventTitle;
		boolean oldEventTitleESet = (ALL_FLAGS & EVENT_TITLE_ESETFLAG) != 0;
		eventTitle = EVENT_TITLE_EDEFAULT;
		ALL_FLAGS &= ~EVENT_TITLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldEventTitle, EVENT_TITLE_EDEFAULT, oldEventTitleESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventTitle() {
		return (ALL_FLAGS & EVENT_TITLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getEventDescription() {
		return eventDescription;
	}

	/**
	 * @generated
	 */
	public void setEventDescription(String newEventDescription) {
		String oldEventDescription = eventDescription;
		eventDescription = newEventDescription;
		boolean oldEventDescriptionESet = (ALL_FLAGS & EVENT_DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldEventDescription, eventDescription, !oldEventDescriptionESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventDescription() {
		String oldEventDescription = eventDescription;
		boolean oldEventDescriptionESet = (ALL_FLAGS & EVENT_DESCRIPTION_ESETFLAG) != 0;
		eventDescription = EVENT_DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~EVENT_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldEventDescription, EVENT_DESCRIPTION_EDEFAULT, oldEventDescriptionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventDescription() {
		return (ALL_FLAGS & EVENT_DESCRIPTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IContributorHandle getEventAuthor() {
		if (eventAuthor != null && ((EObject)eventAuthor).eIsProxy()) {
			InternalEObject oldEventAuthor = (InternalEObject)eventAuthor;
			eventAuthor = (IContributorHandle)eResolveProxy(oldEventAuthor);
			if (eventAuthor != oldEventAuthor) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 21 + EOFFSET_CORRECTION, oldEventAuthor, eventAuthor));
			}
		}
		return eventAuthor;
	}

	/**
	 * @generated
	 */
	public IContributorHandle basicGetEventAuthor() {
		return eventAuthor;
	}

	/**
	 * @generated
	 */
	public void setEventAuthor(IContributorHandle newEventAuthor) {
		IContributorHandle oldEventAuthor = eventAuthor;
		eventAuthor = newEventAuthor;
		boolean oldEventAuthorESet = (ALL_FLAGS & EVENT_AUTHOR_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_AUTHOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldEventAuthor, eventAuthor, !oldEventAuthorESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventAuthor() {
		IContributorHandle oldEventAuthor = eventAuthor;
		boolean oldEventAuthorESet = (ALL_FLAGS & EVENT_AUTHOR_ESETFLAG) != 0;
		eventAuthor = null;
		ALL_FLAGS &= ~EVENT_AUTHOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldEventAuthor, null, oldEventAuthorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventAuthor() {
		return (ALL_FLAGS & EVENT_AUTHOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IItemHandle getEventProcessArea() {
		if (eventProcessArea != null && ((EObject)eventProcessArea).eIsProxy()) {
			InternalEObject oldEventProcessArea = (InternalEObject)eventProcessArea;
			eventProcessArea = (IItemHandle)eResolveProxy(oldEventProcessArea);
			if (eventProcessArea != oldEventProcessArea) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 22 + EOFFSET_CORRECTION, oldEventProcessArea, eventProcessArea));
			}
		}
		return eventProcessArea;
	}

	/**
	 * @generated
	 */
	public IItemHandle basicGetEventProcessArea() {
		return eventProcessArea;
	}

	/**
	 * @generated
	 */
	public void setEventProcessArea(IItemHandle newEventProcessArea) {
		IItemHandle oldEventProcessArea = eventProcessArea;
		eventProcessArea = newEventProcessArea;
		boolean oldEventProcessAreaESet = (ALL_FLAGS & EVENT_PROCESS_AREA_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_PROCESS_AREA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldEventProcessArea, eventProcessArea, !oldEventProcessAreaESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventProcessArea() {
		IItemHandle oldEventProcessArea = eventProcessArea;
		boolean oldEventProcessAreaESet = (ALL_FLAGS & EVENT_PROCESS_AREA_ESETFLAG) != 0;
		eventProcessArea = null;
		ALL_FLAGS &= ~EVENT_PROCESS_AREA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldEventProcessArea, null, oldEventProcessAreaESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventProcessArea() {
		return (ALL_FLAGS & EVENT_PROCESS_AREA_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Timestamp getEventTime() {
		return eventTime;
	}

	/**
	 * @generated
	 */
	public void setEventTime(Timestamp newEventTime) {
		Timestamp oldEventTime = eventTime;
		eventTime = newEventTime;
		boolean oldEventTimeESet = (ALL_FLAGS & EVENT_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= EVENT_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldEventTime, eventTime, !oldEventTimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetEventTime() {
		Timestamp oldEventTime = eventTime;
		boolean oldEventTimeESet = (ALL_FLAGS & EVENT_TIME_ESETFLAG) != 0;
		eventTime = EVENT_TIME_EDEFAULT;
		ALL_FLAGS &= ~EVENT_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldEventTime, EVENT_TIME_EDEFAULT, oldEventTimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEventTime() {
		return (ALL_FLAGS & EVENT_TIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Timestamp getExpiration() {
		return expiration;
	}

	/**
	 * @generated
	 */
	public void setExpiration(Timestamp newExpiration) {
		Timestamp oldExpiration = expiration;
		expiration = newExpiration;
		boolean oldExpirationESet = (ALL_FLAGS & EXPIRATION_ESETFLAG) != 0;
		ALL_FLAGS |= EXPIRATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24 + EOFFSET_CORRECTION, oldExpiration, expiration, !oldExpirationESet));
	}

	/**
	 * @generated
	 */
	public void unsetExpiration() {
		Timestamp oldExpiration = expiration;
		boolean oldExpirationESet = (ALL_FLAGS & EXPIRATION_ESETFLAG) != 0;
		expiration = EXPIRATION_EDEFAULT;
		ALL_FLAGS &= ~EXPIRATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 24 + EOFFSET_CORRECTION, oldExpiration, EXPIRATION_EDEFAULT, oldExpirationESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetExpiration() {
		return (ALL_FLAGS & EXPIRATION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getOwnerNamespace() {
		return ownerNamespace;
	}

	/**
	 * @generated
	 */
	public void setOwnerNamespace(String newOwnerNamespace) {
		String oldOwnerNamespace = ownerNamespace;
		ownerNamespace = newOwnerNamespace;
		boolean oldOwnerNamespaceESet = (ALL_FLAGS & OWNER_NAMESPACE_ESETFLAG) != 0;
		ALL_FLAGS |= OWNER_NAMESPACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldOwnerNamespace, ownerNamespace, !oldOwnerNamespaceESet));
	}

	/**
	 * @generated
	 */
	public void unsetOwnerNamespace() {
		String oldOwnerNamespace = ownerNamespace;
		boolean oldOwnerNamespaceESet = (ALL_FLAGS & OWNER_NAMESPACE_ESETFLAG) != 0;
		ownerNamespace = OWNER_NAMESPACE_EDEFAULT;
		ALL_FLAGS &= ~OWNER_NAMESPACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldOwnerNamespace, OWNER_NAMESPACE_EDEFAULT, oldOwnerNamespaceESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetOwnerNamespace() {
		return (ALL_FLAGS & OWNER_NAMESPACE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getContributors() {
		if (contributors == null) {
			contributors = new EObjectResolvingEList.Unsettable(IContributorHandle.class, this, 26 + EOFFSET_CORRECTION);
		}
		return contributors;
	}

	/**
	 * @generated
	 */
	public void unsetContributors() {
		if (contributors != null) ((InternalEList.Unsettable)contributors).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetContributors() {
		return contributors != null && ((InternalEList.Unsettable)contributors).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getEventCategory();
			case 18:
				if (resolve) return getItem();
				return basicGetItem();
			case 19:
				return getEventTitle();
			case 20:
				return getEventDescription();
			case 21:
				if (resolve) return getEventAuthor();
				return basicGetEventAuthor();
			case 22:
				if (resolve) return getEventProcessArea();
				return basicGetEventProcessArea();
			case 23:
				return getEventTime();
			case 24:
				return getExpiration();
			case 25:
				return getOwnerNamespace();
			case 26:
				return getContributors();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setEventCategory((String)newValue);
				return;
			case 18:
				setItem((IItemHandle)newValue);
				return;
			case 19:
				setEventTitle((String)newValue);
				return;
			case 20:
				setEventDescription((String)newValue);
				return;
			case 21:
				setEventAuthor((IContributorHandle)newValue);
				return;
			case 22:
				setEventProcessArea((IItemHandle)newValue);
				return;
			case 23:
				setEventTime((Timestamp)newValue);
				return;
			case 24:
				setExpiration((Timestamp)newValue);
				return;
			case 25:
				setOwnerNamespace((String)newValue);
				return;
			case 26:
				getContributors().clear();
				getContributors().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				unsetEventCategory();
				return;
			case 18:
				unsetItem();
				return;
			case 19:
				unsetEventTitle();
				return;
			case 20:
				unsetEventDescription();
				return;
			case 21:
				unsetEventAuthor();
				return;
			case 22:
				unsetEventProcessArea();
				return;
			case 23:
				unsetEventTime();
				return;
			case 24:
				unsetExpiration();
				return;
			case 25:
				unsetOwnerNamespace();
				return;
			case 26:
				unsetContributors();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return isSetEventCategory();
			case 18:
				return isSetItem();
			case 19:
				return isSetEventTitle();
			case 20:
				return isSetEventDescription();
			case 21:
				return isSetEventAuthor();
			case 22:
				return isSetEventProcessArea();
			case 23:
				return isSetEventTime();
			case 24:
				return isSetExpiration();
			case 25:
				return isSetOwnerNamespace();
			case 26:
				return isSetContributors();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ChangeEventHandle.class) {
			return -1;
		}
		if (baseClass == IChangeEvent.class) {
			return -1;
		}
		if (baseClass == ChangeEvent.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				case 24: return 24 + EOFFSET_CORRECTION;
				case 25: return 25 + EOFFSET_CORRECTION;
				case 26: return 26 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (eventCategory: ");
		if ((ALL_FLAGS & EVENT_CATEGORY_ESETFLAG) != 0) result.append(eventCategory); else result.append("<unset>");
		result.append(", eventTitle: ");
		if ((ALL_FLAGS & EVENT_TITLE_ESETFLAG) != 0) result.append(eventTitle); else result.append("<unset>");
		result.append(", eventDescription: ");
		if ((ALL_FLAGS & EVENT_DESCRIPTION_ESETFLAG) != 0) result.append(eventDescription); else result.append("<unset>");
		result.append(", eventTime: ");
		if ((ALL_FLAGS & EVENT_TIME_ESETFLAG) != 0) result.append(eventTime); else result.append("<unset>");
		result.append(", expiration: ");
		if ((ALL_FLAGS & EXPIRATION_ESETFLAG) != 0) result.append(expiration); else result.append("<unset>");
		result.append(", ownerNamespace: ");
		if ((ALL_FLAGS & OWNER_NAMESPACE_ESETFLAG) != 0) result.append(ownerNamespace); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/** @generated NOT */
	public String getCategory() { return getEventCategory(); }
	/** @generated NOT */
	public void setCategory(String category) { setEventCategory(category); }
	/** @generated NOT */
	public String getTitle() { return getEventTitle(); }
	/** @generated NOT */
	public void setTitle(String title) { setEventTitle(title); }
	/** @generated NOT */
	public String getDescription() { return getEventDescription(); }
	/** @generated NOT */
	public void setDescription(String description) { setEventDescription(description); }
	/** @generated NOT */
	public IContributorHandle getAuthor() { return getEventAuthor(); }
	/** @generated NOT */
	public void setAuthor(IContributorHandle author) { setEventAuthor(author); }
	/** @generated NOT */
	public Timestamp getTime() { return getEventTime(); }
	/** @generated NOT */
	public void setTime(Timestamp time) { setEventTime(time); }
} //ChangeEventImpl
