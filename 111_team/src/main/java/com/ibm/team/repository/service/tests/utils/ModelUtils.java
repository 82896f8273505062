/*
 * Builds lookup tables that describe the repository's EMF model when the class loads: which
 * classes are items, handles or helpers, how item and handle classes pair up, the direct and leaf
 * subclasses of each class, and which features must carry a value. The static block fills the
 * tables in a fixed order because each pass reads what the earlier passes stored: item/handle
 * pairs first, then helper classes, then subclass lists, then leaf sets and the unique-feature
 * cache. After loading, the public methods mostly read the tables, but getSubClasses and
 * getFeaturesInUniqueIndices add entries for classes they have not seen before.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ModelUtils
{
    public static final EClass ITEM_CLASS = RepositoryPackage.eINSTANCE.getItem();
    public static final EClass HANDLE_CLASS = RepositoryPackage.eINSTANCE.getItemHandle();
    public static final EClass HELPER_CLASS = RepositoryPackage.eINSTANCE.getHelper();

    /**
     * These are raw collections. Keys are EClass in every one except instanceClassNameToEClass,
     * which is keyed by instance class name; classToSubClasses holds Lists and
     * classToLeafSubClasses holds EClass arrays.
     */
    private static final Map handleClassToItemClass = new HashMap();
    private static final Map itemClassToHandleClass = new HashMap();
    private static final Set helperClasses = new HashSet();
    private static final Map classToSubClasses = new HashMap();
    private static final Map classToLeafSubClasses = new HashMap();
    private static final Set abstractClasses = new HashSet();
    private static final Map instanceClassNameToEClass = new HashMap();
    /**
     * Memo cache for getFeaturesInUniqueIndices. It is filled for every item and helper class at
     * load time and lazily for any other class.
     */
    private static final Map<EClass, Set<EStructuralFeature>> featuresInUniqueIndices = new HashMap<EClass, Set<EStructuralFeature>>();

    private static String TEAM_CLASS_STEREOTYPE = "teamClass";
    private static String QUERYABLE_PROPERTY_STEREOTYPE = "queryableProperty";

    private static String UNIQUE_PROPERTY = "unique";

	private static String INDICES_PROPERTY = "indices";

    static {
        // The base Item, ItemHandle and Helper classes are seeded first so that isItem, isHandle
        // and isHelper recognise them, and isAbstract reports them as abstract even if the model
        // does not flag them.
        handleClassToItemClass.put(HANDLE_CLASS, ITEM_CLASS);
        itemClassToHandleClass.put(ITEM_CLASS, HANDLE_CLASS);
        helperClasses.add(HELPER_CLASS);
        abstractClasses.add(ITEM_CLASS);
        abstractClasses.add(HANDLE_CLASS);
        abstractClasses.add(HELPER_CLASS);

        // First pass: pairs the item class and handle class of each registered item type, in both
        // directions.
        IItemType[] allItemTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        for (int i = 0; i < allItemTypes.length; i++) {
            ItemType type = (ItemType) allItemTypes[i];
            EClass itemClass = (EClass) type.getAdapter(EClass.class);
            EClass handleClass = ItemUtil.getHandleEClass(type);
            handleClassToItemClass.put(handleClass, itemClass);
            itemClassToHandleClass.put(itemClass, handleClass);
        }

        // This pass needs the first one complete, because addSuperTypeOfItemClass stops at classes
        // already known as items.
        for (int i = 0; i < allItemTypes.length; i++) {
            ItemType type = (ItemType) allItemTypes[i];
            EClass itemClass = (EClass) type.getAdapter(EClass.class);
            addAbstractItemSuperTypes(itemClass);
        }

        // find all helper classes
        Set packages = new HashSet();
        // Each package that holds an item class is scanned only once. Every EClass in it that
        // extends Helper becomes a helper, together with the helpers it references.
        for (Iterator iter = itemClassToHandleClass.keySet().iterator(); iter.hasNext();) {
            EClass itemClass = (EClass) iter.next();
            EPackage pkg = itemClass.getEPackage();
            if (packages.contains(pkg)) {
                continue;
            }
            packages.add(pkg);
            for (Iterator it = pkg.getEClassifiers().iterator(); it.hasNext();) {
                EClassifier classifier = (EClassifier) it.next();
                if (!(classifier instanceof EClass)) {
                    continue;
                }
                EClass eClass = (EClass) classifier;
                addHelperClass(eClass);
            }
        }

        // populate sub-class lists
        for (Iterator iter = itemClassToHandleClass.keySet().iterator(); iter.hasNext();) {
            EClass itemClass = (EClass) iter.next();
            // Handle classes are listed only under handle supertypes and all other classes only
            // under non-handle supertypes, so the item and handle hierarchies never mix in
            // classToSubClasses.
            addToSubClassLists(itemClass, false);
            // Also registers helpers reached through this item's references, even when their
            // package held no item class.
            addHelperClasses(itemClass);
            // If two classes share an instance class name, the later put wins: handles overwrite
            // items, and helpers overwrite both.
            instanceClassNameToEClass.put(itemClass.getInstanceClassName(), itemClass);
        }
        for (Iterator iter = handleClassToItemClass.keySet().iterator(); iter.hasNext();) {
            EClass handleClass = (EClass) iter.next();
            addToSubClassLists(handleClass, true);
            instanceClassNameToEClass.put(handleClass.getInstanceClassName(), handleClass);
        }
        // Runs after the item loop, so helpers found through item references get subclass lists
        // and name entries too.
        for (Iterator iter = helperClasses.iterator(); iter.hasNext();) {
            EClass helperClass = (EClass) iter.next();
            addToSubClassLists(helperClass, false);
            instanceClassNameToEClass.put(helperClass.getInstanceClassName(), helperClass);
        }
        // Leaf classes get no entry here, and getLeafSubClasses returns an empty array for them.
        // collectLeafSubClasses recurses only into non-leaf classes, which already have keys, so
        // getSubClasses never inserts into classToSubClasses while this entry set is being
        // iterated.
        for (Iterator iter = classToSubClasses.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            EClass eClass = (EClass) entry.getKey();
            if (isLeaf(eClass)) {
                continue;
            }
            Set collector = new HashSet();
            collectLeafSubClasses(eClass, collector);
            EClass[] results = new EClass[collector.size()];
            collector.toArray(results);
            classToLeafSubClasses.put(eClass, results);
        }
        
        // Warms the unique-feature cache for every item and helper class. Handle classes are
        // cached only on demand or when they are reached as supertypes.
        for (Iterator iter = itemClassToHandleClass.keySet().iterator(); iter.hasNext();) {
            EClass itemClass = (EClass) iter.next();
            getFeaturesInUniqueIndices(itemClass);
        }
        for (Iterator iter = helperClasses.iterator(); iter.hasNext();) {
            EClass helperClass = (EClass) iter.next();
            getFeaturesInUniqueIndices(helperClass);
        }
    }

    /**
     * The walk starts at the direct supertypes because the item class itself is already
     * registered.
     */
    private static void addAbstractItemSuperTypes(EClass itemClass)
    {
        List superTypes = itemClass.getESuperTypes();
        for (Iterator iter = superTypes.iterator(); iter.hasNext();) {
            EClass superType = (EClass) iter.next();
            addSuperTypeOfItemClass(superType);
        }
    }

    /**
     * The result is the union of three things: the supertypes' results (computed recursively,
     * interfaces included), the features named in UNIQUE entries of the class's indices annotation
     * unless the class is a handle, and the class's own declared features marked queryable and
     * unique. Results are memoised, and the same set object is handed to every caller. Example: if
     * a supertype yields {a} and the class declares b with unique=true, the result is {a, b}.
     */
    public static Set<EStructuralFeature> getFeaturesInUniqueIndices(EClass eClass)
    {
        Set<EStructuralFeature> result = featuresInUniqueIndices.get(eClass);
        if (result != null) {
            return result;
        }
        result = new HashSet<EStructuralFeature>();
        List<EClass> superTypes = eClass.getESuperTypes();
        for (EClass superType : superTypes) {
            Set<EStructuralFeature> superTypeFeatues = getFeaturesInUniqueIndices(superType);
            result.addAll(superTypeFeatues);
        }
        if (!isHandle(eClass)) {
            result.addAll(featuresInDeclaredIndices(eClass));
        }
        List<EStructuralFeature> features = eClass.getEStructuralFeatures();
        for (EStructuralFeature feature : features) {
            if (isQueryableAndUnique(feature)) {
                result.add(feature);
            }
        }
        featuresInUniqueIndices.put(eClass, result);
        return result;
    }

    /**
     * True only when the feature has a queryableProperty annotation whose unique detail, once
     * trimmed, equals true ignoring case. " TRUE " counts; "yes" or a missing detail does not.
     */
    private static boolean isQueryableAndUnique(EStructuralFeature feature)
    {
        EAnnotation annotation = feature.getEAnnotation(QUERYABLE_PROPERTY_STEREOTYPE);
        if (annotation == null) {
            return false;
        }
        String detail = (String) annotation.getDetails().get(UNIQUE_PROPERTY);
        if (detail == null) {
            return false;
        }
        detail = detail.trim();
        if ("true".equalsIgnoreCase(detail)) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads the indices detail of the class's teamClass annotation. A missing annotation or a
     * blank detail gives an empty list.
     */
    private static Collection<EStructuralFeature> featuresInDeclaredIndices(EClass eClass)
    {
        EAnnotation annotation = eClass.getEAnnotation(TEAM_CLASS_STEREOTYPE);
        if (annotation == null) {
            return Collections.emptyList();
        }
        String detail = (String) annotation.getDetails().get(INDICES_PROPERTY);
        if (detail == null || detail.trim().length() == 0) {
            return Collections.emptyList();
        }
        Set<EStructuralFeature> result = new HashSet<EStructuralFeature>();
        // captures the comma-separated feature names of each UNIQUE index declaration
        Pattern indexFeaturesPattern = Pattern.compile(":\\s*UNIQUE\\s*\\{([^\\}]*)}", Pattern.CASE_INSENSITIVE);
        // Example: the detail "byName: unique {name, owner}" matches once, giving the group "name,
        // owner", which splits into name and owner. Entries without a colon before UNIQUE are
        // ignored, and names the class does not resolve to a feature are skipped silently.
        Matcher m = indexFeaturesPattern.matcher(detail);
        while (m.find()) {
            String s = m.group(1);
            String[] names = s.split(",");
            for (String name : names) {
                name = name.trim();
                EStructuralFeature feature = eClass.getEStructuralFeature(name);
                if (feature != null) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    /**
     * Walks up item supertypes and stops at classes already known as items, at interfaces, and at
     * classes outside the Item hierarchy. When a class has a supertype in the handle hierarchy,
     * that supertype becomes its handle: the two are paired both ways and both are marked
     * abstract.
     */
    private static void addSuperTypeOfItemClass(EClass eClass)
    {
        if (isItem(eClass)) {
            return;
        }
        if (eClass.isInterface()) {
            return;
        }
        if (!ITEM_CLASS.isSuperTypeOf(eClass)) {
            return;
        }
        List superTypes = eClass.getESuperTypes();
        for (Iterator iter = superTypes.iterator(); iter.hasNext();) {
            EClass superType = (EClass) iter.next();
            if (ITEM_CLASS.isSuperTypeOf(superType)) {
                addSuperTypeOfItemClass(superType);
            } else if (HANDLE_CLASS.isSuperTypeOf(superType)) {
                handleClassToItemClass.put(superType, eClass);
                itemClassToHandleClass.put(eClass, superType);
                abstractClasses.add(eClass);
                abstractClasses.add(superType);
            }
        }
    }

    /**
     * Appends eClass to the direct-subclass list of each non-interface supertype on the same side
     * (handle or non-handle). Duplicates are not checked, so calling this twice for one class
     * lists it twice.
     */
    private static void addToSubClassLists(EClass eClass, boolean isHandle)
    {
        List superTypes = eClass.getESuperTypes();
        for (Iterator iter = superTypes.iterator(); iter.hasNext();) {
            EClass superType = (EClass) iter.next();
            if (superType.isInterface()) {
                continue;
            }
            if (isHandle(superType) != isHandle) {
                continue;
            }
            List lst = getSubClasses(superType);
            lst.add(eClass);
        }
    }

    /**
     * Follows each reference to the target class returned by ItemUtil.getTargetClassIfFacade. Item
     * and handle targets are skipped, and the rest are offered to addHelperClass.
     */
    private static void addHelperClasses(EClass eClass)
    {
        for (Iterator iter = eClass.getEReferences().iterator(); iter.hasNext();) {
            EReference eReference = (EReference) iter.next();
            EClass targetClass = ItemUtil.getTargetClassIfFacade(eReference);
            if (isHandle(targetClass) || isItem(targetClass)) {
                continue;
            }
            addHelperClass(targetClass);
        }
    }

    private static void addHelperClass(EClass eClass)
    {
        // This check comes before the recursion below, which stops helpers that reference each
        // other from looping forever.
        if (helperClasses.contains(eClass)) {
            return;
        }
        if (!RepositoryPackage.eINSTANCE.getHelper().isSuperTypeOf(eClass)) {
            return;
        }
        helperClasses.add(eClass);
        addHelperClasses(eClass);
    }

    /**
     * Collects leaves depth-first. The collector also serves as a visited set, so a leaf reached
     * along two paths is added only once.
     */
    private static void collectLeafSubClasses(EClass eClass, Set collector)
    {
        List eClassSubClasses = getSubClasses(eClass);
        for (Iterator iter = eClassSubClasses.iterator(); iter.hasNext();) {
            EClass subClass = (EClass) iter.next();
            if (collector.contains(subClass)) {
                continue;
            }
            if (isLeaf(subClass)) {
                collector.add(subClass);
            } else {
                collectLeafSubClasses(subClass, collector);
            }
        }
    }

    /**
     * True if EMF flags the class abstract, or if it is in abstractClasses (the three base classes
     * plus the pairs found by addSuperTypeOfItemClass).
     */
    public static boolean isAbstract(EClass eClass)
    {
        if (eClass.isAbstract()) {
            return true;
        }
        if (abstractClasses.contains(eClass)) {
            return true;
        }
        return false;
    }

    public static boolean isLeaf(EClass eClass)
    {
        // containsKey is checked before getSubClasses so that this test never creates an entry.
        if (!classToSubClasses.containsKey(eClass)) {
            return true;
        }
        List subClasses = getSubClasses(eClass);
        if (subClasses.isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isHandle(EClass eClass)
    {
        return handleClassToItemClass.containsKey(eClass);
    }

    /**
     * Returns null for classes that are not handles; itemClassToHandleClass likewise returns null
     * for classes that are not items.
     */
    public static EClass handleClassToItemClass(EClass eClass)
    {
        return (EClass) handleClassToItemClass.get(eClass);
    }

    public static boolean isItem(EClass eClass)
    {
        return itemClassToHandleClass.containsKey(eClass);
    }

    public static EClass itemClassToHandleClass(EClass eClass)
    {
        return (EClass) itemClassToHandleClass.get(eClass);
    }

    public static boolean isHelper(EClass eClass)
    {
        return helperClasses.contains(eClass);
    }

    /**
     * For an unseen class this creates and stores an empty list. The list returned is the stored
     * one, so adding to it changes the table that isLeaf reads.
     */
    public static List getSubClasses(EClass superClass)
    {
        List lst = (List) classToSubClasses.get(superClass);
        if (lst == null) {
            lst = new ArrayList();
            classToSubClasses.put(superClass, lst);
        }
        return lst;
    }

    /**
     * Returns the cached array itself. Leaf classes and unknown classes get a new empty array.
     */
    public static EClass[] getLeafSubClasses(EClass eClass)
    {
        EClass[] results = (EClass[]) classToLeafSubClasses.get(eClass);
        if (results != null) {
            return results;
        }
        return new EClass[0];
    }

    /**
     * A feature counts as required if EMF marks it required, if it is one of the three base
     * features in isRequired, or if getFeaturesInUniqueIndices lists it for eClass.
     */
    public static boolean isRequired(EClass eClass, EStructuralFeature eFeature)
    {
        if (eFeature.isRequired()) {
            return true;
        }
        if (isRequired.contains(eFeature)) {
            return true;
        }
        Set<EStructuralFeature> features = getFeaturesInUniqueIndices(eClass);
        if (features.contains(eFeature)) {
            return true;
        }
        
        return false;
    }

    /**
     * Static initialisers run in textual order, so this set is still null while the first static
     * block runs, and nothing in that block may call isRequired.
     */
    private static Set isRequired = new HashSet();
    static {
        isRequired.add(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
        isRequired.add(RepositoryPackage.eINSTANCE.getItem_Modified());
        isRequired.add(RepositoryPackage.eINSTANCE.getHelper_InternalId());
    }

    /**
     * Returns null for names not registered at load time.
     */
    public static EClass instanceClassNameToEClass(String instanceClassName)
    {
        return (EClass) instanceClassNameToEClass.get(instanceClassName);
    }
}
