/*
 * Runs each component's sampler through the sample-database builder service, with one JUnit test
 * per component and scale. suite() orders component ids by the dependency order of their model
 * packages and adds every id at scale 1, then again at scale 10. Each test's name packs the method
 * name, scale and id, which the String constructor can parse back; setUp then strips the name back
 * to the method name before the test runs.
 */
package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestSuite;

import org.eclipse.emf.ecore.EPackage;

public class TestComponentSamplers extends AbstractRemoteServiceTestCase
{
    private int scale;

    ISampleDbCreationService samplerBuilder;

    private String componentId;

    public static TestSuite suite()
    {
        TestSuite suite = new TestSuite( TestComponentSamplers.class.getName() );
        List<String> componentIds = getSortedComponentIds();
        addSamplerTests( suite, 1, componentIds );
        addSamplerTests( suite, 10, componentIds );

        return suite;
    }

    private static void addSamplerTests( TestSuite suite, int scale, List<String> componentIds ) {
        for (String componentId : componentIds) {
            suite.addTest( new TestComponentSamplers( scale, componentId ) );
        }
    }

    /**
     * Maps each registered model package to its component id, then returns the ids in package
     * dependency order. Components without a model descriptor are skipped, and if two ids share a
     * package the later one wins.
     */
    private static List<String> getSortedComponentIds()
    {
        List<IComponentElementDescriptor> componentDescriptors = ComponentRegistry.INSTANCE.getComponentDescriptors();
        
        Map<EPackage, String> packages = new HashMap<EPackage, String> ( componentDescriptors.size() );
        for ( IComponentElementDescriptor desc : componentDescriptors) {
            IModelElementDescriptor modelDescriptor = desc.getModelElementDescriptor();
            if (modelDescriptor != null) {
                final EPackage aPackage = EPackage.Registry.INSTANCE.getEPackage( modelDescriptor.getUriAttribute() );
                packages.put( aPackage, desc.getIdAttribute() );
            }
        }
        
        List<String> componentIds = new ArrayList<String> ( packages.size() );
        Set<EPackage> unsortedPackages = packages.keySet();
        // Removing null from the key set view drops the entry for any URI with no registered
        // package, so only resolved packages are sorted.
        unsortedPackages.remove( null );
        EPackage[] sortedEPackages = sortPackages( unsortedPackages );
        for (EPackage componentPackage : sortedEPackages) {
            componentIds.add( packages.get( componentPackage ) );
        }
        return componentIds;
    }

    private static EPackage[] sortPackages( Collection<EPackage> componentPackages )
    {
        return EMFPackageUtil.INSTANCE.asDependencySortedArray( componentPackages.toArray( new EPackage[componentPackages.size()] ), true );
    }
    
    public TestComponentSamplers(int scale, String componentId)
    {
        super( getTestName() + " " + scale + " " + componentId );
        this.scale = scale;
        this.componentId = componentId;
    }

    /**
     * Splits on spaces, so the name testInvokeComponentSamplers 10 com.ibm.team.repository gives
     * scale 10; a component id containing a space yields more than three parts and throws.
     */
    public TestComponentSamplers( String name )
    {
        super( name );
        String[] parts = name.split( " " );
        if (parts.length != 3) {
            throw new RuntimeException( "The TestComponentSamplers method should follow this pattern \"testname <scale> <componentId>\" but was " + name );
        }
        this.scale = Integer.parseInt( parts[1] );
        this.componentId = parts[2];
    }

    protected void setUp() throws Exception
    {
        super.setUp();
        samplerBuilder = getService( ISampleDbCreationService.class );
        assertNotNull( "The sample db builder service should not be null", samplerBuilder );
        // JUnit finds the test method by the test's name, so the composite name set in the
        // constructor must be reset to the bare method name here.
        setName(getTestName());
    }

    private static String getTestName()
    {
        return "testInvokeComponentSamplers";
    }
    
    public void testInvokeComponentSamplers() throws Exception
    {
        samplerBuilder.buildSampleDbByComponent( componentId, scale );
    }
}
