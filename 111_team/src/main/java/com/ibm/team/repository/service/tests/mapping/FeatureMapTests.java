package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;

/**
 * A set of positive test cases verifying that individual features appear in the
 * feature map for simple classes and subclasses.
 */
public class FeatureMapTests extends AbstractMappingTest {

	/**
	 * Construct a test with the given name
	 * 
	 * @param name
	 *            the name
	 */
	public FeatureMapTests(String name) {
		// The test name passed here is also used as the package name in verifyFeatureInClass.
		super(name);
	}

	/**
	 * Verifies that an attribute is in the feature map
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testAttribute() throws MappingException {
		verifyFeatureInSimpleClass(createAttributeProvider());
	}

	/**
	 * Verifies that an item reference is in the feature map
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testItemReference() throws MappingException {
		verifyFeatureInSimpleClass(createItemReferenceProvider());
	}

	/**
	 * Verifies that an helper is in the feature map
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testHelper() throws MappingException {
		verifyFeatureInSimpleClass(createHelperProvider());
	}

	/**
	 * Verifies that an multi-valued item reference is in the feature map
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedItemReference() throws MappingException {
		verifyMultiValuedFeatureInSimpleClass(createItemReferenceProvider());
	}

	/**
	 * Verifies that an multi-valued helper is in the feature map
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedHelper() throws MappingException {
		verifyMultiValuedFeatureInSimpleClass(createHelperProvider());
	}

	/**
	 * Verifies that an attribute is in the feature map for a subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testAttributeInSubclass() throws MappingException {
		verifyFeatureInSubclass(createAttributeProvider());
	}

	/**
	 * Verifies that an item reference is in the feature map for a subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testItemReferenceInSubclass() throws MappingException {
		verifyFeatureInSubclass(createItemReferenceProvider());
	}

	/**
	 * Verifies that a helper is in the feature map for a subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testHelperInSubclass() throws MappingException {
		verifyFeatureInSubclass(createHelperProvider());
	}

	/**
	 * Verifies that a multi-valued item reference is in the feature map for a
	 * subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedItemReferenceInSubclass()
			throws MappingException {
		verifyMultiValuedFeatureInSubclass(createItemReferenceProvider());
	}

	/**
	 * Verifies that a multi-valued helper is in the feature map for a subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedHelperInSubclass() throws MappingException {
		verifyMultiValuedFeatureInSubclass(createHelperProvider());
	}

	/**
	 * Verifies that an attribute is in the feature map for a nested subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testAttributeInNestedSubclass() throws MappingException {
		verifyFeatureInNestedSubclass(createAttributeProvider());
	}

	/**
	 * Verifies that an item reference is in the feature map for a nested
	 * subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testItemReferenceInNestedSubclass() throws MappingException {
		verifyFeatureInNestedSubclass(createItemReferenceProvider());
	}

	/**
	 * Verifies that a helper is in the feature map for a nested subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testHelperInNestedSubclass() throws MappingException {
		verifyFeatureInNestedSubclass(createHelperProvider());
	}

	/**
	 * Verifies that a multi-valued item reference is in the feature map for a
	 * nested subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedItemReferenceInNestedSubclass()
			throws MappingException {
		verifyMultiValuedFeatureInNestedSubclass(createItemReferenceProvider());
	}

	/**
	 * Verifies that a multi-valued helper is in the feature map for a nested
	 * subclass
	 * 
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	public void testMultiValuedHelperInNestedSubclass()
			throws MappingException {
		verifyMultiValuedFeatureInNestedSubclass(createHelperProvider());
	}

	/**
	 * Verifies that a multi-valued feature is in the feature map for a simple
	 * class
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyMultiValuedFeatureInSimpleClass(
			IStruturalFeatureProvider provider) throws MappingException {
		// The multi-valued provider wraps the given provider, so the same class shapes are checked
		// with the feature made multi-valued.
		verifyFeatureInSimpleClass(createMultiValuedProvider(provider));
	}

	/**
	 * Verifies that a multi-valued feature is in the feature map for a subclass
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyMultiValuedFeatureInSubclass(
			IStruturalFeatureProvider provider) throws MappingException {
		verifyFeatureInSubclass(createMultiValuedProvider(provider));
	}

	/**
	 * Verifies that a multi-valued feature is in the feature map for a nested
	 * subclass
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyMultiValuedFeatureInNestedSubclass(
			IStruturalFeatureProvider provider) throws MappingException {
		verifyFeatureInNestedSubclass(createMultiValuedProvider(provider));
	}

	/**
	 * Verifies that the specified feature is in the feature map for a simple
	 * class
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyFeatureInSimpleClass(IStruturalFeatureProvider provider)
			throws MappingException {
		// Each verify method differs only in how it builds the class that owns the feature under
		// test.
		verifyFeatureInClass(new IClassProvider() {

			@Override
			public EClass createClass(EPackage pack) {
				return Helpers.createSimpleItem(pack, "testClass");
			}

		}, provider);
	}

	/**
	 * Verifies that the specified feature is in the feature map for a nested
	 * subclass
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyFeatureInNestedSubclass(IStruturalFeatureProvider provider)
			throws MappingException {
		verifyFeatureInClass(new IClassProvider() {

			@Override
			public EClass createClass(EPackage pack) {
				// Despite the method name, only one level of subclassing is built, the same as
				// verifyFeatureInSubclass; only the parent's name differs.
				EClass parent = Helpers.createSimpleItem(pack, "parent");
				return Helpers.createSubclass(pack, "childClass", parent);
			}

		}, provider);
	}

	/**
	 * Verifies that the specified feature is in the feature map for a subclass
	 * 
	 * @param provider
	 *            the feature provider
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyFeatureInSubclass(IStruturalFeatureProvider provider)
			throws MappingException {
		verifyFeatureInClass(new IClassProvider() {

			@Override
			public EClass createClass(EPackage pack) {
				EClass parent = Helpers.createSimpleItem(pack, "testClass");
				return Helpers.createSubclass(pack, "childClass", parent);
			}

		}, provider);
	}

	/**
	 * Verifies that the specified feature is in the feature map for the
	 * specified class
	 * 
	 * @param classProvider
	 *            a provider for the class under test
	 * @param featureProvider
	 *            a provider for the feature under test
	 * @throws MappingException
	 *             in case of a mapping failure
	 */
	private void verifyFeatureInClass(IClassProvider classProvider,
			IStruturalFeatureProvider featureProvider) throws MappingException {
		// The package is built fresh on each call, so classes created by an earlier verification
		// never appear in this schema map.
		String nsURI = getClass().getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(getName());

		EClass clazz = classProvider.createClass(pack);
		// The feature is added to the class under test (the subclass where there is one), so the
		// lookup below is on that class's own table map.
		EStructuralFeature feature = featureProvider.createFeature(clazz);

		ComponentORMProvider ormProvider = new ComponentORMProvider(
				getService(IComponentMetadataProviderManagerService.class),
				getService(IMappingService.class), pack);
		SchemaMap map = null;
		// A MappingException is not caught here; it propagates and fails the calling test with the
		// cause attached.
		map = ormProvider.getSchemaMap();
		ItemTableMap itemTableMap = map.getTableMap(clazz);
		// Only presence is checked; kind and columns are covered by ColumnKindTests.
		if (itemTableMap.getFeatureMap(feature) == null) {
			fail("The feature was not in the feature map");
		}
	}

	/**
	 * Provides an interface which can be used to create a class in tests
	 */
	interface IClassProvider {

		/**
		 * Creates the class
		 * 
		 * @param pack
		 *            the package to create the class in
		 * 
		 * @return the class
		 */
		EClass createClass(EPackage pack);
	}

}
