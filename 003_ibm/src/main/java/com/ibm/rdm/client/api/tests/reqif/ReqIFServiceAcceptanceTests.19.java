package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

	/**
	 * Left null here; the fixture must be assigned before any test runs.
	 */
	ExtendedReqIFFixture reqifFixture = null;

	/**
	 * Checks that deleting a completed package export also removes its export
	 * history record.
	 */
	@AcceptanceTest
	public void testExportHistory_DeleteRecord() throws Exception {
		ReqIfProjectDescriptor projectInfo = reqifFixture.createTemplatedProject(2);

		Optional<Artifact> module4 = reqifFixture.getArtifactByTitle(projectInfo.projectUrl, "Module4");
		// Module4.get() throws if no artifact has that title, so the templated project must
		// contain Module4.
		ReqIFDefinition def4 = reqifFixture.getDefaultReqIFDefinition(new String[] { module4.get().getUrl() });
		String newReqifMetadata = reqifFixture.performPackageExport(projectInfo.projectUrl, def4);
		reqifFixture.doDelete(newReqifMetadata);
		// After the delete, the lookup must find no definition for this metadata; a non-null value
		// means the history record outlived its export.
		String metadataUrl = reqifFixture.getReqifDefinitionForPackageMetadata(newReqifMetadata);
		
		//WE want null since it won't exist in the history
		assertEquals("Export history was not deleted.", null, metadataUrl);
	}
}
