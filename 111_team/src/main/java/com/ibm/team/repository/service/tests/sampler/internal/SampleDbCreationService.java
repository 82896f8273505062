/*
 * Runs component samplers found through an extension registry to fill a repository with sample
 * data. It can run them for every component, for components whose id matches a pattern, or for one
 * component addressed by its model namespace URI in the micro-benchmark create, read, update,
 * query and delete calls. activate builds and starts the ComponentSamplerRegistry that every
 * lookup reads, and deactivate stops it and drops it, so lookups only work between those two
 * calls. Each lookup resolves every descriptor's implementation and keys it by its component's
 * model URI. It keeps only the URIs that appear among the IComponentService packages, visited in
 * dependency-sorted order.
 */
package com.ibm.team.repository.service.tests.sampler.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.internal.util.IModelElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.tests.IComponentMicroBenchmarkService;
import com.ibm.team.repository.service.tests.sampler.IComponentSampler;
import com.ibm.team.repository.service.tests.sampler.IMicroBenchmarkSampler;
import com.ibm.team.repository.service.tests.sampler.ISampleDbCreationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EPackage;

/**
 * Sample DB Creation service implementation.
 */
public class SampleDbCreationService extends AbstractService implements ISampleDbCreationService,
        IComponentMicroBenchmarkService {
    private static final Log LOGGER = LogFactory.getLog(SampleDbCreationService.class);

    /**
     * Created in activate and set to null in deactivate; getSamplers and getSamplersByModelURI
     * dereference it, so calling them outside that window throws NullPointerException.
     */
    private ComponentSamplerRegistry registry;

    public SampleDbCreationService() {
    }

    @Override
    protected void activate() {
        registry = new ComponentSamplerRegistry();
        registry.start();
    }

    @Override
    public void buildSampleDb(int scale) throws TeamRepositoryException {
        // The pattern .* matches every component id, so every sampler that resolves and has a
        // model among the component packages runs, in the dependency-sorted package order.
        Collection<IComponentSampler> samplers = getSamplers(Pattern.compile(".*"));
        for(IComponentSampler componentSampler : samplers) {
            componentSampler.createSampleData(scale);
        }
    }

    @Override
    public void buildSampleDbByComponent(String componentId, int scale) throws TeamRepositoryException {
        String pattern = componentId.replace(".", ".");
        // The component id is compiled as a regular expression and getSamplers uses matches(), so
        // it must match a descriptor's whole component id, not just a prefix of it.
        Collection<IComponentSampler> samplers = getSamplers(Pattern.compile(pattern));
        for(IComponentSampler componentSampler : samplers) {
            componentSampler.createSampleData(scale);
        }
    }

    @Override
    protected void deactivate() {
        registry.stop();
        registry = null;
    }

    /**
     * Returns null instead of throwing when the descriptor cannot produce its implementation; the
     * error is logged, and both callers skip null entries.
     */
    private IComponentSampler getComponentSampler(IExtensionServiceElementDescriptor<IComponentSampler> descriptor) {
        IComponentSampler implementation = null;
        try {
            implementation = descriptor.getImplementation();
        } catch (TeamServiceRegistryException exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
        return implementation;
    }

    private Collection<IComponentSampler> getSamplers(Pattern pattern) {
        List<IExtensionServiceElementDescriptor<IComponentSampler>> list = registry
                .getExtensionServiceElementDescriptors();
        // The capacity size*2+1 keeps the map below the default 0.75 load factor for up to size
        // entries, so filling it never rehashes; for 4 descriptors the requested capacity is 9.
        int size = list.size();

        /**
         * Map component sampler implementation to the component namespace URI
         * of its primary EPackage (i.e. its model package).
         */
        Map<String /* NsURI */, IComponentSampler> result = new HashMap<String, IComponentSampler>(size * 2 + 1);
        for(IExtensionServiceElementDescriptor<IComponentSampler> descriptor : list) {
            IComponentSampler implementation = getComponentSampler(descriptor);
            String componentId = descriptor.getComponentIdAttribute();
            if (pattern.matcher(componentId).matches()) {
                String modelUri = getModelUri(componentId);
                // Entries lacking an implementation or a model URI are dropped; if two samplers
                // share a model URI, the later descriptor in the list replaces the earlier one.
                if (implementation != null && modelUri != null)
                    result.put(modelUri, implementation);
            }
        }

        // Initialize collection that is the actual result.
        Collection<IComponentSampler> componentSamplers = new ArrayList<IComponentSampler>(result.size());

        IComponentService componentService = (IComponentService) getService(IComponentService.class);
        Collection<EPackage> componentPackages = componentService.getComponentPackages();

        // Sort component packages by inter-package dependency.
        EPackage[] packages = sortPackages(componentPackages);

        // The returned list follows the dependency-sorted package order rather than the registry
        // order, and samplers whose model URI is not some component package's NsURI are left out.
        for(EPackage componentPackage : packages) {
            String packageURI = componentPackage.getNsURI();
            if (result.containsKey(packageURI)) {
                componentSamplers.add(result.get(packageURI));
            }
        }

        return componentSamplers;
    }

    /**
     * Builds the same URI-to-sampler pairing as getSamplers, but for all descriptors with no id
     * pattern, and returns it keyed by model namespace URI for single lookups.
     */
    private Map<String /* NsURI */, IComponentSampler> getSamplersByModelURI() {
        List<IExtensionServiceElementDescriptor<IComponentSampler>> list = registry
                .getExtensionServiceElementDescriptors();
        int size = list.size();

        /**
         * Map component sampler implementation to the component namespace URI
         * of its primary EPackage (i.e. its model package).
         */
        Map<String /* NsURI */, IComponentSampler> result = new HashMap<String, IComponentSampler>(size * 2 + 1);
        for(IExtensionServiceElementDescriptor<IComponentSampler> descriptor : list) {
            IComponentSampler implementation = getComponentSampler(descriptor);
            String componentId = descriptor.getComponentIdAttribute();
            String modelUri = getModelUri(componentId);
            if (implementation != null && modelUri != null)
                result.put(modelUri, implementation);
        }

        // Initialize collection that is the actual result.
        Map<String /* NsURI */, IComponentSampler> componentSamplers = new HashMap<String /* NsURI */, IComponentSampler>(
                result.size());

        IComponentService componentService = (IComponentService) getService(IComponentService.class);
        Collection<EPackage> componentPackages = componentService.getComponentPackages();

        // Sort component packages by inter-package dependency.
        EPackage[] packages = sortPackages(componentPackages);

        for(EPackage componentPackage : packages) {
            String packageURI = componentPackage.getNsURI();
            if (result.containsKey(packageURI)) {
                componentSamplers.put(packageURI, result.get(packageURI));
            }
        }

        return componentSamplers;
    }

    /**
     * Maps a component id to the URI attribute of its model element; returns null for components
     * declared without a model or unknown to the registry.
     */
    private String getModelUri(String componentId) {
        IComponentElementDescriptor descriptor = ComponentRegistry.INSTANCE.getComponentDescriptorForId(componentId);
        IModelElementDescriptor modelElementDescriptor = descriptor == null ? null : descriptor.getModelElementDescriptor();
        if (modelElementDescriptor == null)
            return null;
        return modelElementDescriptor.getUriAttribute();
    }

    /**
     * Copies the collection into an array for EMFPackageUtil and returns the packages in the
     * dependency-sorted order it produces.
     */
    private EPackage[] sortPackages(Collection<EPackage> componentPackages) {
        return EMFPackageUtil.INSTANCE.asDependencySortedArray(componentPackages
                .toArray(new EPackage[componentPackages.size()]), true);
    }

    /**
     * The component argument is looked up as a model namespace URI, not a component id, because
     * getSamplersByModelURI keys its map by URI. A null or empty argument, no samplers at all, or
     * no sampler for that URI each throw IllegalArgumentException.
     */
    private IComponentSampler getSampler(String component) {
        if (component == null || "".equals(component))
            throw new IllegalArgumentException("A valid component must be specified.");
        Map<String /* NsURI */, IComponentSampler> samplers = getSamplersByModelURI();
        if (samplers == null || samplers.isEmpty())
            throw new IllegalArgumentException("No component samplers were found.");
        IComponentSampler sampler = samplers.get(component);
        if (sampler == null)
            throw new IllegalArgumentException("No component sampler was found for component: " + component);
        return sampler;
    }

    @Override
    public void createBenchmark(String component, int scale) throws TeamRepositoryException {
        IComponentSampler sampler = getSampler(component);
        sampler.createSampleData(scale);
    }

    @Override
    public void deleteBenchmark(String component, int scale) throws TeamRepositoryException {
        IComponentSampler sampler = getSampler(component);
        // A sampler that implements only IComponentSampler makes this cast throw
        // ClassCastException; the query, read and update benchmarks below use the same cast.
        IMicroBenchmarkSampler mbSampler = (IMicroBenchmarkSampler) sampler;
        mbSampler.deleteSampleData(scale);
    }

    @Override
    public void queryBenchmark(String component) throws TeamRepositoryException {
        IComponentSampler sampler = getSampler(component);
        IMicroBenchmarkSampler mbSampler = (IMicroBenchmarkSampler) sampler;
        mbSampler.querySampleData();
    }

    @Override
    public void readBenchmark(String component, int scale) throws TeamRepositoryException {
        IComponentSampler sampler = getSampler(component);
        IMicroBenchmarkSampler mbSampler = (IMicroBenchmarkSampler) sampler;
        mbSampler.readSampleData(scale);
    }

    @Override
    public void updateBenchmark(String component, int scale) throws TeamRepositoryException {
        IComponentSampler sampler = getSampler(component);
        IMicroBenchmarkSampler mbSampler = (IMicroBenchmarkSampler) sampler;
        mbSampler.updateSampleData(scale);
    }
}
