/*
 * Gives mapping tests interchangeable factories that each add one structural feature to a given
 * EClass. A test can then run the same check against a plain attribute, a contained reference to a
 * helper class, or a reference back to the class itself. createMultiValuedProvider wraps any other
 * provider and sets the upper bound of its feature to unbounded. For example,
 * createMultiValuedProvider(createItemReferenceProvider()) yields a many-valued reference from the
 * class to itself.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

public class AbstractMappingTest extends AbstractRepositoryServiceTest {

	protected interface IStruturalFeatureProvider
	{
		public EStructuralFeature createFeature(EClass clazz);
	}

	public AbstractMappingTest(String name) {
		super(name);
	}

	protected IStruturalFeatureProvider createAttributeProvider() {
		return new IStruturalFeatureProvider() {
	
			@Override
			public EStructuralFeature createFeature(EClass clazz) {
				return Helpers.createAttribute(clazz, "attrib");
			}
		};
	}

	protected IStruturalFeatureProvider createHelperProvider() {
		return new IStruturalFeatureProvider() {
	
			@Override
			public EStructuralFeature createFeature(EClass clazz) {
				EPackage pack = clazz.getEPackage();
				// The helper class is built against the package that owns clazz, so the reference
				// and its target belong to the same model.
				EClass helper = Helpers.createHelper(pack, "helper");
				return Helpers.createContainedReference(clazz, "helperRef", helper);
			}
		}; 
	}

	protected IStruturalFeatureProvider createItemReferenceProvider() {
		return new IStruturalFeatureProvider() {
	
			@Override
			public EStructuralFeature createFeature(EClass clazz) {
				return Helpers.createReference(clazz, "attrib", clazz);
			}
		}; 
	}

	protected IStruturalFeatureProvider createMultiValuedProvider(final IStruturalFeatureProvider provider) {
		return new IStruturalFeatureProvider() {
	
			@Override
			public EStructuralFeature createFeature(EClass clazz) {
				EStructuralFeature feature = provider.createFeature(clazz);
				feature.setUpperBound(EStructuralFeature.UNBOUNDED_MULTIPLICITY);
				return feature;
			}
		}; 
	}

}
