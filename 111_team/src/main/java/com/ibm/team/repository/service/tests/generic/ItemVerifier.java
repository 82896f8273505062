/*
 * Asserts that two EMF item graphs hold the same persistent content, feature by feature, and on a
 * mismatch fails with a dump of both items. The public entry points compare one pair of handles or
 * two collections of items. Collections are first sorted by HandleComparator (class name, then
 * item ID, then state ID) and then compared pair by pair. The recursive core checks that the
 * EClasses are equal, then compares each feature that is not excluded, descending into list values
 * and nested EObjects through the collection comparer. A failIfDifferent flag passes through every
 * level: true turns any mismatch into a JUnit failure, while false makes the methods return false,
 * so the unordered search can try candidates without failing the test.
 */
package com.ibm.team.repository.service.tests.generic;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.IUnmanagedItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * ItemVerifier
 * 
 * Provides basic comparison of two item graphs. Ignores auditable state.
 */
public class ItemVerifier extends Assert {

    /**
     * Supertype used to decide whether a reference targets handles; if it does, an unordered list
     * of such references can be sorted by HandleComparator instead of searched.
     */
    private static final EClass ITEM_HANDLE = RepositoryPackage.eINSTANCE.getItemHandle();

    /**
     * Features that are never compared, matched by identity in isExcluded; besides these, features
     * that are not persistent, features typed as Date and, when both sides are handles, the state
     * ID are also skipped.
     */
    private final EStructuralFeature[] compareExclusions = new EStructuralFeature[] {
            RepositoryPackage.eINSTANCE.getItem_Modified(),
            RepositoryPackage.eINSTANCE.getItem_ModifiedBy(),
            RepositoryPackage.eINSTANCE.getAuditable_MergePredecessor(),
            RepositoryPackage.eINSTANCE.getItem_WorkingCopy(),
            RepositoryPackage.eINSTANCE.getItemHandle_Immutable(),
            RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyMergePredecessor(),
            RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(),
            RepositoryPackage.eINSTANCE.getHelper_InternalId(),
    };

    // Instances are thread-safe but not necessarily thread-isolated.
    private static final Comparator HANDLE_COMPARATOR = new HandleComparator();

    /*
     * External
     */

    public void verifySimilar(final IItemHandle actual, final IItemHandle expected) {
        // Compares every structural feature of the actual EClass, including inherited ones, and
        // fails on the first difference rather than returning false.
        verifySimilar(actual, expected, (EObject) actual, (EObject) expected, true);
    }

    public void verifySimilar(final IItemHandle actual, final IItemHandle expected, List<EStructuralFeature> featuresToCompare) {
        // Checks that the EClasses match, then compares only the listed features; each list
        // element must be an EStructuralFeature.
        verifySimilar(actual, expected, (EObject) actual, (EObject) expected, featuresToCompare, true);
    }
    
    /**
     * Pairs items by sorting copies of both collections with HANDLE_COMPARATOR, so items are
     * compared only when they hold the same rank; e.g. actuals [B, A] and expecteds [A, B],
     * ordered by item ID, both become [A, B] and A is checked against A. The caller's collections
     * keep their order.
     */
    public void verifySimilar(final Collection<Item> actuals, final Collection<Item> expecteds) {
        // A size mismatch fails here, so the loop below can index both sorted lists with the same
        // ndx.
        assertEquals(expecteds.size(), actuals.size());

        final List sortedActuals = new ArrayList(actuals);
        final List sortedExpecteds = new ArrayList(expecteds);
        Collections.sort(sortedActuals, HANDLE_COMPARATOR);
        Collections.sort(sortedExpecteds, HANDLE_COMPARATOR);

        for (int ndx = 0; ndx < sortedActuals.size(); ndx++) {
            final Item expected = (Item) sortedExpecteds.get(ndx);
            final Item actual = (Item) sortedActuals.get(ndx);
            verifySimilar(actual, expected);
        }
    }

    /**
     * Same pairing by sort order as the overload above, but each pair is compared only on
     * featuresToCompare.
     */
    public void verifySimilar(final Collection<Item> actuals, final Collection<Item> expecteds, List<EStructuralFeature> featuresToCompare) {
        assertEquals(expecteds.size(), actuals.size());

        final List sortedActuals = new ArrayList(actuals);
        final List sortedExpecteds = new ArrayList(expecteds);
        Collections.sort(sortedActuals, HANDLE_COMPARATOR);
        Collections.sort(sortedExpecteds, HANDLE_COMPARATOR);

        for (int ndx = 0; ndx < sortedActuals.size(); ndx++) {
            final Item expected = (Item) sortedExpecteds.get(ndx);
            final Item actual = (Item) sortedActuals.get(ndx);
            verifySimilar(actual, expected, featuresToCompare);
        }
    }

    /**
     * Returns true when every feature in featuresToCompare matches; with failIfDifferent false, a
     * mismatch returns false instead of failing. Subclasses can call it with their own feature
     * list and decide for themselves whether a mismatch fails the test.
     */
    protected boolean verifySimilar(final IItemHandle actualItem, final IItemHandle expectedItem, final EObject actual,
        final EObject eObjectExpected, List featuresToCompare, boolean failIfDifferent) {
        boolean comparingHandles = false;

        // If the actual object is a handle, convert the expected object to a
        // handle.
        final EObject expected = convertToHandleIfNecessary(actual, eObjectExpected);

        // Only auditable and unmanaged handles that are not full items count as handles here; when
        // they do, the state ID is skipped in the per-feature check.
        if ((expected instanceof IAuditableHandle && !(expected instanceof IAuditable)) ||
            (expected instanceof IUnmanagedItemHandle && !(expected instanceof IUnmanagedItem))) {
            comparingHandles = true;
        }

        final EClass actualEClass = actual.eClass();

        // Differing EClasses end the comparison before any feature is read, because the features
        // of one class need not exist on the other.
        if (!expected.eClass().equals((actualEClass))) {
            if (!failIfDifferent) {
                return false;
            }
            fail("EClasses different: " + expected.eClass().getName() + " and " + actualEClass.getName() +
                    display(actualItem, expectedItem));
        }

        EStructuralFeature feature = null;
        // Stops at the first differing feature; the features after it are not checked.
        for (int j = 0; j < featuresToCompare.size(); j++) {
            feature = (EStructuralFeature) featuresToCompare.get(j);

            if (!verifySimilar(actualItem, expectedItem, actual, expected, comparingHandles, feature, failIfDifferent)) {
                return false;
            }
        }

        return true;
    }

    /*
     * Internal
     */

    private boolean verifySimilar(final IItemHandle actualItem, final IItemHandle expectedItem, final EObject actual,
        final EObject eObjectExpected, final boolean failIfDifferent) {
        // Compares all structural features of actual's EClass; used by the public single-item
        // check and recursively for each EObject found inside a feature value.
        boolean comparingHandles = false;

        // If the actual object is a handle, convert the expected object to a
        // handle.
        final EObject expected = convertToHandleIfNecessary(actual, eObjectExpected);
        // Here any handle that is not a full item counts, unlike the protected overload, which
        // tests only auditable and unmanaged handles.
        if (expected instanceof IItemHandle && !(expected instanceof IItem)) {
            comparingHandles = true;
        }

        final EClass actualEClass = actual.eClass();

        if (!expected.eClass().equals((actualEClass))) {
            if (!failIfDifferent) {
                return false;
            }
            fail("EClasses different: " + expected.eClass().getName() + " and " + actualEClass.getName() +
                    display(actualItem, expectedItem));
        }

        EStructuralFeature feature = null;
        // Features are taken from the actual EClass; the check above has already made sure the
        // expected object has the same class.
        final List iFeatures = actualEClass.getEAllStructuralFeatures();
        for (int j = 0; j < iFeatures.size(); j++) {
            feature = (EStructuralFeature) iFeatures.get(j);

            if (!verifySimilar(actualItem, expectedItem, actual, expected, comparingHandles, feature, failIfDifferent)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares one feature. It returns true if the feature is excluded, unset on both sides, null
     * on both sides, or judged similar by the collection comparer; otherwise it fails or returns
     * false.
     */
    private boolean verifySimilar(final IItemHandle actualItem, final IItemHandle expectedItem, final EObject actual,
        final EObject expected, final boolean comparingHandles, final EStructuralFeature feature,
        final boolean failIfDifferent) {
        boolean excluded = false;

        // When both sides are handles, the state ID is not compared, so handles to different
        // states of one item count as similar.
        if (!excluded && comparingHandles && (feature == RepositoryPackage.eINSTANCE.getItemHandle_StateId())) {
            excluded = true;
        }

        if (!excluded) {
            excluded = isExcluded(feature, compareExclusions);
        }

        if (!excluded) {
            // Features that ItemUtil.isPersistent rejects for the actual EClass are skipped.
            excluded = !ItemUtil.isPersistent(actual.eClass(), feature);
        }

        if (!excluded) {
            // Set on both sides: the values are compared. Set on exactly one side: mismatch. Unset
            // on both sides: the feature counts as equal and falls through to true.
            if (expected.eIsSet(feature) && actual.eIsSet(feature)) {
                final Object actualValue = actual.eGet(feature);
                final Object expectedValue = expected.eGet(feature);
                if ((actualValue != null) && (expectedValue != null)) {
                    List actualValues = null;
                    List expectedValues = null;
                    // Both objects share one EClass, so when the actual value is a list the
                    // expected value is cast to a list as well; single values are wrapped in
                    // one-element lists so the collection comparer handles both shapes.
                    if (actualValue instanceof List) {
                        actualValues = ((List) actualValue);
                        expectedValues = ((List) expectedValue);
                    } else {
                        actualValues = Collections.singletonList(actualValue);
                        expectedValues = Collections.singletonList(expectedValue);
                    }

                    // Copies of both lists are passed, so the collection comparer never works on
                    // the EMF feature lists themselves.
                    return verifySimilar(actualItem, expectedItem, expected.eClass(), feature,
                        new ArrayList(actualValues), new ArrayList(expectedValues), failIfDifferent);
                } else {
                    // Reached when at least one value is null; the values match only if both are
                    // null.
                    if (!(expectedValue == actualValue)) {
                        if (!failIfDifferent) {
                            return false;
                        }
                        fail("different values for feature: " + expected.eClass().getName() + '#' + feature.getName() +
                                " actual: " + actual + " expected: " + expected + display(actualItem, expectedItem));
                    }
                }
            } else if (actual.eIsSet(feature) != expected.eIsSet(feature)) {
                if (!failIfDifferent) {
                    return false;
                }
                fail("different values for feature: " + expected.eClass().getName() + '#' + feature.getName() +
                        " actual: " + actual + " expected: " + expected + display(actualItem, expectedItem));
            }
        }

        return true;
    }

    //
    // collection verification
    //

    private boolean verifySimilar(final IItemHandle actualItem, final IItemHandle expectedItem, final EClass eClass,
        final EStructuralFeature feature, List actualValues, List expectedValues, final boolean failIfDifferent) {
        // Sizes must match first; the elements are then matched either position by position or,
        // for unordered lists that have no usable sort, by searching.
        final int actualSize = actualValues.size();
        final int expectedSize = expectedValues.size();

        if (expectedSize != actualSize) {
            if (!failIfDifferent) {
                return false;
            }
            fail("different collection sizes " + eClass.getName() + '#' + feature.getName() +
                    display(actualItem, expectedItem));
        }

        //
        // Compare the elements in the fastest manner possible
        //
        boolean fastCompare = false;
        // Choosing the strategy: a single element, an ordered feature, or an unordered reference
        // to handle-typed targets uses the position-by-position comparison; anything else, such as
        // an unordered attribute list of three strings, uses the slow search below.
        if (actualSize == 1) {
            // One element in the collection. No need to search for anything.
            fastCompare = true;
        } else if (feature.isOrdered()) {
            // Ordered collections can be quickly compared
            fastCompare = true;
        } else if (feature instanceof EReference) {
            // If target of reference is of handle type, then sort elements by
            // item ID and then compare in order.
            final EReference ref = (EReference) feature;
            // Both sides are sorted by class name, item ID and state ID before comparing; e.g.
            // expected [h(id2), h(id1)] and actual [h(id1), h(id2)] both become [h(id1), h(id2)].
            if (ITEM_HANDLE.isSuperTypeOf(ItemUtil.getTargetClassIfFacade(ref))) {
                actualValues = new ArrayList(actualValues);
                Collections.sort(actualValues, HANDLE_COMPARATOR);
                expectedValues = new ArrayList(expectedValues);
                Collections.sort(expectedValues, HANDLE_COMPARATOR);

                fastCompare = true;
            }
        }

        //
        // Validate the elements in the collection.
        //

        if (fastCompare) {
            // The sizes are equal at this point, because a size mismatch has already failed or
            // returned above; count is simply that size.
            final int count = (actualSize < expectedSize) ? actualSize : expectedSize;
            for (int i = 0; i < count; i++) {
                final Object actualObject = actualValues.get(i);
                final Object expectedObject = expectedValues.get(i);

                // EObjects are compared recursively over all their features; any other pair of
                // values goes through objectsEquals.
                if ((actualObject instanceof EObject) && (expectedObject instanceof EObject)) {
                    if (!verifySimilar(actualItem, expectedItem, (EObject) actualObject, (EObject) expectedObject,
                        failIfDifferent)) {
                        return false;
                    }
                } else {
                    if (!objectsEquals(expectedObject, actualObject)) {
                        if (!failIfDifferent) {
                            return false;
                        }
                        fail("different values for feature " + eClass.getName() + '#' + feature.getName() + " actual: " +
                                actualObject + " expected: " + expectedObject + display(actualItem, expectedItem));
                    }
                }
            }

            return true;
        }

        //
        // For each actual, search for it's corresponding expected item.
        // SLOW: O((N*)(M*))
        //

        for (int i = 0; i < actualSize; i++) {
            // Each actual element must match some expected element. The inner search passes false,
            // so a candidate that does not match returns false instead of failing the test, and
            // the search stops at the first match.
            final Object actualObject = actualValues.get(i);

            boolean found = false;
            for (int j = 0; (j < expectedSize) && !found; j++) {
                final Object expectedObject = expectedValues.get(j);

                if ((actualObject instanceof EObject) && (expectedObject instanceof EObject)) {
                    if (verifySimilar(actualItem, expectedItem, (EObject) actualObject, (EObject) expectedObject, false)) {
                        found = true;
                    }
                } else {
                    if (objectsEquals(expectedObject, actualObject)) {
                        found = true;
                    }
                }
            }

            if (!found) {
                if (!failIfDifferent) {
                    return false;
                }
                fail("different values for feature " + eClass.getName() + '#' + feature.getName() +
                        display(actualItem, expectedItem));
            }
        }

        return true;
    }

    //
    // Query helpers
    //

    private boolean isExcluded(final EStructuralFeature feature, final EStructuralFeature[] exclusions) {
        // Linear identity scan over the exclusion array, stopped at the first hit.
        boolean excluded = false;
        for (int i = 0; (i < exclusions.length) && !excluded; i++) {
            if (feature == exclusions[i]) {
                excluded = true;
            }
        }

        // Date-typed features are always excluded.
        final Class<?> c = EcoreUtil.wrapperClassFor(feature.getEType().getInstanceClass());
        // wrapperClassFor maps a primitive instance class to its wrapper and leaves other classes
        // unchanged, so features of either java.util.Date or java.sql.Date type are caught.
        if ((c == Date.class) || (c == java.sql.Date.class)) {
            excluded = true;
        }

        return excluded;
    }

    /**
     * When actual is a handle but expected is a full item, builds a handle of expected's item type
     * from its item ID (passing null as the second argument), so both sides can have the same
     * EClass; in every other case expected is returned unchanged.
     */
    private static EObject convertToHandleIfNecessary(final EObject actual, EObject expected) {
        if ((actual instanceof IItemHandle) && !(actual instanceof IItem) && (expected instanceof IItem)) {
            final IItem expectedItem = (IItem) expected;
            expected = (EObject) expectedItem.getItemType().createItemHandle(expectedItem.getItemId(), null);
        }
        return expected;
    }

    /**
     * Equality that tolerates null: identical references, including two nulls, are equal, and a
     * single null is not. Byte arrays are compared element by element, because equals on arrays
     * tests identity. All other values use equals.
     */
    private static boolean objectsEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null) {
            return false;
        }
        if (o2 == null) {
            return false;
        }

        // Byte arrays are compared by content.
        if ((o1 instanceof byte[]) && (o2 instanceof byte[])) {
            final byte[] a1 = (byte[]) o1;
            final byte[] a2 = (byte[]) o2;
            if (a1.length != a2.length) {
                return false;
            }
            for (int i = 0; i < a1.length; i++) {
                if (a1[i] != a2[i]) {
                    return false;
                }
            }
            return true;
        }

        return o1.equals(o2);
    }

    /*
     * Display
     */

    private static String display(final IItemHandle actual, final IItemHandle expected) {
        // Builds the suffix of the failure message: a newline, then the full actual graph and the
        // full expected graph, each under a label.
        final StringBuffer buffer = new StringBuffer();
        nl(buffer);
        appendln(buffer, "Actual item:");
        append(buffer, display(actual));
        appendln(buffer, "Expected item:");
        append(buffer, display(expected));
        return buffer.toString();
    }

    private static String display(final IItemHandle item) {
        final StringBuffer buffer = new StringBuffer();

        // A fresh visited map for each item, so object numbering restarts at 1 in each of the two
        // dumps.
        display(buffer, (EObject) item, new HashMap(), 0);

        return buffer.toString();
    }

    /**
     * Prints an object as "(n) ClassName", then its attributes and its references, each sorted by
     * name, one indent level deeper. The visited map gives each object a number; an object seen
     * again prints only its number and class, so cycles and shared objects are not dumped twice.
     */
    @SuppressWarnings("unchecked")
    private static void display(final StringBuffer buffer, final EObject eObject, final Map visited, int indent) {
        // check if already visited
        {
            Integer index = (Integer) visited.get(eObject);
            if (index != null) {
                appendln(buffer, "(" + index + ") " + eObject.eClass().getName());
                return;
            }

            // Numbers run 1, 2, 3 in visiting order; the first object gets visited.size() + 1 = 1.
            index = visited.size() + 1;
            visited.put(eObject, index);

            appendln(buffer, "(" + index + ") " + eObject.eClass().getName());
        }
        ++indent;

        // attributes
        {
            for (final Iterator i = sortedAllAttributes(eObject).iterator(); i.hasNext();) {
                final EStructuralFeature feature = (EStructuralFeature) i.next();
                displayFeature(buffer, eObject, feature, visited, indent);
            }
        }

        // references
        {
            for (final Iterator i = sortedAllReferences(eObject).iterator(); i.hasNext();) {
                final EStructuralFeature feature = (EStructuralFeature) i.next();
                displayFeature(buffer, eObject, feature, visited, indent);
            }
        }
    }

    /**
     * Writes "name : " at the current indent, followed by <unset>, <null>, a list, an attribute
     * value on the same line, or a referenced object on the next line one level deeper.
     */
    private static void displayFeature(final StringBuffer buffer, final EObject eObject,
        final EStructuralFeature feature, final Map visited, int indent) {
        // The post-increment prints the label at the caller's level and puts any nested output one
        // level deeper.
        spaces(buffer, indent++);
        append(buffer, feature.getName() + " : ");

        if (!eObject.eIsSet(feature)) {
            appendln(buffer, "<unset>");
            return;
        }

        final Object value = eObject.eGet(feature);
        if (value == null) {
            appendln(buffer, "<null>");
            return;
        }

        if (feature.isMany()) {
            displayList(buffer, (List) value, visited, indent);
            return;
        }

        if (!feature.isMany() && (feature instanceof EAttribute)) {
            appendln(buffer, value);
        } else {
            nl(buffer);
            spaces(buffer, indent);
            display(buffer, (EObject) value, visited, indent);
        }
    }

    /**
     * Prints each element as "[i] " at the given indent; EObject elements are dumped one level
     * deeper, and other values are printed on the same line.
     */
    private static void displayList(final StringBuffer buffer, final List values, final Map visited, final int indent) {
        if (values.isEmpty()) {
            appendln(buffer, "<empty>");
            return;
        }

        nl(buffer);
        for (int ndx = 0; ndx < values.size(); ndx++) {
            final Object value = values.get(ndx);
            spaces(buffer, indent);
            append(buffer, "[" + ndx + "] ");

            if (value instanceof EObject) {
                display(buffer, (EObject) value, visited, indent + 1);
            } else {
                appendln(buffer, value);
            }
        }
    }

    private static void nl(final StringBuffer buffer) {
        buffer.append('\n');
    }

    /**
     * Four spaces per level; indent 2 gives 8 spaces.
     */
    private static void spaces(final StringBuffer buffer, final int indent) {
        for (int i = 0; i < indent; ++i)
            buffer.append("    ");
    }

    private static void append(final StringBuffer buffer, final Object obj) {
        buffer.append(obj);
    }

    private static void appendln(final StringBuffer buffer, final Object obj) {
        append(buffer, obj);
        nl(buffer);
    }

    /**
     * Sorts a copy of the attribute list by name, leaving the EClass's own list in its order, so
     * the dump order is stable.
     */
    private static List sortedAllAttributes(final EObject eObject) {
        final List<EStructuralFeature> features = new ArrayList(eObject.eClass().getEAllAttributes());
        Collections.sort(features, new Comparator<EStructuralFeature>() {
            public int compare(final EStructuralFeature o1, final EStructuralFeature o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return features;
    }

    /**
     * Same as sortedAllAttributes, but for references.
     */
    private static List sortedAllReferences(final EObject eObject) {
        final List<EStructuralFeature> features = new ArrayList(eObject.eClass().getEAllReferences());
        Collections.sort(features, new Comparator<EStructuralFeature>() {
            public int compare(final EStructuralFeature o1, final EStructuralFeature o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return features;
    }

    /*
     * Comparator
     */

    private static class HandleComparator implements Comparator {

        /**
         * Orders handles by runtime class name, then item ID, then state ID, with null before
         * non-null at each step; e.g. two handles of one class and one item ID, where only the
         * first has a null state ID, compare as -1. Arguments that are not handles throw
         * ClassCastException.
         */
        @Override
        public int compare(final Object o1, final Object o2) {
            final IItemHandle h1 = (IItemHandle) o1;
            final IItemHandle h2 = (IItemHandle) o2;

            if (h1 == h2) {
                return 0;
            }

            if (h1 == null) {
                return -1;
            } else if (h2 == null) {
                return 1;
            }

            final Class class1 = h1.getClass();
            final Class class2 = h2.getClass();
            // Distinct classes whose toString names are equal cannot be ordered by name, so the
            // comparison fails the test.
            if (class1 != class2) {
                final String name1 = class1.toString();
                final String name2 = class2.toString();
                final int compare = name1.compareTo(name2);
                if (compare != 0) {
                    return compare;
                }

                fail("Distinct classes with the same name: " + name1);
            }

            int compare = 0;

            final UUID itemId1 = h1.getItemId();
            final UUID itemId2 = h2.getItemId();
            if (itemId1 == itemId2) {
                compare = 0;
            } else if (itemId1 == null) {
                compare = -1;
            } else if (itemId2 == null) {
                compare = 1;
            } else {
                compare = itemId1.compareTo(itemId2);
            }
            if (compare != 0) {
                return compare;
            }

            final UUID stateId1 = h1.getStateId();
            final UUID stateId2 = h2.getStateId();
            if (stateId1 == stateId2) {
                compare = 0;
            } else if (stateId1 == null) {
                compare = -1;
            } else if (stateId2 == null) {
                compare = 1;
            } else {
                compare = stateId1.compareTo(stateId2);
            }
            return compare;
        }
    }
}
