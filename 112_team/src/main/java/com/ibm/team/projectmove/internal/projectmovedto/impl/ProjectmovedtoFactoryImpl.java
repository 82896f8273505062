package com.ibm.team.projectmove.internal.projectmovedto.impl;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Factory</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class ProjectmovedtoFactoryImpl extends EFactoryImpl implements ProjectmovedtoFactory
{
    /**
     * Creates the default factory implementation.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public static ProjectmovedtoFactory init()
    {
        try
        {
            ProjectmovedtoFactory theProjectmovedtoFactory = (ProjectmovedtoFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.projectmove.projectmovedto");
            if (theProjectmovedtoFactory != null)
            {
                return theProjectmovedtoFactory;
            }
        }
        catch (Exception exception)
        {
            EcorePlugin.INSTANCE.log(exception);
        }
        return new ProjectmovedtoFactoryImpl();
    }

    /**
     * Creates an instance of the factory.
     * <!-- begin-user-doc -->
     * <!-- end-user-doc -->
     * @generated
     */
    public ProjectmovedtoFactoryImpl()
    {
        super();
    }

    @Override
    public EObject create(EClass eClass)
    {
        switch (eClass.getClassifierID())
        {
            case 0: return (EObject)createItemCopyStatus();
            case 1: return (EObject)createProjectMoveStatusDTO();
            case 2: return (EObject)createLinkCopyStatus();
            default:
                throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public Object createFromString(EDataType eDataType, String initialValue)
    {
        switch (eDataType.getClassifierID())
        {
            case 3:
                return createItemCopyStatusCodeFromString(eDataType, initialValue);
            case 4:
                return createLinkCopyStatusCodeFromString(eDataType, initialValue);
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public String convertToString(EDataType eDataType, Object instanceValue)
    {
        switch (eDataType.getClassifierID())
        {
            case 3:
                return convertItemCopyStatusCodeToString(eDataType, instanceValue);
            case 4:
                return convertLinkCopyStatusCodeToString(eDataType, instanceValue);
            default:
                throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
        }
    }

    @Override
    public ItemCopyStatus createItemCopyStatus()
    {
        ItemCopyStatusImpl itemCopyStatus = new ItemCopyStatusImpl();
        return itemCopyStatus;
    }

    @Override
    public ProjectMoveStatusDTO createProjectMoveStatusDTO()
    {
        ProjectMoveStatusDTOImpl projectMoveStatusDTO = new ProjectMoveStatusDTOImpl();
        return projectMoveStatusDTO;
    }

    @Override
    public LinkCopyStatus createLinkCopyStatus()
    {
        LinkCopyStatusImpl linkCopyStatus = new LinkCopyStatusImpl();
        return linkCopyStatus;
    }

    public ItemCopyStatusCode createItemCopyStatusCodeFromString(EDataType eDataType, String initialValue)
    {
        ItemCopyStatusCode result = ItemCopyStatusCode.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertItemCopyStatusCodeToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    public LinkCopyStatusCode createLinkCopyStatusCodeFromString(EDataType eDataType, String initialValue)
    {
        LinkCopyStatusCode result = LinkCopyStatusCode.get(initialValue);
        if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
        return result;
    }

    public String convertLinkCopyStatusCodeToString(EDataType eDataType, Object instanceValue)
    {
        return instanceValue == null ? null : instanceValue.toString();
    }

    @Override
    public ProjectmovedtoPackage getProjectmovedtoPackage()
    {
        return (ProjectmovedtoPackage)getEPackage();
    }

    public static ProjectmovedtoPackage getPackage()
    {
        return ProjectmovedtoPackage.eINSTANCE;
    }

} //ProjectmovedtoFactoryImpl
