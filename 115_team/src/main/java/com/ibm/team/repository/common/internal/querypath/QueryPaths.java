package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.BasicComparison;
import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.UnaryConditonalExpression;
import com.ibm.team.repository.common.model.ItemType;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;

/**
 * Helpers shared by the query path models and fields.
 */
public final class QueryPaths {

    private QueryPaths() {
    }

    /**
     * Returns the dotted path of the named step below the given one.
     */
    public static String join(IQueryPath extent, String field) {
        // For example, extent "owner" and field "name" give "owner.name".
        String prefix = extent == null ? "" : extent.pathStep(); //$NON-NLS-1$
        // A null or empty name adds nothing, so a root step keeps the empty path and its children
        // get no leading dot.
        if (field == null || field.length() == 0) {
            return prefix;
        }
        return prefix.length() == 0 ? field : prefix + '.' + field;
    }

    /**
     * Returns a new AST path node for the step.
     */
    public static FeaturePath toFeaturePath(IQueryPath path, ElementType kind) {
        FeaturePath result = QueryastFactory.eINSTANCE.createFeaturePath();
        result.setPath(path.pathStep());
        result.setKind(kind);
        // This may be null when the root step has no item type, or the field has no extent.
        IItemType root = path.getPathRootItemType();
        result.setPathRootItemType(root);
        return result;
    }

    /**
     * Returns the EClass of the item type, or null.
     */
    public static EClass eClassOf(IItemType type) {
        if (type == null) {
            return null;
        }
        if (type instanceof ItemType) {
            // An ItemType already knows its EClass. Other types are looked up by namespace URI and
            // name, and give null when the package is not registered or the name is not a class.
            return ((ItemType) type).getAssociatedEClass();
        }
        EPackage p = EPackage.Registry.INSTANCE.getEPackage(type.getNamespaceURI());
        EClassifier c = p == null ? null : p.getEClassifier(type.getName());
        return c instanceof EClass ? (EClass) c : null;
    }

    /**
     * Returns the class that values of the reference are: the class a facade or a handle class
     * stands for when the reference is typed by one.
     */
    public static EClass targetClass(EReference ref) {
        EClass target = ref.getEReferenceType();
        // The facade annotation wins. Without it, an interface named like "IFoo" maps to "Foo" in
        // the same package. A name the package lacks leaves the target unchanged.
        EAnnotation a = target.getEAnnotation("teamClass"); //$NON-NLS-1$
        String name = a == null ? null : a.getDetails().get("facadeForClass"); //$NON-NLS-1$
        if (name == null && target.getInstanceClass() != null && target.getInstanceClass().isInterface()
                && target.getInstanceClass().getSimpleName().startsWith("I")) { //$NON-NLS-1$
            name = target.getInstanceClass().getSimpleName().substring(1);
        }
        if (name != null) {
            EClassifier c = target.getEPackage().getEClassifier(name);
            if (c instanceof EClass) {
                target = (EClass) c;
            }
        }
        // This runs after the facade step, so "IFooHandle" can become "FooHandle" and then "Foo".
        // Here 6 is the length of "Handle".
        if (target.getName().endsWith("Handle")) { //$NON-NLS-1$
            EClassifier c = target.getEPackage().getEClassifier(target.getName().substring(0, target.getName().length() - 6));
            if (c instanceof EClass) {
                target = (EClass) c;
            }
        }
        return target;
    }

    /**
     * Returns the feature the dotted path ends in, starting at the given class; null when a step
     * names no feature. A step may carry a cast ("step:Type"), which is ignored here.
     */
    public static EStructuralFeature resolveFeature(EClass root, String path) {
        EClass current = root;
        EStructuralFeature feature = null;
        for (String step : path.split("\\.")) { //$NON-NLS-1$
            if (current == null) {
                return null;
            }
            // The cast type after ':' is dropped, so the next step resolves against the
            // reference's declared target, not the cast.
            int cast = step.indexOf(':');
            feature = current.getEStructuralFeature(cast < 0 ? step : step.substring(0, cast));
            if (feature == null) {
                return null;
            }
            // An attribute step leaves no class, so any step after it makes the method return
            // null.
            current = feature instanceof EReference ? targetClass((EReference) feature) : null;
        }
        return feature;
    }

    /**
     * Returns the item types the path passes through, starting at the given class.
     */
    public static List<IItemType> itemTypesAlong(EClass root, String path) {
        List<IItemType> result = new ArrayList<IItemType>();
        EClass current = root;
        for (String step : path.split("\\.")) { //$NON-NLS-1$
            // This stops at the first non-reference step and returns the types collected so far,
            // never null.
            if (current == null) {
                break;
            }
            int cast = step.indexOf(':');
            EStructuralFeature feature = current.getEStructuralFeature(cast < 0 ? step : step.substring(0, cast));
            if (!(feature instanceof EReference)) {
                break;
            }
            current = targetClass((EReference) feature);
            IItemType type = IItemType.IRegistry.INSTANCE.getItemType(current.getName(), current.getEPackage().getNsURI());
            // Classes not in the item type registry are skipped, so the list can be shorter than
            // the number of reference steps.
            if (type != null) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * Returns a readable form of the condition, for logs.
     */
    public static String print(Predicate p) {
        String text;
        if (p instanceof BinaryConditionalExpression) {
            BinaryConditionalExpression b = (BinaryConditionalExpression) p;
            // Binary expressions are wrapped in parentheses so nesting stays readable.
            text = '(' + print(b.getLhs()) + ' ' + b.getOperator().getMathematicalOperator() + ' ' + print(b.getRhs()) + ')';
        } else if (p instanceof UnaryConditonalExpression) {
            text = "not " + print(((UnaryConditonalExpression) p).getPredicate()); //$NON-NLS-1$
        } else if (p instanceof BasicComparison) {
            BasicComparison c = (BasicComparison) p;
            text = name(c.getLhs()) + ' ' + c.getOperator().getMathematicalOperator() + ' ' + name(c.getRhs());
        } else if (p instanceof Like) {
            text = name(((Like) p).getExpression()) + " like " + name(((Like) p).getPattern()); //$NON-NLS-1$
        } else if (p instanceof IsNull) {
            text = name(((IsNull) p).getFeature()) + " is null"; //$NON-NLS-1$
        } else if (p instanceof InList) {
            // Only the count is printed; an InList built by inLargeList prints as "0 values",
            // because its values come from the source.
            text = name(((InList) p).getField()) + " in (" + ((InList) p).getValues().size() + " values)"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // A null predicate prints as an empty string; unknown kinds print their class name.
            text = p == null ? "" : p.eClass().getName(); //$NON-NLS-1$
        }
        // The "not" bit is applied to every kind, so a negated IsNull prints "not x is null".
        return p != null && p.isNot() ? "not " + text : text; //$NON-NLS-1$
    }

    private static String name(QueryDataElement e) {
        // A missing side prints as "?" rather than throwing.
        return e == null ? "?" : e.toSelectionNameString(); //$NON-NLS-1$
    }
}
