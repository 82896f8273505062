/*
 * Resolves a dot-separated feature path against a root item type, using EMF metadata and the
 * mapping service. parsePath splits the string into steps and keeps any "(package#Class)" cast
 * prefix attached to its step; pathStepName and pathStepClassCast split such a step back into its
 * parts. Each resolver walks the steps from the root's EClass. It moves to the cast class, or else
 * to the reference's fully resolved type, but only when a reference is followed by another step.
 * The terminal feature and its feature map are each computed once and cached. The kind queries
 * switch on the terminal map's feature-kind value.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A Path represents a compile-time rendition of a path string, starting at a root
 * item type and stepping through features separated by '.'. A step may carry a
 * class cast of the form "(package#Class)feature". The terminal feature and its
 * feature map are resolved lazily.
 */
public class Path implements ISqlGenerator {

    /**
     * Root type whose EClass starts every walk; it is cast to Type, so it must be a Type.
     */
    private IItemType fStart;
    private String fPath;
    /**
     * Cache for getPathTerminal; null until the first call.
     */
    private EStructuralFeature fFeature;
    /**
     * Cache for getPathTerminalMap; null until the first call.
     */
    private FeatureMap fTerminalMap;

    private IMappingService mappingService;

    public Path(IMappingService mappingService, String aPath, IItemType aRoot)
    {
        this.mappingService = mappingService;
        start(aRoot);
        path(aPath);
    }

    /**
     * Does not clear either cache, so changing the path after a terminal lookup leaves the old
     * terminal in place.
     */
    public void path(String p)
    {
        fPath = p;
    }

    public void start(IItemType c)
    {
        fStart = c;
    }

    public IItemType start()
    {
        return fStart;
    }

    public String path()
    {
        return fPath;
    }

    /**
     * Returns the column maps of the path terminal; for item and helper references,
     * those of the referenced id feature.
     */
    public List getColumnMapsForPath() throws InternalRepositoryException
    {
        // For item references this returns the itemId sub-feature's columns, for helper references
        // the internal-id sub-feature's columns, and otherwise the terminal map's own columns.
        FeatureMap map = getPathTerminalMap();

        if (map.isItemRef()) return map.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getColumnMaps();
        if (map.isHelperRef()) return map.getFeatureMap(RepositoryPackage.eINSTANCE.getHelper_InternalId()).getColumnMaps();

        return getPathTerminalMap().getColumnMaps();
    }

    public boolean isInLinedRef() throws InternalRepositoryException
    {
        // Holds only for reference terminals whose feature map reports itself as inlined;
        // attributes always give false.
        if (isReference() && getPathTerminalMap().isInlined())
                return true;

        return false;
    }

    /**
     * Stops at the first attribute even if steps remain. Otherwise it returns the last step's
     * feature, so a path ending in a reference returns that reference.
     */
    private EStructuralFeature defaultPathTerminal() throws InternalRepositoryException
    {
        Iterator<String> tok = tokenize().iterator();
        EClass nextClass = ItemUtil.getTypeEClass((Type) start());
        EStructuralFeature result = null;

        while (tok.hasNext())
        {
            String value = tok.next();

            // The feature is looked up by name with any cast prefix removed, against the class
            // reached so far.
            result = nextClass.getEStructuralFeature(pathStepName(value));

            if (result instanceof EReference && tok.hasNext())
            {
                // An explicit cast wins; the reference's resolved type is used only when the step
                // has no cast.
                nextClass = Path.pathStepClassCast(value);

                if (nextClass == null)
                {
                    nextClass = ItemUtil.resolveReferenceTypeCompletely(((EReference)result));
                }
            }
            else if (result instanceof EAttribute)
            {
                return result;
            }
        }

        // returns ItemHandles, for clients that need to work with itemIds.
        return result;
    }

    public FeatureMap getPathTerminalMap() throws InternalRepositoryException
    {
        if (fTerminalMap == null)
        {
            fTerminalMap = defaultPathTerminalMap();
        }
        return fTerminalMap;
    }

    public EStructuralFeature getPathTerminal() throws InternalRepositoryException
    {
        if (fFeature == null)
        {
            fFeature = defaultPathTerminal();
        }
        return fFeature;
    }

    private FeatureMap defaultPathTerminalMap() throws InternalRepositoryException
    {
        Iterator<String> tok = tokenize().iterator();
        EClass nextClass = ItemUtil.getTypeEClass((Type) start());
        // Walks the feature maps in step with the classes, starting from the root's table map.
        AbstractORMap nextMap = mappingService.getTableMapForEClass(nextClass);
        EStructuralFeature result = null;

        while (tok.hasNext())
        {
            String value = tok.next();

            result = nextClass.getEStructuralFeature(pathStepName(value));

            AbstractORMap prevMap = nextMap;
            // If the current map has no map for this feature, it looks again in the table map of
            // nextClass, which by now has moved to the cast or referenced class.
            nextMap = prevMap.getFeatureMap(result);
            if(nextMap==null) {
                prevMap = mappingService.getTableMapForEClass(nextClass);
                nextMap = prevMap.getFeatureMap(result);
            }

            // Unlike defaultPathTerminal, this walk never stops early at an attribute; it consumes
            // every step.
            if (result instanceof EReference && tok.hasNext())
            {
                nextClass = pathStepClassCast(value);

                if (nextClass == null)
                {
                    nextClass = ItemUtil.resolveReferenceTypeCompletely(((EReference)result));
                }
            }
        }
        // returns ItemHandles, for clients that need to work with itemIds.
        return (FeatureMap) nextMap;
    }

    /**
     * Return true if the path ends in the itemId attribute of a reference to a
     * generic item type. False otherwise.
     * @throws InternalRepositoryException
     */
    public boolean isGenericPrimaryKey() throws InternalRepositoryException
    {
        // True only if all three hold: the terminal is an attribute, there is a previous step, and
        // that step's terminal is a reference to a generic class. Example: "owner.itemId" with
        // owner referring to Item gives true.
        EStructuralFeature f = getPathTerminal();

        if (!(f instanceof EAttribute)) return false;

        Path p = toPreviousStepPath();

        if (p == null) return false;

        // Assumes the shorter path ends in a reference, since its terminal is cast to EReference.
        if (isGeneric(((EReference) p.getPathTerminal())))
        {
            return f.getName().equals("itemId");
        }
        return false;
    }

    private boolean isGeneric(EReference eReference)
    {
        EClass c = ItemUtil.resolveReferenceTypeCompletely(eReference);

        // Exactly five class names count as generic: Item, Auditable, SimpleItem, Versionable and
        // UnmanagedItem.
        if (!c.getName().equals("Item") && !c.getName().equals("Auditable") && !c.getName().equals("SimpleItem") && !c.getName().equals("Versionable") && !c.getName().equals("UnmanagedItem"))
        {
            return false;
        }
        return true;

    }

    /**
     * @return True if the terminating attribute is a primary key column. False otherwise.
     * @throws InternalRepositoryException for any errors occurrences.
     */
    public boolean isPrimaryKey() throws InternalRepositoryException
    {
        // A generic primary key is accepted first; after that, the answer depends on the terminal
        // map's own feature.
        if (isGenericPrimaryKey()) return true;

        FeatureMap aMap = getPathTerminalMap();
        EStructuralFeature f = aMap.getFeature();

        if (!(f instanceof EAttribute)) return false;

        EClass aClass = f.getEContainingClass();

        // In the case where the containing class is a handle, getItemEClass() will do what's right.
        if (ItemUtil.isHandle(aClass))
        {
                aClass = ItemUtil.getItemEClass(aClass);
        }

        // Outside of the Item hierarchy, every mapped column must be part of the table's primary key.
        if (!aClass.getName().equals("Item") && !isItemSubclass(aClass))
        {
            // Every mapped column must appear in the table's primary key. A map with no column
            // maps therefore gives true.
            List pk = aMap.getTableMap().getTable().getPrimaryKey().getColumns();

                Iterator it = aMap.getColumnMaps().iterator();

                while (it.hasNext())
                {
                    if (!pk.contains(((ColumnMap) it.next()).getColumn()))
                            return false;
                }

                return true;
        } else if (f.getName().equals("itemId")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the data type of this path.
     */
    protected DataType getDataTypeForPath() throws InternalRepositoryException
    {
        // Same walk as defaultPathTerminal but without the early stop. The last step's feature is
        // cast to EAttribute, so the path must end in an attribute.
        Iterator<String> tok = tokenize().iterator();
        EClass nextClass = ItemUtil.getTypeEClass((Type) start());
        EStructuralFeature result = null;

        while (tok.hasNext())
        {
            String nextStep = tok.next();
            result = nextClass.getEStructuralFeature(pathStepName(nextStep));

            if (result instanceof EReference && tok.hasNext())
            {
                nextClass = Path.pathStepClassCast(nextStep);

                if (nextClass == null)
                {
                    nextClass = ItemUtil.resolveReferenceTypeCompletely(((EReference)result));
                }
            }
        }

        // The data type is chosen by the attribute type's instance class name.
        return com.ibm.team.repository.service.internal.query.sqlgen.DataType.getType(((EAttribute)result).getEAttributeType().getInstanceClassName());
    }

    private boolean isItemSubclass(EClass aClass)
    {
        return ItemUtil.isSubclass(ItemUtil.getEClass("Item", "com.ibm.team.repository"), aClass);
    }

    public boolean isAttribute() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();
        EStructuralFeature f = m.getFeature();

        return (f instanceof EAttribute);
    }

    public boolean isAbstract() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();

        // Kind values 1 and 4 give false, 2 and 3 follow the referenced type's abstract flag, 5
        // throws, and any other value throws with the value in the message.
        switch (m.getKind().getValue()) {
        case 1:
        case 4:
            return false;
        case 2:
        case 3:
            return m.getEReferenceType().isAbstract();
        case 5:
                // This should never happen, because inheritance is not allowed in helpers at present.
            throw new InternalRepositoryException("Helper inheritance is not supported.");
                default:
                        throw new InternalRepositoryException(NLS.bind("Unknown feature kind \"{0}\".",Integer.valueOf(m.getKind().getValue())));
        }
    }

    public boolean isMemberOfnheritanceHierarchy() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();

        // Kind values 1, 2, 3 and 5 give true, 4 gives false, and any other value throws.
        switch (m.getKind().getValue()) {
        case 1:
        case 2:
        case 3:
        case 5:
            return true;
        case 4:
            return false;
                default:
                        throw new InternalRepositoryException(NLS.bind("Unknown feature kind \"{0}\".",Integer.valueOf(m.getKind().getValue())));
        }
    }

    public boolean hasSubclasses() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();

        // Kind values 1 and 4 give false, 2 and 3 give true, 5 throws, and any other value throws.
        switch (m.getKind().getValue()) {
        case 1:
        case 4:
            return false;
        case 2:
        case 3:
            return true;
        case 5:
                // This should never happen, because inheritance is not allowed in helpers at present.
                throw new InternalRepositoryException("Helper inheritance is not supported.");
                default:
                        throw new InternalRepositoryException(NLS.bind("Unknown feature kind \"{0}\".",Integer.valueOf(m.getKind().getValue())));
        }
    }

    public boolean isGeneric() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();

        // Only kind value 2 gives true; 1, 3, 4 and 5 give false, and any other value throws.
        switch (m.getKind().getValue()) {
        case 2:
            return true;
        case 1:
        case 3:
        case 4:
        case 5:
            return false;
                default:
                        throw new InternalRepositoryException(NLS.bind("Unknown feature kind \"{0}\".",Integer.valueOf(m.getKind().getValue())));
        }
    }

    public boolean isHelper() throws InternalRepositoryException
    {
        FeatureMap m = getPathTerminalMap();

        // Kind values 4 and 5 give true; any other value, even an unlisted one, gives false
        // instead of throwing.
        switch (m.getKind().getValue()) {
        case 4:
        case 5:
            return true;
        default:
            return false;
        }
    }

    public boolean isReference() throws InternalRepositoryException
    {
        // Anything whose terminal feature is not an EAttribute counts as a reference.
        return !isAttribute();
    }

    public boolean isMany() throws InternalRepositoryException
    {
        // Attributes are never many; for references the terminal map decides.
        if (!isReference()) return false;

        return getPathTerminalMap().isMany();
    }

    public boolean isSingle() throws InternalRepositoryException
    {
        // If it's an attribute, it's not a collection, so we will consider
        // that a "single value."
        if (isAttribute()) return true;

        return !isMany();
    }

    private List tokenize()
    {
        // Parsed again on every call; the step list is not cached.
        return parsePath(path());
    }

    public int pathLength()
    {
        return tokenize().size();
    }

    public boolean isPreviousManyStep() throws InternalRepositoryException
    {
        // If there's only one step in the path, it has no previous step.
        if (pathLength() == 1) return false;
        else
        {
            // Drops the last step and asks whether that shorter path is many. Example: "a.b.c"
            // checks "a.b".
            return new Path(mappingService, path().substring(0, path().lastIndexOf(".")), start()).isMany();
        }
    }

    public boolean isSameAs(String aPath)
    {
        return path().equals(aPath);
    }

    @Override
    public String toString()
    {
        // Output looks like "Path(RootTypeName - a.b.c)".
        StringBuffer b = new StringBuffer();

        b.append(getClass().getSimpleName()).
                append("(").
                append(start().getName()).
                append(" ").
                append("-").
                append(" ").
                append(path()).
                append(")");

        return b.toString();
    }

    public Path toPreviousStepPath() throws InternalRepositoryException
    {
        // Returns null for a single-step path, so callers such as isGenericPrimaryKey must check
        // for null.
        if (pathLength() == 1) return null;

        return new Path(mappingService, path().substring(0, path().lastIndexOf(".")), start());
    }

    public static List<String> parsePath(String aString)
    {
        VapStringReader r = new VapStringReader(aString);
        List<String> aList = new ArrayList<String>();
        StringBuffer b = new StringBuffer();

        while (r.hasNext())
        {
            String pathStep;
            // For a cast step, the cast text and the text up to the next '.' are joined into one
            // step, so the cast stays attached to its feature name.
            if (r.peek() == '(')
            {
                // append the class cast
                // append the following path  (which could be just the attribute...)
                // add the path step

                String cast = r.gatherUntil(')');

                b.append(cast).append(r.gatherUntil('.'));

                pathStep = b.toString();

                // Clears the buffer so the next cast step starts empty.
                b.setLength(0);
            }
            else pathStep = r.gatherUntil('.');

            aList.add(pathStep);

            // Consumes the '.' separator so the next loop begins at the next step.
            if (r.hasNext()) r.skip();
        }

        return aList;
    }

    public static String pathStepName(String aPathStep)
    {
        // Example: "(pkg#C)name" gives "name", and a step with no cast is returned unchanged. An
        // empty step throws at charAt(0).
        if (aPathStep.charAt(0) == '(')
            return aPathStep.substring(aPathStep.indexOf(")") + 1);
        else
            return aPathStep;
    }

    public static EClass pathStepClassCast(String aPathStep)
    {
        if (aPathStep.charAt(0) != '(') return null;

        // Example: "(pkg#C)b" gives the class name "pkg#C", which is split at '#' into package
        // "pkg" and class "C".
        String aClassName = aPathStep.substring(aPathStep.indexOf("(") + 1, aPathStep.indexOf(")"));

        try {
            int i = aClassName.indexOf("#");
            return ItemUtil.getEClass(aClassName.substring(i + 1), aClassName.substring(0, i));
        }
        catch (Exception e)
        {
            // Any failure is turned into an IllegalStateException. Example: with no '#', i is -1,
            // so substring(0, -1) throws and ends up here.
            throw new IllegalStateException(NLS.bind("Unable retrieve class from path step \"{0}\"", aPathStep));
        }
    }
}
