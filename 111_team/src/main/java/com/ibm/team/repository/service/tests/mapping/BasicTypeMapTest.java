/*
 * Checks how each basic Ecore data type, plus an enum built here, is mapped to the database. For
 * each type, an attribute of that type must map to exactly one column whose database and JDBC
 * types match what DataTypeMapper reports. For types that shouldFail selects, the mapping must be
 * rejected instead. suite() creates one instance per data type, named "testAttribute <type name>";
 * the String constructor parses such a name back into the type. setUp renames each instance to
 * testAttribute so that JUnit runs the single test method.
 */
package com.ibm.team.repository.service.tests.mapping;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.text.MessageFormat;
import java.util.List;

import junit.framework.TestSuite;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;

public class BasicTypeMapTest extends AbstractRemoteServiceTestCase {

	/**
	 * The data type under test; either constructor sets it, and it is never null once construction
	 * completes.
	 */
	private EDataType type;
	

	/**
	 * Builds one test case per listed data type; shouldFail decides whether each type is expected
	 * to map or to be rejected.
	 */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite(BasicTypeMapTest.class.getCanonicalName());
		BasicTypeMapTest t;
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEBigDecimal());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEBigInteger());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEBoolean());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEBooleanObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEByteArray());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEByte());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEByteObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEChar());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getECharacterObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEDate());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEDiagnosticChain());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEDouble());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEDoubleObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEEList());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEEnumerator());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEFeatureMap());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEFeatureMapEntry());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEFloat());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEFloatObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEInt());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEIntegerObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEJavaClass());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEJavaObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getELong());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getELongObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEMap());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEResource());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEResourceSet());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEShort());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEShortObject());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getEString());
		suite.addTest(t);
		t = new BasicTypeMapTest(EcorePackage.eINSTANCE.getETreeIterator());
		suite.addTest(t);
		t = new BasicTypeMapTest(getSimpleEnum());
		suite.addTest(t);
		return suite;
	}

	protected BasicTypeMapTest(EDataType type) {
		// Produces names such as "testAttribute EString", which the String constructor can parse
		// back into the type.
		super(getTestName() + " " + type.getName());
		this.type = type;
	}
	
	public BasicTypeMapTest(String name) {
		super(name);
		// The type name is the second word of the space-separated name; a name without a space
		// makes parts[1] throw ArrayIndexOutOfBoundsException.
		String[] parts = name.split(" ");
		String datatypeName = parts[1];
		List<EClassifier> classifiers = EcorePackage.eINSTANCE.getEClassifiers();
		for (EClassifier classifier : classifiers) {
			if (classifier.getName().equals(datatypeName)){
				type = (EDataType) classifier;
				break;
			}
		}
		// The enum is not an EcorePackage classifier, so it is rebuilt here. This check runs after
		// the loop, so it wins over any Ecore classifier that has the same name.
		if (SIMPLE_ENUM_NAME.equals(datatypeName)){
			type = getSimpleEnum();
		}
		if (type == null){
			String message = MessageFormat.format("The EDataType \"{0}\" could not be found", datatypeName);
			throw new RuntimeException(message);
		}
	}

	private static final String SIMPLE_ENUM_NAME = "simpleEnum";

	/**
	 * Each call creates a new two-literal enum that belongs to no package, so suite() and the
	 * String constructor end up with distinct EEnum objects that share a name.
	 */
	private static EDataType getSimpleEnum() {
		final EEnum en = EcoreFactory.eINSTANCE.createEEnum();
		en.setName(SIMPLE_ENUM_NAME);
		EEnumLiteral lit1 = EcoreFactory.eINSTANCE.createEEnumLiteral();
		lit1.setValue(0);
		EEnumLiteral lit2 = EcoreFactory.eINSTANCE.createEEnumLiteral();
		lit1.setValue(1);
		en.getELiterals().add(lit1);
		en.getELiterals().add(lit2);
		return en;
	}
	
	private static String getTestName(){
		return "testAttribute";
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// TestCase runs the method whose name matches getName(), and it does so after setUp
		// returns. The constructed name carries a type suffix and would match no method, so it is
		// reset to testAttribute here.
		setName(getTestName());
	}

	public void testAttribute() throws MappingException {
		// Builds a throwaway package holding one class, named test, that extends SimpleItem and
		// has one queryable attribute of the tested type.
		String nsURI = BasicTypeMapTest.class.getCanonicalName();
		EPackage pack = EcoreFactory.eINSTANCE.createEPackage();
		pack.setNsURI(nsURI);
		pack.setName(type.getName() + "Attribute");
		EClass clazz = EcoreFactory.eINSTANCE.createEClass();
		clazz.setName("test");
		clazz.getESuperTypes().add(RepositoryPackage.eINSTANCE.getSimpleItem());
		EList<EStructuralFeature> features = clazz.getEStructuralFeatures();
		EAttribute attrib = EcoreFactory.eINSTANCE.createEAttribute();
		attrib.setName("name");
		attrib.setEType(type);
		Helpers.addQueriableAnnotation(attrib);
		features.add(attrib);
		pack.getEClassifiers().add(clazz);
		IComponentMetadataProviderManagerService cmpms = getComponentMetadataProviderManagerService();
		IDbProvider dbProvider = cmpms.getDbProvider();
		DataTypeMapper mapper = new DataTypeMapper(dbProvider);
		// The expected JDBC and column types come from DataTypeMapper for the same attribute. The
		// assertions below therefore check that the schema map agrees with the mapper, not with
		// fixed values.
		Integer jdbcType = mapper.getJDBCType(attrib);
		String columnType = mapper.getColumnType(attrib);
		boolean shouldFail = shouldFail();
		ComponentORMProvider provider = new ComponentORMProvider(cmpms, getMappingService(), pack);
		SchemaMap schemaMap = null;
		try { 
			// A type expected to fail must raise MappingException here; returning from the catch
			// ends the test as passed, and any other exception propagates.
			schemaMap = provider.getSchemaMap();
		} catch (MappingException exp){
			if (shouldFail){
				return;
			}
			throw exp;
		}
		// Reaching this point for a type expected to fail means the mapping accepted it, which
		// fails the test.
		if (shouldFail){
			fail("An exception should have been thrown for an invalid type in the model");
		}
		
		ItemTableMap map = schemaMap.getTableMap(clazz);
		assertNotNull(map);

		FeatureMap featureMap = map.getFeatureMap(attrib);
		assertNotNull(featureMap);
		List<ColumnMap> columnMaps = featureMap.getColumnMaps();
		// An attribute of a basic type must map to exactly one column.
		assertEquals("number of columns", 1, columnMaps.size());
		ColumnMap columnMap = columnMaps.get(0);
		assertEquals("db column type", columnType, columnMap.getColumn().getDbType());
		assertEquals("jdbc column type", jdbcType.intValue(), columnMap.getColumn().getJdbcType());
	}

	/**
	 * @return whether mapping the tested type is expected to fail, judged by
	 *         its Ecore classifier ID
	 */
	private boolean shouldFail() {
		// Any classifier ID in the listed set marks a type whose mapping must be rejected; every
		// other ID is expected to map to a single column.
		switch (type.getClassifierID())
		{
		case 21:
		case 24:
		case 26:
		case 27:
		case 28:
		case 30:
		case 33:
		case 34:
		case 35:
		case 36:
		case 41:
		case 42:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 51:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The services are looked up through getService on each call. This service supplies the DB
	 * provider for DataTypeMapper and, together with the mapping service, feeds
	 * ComponentORMProvider.
	 */
	private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
		return getService(IComponentMetadataProviderManagerService.class);
	}	

	private IMappingService getMappingService(){
		return getService(IMappingService.class);
	}

}
