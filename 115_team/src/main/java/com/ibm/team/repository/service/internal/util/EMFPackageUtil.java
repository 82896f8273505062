package com.ibm.team.repository.service.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Orders EMF packages by their dependencies: a package depends on another when one of its classes
 * extends, or has a feature typed by, a classifier of the other.
 */
public final class EMFPackageUtil {

    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final EMFPackageUtil INSTANCE = new EMFPackageUtil();

    private EMFPackageUtil() {
    }

    /**
     * @return the packages (among the given ones) that the package depends on directly
     */
    private Set<EPackage> dependencies(EPackage ePackage, Set<EPackage> among) {
        Set<EPackage> result = new LinkedHashSet<EPackage>();
        for (EClassifier classifier : ePackage.getEClassifiers()) {
            // Data types and enums carry neither supertypes nor features, so they add no
            // dependencies.
            if (!(classifier instanceof EClass)) {
                continue;
            }
            EClass eClass = (EClass) classifier;
            for (EClass superType : eClass.getESuperTypes()) {
                add(result, superType.getEPackage(), ePackage, among);
            }
            for (EStructuralFeature feature : eClass.getEStructuralFeatures()) {
                if (feature.getEType() != null) {
                    add(result, feature.getEType().getEPackage(), ePackage, among);
                }
            }
        }
        return result;
    }

    private static void add(Set<EPackage> result, EPackage other, EPackage self, Set<EPackage> among) {
        // Self-references and packages outside the given set are ignored, so the sort orders only
        // the given packages.
        if (other != null && other != self && among.contains(other)) {
            result.add(other);
        }
    }

    /**
     * @param rootFirst <code>true</code>: a package comes after the packages it depends on (the
     *            order for creating and importing); <code>false</code>: before them (the order for
     *            deleting)
     * @return the packages sorted by dependency (packages in a cycle keep their given order)
     */
    public EPackage[] asDependencySortedArray(EPackage[] packages, boolean rootFirst) {
        // Duplicates in the input are dropped, so the result can be shorter than the input array.
        Set<EPackage> among = new LinkedHashSet<EPackage>(Arrays.asList(packages));
        Map<EPackage, Set<EPackage>> dependsOn = new LinkedHashMap<EPackage, Set<EPackage>>();
        for (EPackage p : among) {
            dependsOn.put(p, dependencies(p, among));
        }
        List<EPackage> sorted = new ArrayList<EPackage>(among.size());
        // Holds the packages on the current path; meeting one again means a cycle, and recursion
        // stops there instead of looping.
        Set<EPackage> visiting = new LinkedHashSet<EPackage>();
        for (EPackage p : among) {
            visit(p, dependsOn, sorted, visiting);
        }
        // Reversing puts dependents first: if a class in B extends one in A, rootFirst gives [A,
        // B], otherwise [B, A].
        if (!rootFirst) {
            java.util.Collections.reverse(sorted);
        }
        return sorted.toArray(new EPackage[sorted.size()]);
    }

    private static void visit(EPackage p, Map<EPackage, Set<EPackage>> dependsOn, List<EPackage> sorted, Set<EPackage> visiting) {
        if (sorted.contains(p) || visiting.contains(p)) {
            return;
        }
        visiting.add(p);
        for (EPackage dependency : dependsOn.get(p)) {
            visit(dependency, dependsOn, sorted, visiting);
        }
        visiting.remove(p);
        sorted.add(p);
    }

    /**
     * @return the package and the given packages that depend on it (directly or through others),
     *         sorted as by {@link #asDependencySortedArray(EPackage[], boolean)}
     */
    public EPackage[] collectDependentsSorted(EPackage ePackage, EPackage[] packages, boolean rootFirst) {
        Set<EPackage> among = new LinkedHashSet<EPackage>(Arrays.asList(packages));
        // Added so that dependencies on the package count even when it is not among the given
        // packages.
        among.add(ePackage);
        Set<EPackage> result = new LinkedHashSet<EPackage>();
        result.add(ePackage);
        boolean grown = true;
        // Passes repeat until none adds a package, so indirect dependents are found in any order:
        // if C depends on B and B on the package, C joins in a later pass when it is seen before
        // B.
        while (grown) {
            grown = false;
            for (Iterator<EPackage> it = among.iterator(); it.hasNext();) {
                EPackage p = it.next();
                if (result.contains(p)) {
                    continue;
                }
                for (EPackage dependency : dependencies(p, among)) {
                    if (result.contains(dependency)) {
                        result.add(p);
                        grown = true;
                        break;
                    }
                }
            }
        }
        // Packages that dependents rely on but that do not themselves depend on the package are
        // not in the result.
        return asDependencySortedArray(result.toArray(new EPackage[result.size()]), rootFirst);
    }
}
