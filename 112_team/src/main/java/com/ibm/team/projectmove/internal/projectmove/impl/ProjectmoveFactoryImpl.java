package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemResolution;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptor;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptorHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptor;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmove.ProjectmoveFactory;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.ReportItem;
import com.ibm.team.projectmove.internal.projectmove.ReportItemHandle;
import com.ibm.team.projectmove.internal.projectmove.ReportType;
import com.ibm.team.projectmove.internal.projectmove.StackTrace;
import com.ibm.team.projectmove.internal.projectmove.URLMapping;
import com.ibm.team.projectmove.internal.projectmove.URLMappingHandle;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the <b>Factory</b> for the <b>Metamodel</b>.
 */
public class ProjectmoveFactoryImpl extends EFactoryImpl implements ProjectmoveFactory
{
    /**
     * Initializes the factory and returns it.
     * 
     * @return the factory
     */
    public static ProjectmoveFactory init()
    {
        // A factory already registered under the package namespace URI takes precedence, so every
        // caller shares the one instance the registry holds instead of creating a parallel
        // factory.
        try
        {
            // The cast can throw ClassCastException if something other than a ProjectmoveFactory
            // was registered under this URI; the catch below turns that into a logged error rather
            // than a failure.
            ProjectmoveFactory theProjectmoveFactory = (ProjectmoveFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.projectmove"); 
            if (theProjectmoveFactory != null)
            {
                return theProjectmoveFactory;
            }
        }
        catch (Exception exception)
        {
            // Lookup or cast failures are logged and not rethrown, so init() still returns a
            // usable factory when the registry is unavailable or inconsistent.
            EcorePlugin.INSTANCE.log(exception);
        }
        // Reached when nothing is registered or the lookup failed; this instance is not added to
        // the registry here, so repeated calls on that path each create a new factory.
        return new ProjectmoveFactoryImpl();
    }

    /**
     * Creates a new instance of the factory.
     */
    public ProjectmoveFactoryImpl()
    {
        super();
    }

    /**
     * Creates the result instance for the given class.
     */
    public EObject create(EClass eClass)
    {
        // The case numbers are classifier IDs assigned by ProjectmovePackage, so they must match
        // its ordering exactly; reordering or inserting classifiers there silently routes creation
        // to the wrong type. Gaps such as 2, 3, 6, 7, 19, 20, 23, 24, 26 and 28 are IDs this
        // factory does not instantiate, and any of them falls to the default and throws.
        switch (eClass.getClassifierID())
        {
            case 0: return (EObject)createURLMapping();
            case 1: return (EObject)createURLMappingHandle();
            case 4: return (EObject)createProjectMoveStatus();
            case 5: return (EObject)createProjectMoveStatusHandle();
            case 8: return (EObject)createProjectInfo();
            case 9: return (EObject)createProjectMoveComponentDescriptor();
            case 10: return (EObject)createProjectMoveComponentDescriptorHandle();
            case 11: return (EObject)createProjectMoveDataDescriptor();
            case 12: return (EObject)createProjectMoveDataDescriptorHandle();
            case 13: return (EObject)createItemStatesCopied();
            case 14: return (EObject)createItemStatesCopiedHandle();
            case 15: return (EObject)createItemStatesProcessedCount();
            case 16: return (EObject)createItemStatesProcessedCountHandle();
            case 17: return (EObject)createComponentAnalysisReport();
            case 18: return (EObject)createComponentAnalysisReportHandle();
            case 21: return (EObject)createReportItem();
            case 22: return (EObject)createReportItemHandle();
            case 25: return (EObject)createItemResolution();
            case 27: return (EObject)createStackTrace();
            default:
                // Any EClass whose ID is not listed, including one from another package that
                // happens to share a number, is rejected here rather than producing an object of
                // the wrong type.
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    /**
     * Creates a value of the given data type from its string form.
     */
    public Object createFromString(EDataType eDataType, String initialValue)
    {
        // IDs 29 to 33 are the enumerated data types of this package; they must stay in step with
        // the IDs in ProjectmovePackage, just like the classifier switch in create().
        switch (eDataType.getClassifierID())
        {
            case 29:
                return createProjectMoveTypeFromString(eDataType, initialValue);
            case 30:
                return createProjectMovePhaseFromString(eDataType, initialValue);
            case 31:
                return createProjectMoveStateFromString(eDataType, initialValue);
            case 32:
                return createProjectMoveEndPointFromString(eDataType, initialValue);
            case 33:
                return createReportTypeFromString(eDataType, initialValue);
            default:
                // Unknown data types are rejected rather than returning null, so a caller cannot
                // mistake an unsupported type for an absent value.
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    /**
     * Creates the result string for the instance data of the given class.
     */
    public String convertToString(EDataType eDataType, Object instanceValue)
    {
        // Uses the same ID mapping as createFromString, so a value written by one branch is read
        // back by the matching branch.
        switch (eDataType.getClassifierID())
        {
            case 29:
                return convertProjectMoveTypeToString(eDataType, instanceValue);
            case 30:
                return convertProjectMovePhaseToString(eDataType, instanceValue);
            case 31:
                return convertProjectMoveStateToString(eDataType, instanceValue);
            case 32:
                return convertProjectMoveEndPointToString(eDataType, instanceValue);
            case 33:
                return convertReportTypeToString(eDataType, instanceValue);
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    /**
     * Creates an instance of the model metaobject '<em><b>URL Mapping</b></em>'.
     */
    public URLMapping createURLMapping()
    {
        URLMappingImpl urlMapping = new URLMappingImpl();
        return urlMapping;
    }

    /**
     * Creates an instance of the model handle '<em><b>URL Mapping Handle</b></em>'.
     */
    public URLMappingHandle createURLMappingHandle()
    {
        URLMappingHandleImpl urlMappingHandle = new URLMappingHandleImpl();
        return urlMappingHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Project Move Status</b></em>'.
     */
    public ProjectMoveStatus createProjectMoveStatus()
    {
        ProjectMoveStatusImpl projectMoveStatus = new ProjectMoveStatusImpl();
        return projectMoveStatus;
    }

    /**
     * Creates an instance of the model handle '<em><b>Project Move Status Handle</b></em>'.
     */
    public ProjectMoveStatusHandle createProjectMoveStatusHandle()
    {
        ProjectMoveStatusHandleImpl projectMoveStatusHandle = new ProjectMoveStatusHandleImpl();
        return projectMoveStatusHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Project Info</b></em>'.
     */
    public ProjectInfo createProjectInfo()
    {
        ProjectInfoImpl projectInfo = new ProjectInfoImpl();
        return projectInfo;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Project Move Component Descriptor</b></em>'.
     */
    public ProjectMoveComponentDescriptor createProjectMoveComponentDescriptor()
    {
        ProjectMoveComponentDescriptorImpl projectMoveComponentDescriptor = new ProjectMoveComponentDescriptorImpl();
        return projectMoveComponentDescriptor;
    }

    /**
     * Creates an instance of the model handle '<em><b>Project Move Component Descriptor Handle</b></em>'.
     */
    public ProjectMoveComponentDescriptorHandle createProjectMoveComponentDescriptorHandle()
    {
        ProjectMoveComponentDescriptorHandleImpl projectMoveComponentDescriptorHandle = new ProjectMoveComponentDescriptorHandleImpl();
        return projectMoveComponentDescriptorHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Project Move Data Descriptor</b></em>'.
     */
    public ProjectMoveDataDescriptor createProjectMoveDataDescriptor()
    {
        ProjectMoveDataDescriptorImpl projectMoveDataDescriptor = new ProjectMoveDataDescriptorImpl();
        return projectMoveDataDescriptor;
    }

    /**
     * Creates an instance of the model handle '<em><b>Project Move Data Descriptor Handle</b></em>'.
     */
    public ProjectMoveDataDescriptorHandle createProjectMoveDataDescriptorHandle()
    {
        ProjectMoveDataDescriptorHandleImpl projectMoveDataDescriptorHandle = new ProjectMoveDataDescriptorHandleImpl();
        return projectMoveDataDescriptorHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Item States Copied</b></em>'.
     */
    public ItemStatesCopied createItemStatesCopied()
    {
        ItemStatesCopiedImpl itemStatesCopied = new ItemStatesCopiedImpl();
        return itemStatesCopied;
    }

    /**
     * Creates an instance of the model handle '<em><b>Item States Copied Handle</b></em>'.
     */
    public ItemStatesCopiedHandle createItemStatesCopiedHandle()
    {
        ItemStatesCopiedHandleImpl itemStatesCopiedHandle = new ItemStatesCopiedHandleImpl();
        return itemStatesCopiedHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Item States Processed Count</b></em>'.
     */
    public ItemStatesProcessedCount createItemStatesProcessedCount()
    {
        ItemStatesProcessedCountImpl itemStatesProcessedCount = new ItemStatesProcessedCountImpl();
        return itemStatesProcessedCount;
    }

    /**
     * Creates an instance of the model handle '<em><b>Item States Processed Count Handle</b></em>'.
     */
    public ItemStatesProcessedCountHandle createItemStatesProcessedCountHandle()
    {
        ItemStatesProcessedCountHandleImpl itemStatesProcessedCountHandle = new ItemStatesProcessedCountHandleImpl();
        return itemStatesProcessedCountHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Component Analysis Report</b></em>'.
     */
    public ComponentAnalysisReport createComponentAnalysisReport()
    {
        ComponentAnalysisReportImpl componentAnalysisReport = new ComponentAnalysisReportImpl();
        return componentAnalysisReport;
    }

    /**
     * Creates an instance of the model handle '<em><b>Component Analysis Report Handle</b></em>'.
     */
    public ComponentAnalysisReportHandle createComponentAnalysisReportHandle()
    {
        ComponentAnalysisReportHandleImpl componentAnalysisReportHandle = new ComponentAnalysisReportHandleImpl();
        return componentAnalysisReportHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Report Item</b></em>'.
     */
    public ReportItem createReportItem()
    {
        ReportItemImpl reportItem = new ReportItemImpl();
        return reportItem;
    }

    /**
     * Creates an instance of the model handle '<em><b>Report Item Handle</b></em>'.
     */
    public ReportItemHandle createReportItemHandle()
    {
        ReportItemHandleImpl reportItemHandle = new ReportItemHandleImpl();
        return reportItemHandle;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Item Resolution</b></em>'.
     */
    public ItemResolution createItemResolution()
    {
        ItemResolutionImpl itemResolution = new ItemResolutionImpl();
        return itemResolution;
    }

    /**
     * Creates an instance of the model metaobject '<em><b>Stack Trace</b></em>'.
     */
    public StackTrace createStackTrace()
    {
        StackTraceImpl stackTrace = new StackTraceImpl();
        return stackTrace;
    }

    /**
     * Returns the '<em><b>Project Move Type</b></em>' enumerator for the given literal.
     */
    public ProjectMoveType createProjectMoveTypeFromString(EDataType eDataType, String initialValue)
    {
        // get() resolves the string by enumerator literal or name; a null result means the text
        // matched none of them.
        ProjectMoveType result = ProjectMoveType.get(initialValue);
        // An unrecognised literal fails loudly instead of leaving the attribute null, so bad
        // serialized data surfaces during loading. A null initialValue reaches this throw too if
        // get() returns null for it.
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    /**
     * Returns the string representation of the value of the '<em><b>Project Move Type</b></em>'.
     */
    public String convertProjectMoveTypeToString(EDataType eDataType, Object instanceValue)
    {
        // Null passes through as null rather than the text "null", so an unset value is serialized
        // as absent and not turned into a literal that get() would reject on reading.
        return instanceValue == null ? null : instanceValue.toString();
    }

    /**
     * Returns the '<em><b>Project Move Phase</b></em>' enumerator for the given literal.
     */
    public ProjectMovePhase createProjectMovePhaseFromString(EDataType eDataType, String initialValue)
    {
        // An unknown literal throws here, just as for Project Move Type, so the two directions of
        // conversion cannot drift apart silently.
        ProjectMovePhase result = ProjectMovePhase.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    /**
     * Returns the string representation of the value of the '<em><b>Project Move Phase</b></em>'.
     */
    public String convertProjectMovePhaseToString(EDataType eDataType, Object instanceValue)
    {
        // Null maps to null; any other value is written with toString(), and that output is what
        // createProjectMovePhaseFromString must accept on the way back.
        return instanceValue == null ? null : instanceValue.toString();
    }

    /**
     * Returns the '<em><b>Project Move State</b></em>' enumerator for the given literal.
     */
    public ProjectMoveState createProjectMoveStateFromString(EDataType eDataType, String initialValue)
    {
        // The same lookup and rejection rule applies to Project Move State literals.
        ProjectMoveState result = ProjectMoveState.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    /**
     * Returns the string representation of the value of the '<em><b>Project Move State</b></em>'.
     */
    public String convertProjectMoveStateToString(EDataType eDataType, Object instanceValue)
    {
        // The null-preserving rule matches the other enum converters in this class.
        return instanceValue == null ? null : instanceValue.toString();
    }

    /**
     * Returns the '<em><b>Project Move End Point</b></em>' enumerator for the given literal.
     */
    public ProjectMoveEndPoint createProjectMoveEndPointFromString(EDataType eDataType, String initialValue)
    {
        // The same lookup and rejection rule applies to Project Move End Point literals.
        ProjectMoveEndPoint result = ProjectMoveEndPoint.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    /**
     * Returns the string representation of the value of the '<em><b>Project Move End Point</b></em>'.
     */
    public String convertProjectMoveEndPointToString(EDataType eDataType, Object instanceValue)
    {
        // The null-preserving rule matches the other enum converters in this class.
        return instanceValue == null ? null : instanceValue.toString();
    }

    /**
     * Returns the '<em><b>Report Type</b></em>' enumerator for the given literal.
     */
    public ReportType createReportTypeFromString(EDataType eDataType, String initialValue)
    {
        // The same lookup and rejection rule applies to Report Type literals.
        ReportType result = ReportType.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    /**
     * Returns the string representation of the value of the '<em><b>Report Type</b></em>'.
     */
    public String convertReportTypeToString(EDataType eDataType, Object instanceValue)
    {
        // The null-preserving rule matches the other enum converters in this class.
        return instanceValue == null ? null : instanceValue.toString();
    }

    /**
     * Returns the package for this factory.
     */
    public ProjectmovePackage getProjectmovePackage()
    {
        // The cast holds only while this factory is attached to a ProjectmovePackage; before the
        // package sets its factory instance, getEPackage() may return null.
        return (ProjectmovePackage)getEPackage();
    }

    /**
     * Returns the package supported by this factory.
     */
    public static ProjectmovePackage getPackage()
    {
        // Returns the package singleton directly without using this factory's own link, so it is
        // available even before a factory instance exists.
        return ProjectmovePackage.eINSTANCE;
    }

} //ProjectmoveFactoryImpl
