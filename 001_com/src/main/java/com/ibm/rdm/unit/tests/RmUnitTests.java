/*
 * Groups many unit test classes, ChangeSetTests among them, into one JUnit 4 suite, so that
 * running RmUnitTests runs them all together.
 */
package com.ibm.rdm.unit.tests;

import com.ibm.rdm.client.api.tests.delivery.AutoMergeIndependentAttributesPolicyUnitTests;
import com.ibm.rdm.client.api.tests.delivery.CommitDeliverySessionTaskTest;
import com.ibm.rdm.client.api.tests.migration.RepositoryVersionTests;
import com.ibm.rdm.unit.tests.LinkConstraints.LinkConstraintsTest;
import com.ibm.rdm.unit.tests.comments.TestCommentsURLTransformer;
import com.ibm.rdm.unit.tests.configcontextanalyser.ConfigContextAnalyserTests;
import com.ibm.rdm.unit.tests.diff.RichTextDifferencerTests;
import com.ibm.rdm.unit.tests.diff.StructureDiffTestSuite;
import com.ibm.rdm.unit.tests.mock.MockTestSuite;
import com.ibm.rdm.unit.tests.modules.AllModuleUnitTests;
import com.ibm.rdm.unit.tests.modulestructureannotation.ModuleStructureAnnotationModelTest;
import com.ibm.rdm.unit.tests.process.ProjectContextTest;
import com.ibm.rdm.unit.tests.reqif.ReqIfModuleStructureUnitTests;
import com.ibm.rdm.unit.tests.reqif.ReqIfPackageTests;
import com.ibm.rdm.unit.tests.reqif.ReqIfRrsRichTableTests;
import com.ibm.rdm.unit.tests.reqif.ReqIfUnitTests;
import com.ibm.rdm.unit.tests.rql.parser.TestSafeParseDouble;
import com.ibm.rdm.unit.tests.sort.SortTest;
import com.ibm.rdm.unit.tests.tasks.TaskTests;
import com.ibm.rdm.unit.tests.text.PlainTextUtilsTest;
import com.ibm.rdm.unit.tests.types.WellKnownTypesTest;
import com.ibm.rdm.unit.tests.uri.TestURIUtils;
import com.ibm.rdm.unit.tests.views.AllViewUnitTests;
import com.ibm.rdm.unit.tests.vvc.storage.VVCStorageTransformTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.outerj.daisy.diff.tests.AllDaisyDiffTests;

/**
 * The JUnit Suite runner runs the classes in the order listed here. Entries that are suites
 * themselves, such as StructureDiffTestSuite, MockTestSuite and AllDaisyDiffTests, add all of
 * their own tests to this run. To include a new test class, add its class literal to this list.
 * The trailing comma after the last entry is legal in Java annotation arrays. The class below has
 * no members because JUnit needs only the RunWith and SuiteClasses annotations.
 */
@Suite.SuiteClasses({
	ConfigContextAnalyserTests.class,
	SpecObjectValueTests.class,
	ZipUtilsTests.class,
	ChangeSetTests.class,
	IOBufferedQueueTests.class,
	DisposableManagerTests.class,
	CreatedResourceTests.class,
	RDFWriterUtilTest.class,
	ModuleResourceUriTests.class,
	ServiceProvidingGadgetsTest.class,
	GadgetOperationTest.class,
	ServiceResponseErrorParserTest.class,
	XMLUtilTest.class,
	TestCommentsURLTransformer.class,
	StructureDiffTestSuite.class,
	MockTestSuite.class,
	AllModuleUnitTests.class,
	ProjectContextTest.class,
	TestSafeParseDouble.class,
	TaskTests.class,
	SortTest.class,
	PlainTextUtilsTest.class,
	TestURIUtils.class,
	AllViewUnitTests.class,
	TestURIUtils.class,
	VVCStorageTransformTest.class,
	ModuleStructureAnnotationModelTest.class,
	CommitDeliverySessionTaskTest.class,
	AutoMergeIndependentAttributesPolicyUnitTests.class,
	WellKnownTypesTest.class,
	ReqIfUnitTests.class,
	ReqIfPackageTests.class,
	ReqIfRrsRichTableTests.class,
	ReqIfModuleStructureUnitTests.class,
	LinkConstraintsTest.class,
	RepositoryVersionTests.class,
	RichTextDifferencerTests.class,
	AllDaisyDiffTests.class,
})
@RunWith(Suite.class)
public class RmUnitTests {

}
