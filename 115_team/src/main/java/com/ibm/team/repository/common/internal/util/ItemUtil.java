package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.QueryPaths;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.nio.charset.StandardCharsets;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helpers over the EMF model of items: item types and their classes, handles and facades, and
 * the team annotations of classes and features.
 */
public final class ItemUtil {

    /** The storage size classes of string attributes (teamAttribute dbStringSize). */
    public enum StringSize {
        /**
         * Limits are UTF-8 bytes, not characters. For example, a SMALL value of 100 characters
         * that each take 3 bytes (300 bytes) is too long.
         */
        SHORT(50), SMALL(250), MEDIUM(1000), LARGE(32000);

        private final long maxBytes;

        StringSize(long maxBytes) {
            this.maxBytes = maxBytes;
        }

        /** The largest number of UTF-8 bytes a value of this size may have. */
        public long getMaxBytes() {
            return maxBytes;
        }
    }

    /** Orders item handles by item id. */
    public static final Comparator<IItemHandle> itemIdComparator = new Comparator<IItemHandle>() {
        public int compare(IItemHandle a, IItemHandle b) {
            // Only item ids are compared, so handles to different states of one item are equal. A
            // null handle or id throws NullPointerException.
            return a.getItemId().compareTo(b.getItemId());
        }
    };

    private static final String TEAM_CLASS = "teamClass"; //$NON-NLS-1$
    private static final String TEAM_ATTRIBUTE = "teamAttribute"; //$NON-NLS-1$
    private static final String QUERYABLE = "queryableProperty"; //$NON-NLS-1$
    private static final char TYPE_SEPARATOR = '#';

    private ItemUtil() {
    }

    // ---- item types and classes

    public static ItemType itemTypeFor(EClass eClass) {
        // The registry entry is cast to ItemType. An unknown name or namespace gives null.
        return (ItemType) IItemType.IRegistry.INSTANCE.getItemType(eClass.getName(), eClass.getEPackage().getNsURI());
    }

    public static ItemType itemTypeFor(String name, String namespaceURI) {
        return (ItemType) IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
    }

    /**
     * Returns the item type whose class has the given instance class (the generated interface),
     * or null.
     */
    public static ItemType itemTypeFor(Class<?> instanceClass) {
        // A linear scan over all registered item types, comparing instance classes by identity.
        // The first match in registry order wins.
        for (IItemType type : IItemType.IRegistry.INSTANCE.getAllItemTypes()) {
            EClass eClass = ((ItemType) type).getAssociatedEClass();
            if (eClass.getInstanceClass() == instanceClass) {
                return (ItemType) type;
            }
        }
        return null;
    }

    public static EPackage getEPackage(String namespaceURI) {
        EPackage p = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
        // Falls back to the repository package when it is not in the global package registry.
        if (p == null && RepositoryPackage.eNS_URI.equals(namespaceURI)) {
            p = RepositoryPackage.eINSTANCE;
        }
        return p;
    }

    public static EClass getEClass(String name, String namespaceURI) {
        EPackage p = getEPackage(namespaceURI);
        // An unknown namespace, an unknown name, or a classifier that is not a class (such as a
        // data type) all give null.
        EClassifier c = p == null ? null : p.getEClassifier(name);
        return c instanceof EClass ? (EClass) c : null;
    }

    public static EClass getTypeEClass(Type type) {
        // Item types carry their class. Other types are looked up by name and namespace, and may
        // give null.
        return type instanceof ItemType ? ((ItemType) type).getAssociatedEClass() : getEClass(type.getName(), type.getNamespaceURI());
    }

    public static EClass getTypeEClass(ItemType type) {
        return type.getAssociatedEClass();
    }

    public static EClass getItemEClass(ItemType type) {
        return type.getAssociatedEClass();
    }

    /**
     * Returns the item class for a handle class or a handle facade, else the class itself.
     */
    public static EClass getItemEClass(EClass eClass) {
        // Facades are resolved first, so a handle facade maps to its handle class and then to the
        // item class.
        eClass = getTargetClassIfFacade(eClass);
        if (isHandle(eClass)) {
            // Drops the "Handle" suffix, so "FooHandle" looks up "Foo" in the same package. If
            // there is no such class, the handle class itself is returned.
            EClassifier c = eClass.getEPackage().getEClassifier(eClass.getName().substring(0, eClass.getName().length() - "Handle".length())); //$NON-NLS-1$
            if (c instanceof EClass) {
                return (EClass) c;
            }
        }
        return eClass;
    }

    /** The text form of an item type: namespace URI, '#', name. */
    public static String itemType2String(IItemType type) {
        return type.getNamespaceURI() + TYPE_SEPARATOR + type.getName();
    }

    public static String itemType2String(ItemType type) {
        return itemType2String((IItemType) type);
    }

    /** The text form of any type (item or helper): namespace URI, '#', name. */
    public static String itemType2String(IType type) {
        return type.getNamespaceURI() + TYPE_SEPARATOR + type.getName();
    }

    public static String itemType2String(EClass eClass) {
        return eClass.getEPackage().getNsURI() + TYPE_SEPARATOR + eClass.getName();
    }

    /**
     * Returns the item type of a text form made by itemType2String.
     *
     * @throws IllegalArgumentException if no such item type is known
     */
    public static ItemType string2ItemType(String text) {
        // Splitting at the last '#' keeps any '#' inside the namespace URI. For example,
        // "ns#a#Foo" gives namespace "ns#a" and name "Foo".
        int i = text.lastIndexOf(TYPE_SEPARATOR);
        // Text without a separator gives null, and so the exception below.
        ItemType type = i < 0 ? null : itemTypeFor(text.substring(i + 1), text.substring(0, i));
        if (type == null) {
            throw new IllegalArgumentException("Unknown item type: " + text); //$NON-NLS-1$
        }
        return type;
    }

    /**
     * Returns the item type of a text form, or of a bare type name looked up in all packages.
     *
     * @throws IllegalArgumentException if no item type has that name
     */
    public static IItemType nameToItemType(String name) {
        // Lookup order: the '#' text form, then "namespace.name", then a bare name matched against
        // every item type in registry order.
        if (name.indexOf(TYPE_SEPARATOR) >= 0) {
            return string2ItemType(name);
        }
        int dot = name.lastIndexOf('.');
        // dot > 0, so a leading dot is not taken as a split. If the split lookup fails, the whole
        // text is still compared against bare type names.
        if (dot > 0) {
            IItemType type = IItemType.IRegistry.INSTANCE.getItemType(name.substring(dot + 1), name.substring(0, dot));
            if (type != null) {
                return type;
            }
        }
        for (IItemType type : IItemType.IRegistry.INSTANCE.getAllItemTypes()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown item type: " + name); //$NON-NLS-1$
    }

    /**
     * The qualified name of a type: namespace URI, '.', name (the form nameToItemType reads).
     */
    public static String typeToName(IType type) {
        // Null gives null rather than the text "null.null".
        return type == null ? null : type.getNamespaceURI() + '.' + type.getName();
    }

    public static String typeToName(IItemType type) {
        return typeToName((IType) type);
    }

    public static String typeToName(ItemType type) {
        return typeToName((IItemType) type);
    }

    public static String typeToName(Type type) {
        return type == null ? null : type.getNamespaceURI() + '.' + type.getName();
    }

    public static boolean isInstanceOf(IItemType type, IItemHandle handle) {
        return handle != null && isSubtype(type, handle.getItemType());
    }

    public static boolean isInstanceOf(IItemType type, IItem item) {
        return item != null && isSubtype(type, item.getItemType());
    }

    private static boolean isSubtype(IItemType type, IItemType candidate) {
        if (type == null || candidate == null) {
            return false;
        }
        EClass expected = getEClass(type.getName(), type.getNamespaceURI());
        EClass actual = getEClass(candidate.getName(), candidate.getNamespaceURI());
        // True for the same class or a subclass. A type whose class cannot be found gives false.
        return expected != null && actual != null && (expected == actual || expected.isSuperTypeOf(actual));
    }

    /** Whether the second class is the first or one of its subclasses. */
    public static boolean isSubclass(EClass superClass, EClass candidate) {
        // A null on either side gives false instead of throwing.
        return superClass != null && candidate != null && superClass.isSuperTypeOf(candidate);
    }

    // ---- handles and facades

    public static ItemHandle createItemHandle(EClass itemClass, UUID itemId, UUID stateId) {
        return (ItemHandle) itemTypeFor(getItemEClass(itemClass)).createItemHandle(itemId, stateId);
    }

    public static ItemHandle createItemHandle(ItemType type, UUID itemId, UUID stateId) {
        return (ItemHandle) type.createItemHandle(itemId, stateId);
    }

    public static boolean isHandle(EClass eClass) {
        // All three must hold. The last check excludes any class that is an item, even when it
        // also descends from ItemHandle and its name ends in "Handle".
        return eClass.getName().endsWith("Handle") //$NON-NLS-1$
                && RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(eClass)
                && !RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(eClass);
    }

    /** Whether the reference holds item handles. */
    public static boolean isHandle(EReference ref) {
        EClass target = ref.getEReferenceType();
        // A reference holds handles when its type is a handle class, a handle facade, or has a
        // Java instance class implementing IItemHandle.
        return isHandle(target) || RepositoryPackage.eINSTANCE.getItemHandleFacade().isSuperTypeOf(target)
                || (target.getInstanceClass() != null && IItemHandle.class.isAssignableFrom(target.getInstanceClass()));
    }

    /**
     * Returns the class a facade class stands for (its teamClass facadeForClass annotation), else
     * the class itself.
     */
    public static EClass getTargetClassIfFacade(EClass eClass) {
        EAnnotation a = eClass.getEAnnotation(TEAM_CLASS);
        // facadeForClass names a class in the facade's own package. An unknown name leaves the
        // class unchanged.
        String name = a == null ? null : a.getDetails().get("facadeForClass"); //$NON-NLS-1$
        if (name != null) {
            EClassifier c = eClass.getEPackage().getEClassifier(name);
            if (c instanceof EClass) {
                return (EClass) c;
            }
        }
        return eClass;
    }

    public static EClass getTargetClassIfFacade(EReference ref) {
        return getTargetClassIfFacade(ref.getEReferenceType());
    }

    /**
     * Returns the item or helper class the values of the reference are, looking through facades
     * and handle classes.
     */
    public static EClass resolveReferenceTypeCompletely(EReference ref) {
        return QueryPaths.targetClass(ref);
    }

    /**
     * Returns the first supertype that is a real model class (not a facade or handle), or null.
     */
    public static EClass getLogicalSupertype(EClass eClass) {
        for (EClass s : eClass.getESuperTypes()) {
            // && binds before ||. A supertype qualifies when it is a plain class, not a handle,
            // with no teamClass annotation; or when it has a teamClass annotation without
            // facadeForClass.
            if (!s.isInterface() && !isHandle(s) && s.getEAnnotation(TEAM_CLASS) == null
                    || (s.getEAnnotation(TEAM_CLASS) != null && s.getEAnnotation(TEAM_CLASS).getDetails().get("facadeForClass") == null)) { //$NON-NLS-1$
                // Interfaces are dropped here in both cases, so only the first qualifying concrete
                // supertype is returned.
                if (!s.isInterface()) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Whether the class is one of the repository's own item base classes. */
    public static boolean isBuiltinItem(EClass eClass) {
        // True only for classes of the repository package itself that descend from ItemHandle.
        // Item types of other packages give false.
        return eClass.getEPackage() == RepositoryPackage.eINSTANCE
                && RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(eClass);
    }

    // ---- annotations

    private static String annotation(EClass c, String source, String key) {
        EAnnotation a = c.getEAnnotation(source);
        return a == null ? null : a.getDetails().get(key);
    }

    private static String annotation(EStructuralFeature f, String source, String key) {
        EAnnotation a = f.getEAnnotation(source);
        return a == null ? null : a.getDetails().get(key);
    }

    public static boolean allowsStateExtensions(EClass eClass) {
        // Off unless the annotation says exactly "true". A missing annotation means no state
        // extensions.
        return "true".equals(annotation(eClass, TEAM_CLASS, "allowsStateExtensions")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean isDBPersistable(EClass eClass) {
        // The opposite default: a missing annotation, or any value other than "false", means the
        // class is persisted.
        return !"false".equals(annotation(eClass, TEAM_CLASS, "dbPersistable")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean isPersistent(EClass eClass, EStructuralFeature feature) {
        // Transient and derived features are never persisted, whatever the annotation says.
        return !feature.isTransient() && !feature.isDerived() && !"false".equals(annotation(feature, TEAM_ATTRIBUTE, "dbPersistable")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean isPersistent(EClass eClass, EReference ref) {
        return isPersistent(eClass, (EStructuralFeature) ref);
    }

    /** The system property that enables the features marked provisional. */
    public static final String PROVISIONAL_FEATURES_PROPERTY = "com.ibm.team.repository.enableProvisionalFeatures"; //$NON-NLS-1$

    /**
     * Whether the feature is marked provisional (teamAttribute provisional="true") while provisional
     * features are not enabled (system property {@link #PROVISIONAL_FEATURES_PROPERTY} not "true").
     */
    public static boolean isProvisionalAndDisabled(EStructuralFeature feature) {
        // Boolean.getBoolean is true only when the system property is "true", ignoring case. The
        // property is read on every call.
        return "true".equals(annotation(feature, TEAM_ATTRIBUTE, "provisional")) //$NON-NLS-1$ //$NON-NLS-2$
                && !Boolean.getBoolean(PROVISIONAL_FEATURES_PROPERTY);
    }

    public static boolean isQueryable(EStructuralFeature feature) {
        // Only the presence of the annotation counts. Its details are not read.
        return feature.getEAnnotation(QUERYABLE) != null;
    }

    public static boolean isQueryable(EReference ref) {
        return isQueryable((EStructuralFeature) ref);
    }

    public static boolean isURLAttribute(EStructuralFeature feature) {
        return feature instanceof EAttribute && "true".equals(annotation(feature, TEAM_ATTRIBUTE, "URLString")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Whether a URL attribute also keeps a hash column for lookups: queryable URL attributes do. */
    public static boolean isURLAttributeToHash(EStructuralFeature feature) {
        return isURLAttribute(feature) && isQueryable(feature);
    }

    /** The storage size class of a string attribute; SMALL when none is given. */
    public static StringSize getStringSize(EAttribute attribute) {
        String size = annotation(attribute, TEAM_ATTRIBUTE, "dbStringSize"); //$NON-NLS-1$
        // valueOf needs the exact constant name, such as "LARGE". Any other text throws
        // IllegalArgumentException.
        return size == null ? StringSize.SMALL : StringSize.valueOf(size);
    }

    public static long getMaxSizeInBytes(EStructuralFeature feature) {
        // Features that are not attributes get the SMALL limit of 250 bytes.
        return feature instanceof EAttribute ? getStringSize((EAttribute) feature).getMaxBytes() : StringSize.SMALL.getMaxBytes();
    }

    // ---- state extensions and fetch properties

    /** The features of Item that hold the state extension entries. */
    public static Set<EStructuralFeature> getStateExtensionsFeatureSet() {
        RepositoryPackage p = RepositoryPackage.eINSTANCE;
        // A new set on every call, so callers may change it. Its insertion order fixes the order
        // in which names are appended by expandPropertiesForStateExtensions.
        return new LinkedHashSet<EStructuralFeature>(Arrays.asList(new EStructuralFeature[] {p.getItem_StringExtensions(),
                p.getItem_IntExtensions(), p.getItem_BooleanExtensions(), p.getItem_TimestampExtensions(), p.getItem_LongExtensions(),
                p.getItem_LargeStringExtensions(), p.getItem_MediumStringExtensions(), p.getItem_BigDecimalExtensions()}));
    }

    public static boolean isStateExtensionsFeature(EStructuralFeature feature) {
        return getStateExtensionsFeatureSet().contains(feature);
    }

    /**
     * Adds the state extension features to the properties to fetch when the type allows state
     * extensions; null (all properties) stays null.
     */
    public static String[] expandPropertiesForStateExtensions(IItemType type, String[] properties) {
        // Null means all properties, which already include the extension features.
        if (properties == null || type == null) {
            return properties;
        }
        EClass eClass = getEClass(type.getName(), type.getNamespaceURI());
        if (eClass == null || !allowsStateExtensions(eClass)) {
            return properties;
        }
        // Works on a copy, so the caller's array is not changed.
        List<String> result = new ArrayList<String>(Arrays.asList(properties));
        for (EStructuralFeature f : getStateExtensionsFeatureSet()) {
            // Adds only names not already requested. Duplicates already in the input are kept.
            if (!result.contains(f.getName())) {
                result.add(f.getName());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /** The names of the properties that can be fetched for items of the type. */
    public static List<String> getValidFetchPropertyNames(ItemType type) {
        List<String> names = new ArrayList<String>();
        // Includes inherited features, in EMF's order for the class.
        for (EStructuralFeature f : type.getAssociatedEClass().getEAllStructuralFeatures()) {
            names.add(f.getName());
        }
        return Collections.unmodifiableList(names);
    }

    // ---- collections

    /** Copies the handles of the collection into an array of the given array class. */
    public static <T> T[] cast(Collection<?> handles, Class<T[]> arrayClass) {
        return cast(handles.toArray(), arrayClass);
    }

    /** Copies the handles into an array of the given array class. */
    public static <T> T[] cast(Object[] handles, Class<T[]> arrayClass) {
        // Throws ArrayStoreException when an element is not of the array's component type.
        return Arrays.copyOf(handles, handles.length, arrayClass);
    }

    /** Returns a new map keyed by item handles, two handles being the same key when their item ids are equal. */
    public static <K extends IItemHandle, V> Map<K, V> createItemIdKeyMap() {
        // The TreeMap uses the comparator for key equality, not the handles' equals or hashCode.
        // Null keys throw NullPointerException.
        return new TreeMap<K, V>(itemIdComparator);
    }

    /** A string value longer (in UTF-8 bytes) than its attribute allows. */
    public static final class StringLengthViolation {
        private final long actualSize;
        private final long maxSize;

        public StringLengthViolation(long actualSize, long maxSize) {
            this.actualSize = actualSize;
            this.maxSize = maxSize;
        }

        /** The value's size in UTF-8 bytes. */
        public long getActualSize() {
            return actualSize;
        }

        /** The largest size the attribute allows. */
        public long getMaxSize() {
            return maxSize;
        }
    }

    /**
     * @return the violation when the value has more UTF-8 bytes than the string size of the attribute
     *         allows, null when it fits (or is null)
     */
    public static StringLengthViolation validateStringPropertySize(EStructuralFeature feature, String value) {
        if (value == null) {
            return null;
        }
        long maxSize = getMaxSizeInBytes(feature);
        // a char takes at most 3 UTF-8 bytes: short values need no encoding
        if ((long) value.length() * 3 <= maxSize) {
            return null;
        }
        // The bound did not prove the value fits, so the real byte count decides.
        long actualSize = value.getBytes(StandardCharsets.UTF_8).length;
        return actualSize > maxSize ? new StringLengthViolation(actualSize, maxSize) : null;
    }

    /** The structural features of the class that are stored (see {@link #isPersistent(EClass, EStructuralFeature)}). */
    public static List<EStructuralFeature> getPersistentStructuralFeatures(EClass eClass) {
        List<EStructuralFeature> result = new ArrayList<EStructuralFeature>();
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            if (isPersistent(eClass, feature)) {
                result.add(feature);
            }
        }
        return result;
    }

    /** Visits an attribute reached from a class through the containment references in steps. */
    public interface EStructuralFeatureVisitor<T> {
        /** @return a result to collect, or null */
        T visit(EStructuralFeature feature, List<EStructuralFeature> steps);
    }

    /**
     * Visits every attribute of the class and of the classes it contains (through containment
     * references, each class once on a path) and collects the non-null results.
     */
    public static <T> List<T> collectAcrossAllAttributes(EClass eClass, EStructuralFeatureVisitor<T> visitor) {
        List<T> results = new ArrayList<T>();
        collectAcrossAllAttributes(eClass, visitor, new ArrayList<EStructuralFeature>(), new ArrayList<EClass>(), results);
        return results;
    }

    private static <T> void collectAcrossAllAttributes(EClass eClass, EStructuralFeatureVisitor<T> visitor,
            List<EStructuralFeature> steps, List<EClass> path, List<T> results) {
        // path holds only the classes on the current branch and is popped on return. A class can
        // be visited again on another branch; only containment cycles are cut.
        path.add(eClass);
        for (EAttribute attribute : eClass.getEAllAttributes()) {
            // The visitor sees a read-only view of the live steps list, which changes after visit
            // returns. Keep a copy if it is needed later.
            T result = visitor.visit(attribute, Collections.unmodifiableList(steps));
            if (result != null) {
                results.add(result);
            }
        }
        for (EReference reference : eClass.getEAllContainments()) {
            EClass target = reference.getEReferenceType();
            // Skipping classes already on the path ends the recursion when a class contains
            // itself, directly or indirectly.
            if (target != null && !path.contains(target)) {
                steps.add(reference);
                collectAcrossAllAttributes(target, visitor, steps, path, results);
                // Backtrack so sibling references start from the same steps.
                steps.remove(steps.size() - 1);
            }
        }
        path.remove(path.size() - 1);
    }
}
