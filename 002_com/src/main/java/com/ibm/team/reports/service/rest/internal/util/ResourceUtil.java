package com.ibm.team.reports.service.rest.internal.util;

import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Various utility methods to help with meta model representation and name
 * conversion.
 * 
 */
public class ResourceUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; //$NON-NLS-1$

    /*
     * Note: the meta model can change!
     * Use <code>isExtension</code> to check if a reference is an extension.
     */
    public static final EReference ITEM_STRING_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_StringExtensions();
    public static final EReference ITEM_INT_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_IntExtensions();
    public static final EReference ITEM_BOOLEAN_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_BooleanExtensions();
    public static final EReference ITEM_TIMESTAMP_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_TimestampExtensions();
    public static final EReference ITEM_LONG_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_LongExtensions();
    public static final EReference ITEM_MEDIUM_STRING_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_MediumStringExtensions();
    public static final EReference ITEM_LARGE_STRING_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_LargeStringExtensions();
    public static final EReference ITEM_BIG_DECIMAL_EXTENSIONS = RepositoryPackage.eINSTANCE.getItem_BigDecimalExtensions();
    
    // Set with all known extension features:
    public static final Set<EReference> EXTENSIONS_FEATURES = new HashSet<EReference>(10);

    // annotation source and detail key marking a facade for another class
    private static final String TEAM_CLASS_ANNOTATION = "teamClass"; //$NON-NLS-1$
    private static final String FACADE_FOR_CLASS_DETAIL = "facadeForClass"; //$NON-NLS-1$

    static {
        // All eight entries must stay in this set for isExtension to recognise them. The initial
        // capacity of 10 in the declaration does not limit how many can be added.
        EXTENSIONS_FEATURES.add(ITEM_STRING_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_INT_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_BOOLEAN_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_TIMESTAMP_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_LONG_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_MEDIUM_STRING_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_LARGE_STRING_EXTENSIONS);
        EXTENSIONS_FEATURES.add(ITEM_BIG_DECIMAL_EXTENSIONS);
    }
    
    
    /**
     * Returns an {@link IType} for a fully-qualified type name (FQTN).
     * 
     * @param qualifiedName
     *            fully-qualified type name, used to lookup an {@link IType} in
     *            the Team Registry
     * @return <code>null</code> if there is no corresponding registered type,
     *         otherwise the type.
     */
    public static IType getType(final String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        // Without a '.', lastIndexOf yields -1, so the name becomes the whole string and the next
        // line's substring(0, -1) throws StringIndexOutOfBoundsException; callers must pass a
        // namespace-qualified name.
        final String name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1, qualifiedName.length());
        // The namespace is everything before the last dot, so a name like "a.b.C" splits into
        // namespace "a.b" and name "C"; getQualifiedName builds the same shape, so the two
        // round-trip.
        final String namespace = qualifiedName.substring(0, qualifiedName.lastIndexOf('.'));

        // Item types are looked up first; a helper type is only consulted when no item type is
        // registered under the same name and namespace.
        IType itemType = (IType) IItemType.IRegistry.INSTANCE.getItemType(name, namespace);
        if (itemType == null) {
            itemType = (IType) IHelperType.IRegistry.INSTANCE.getHelperType(name, namespace);
        }
        return itemType;
    }

    
    /**
     * Returns whether or not a type is "hidden".
     * Helper types are never hidden; item types are hidden if they are
     * "unmanaged", "internal", or "application managed".
     * 
     * @param type any {@link IType} instance (helper type or item type)
     * @return <code>true</code> iff it is an unmanaged, internal or application-managed type, or an unknown type.
     */
    public static boolean isHidden(final IType type) {
        // Helper types are tested first and are never hidden, even when they could also satisfy
        // the item-type checks below.
        if (type instanceof IHelperType) {
            return false;
        }
        if (type instanceof IItemType) {
            final IItemType itemType = (IItemType) type;
            // Any one of the three flags hides the item type.
            if (itemType.isUnmanaged() || itemType.isInternal() || itemType.isApplicationManaged()) {
                return true;
            }
            return false;
        }
        return true; // unknown types are hidden
    }


    /**
     * Get the (fully qualified) type name of an {@link IType}.
     * 
     * @param type
     *            the instance
     * @return the qualified name
     */
    public static String getQualifiedName(final IType type) {
        return new StringBuilder().append(type.getNamespaceURI()).append('.').append(type.getName()).toString();
    }

    /**
     * Formats a Java {@link Date} as a string with "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     * format. Dates before the epoch are clamped to the epoch and dates too far
     * in the future are clamped to the maximum.
     * 
     * @param date
     *            - Java date
     * @return string representation according to "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     *         format
     */
    public static String dateToString(final Date date) {
        // A null date fails at setTime with a NullPointerException; callers must supply a date.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Date correctedDate = date;
        // Dates before 1970-01-01T00:00:00Z give negative millis and are replaced by the epoch
        // itself.
        if (calendar.getTimeInMillis() < 0) {
            correctedDate = new Date(0L);
        } else {
            // MAX_YEARS is declared at the end of the class but is a compile-time constant, so it
            // is already set here. It is 100 * 365 * 24 * 3600 * 1000 = 3153600000000 ms, leap
            // days ignored, so the cap sits slightly short of 100 calendar years from the current
            // time.
            long maxLimit = System.currentTimeMillis() + MAX_YEARS;
            if (calendar.getTimeInMillis() > maxLimit) {
                correctedDate = new Date(maxLimit);
            }
        }
        // A new SimpleDateFormat is created per call because instances are not thread-safe;
        // sharing one in a static field would corrupt concurrent formatting. The output uses the
        // JVM default time zone, with its offset written by the trailing Z.
        return new SimpleDateFormat(DATE_FORMAT).format(correctedDate);
    }

    /**
     * Parses a string (following "yyyy-MM-dd'T'HH:mm:ss.SSSZ" pattern) as a
     * Java {@link Date}.
     * 
     * @param date
     *            string representation according to "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     *            format
     * @return Java date equivalent to string, must not be <code>null</code>
     * @throws ParseException
     *             thrown when string can not be parsed by SimpleDateFormat
     *             (according to "yyyy-MM-dd'T'HH:mm:ss.SSSZ" format)
     */
    public static Date stringToDate(final String date) throws ParseException {
        // Parsing uses the same pattern as dateToString, so any string it produced parses back,
        // apart from the clamping it applied. A fresh formatter is needed here for the same
        // thread-safety reason.
        return new SimpleDateFormat(DATE_FORMAT).parse(date);
    }

    /**
     * Converts the first character of a string from uppercase to lowercase.
     * 
     * @param string
     *            - any string
     * @return The input String with the first character translated to lower
     *         case, or <code>null</code> for a <code>null</code> or empty string.
     */
    public static String lowerFirstChar(final String string) {
        // An empty string maps to null rather than "", so callers must treat null and empty alike.
        if (string == null || string.length() == 0) {
            return null;
        }
        final char c = Character.toLowerCase(string.charAt(0));
        return new StringBuilder().append(c).append(string.substring(1)).toString();
    }

    /**
     * Returns an {@link EClass} for an {@link IType}.
     * 
     * @param type
     *            {@link IType}
     * @return The <code>EClass</code> or <code>null</code> if none was found.
     */
    public static EClass getEClass(final IType type) {
        final EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(type.getNamespaceURI());
        if (ePackage != null) {
            final EClassifier eClassifier = ePackage.getEClassifier(type.getName());
            if (eClassifier instanceof EClass) {
                return (EClass) eClassifier;
            }
        }
        return null;
    }

    /**
     * Check if an EClass represents an item handle.
     * 
     * @param eClass the EClass, must not be <code>null</code>
     * @return <code>true</code> iff the EClass has the item handle meta class as one of its supertypes, but not the item class. 
     */
    public static boolean isHandle(final EClass eClass) {
        final EClass itemHandle = RepositoryPackage.eINSTANCE.getItemHandle();
        // Items extend their handle types, so an item class also passes the item-handle test; the
        // second check keeps only pure handle classes.
        if (itemHandle.isSuperTypeOf(eClass) &&  ! RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(eClass)) {
            return true;
        }
        return false;
    }
    
    /**
     * Check if an EClass represents an helper type.
     * 
     * @param eClass the EClass, must not be <code>null</code>
     * @return <code>true</code> iff the EClass has the helper meta class as one of its supertypes. 
     */
    public static boolean isHelper(final EClass eClass) {
        final EClass helperClass = RepositoryPackage.eINSTANCE.getHelper();
        return helperClass.isSuperTypeOf(eClass);
    }


    /**
     * @param eClass the EClass associated with a resource, must not be <code>null</code>
     * @return an EClass representing the actual XML element that will be delivered and nested
     *         within a single REST Resource. 
     */
    public static EClass getActualClass(final EClass eClass) {
        EClass actualClass = eClass;

        String facadeInstanceClassName =
                getAnnotationValue(eClass, ResourceUtil.TEAM_CLASS_ANNOTATION, ResourceUtil.FACADE_FOR_CLASS_DETAIL);
        // The facade annotation, when present and non-empty, names a classifier in the same
        // EPackage that is delivered in its place. If no such classifier exists, actualClass
        // becomes null and the getName call below throws.
        if (facadeInstanceClassName != null && facadeInstanceClassName.length() > 0) {
            // use the class the facade stands for
            actualClass = (EClass) eClass.getEPackage().getEClassifier(facadeInstanceClassName);
        }

        String className = actualClass.getName();
        // Only handle classes whose name carries the suffix are rewritten, for example
        // "WorkItemHandle" becomes "WorkItem". The 6 is the length of "Handle", so changing the
        // suffix means changing that constant as well. If the stripped name has no classifier,
        // null is returned.
        if (ResourceUtil.isHandle(actualClass) && className.endsWith("Handle")) { // convert handles into their "in-line" representations!
            className = className.substring(0, className.length() - 6);
            actualClass = (EClass) actualClass.getEPackage().getEClassifier(className);
        }
        return actualClass;
    }
    
    /**
     * Determine if this feature is a persistent attribute or reference.
     * @param feature part of a {@link EClass}
     * @return <code>true</code> iff the feature is a persistent property.
     */
    public static boolean isPersistent(final EStructuralFeature feature) {
        // A feature counts only when it is stored as set: changeable, and neither transient,
        // volatile nor derived. Any one of those flags excludes it.
        if (feature.isChangeable() && ! feature.isTransient() && ! feature.isVolatile() && ! feature.isDerived()) {
            return true;
        }
        return false;
    }

    /**
     * Determine if a reference is an extension.
     * @param reference {@link EReference}
     * @return <code>true</code> iff it is an extension
     */
    public static boolean isExtension(final EReference reference) {
        // Membership is by EReference identity against the eight references gathered in the static
        // block, so an extension reference added to the meta model is missed until it is
        // registered there as well.
        return EXTENSIONS_FEATURES.contains(reference);
    }

    /**
     * Translate the eType of an EAttribute to its XSD type definition.
     * @param attributeType the eType (EDataType) of the EAttribute
     * @return the qualified Schema name in XSD format.
     */
    public static String getType(final EDataType attributeType) {
        EcorePackage e = EcorePackage.eINSTANCE;
        RepositoryPackage r = RepositoryPackage.eINSTANCE;
        // Data types are compared by identity with the package singletons, so an EDataType equal
        // in name but from another package falls through to null. Primitive and wrapper forms map
        // to the same XSD name, and char, UUID and string all become xs:string.
        if (attributeType == e.getEBoolean()) {
            return "xs:boolean"; //$NON-NLS-1$
        } else if (attributeType == e.getEInt()) {
            return "xs:integer"; //$NON-NLS-1$
        } else if (attributeType == e.getELong()) {
            return "xs:long"; //$NON-NLS-1$
        } else if (attributeType == e.getEFloat()) {
            return "xs:float"; //$NON-NLS-1$
        } else if (attributeType == e.getEDouble()) {
            return "xs:double"; //$NON-NLS-1$
        } else if (attributeType == e.getEString()) {
            return "xs:string"; //$NON-NLS-1$
        } else if (attributeType == e.getEBigDecimal()) {
            return "xs:decimal"; //$NON-NLS-1$
        } else if (attributeType == e.getEDate()) {
            return "xs:date"; //$NON-NLS-1$
        } else if (attributeType == e.getEChar()) {
            return "xs:string"; //$NON-NLS-1$
        } else if (attributeType == r.getUUID()) {
            return "xs:string"; //$NON-NLS-1$
        } else if (attributeType == r.getTimestamp()) {
            return "xs:time"; //$NON-NLS-1$
        } else if (attributeType == e.getEBooleanObject()) {
            return "xs:boolean"; //$NON-NLS-1$
        } else if (attributeType == e.getEIntegerObject()) {
            return "xs:integer"; //$NON-NLS-1$
        } else if (attributeType == e.getELongObject()) {
            return "xs:long"; //$NON-NLS-1$
        } else if (attributeType == e.getEFloatObject()) {
            return "xs:float"; //$NON-NLS-1$
        } else if (attributeType == e.getEDoubleObject()) {
            return "xs:double"; //$NON-NLS-1$
        } else if (attributeType == e.getECharacterObject()) { 
            return "xs:string"; //$NON-NLS-1$
        }  
        return null; // could not translate - unknown eType
    }
    
    
    /**
     * Get the (fully qualified) class name of an {@link EClass}.
     * 
     * @param classifier the instance, must not be <code>null</code>
     * @return the qualified name
     */
    public static String getQualifiedName(final EClassifier classifier) {
        return new StringBuilder().append(classifier.getEPackage().getNsURI()).append('.').append(classifier.getName()).toString();
    }
    
    /**
     * Try to extract a value from a certain annotation for a certain detail key.
     * @param element the model element carrying the annotation
     * @param annotationSource the source tag of the annotation
     * @param detail the key of the detail to read the value for
     * @return the extracted detail value or <code>null</code> if either the annotation or the detail for that key have not been found.
     */
    public static String getAnnotationValue(final EModelElement element, final String annotationSource, final String detail) {
        // A missing annotation gives null here; a missing detail key also gives null from the
        // details map, so the two cases cannot be told apart.
        final EAnnotation annotation = element.getEAnnotation(annotationSource);
        if (annotation == null) {
            return null;
        }
        return annotation.getDetails().get(detail);
    }
    
    /**
     * @param eClass the EClass associated with a persistent type, must not be <code>null</code>
     * @return an IType or <code>null</code> if not found (model out of sync)
     */
    public static IType getType(final EClass eClass) {
        // The lookup uses the EClass name with its package nsURI, the same key used for qualified
        // names, and tries item types before helper types. A null result means the registry and
        // meta model disagree.
        IType itemType = (IType) IItemType.IRegistry.INSTANCE.getItemType(eClass.getName(), eClass.getEPackage().getNsURI());
        if (itemType == null) {
            itemType = (IType) IHelperType.IRegistry.INSTANCE.getHelperType(eClass.getName(), eClass.getEPackage().getNsURI());
        }
        return itemType;
    }

    /**
     * @param type the value type
     * @return the property name used as the ID or <code>null</code> if the type is not an item type
     *         or is unmanaged.
     */
    public static String getIdProperty(final IType type) {
        if (type instanceof IItemType) {
            // The cast to the model class ItemType assumes every registered IItemType is an
            // ItemType; any other implementation would throw a ClassCastException here.
            final ItemType itemType = (ItemType) type;
            if (itemType.isUnmanaged()) {
                return null; // unmanaged types do not have an ID (for REST API)
            }
            return itemType.idPropertyName();
        }
        return null;
    }
    
    /* maximum offset from now for formatted dates: 100 years in milliseconds */
    private static final long MAX_YEARS = 3153600000000L;
}
