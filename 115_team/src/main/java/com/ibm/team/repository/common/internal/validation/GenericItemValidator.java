/*
 * Checks an EMF-backed repository item against the constraints its persistent features declare:
 * required values must be non-null, required strings non-empty, strings within their size limit,
 * and many-valued references free of duplicate ids. Each call builds a fresh ValidationContext and
 * walks the item depth-first, pushing a feature before validateFeature and popping it afterwards,
 * and pushing each contained object before recursing into its features. Errors collect in the
 * context, and a null result is returned as OK_STATUS. The public validateAttribute checks one
 * value against a type's property without any context.
 */
package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IPropertyConstraintErrorStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Instances complete validation for repository items. This checks that all invariants are fulfilled.
 * 
 */
public class GenericItemValidator implements IItemValidator, IInternalItemValidator {

	/**
	 * Read directly in duplicate checks even though the same feature is in ignoreFeatures, so
	 * ignoring it only skips its null, empty and size checks.
	 */
	private static final EAttribute INTERNAL_ID_FEATURE = RepositoryPackage.eINSTANCE.getHelper_InternalId();
	private static final EAttribute ITEM_ID_FEATURE = RepositoryPackage.eINSTANCE.getItemHandle_ItemId();
	/**
	 * Compared by identity in isString, so only attributes typed exactly as Ecore's EString get
	 * string checks.
	 */
	private static final EDataType ESTRING = EcorePackage.eINSTANCE.getEString();
	private static final String EMPTY_STRING = "";
	
	/**
	 * The validator has no instance state, because all walk state lives in the per-call context,
	 * so one shared instance can serve every caller.
	 */
	public static final GenericItemValidator INSTANCE = new GenericItemValidator();
	
	/**
	 * Features in this set are skipped by shouldValidate even when required, so they never produce
	 * null, empty or size errors.
	 */
	private static final Set<EStructuralFeature> ignoreFeatures;
	static {
		ignoreFeatures = new HashSet<EStructuralFeature>(5);
		ignoreFeatures.add(RepositoryPackage.eINSTANCE.getItemHandle_StateId());
		ignoreFeatures.add(RepositoryPackage.eINSTANCE.getItem_ModifiedBy());
		ignoreFeatures.add(RepositoryPackage.eINSTANCE.getItem_Modified());
		ignoreFeatures.add(INTERNAL_ID_FEATURE);
	}

	/**
	 * {@inheritDoc}
	 */
	public IStatus validateConstraints(IItem item, EStructuralFeature topLevelFeatureToIgnore) {
		// The ignored feature is skipped only among the item's own features; contained objects are
		// walked by the String[] overload, which skips nothing.
		ValidationContext ctx = new ValidationContext(item);
		validatePersistentFeatures(ctx, topLevelFeatureToIgnore);
		IStatus result =  ctx.getResult();
		return result == null ? Status.OK_STATUS : result;
		
	}

	private void validatePersistentFeatures(ValidationContext ctx, EStructuralFeature featureToIgnore) {
		List<EStructuralFeature> features = ItemUtil.getPersistentStructuralFeatures(ctx.getCurrentEObject().eClass());
		for (final EStructuralFeature feature : features) {
			// A null featureToIgnore never equals a feature, so nothing is skipped.
			if (feature.equals(featureToIgnore))
				continue;
			// Popping in finally keeps the context's path stack balanced even if a check throws,
			// so later features are not reported under a stale path.
			ctx.pushFeature(feature);
			try {
				validateFeature(ctx, VALIDATE_ALL_FEATURES);
			} finally {
				ctx.popFeature();
			}
		}
	}

	public IStatus validateConstraints(IItem item) {
		return validateConstraintsForFeatures(item, VALIDATE_ALL_FEATURES);
	}
	
	public IStatus validateConstraintsForFeatures(IItem item, String[] featurePathsToValidate) {
		ValidationContext ctx = new ValidationContext(item);
		validatePersistentFeatures(ctx, featurePathsToValidate);
		IStatus result =  ctx.getResult();
		return result == null ? Status.OK_STATUS : result;
	}
	
	private void validatePersistentFeatures(ValidationContext ctx, String[] featurePathsToValidate) {
		List<EStructuralFeature> features = ItemUtil.getPersistentStructuralFeatures(ctx.getCurrentEObject().eClass());
		for (final EStructuralFeature feature : features) {
			ctx.pushFeature(feature);
			try {
				validateFeature(ctx, featurePathsToValidate);
			} finally {
				ctx.popFeature();
			}
		}
	}

	private void validateFeature(ValidationContext ctx, String[] featurePathsToValidate) {
		EStructuralFeature feature = ctx.getCurrentFeature();
		EObject obj = ctx.getCurrentEObject();
		if (shouldValidate(feature, obj, ctx)) {
			Object value = obj.eGet(feature);
			// With a path filter, null, empty and size errors are reported only for listed paths,
			// but references are still descended so a listed path deep inside a contained object
			// can match even when its parent is not listed.
			boolean isPresentInFeaturePathsToValidate = isPresentInFeaturePathsToValidate(featurePathsToValidate, ctx);
			if (isPresentInFeaturePathsToValidate && violatesNonNullConstraint(feature, value)) {
				addNonNullConstraintViolationError(ctx);
			}
			else if (feature instanceof EAttribute) {
				if (isPresentInFeaturePathsToValidate) {
					validateAttribute(ctx, value);
				}
			} else {
				validateReference(ctx, value, featurePathsToValidate);
			}
		}
	}

	private boolean shouldValidate(EStructuralFeature feature, EObject obj,
			ValidationContext ctx) {
		// An unset feature is skipped unless the context reports a helper type as current; ignored
		// features are skipped in every case.
		return (obj.eIsSet(feature) || ctx.isCurrentHelperType()) && !ignoreFeatures.contains(feature);
	}

	private boolean isPresentInFeaturePathsToValidate(
			String[] featurePathsToValidate, ValidationContext ctx) {
		// This is an identity check against the constant, so an array with the same contents is
		// still matched path by path.
		if (featurePathsToValidate == VALIDATE_ALL_FEATURES) {
			return true;
		}
		else {
			String featurePath = ctx.computeFeaturePathLabel();
			for (final String featureToValidate : featurePathsToValidate) {
				if (featurePath.equals(featureToValidate)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean violatesNonNullConstraint(EStructuralFeature feature, Object value) {
		// Only required features are checked; an optional feature with a null value passes.
		if (feature.isRequired() && value == null)
			return true;
		return false;
	}

	private void addNonNullConstraintViolationError(ValidationContext ctx) {
		IPropertyConstraintErrorStatus status = createNonNullConstraintViolationError(
				ctx.computeFeaturePathLabel(), ctx.computeFeaturePath(),
				ctx.getRootType(), ctx.getCurrentType());
		ctx.appendStatus(status);
	}

	private IPropertyConstraintErrorStatus createNonNullConstraintViolationError(String feature,
			String[] featurePath, IItemType rootType, IType ownerType) {
		final String msg = NLS.bind(IValidationMessages.PROPERTY_MUST_NOT_BE_NULL, feature);
		// Each error kind gets its own status code, here -2, with -4, -5 and -6 used for empty
		// strings and the two duplicate cases.
		return new PropertyConstraintErrorStatus(-2, msg, rootType, ownerType, featurePath);
	}
	
	private IPropertyConstraintErrorStatus createEmptyStringViolationError(String feature,
			String[] featurePath, IItemType rootType, IType ownerType) {
		final String msg = NLS.bind(IValidationMessages.STRING_PROPERTY_MUST_NOT_BE_EMPTY, feature);
		return new PropertyConstraintErrorStatus(-4, msg, rootType, ownerType, featurePath);
	}

	private void validateAttribute(ValidationContext ctx, Object value) {
		// A null value has already been through the required check in validateFeature, so it is
		// skipped here.
		if (value != null) {
			if (isString(ctx.getCurrentFeature())) {
				// Both checks run and can each add a status, so one string can yield an empty
				// error and a size error.
				validateEmptyString(ctx, (String) value);
				validateStringSize(ctx, (String) value);
			}
		}
	}

	private boolean isString(EStructuralFeature feature) {
		if (feature.getEType() == ESTRING) {
			return true;
		}
		return false;
	}
	
	/**
	 * <code>true</code> if the <code>feature</code> is required and the provided <code>value</code> is an empty string.
	 * @param value  Must be non-<code>null</code>
	 */
	private boolean violatesEmptyStringConstraint(EStructuralFeature feature, String value) {
		// Only the exact empty string fails; a string of spaces passes.
		if (feature.isRequired() && EMPTY_STRING.equals(value))
			return true;
		return false;
	}

	private void validateEmptyString(ValidationContext ctx, String value) {
		if (violatesEmptyStringConstraint(ctx.getCurrentFeature(), value)) {
			IPropertyConstraintErrorStatus status = createEmptyStringViolationError(
					ctx.computeFeaturePathLabel(), ctx.computeFeaturePath(),
					ctx.getRootType(), ctx.getCurrentType());
			ctx.appendStatus(status);
		}
	}
	
	private void validateStringSize(ValidationContext ctx, String value) {
		EStructuralFeature feature = ctx.getCurrentFeature();
		// A null result means the value is within the feature's limit.
		ItemUtil.StringLengthViolation error = ItemUtil.validateStringPropertySize(feature, value);
		if (error != null) {
			String msg = buildTooBigErrorString(ctx.computeFeaturePathLabel(), error.getActualSize(), error.getMaxSize());
			StringSizeConstraintErrorStatus status = new StringSizeConstraintErrorStatus(msg, 
					ctx.getRootType(), ctx.getCurrentType(), ctx.computeFeaturePath(), error.getActualSize(), error.getMaxSize());
			ctx.appendStatus(status);
		}
	}

	private void validateReference(ValidationContext ctx, Object value, String[] featurePathsToValidate) {
		EReference ref = (EReference) ctx.getCurrentFeature();
		if (value != null) {
			if (ref.isContainment()) {
				// Many-valued features give a List, which the unchecked cast relies on.
				if (ref.isMany()) {
					validateManyContainmentReference(ctx, (List<EObject>) value, featurePathsToValidate);
				} else {
					validateReferencedContainmentObject(ctx, (EObject) value, featurePathsToValidate);
				}
			} else {
				// Single-valued non-containment references get no further checks.
				if (ref.isMany()) {
					validateManySharedReference(ctx, (List<EObject>) value);
				}
			}
		}
	}
	
	private void validateNoDuplicateIds(ValidationContext ctx, List<? extends EObject> handles, String errorMessage, int errorId, EAttribute uuidAttribute) {
		// Capacity is sized to the list to avoid rehashing; 4 handles give an initial capacity of
		// 6.
		final Set<UUID> uuids = new HashSet<UUID>((int) (handles.size() * 1.5));
		UUID uuid = null;
		for (EObject obj : handles) {
			uuid = (UUID) obj.eGet(uuidAttribute);
			if (uuid == null) {
				// attribute is not set.  this violates another
				// constraint that happens to also get evaluated
				continue;
			}
			// Set.add returns false for an id already seen, which marks the first duplicate.
			final boolean added = uuids.add(uuid);
			if (!added) {
				String msg = NLS.bind(errorMessage, ctx.computeFeaturePathLabel());
				PropertyConstraintErrorStatus status = new PropertyConstraintErrorStatus(errorId, msg, 
						ctx.getRootType(), ctx.getCurrentType(), ctx.computeFeaturePath());
				ctx.appendStatus(status);
				
				return;  // bail as soon as we find one dup - we don't want to overload the IStatus with duplicate errors for
						 // each and every instance of the uuid
			}
		}
	}
	
	private void validateManySharedReference(ValidationContext ctx, List<? extends EObject> handles) {
		validateItemIdNotNull(ctx, handles);
		// Duplicate item ids are rejected only when the feature is queryable or declared unique;
		// otherwise repeats are allowed, but every handle's item id is still checked first.
		if (ItemUtil.isQueryable(ctx.getCurrentFeature()) || ctx.getCurrentFeature().isUnique()) {
			validateNoDuplicateIds(ctx, handles, IValidationMessages.DUPLICATE_ITEM_REFERENCE, -5, ITEM_ID_FEATURE);
		}
	}

	private void validateItemIdNotNull(ValidationContext ctx, List<? extends EObject> handles) {
		for (final EObject object : handles) {
			// Each handle becomes the current object with its item id as the current feature, so
			// validateFeature checks only that id and reports it under the handle's path.
			ctx.pushEObject(object);
			ctx.pushFeature(ITEM_ID_FEATURE);
			try {
				// validate the referenced item id only
				validateFeature(ctx, null);
			}
			finally {
				ctx.popEObject();
				ctx.popFeature();
			}
		}
	}
	
	private void validateReferencedContainmentObject(ValidationContext ctx, EObject value, String[] featurePathsToValidate) {
		// The contained object becomes the current object, so its features are checked and
		// reported under the containing reference's path.
		ctx.pushEObject(value);
		try {
			validatePersistentFeatures(ctx, featurePathsToValidate);
		}
		finally {
			ctx.popEObject();
		}
	}
	
	private void validateManyContainmentReference(ValidationContext ctx, List<EObject> values, String[] featurePathsToValidate) {
		// Every child is validated in full first; duplicate internal ids among the siblings are
		// then checked once for the whole list.
		for (final EObject object : values) {
			validateReferencedContainmentObject(ctx, object, featurePathsToValidate);
		}
		validateNoDuplicateIds(ctx, values, IValidationMessages.DUPLICATE_HELPER_REFERENCE, -6, INTERNAL_ID_FEATURE);
	}

	/**
	 * Invalid arguments throw IllegalArgumentException, while constraint failures are returned as
	 * a status. Only the first failure is returned; for example a required string set to ""
	 * returns the empty-string error without reaching the size check. The root type is null
	 * because no item is involved.
	 */
	public IStatus validateAttribute(IType type, String propertyName, Object value) {
		if (type == null)
			throw new IllegalArgumentException("type should not be null");
		if (propertyName == null)
			throw new IllegalArgumentException("propertyName should not be null");
		EClass eClass = ItemUtil.getTypeEClass((Type) type);
		if (eClass == null)
			throw new IllegalArgumentException(String.format("Could not find metaclass for type \"%s\"", ItemUtil.itemType2String(type)));
		EStructuralFeature feature = eClass.getEStructuralFeature(propertyName);
		if (feature == null)
			throw new IllegalArgumentException(String.format("Unknown property \"%s\" for type \"%s\"", propertyName, ItemUtil.itemType2String(type)));
		if (!(feature instanceof EAttribute))
			throw new IllegalArgumentException(String.format("Property \"%s\" for type \"%s\" must be an attribute", propertyName, ItemUtil.itemType2String(type)));
		if (violatesNonNullConstraint(feature, value)) {
			// The one-element path holds just the property name, since there is no enclosing item
			// path.
			return createNonNullConstraintViolationError(propertyName, new String[] {propertyName}, null, type);
		} else if (value != null && isString(feature)) {
			if (violatesEmptyStringConstraint(feature, (String) value)) {
				return createEmptyStringViolationError(propertyName, new String[] {propertyName}, null, type);
			}
			ItemUtil.StringLengthViolation error = ItemUtil.validateStringPropertySize(feature, (String) value);
			if (error != null) {
				String msg = buildTooBigErrorString(propertyName, error.getActualSize(), error.getMaxSize());
				return new StringSizeConstraintErrorStatus(msg, null, type,
					new String[] {propertyName}, error.getActualSize(), error.getMaxSize());
			}
		}
		return Status.OK_STATUS;
	}
	
	
	private String buildTooBigErrorString(String propertyName, long actualSize, long maxSize) {
		// Both sizes are turned into decimal strings before they are bound into the message.
		String actualSizeString = String.format("%d", actualSize);
		String maxSizeString = String.format("%d", maxSize);
		return NLS.bind(IValidationMessages.STRING_TOO_BIG, propertyName, new Object[]{actualSizeString, maxSizeString});
	}
}
