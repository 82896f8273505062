package com.ibm.rdm.client.api.tests.reqif;

import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTest;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

public class ReqIFServiceAcceptanceTests extends ReqIfAcceptanceTestCase {

    ExtendedReqIFFixture reqifFixture = null;

    /*
     * Test for Exporting and Importing with options for 'Export folders' and
     * 'Export links'
     */
    @AcceptanceTest
    @MigrationAnnotation
    public void testIncludeLinksFoldersOption() throws Exception {
        String jkeProjectUrl = reqifFixture.getSmallestProject();

        /*
         * First export SimpleArtifact2 and SimpleArtifact3.
         */
        // Get SimpleArtifact2
        String[] artifactURIs = new String[2];

        String jazzArtifactTypeQuery = "dc:title=\"SimpleArtifact2\" and jazz:resourceContext=<" //$NON-NLS-1$
                + jkeProjectUrl + ">"; //$NON-NLS-1$

        // The query requests up to 512 results, but the title and project context are expected to
        // match exactly one artifact. The assertion fails if the title is duplicated or missing in
        // the smallest project.
        QueryResults queryResults = QueryServiceClient.query(
                jazzArtifactTypeQuery, null, null, 512,
                repository, new RestMethodObject(
                        getCurrentConfiguration()));
        assertEquals("Should only have one query result", 1, queryResults //$NON-NLS-1$
                .getResults().size());
        artifactURIs[0] = queryResults.getResults().get(0)
                .getBindingByName("resource").getUri(); //$NON-NLS-1$

        // Get SimpleArtifact3
        jazzArtifactTypeQuery = "dc:title=\"SimpleArtifact3\" and jazz:resourceContext=<" //$NON-NLS-1$
                + jkeProjectUrl + ">"; //$NON-NLS-1$

        queryResults = QueryServiceClient.query(jazzArtifactTypeQuery, null,
                null, 512, repository, new RestMethodObject(
                        getCurrentConfiguration()));
        assertEquals("Should only have one query result", 1, queryResults //$NON-NLS-1$
                .getResults().size());
        artifactURIs[1] = queryResults.getResults().get(0)
                .getBindingByName("resource").getUri(); //$NON-NLS-1$

        // Both artifacts are exported together. With folders and links included, the import is
        // expected to recreate one folder and at least one link between them.
        ReqIFDefinition reqifDef = reqifFixture
                .getDefaultReqIFDefinition(artifactURIs);
        // These two options drive the expected results below: exactly one folder and more than
        // zero links after the import.
        reqifDef.setIncludeFolders(true);
        reqifDef.setIncludeLinks(true);

        // Now Export the ReqIF package
        String reqifResourceURL = repository.getReqIfExportUrl();

        RestMethodObject object = createProjectContextRMO(jkeProjectUrl);
        // The model is serialised as UTF-8 twice, once for the body stream and once for its byte
        // length. Both must use the same encoding, or the declared length will not match the body.
        String location = ResourceServiceClient.createResource(reqifResourceURL,
                new ByteArrayInputStream(reqifDef.toModelString().getBytes(
                        "UTF-8")), reqifDef.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert 202 (export service is asynchronous)
        assertEquals(202, object.getResponseCode());

        // Export runs asynchronously. The returned location is polled until the task finishes, and
        // the result URL is then resolved to the actual package URI within the source project.
        String resourceURL = reqifFixture.waitUntilTaskComplete(location);
        String uri = reqifFixture.retrievePackageUriFromMetadataUri(
                resourceURL, jkeProjectUrl);
        // The exported package is registered for cleanup as soon as its URI is known, so it is
        // removed even if a later assertion fails.
        trackAndDelete.add(uri);

        // Now GET the ReqIF package (zipped file)
        RestMethodObject rmo = new RestMethodObject(
                getDefaultConfiguration(repository, jkeProjectUrl));
        byte[] responseBytes = ResourceServiceClient.getResource(uri,
                repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        /**
         * Now let's do an import of the exported package into a new project,
         * having selected 'Export folders' and 'Export links' options during
         * the export, so expect an import to be successful (and can check
         * presence of folders and links after the import)
         */
        resourceURL = createSecondaryProject().getUrl();
        // The current configuration is switched to the new project before the import. Later calls
        // built from getCurrentConfiguration, and the folder lookups, then run against the target
        // project rather than the source project.
        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                resourceURL));

        String reqifImportURL = repository.getReqIfImportUrl();

        object = createProjectContextRMO(resourceURL);
        // This first POST uploads the zipped package itself and answers 201 with a Location for
        // the uploaded package. The actual import is a second POST of a configuration model that
        // refers to that Location.
        InputStream instreamFullBody = ResourceServiceClient
                .createResourceReturnBody(reqifImportURL,
                        new ByteArrayInputStream(responseBytes),
                        responseBytes.length,
                        HttpContentTypes.ApplicationZip.getMimeType(), null,
                        repository, object);

        // Assert response code is 201
        assertEquals(201, object.getResponseCode());

        String responseLocationURI = object.getResponseHeaderAttributes().get(
                "Location"); //$NON-NLS-1$

        ReqIFPackageDescriptor
                .initializeFromModel(reqifFixture.getModel(instreamFullBody));
        // The import response body is parsed into the package descriptor before the Location value
        // is converted, and the converted form is both what gets deleted afterwards and what the
        // import configuration below refers to. In the second import, the unconverted Location is
        // passed to the configuration and only the deletion entry is converted, so the two flows
        // are not interchangeable.
        responseLocationURI = convertPackageDescriptorUriToStorageForm(responseLocationURI);

        trackAndDelete.add(responseLocationURI);

        // POST the default content
        ReqIFImportConfiguration configModel = reqifFixture
                .getDefaultConfigModel(responseLocationURI, resourceURL);
        // Only the first import sets the migration flag. The second import uses the default
        // configuration as returned.
        configModel.setIsMigration(isMigration);

        // Set the correct resource context for the import
        object = createProjectContextRMO(resourceURL);

        // The configuration POST starts the import asynchronously, so 202 is expected rather than
        // 201.
        location = ResourceServiceClient.createResource(reqifImportURL,
                new ByteArrayInputStream(configModel.toModelString().getBytes(
                        "UTF-8")), configModel.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert response code is 202
        assertEquals(202, object.getResponseCode());

        reqifFixture.waitUntilTaskComplete(location);
        // The extra pause after the task completes gives the repository time to make the imported
        // folders and links visible to the folder and query services. Without it, the folder count
        // and link count that follow can read a partial import.
        thinkPlus(1000L);

        String rootFolderUrl = getRootFolder(repository, resourceURL);

        ContainedResources containedResources = FolderServiceClient
                .getContainedResources(rootFolderUrl, requirementsRepository,
                        object);

        List<ContainedFolder> containedFolderList = containedResources
                .getContainedFolder();

        // There should be 1 folder from the import
        assertEquals(1, containedFolderList.size());

        // Count the links that have been imported into 'project 2' - make sure
        // there are > 0 links imported:
        int linkCount = reqifFixture
                .countQueryResults("rdf:type=<" + RRS30.linkClass //$NON-NLS-1$
                        + "> and jazz:resourceContext=<" + resourceURL + ">"); //$NON-NLS-1$

        assertTrue(linkCount > 0);

        /**
         * Now let's export and import to another project but still leave the
         * default export options in which 'Export folders' and 'Export links'
         * are NOT selected. First export SimpleArtifact2 and SimpleArtifact3 as
         * above:
         */
        reqifDef = reqifFixture.getDefaultReqIFDefinition(artifactURIs);
        // With both options off, the same two artifacts must arrive with no folders and no links.
        // This is the counterpart of the first half.
        reqifDef.setIncludeFolders(false);
        reqifDef.setIncludeLinks(false);

        // The configuration is switched back to the source project because the previous import
        // step left it pointing at the second project, and this export reads from the source
        // project.
        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                jkeProjectUrl));

        object = createProjectContextRMO(jkeProjectUrl);
        // Now Export the ReqIF package
        location = ResourceServiceClient.createResource(reqifResourceURL,
                new ByteArrayInputStream(reqifDef.toModelString().getBytes(
                        "UTF-8")), reqifDef.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert 202 (export service is asynchronous)
        assertEquals(202, object.getResponseCode());

        resourceURL = reqifFixture.waitUntilTaskComplete(location);
        uri = reqifFixture.retrievePackageUriFromMetadataUri(resourceURL,
                jkeProjectUrl);

        // Now GET the ReqIF package (zipped file)
        rmo = new RestMethodObject(getDefaultConfiguration(repository,
                jkeProjectUrl));
        responseBytes = ResourceServiceClient.getResource(uri, repository, rmo);
        assertEquals(200, rmo.getResponseCode());

        // Each import goes into a freshly created project, so the folder and link counts below
        // reflect only what this package brought in and not the earlier import.
        resourceURL = createSecondaryProject().getUrl();

        setCurrentConfiguration(getDefaultConfiguration(getRepository(),
                resourceURL));

        object = createProjectContextRMO(resourceURL);

        instreamFullBody = ResourceServiceClient.createResourceReturnBody(
                reqifImportURL, new ByteArrayInputStream(responseBytes),
                responseBytes.length,
                HttpContentTypes.ApplicationZip.getMimeType(), null,
                repository, object);

        // Assert response code is 201
        assertEquals(201, object.getResponseCode());

        responseLocationURI = object.getResponseHeaderAttributes().get(
                "Location"); // $NON-NLS-1$

        ReqIFPackageDescriptor.initializeFromModel(reqifFixture
                .getModel(instreamFullBody));
        trackAndDelete.add(convertPackageDescriptorUriToStorageForm(responseLocationURI));

        // POST the default content
        configModel = reqifFixture.getDefaultConfigModel(responseLocationURI,
                resourceURL);

        object = createProjectContextRMO(resourceURL);

        location = ResourceServiceClient.createResource(reqifImportURL,
                new ByteArrayInputStream(configModel.toModelString().getBytes(
                        "UTF-8")), configModel.toModelString().getBytes("UTF-8")
                        .length, HttpContentTypes.RdfXml.getMimeType(), null,
                repository, object);

        // Assert response code is 202
        assertEquals(202, object.getResponseCode());

        reqifFixture.waitUntilTaskComplete(location);

        // Allow the repository some time to do its import
        think();

        rootFolderUrl = getRootFolder(repository, resourceURL);

        containedResources = FolderServiceClient.getContainedResources(
                rootFolderUrl, requirementsRepository, object);

        containedFolderList = containedResources.getContainedFolder();

        // There should be no folders, since we did not choose 'export folders'
        assertEquals(0, containedFolderList
                .size());

        // Count the links that have been imported into 'project 3' - make sure
        // there are 0 links imported:
        linkCount = reqifFixture.countQueryResults("rdf:type=<" //$NON-NLS-1$
                + RRS30.linkClass + "> and jazz:resourceContext=<" //$NON-NLS-1$
                + resourceURL + ">"); //$NON-NLS-1$
        // A count of zero here shows that links were left out because the option was off. The
        // first half shows that links exist in the source data.
        assertEquals(0, linkCount);
    }

    /**
     * A collection is exported as a spec object whose extended metadata lists
     * the individual resources contained in the collection.
     */
    @AcceptanceTest
    public void testCollections() throws Exception {
        String jkeProjectUrl = reqifFixture.getSmallestProject();
        // Get collection called 'Collection1'
        String jazzArtifactTypeQuery = "dc:title=\"Collection1\" and jazz:resourceContext=<" + jkeProjectUrl + "> /limit=1"; //$NON-NLS-1$

        QueryResults queryResults = QueryServiceClient.query(null,
                jazzArtifactTypeQuery, null, null, 1, repository,
                new RestMethodObject(getCurrentConfiguration()));
        assertEquals(
                "Should only have one query result", 1, queryResults.getResults().size()); //$NON-NLS-1$

        String collectionResource = queryResults.getResults().get(0)
        .getBindingByName("resource").getUri();

        // Now find the resources contained in the collection:
        DescribeResult describeResource = QueryServiceClient.describeResource(
                collectionResource, repository, new RestMethodObject(
                        getCurrentConfiguration()));

        DescribeEntry[] artifactTypeDescribeEntries = describeResource
                .getDescribeEntries("artifact"); //$NON-NLS-1$
        // The number of artifact entries in the collection's description is the expected size of
        // the exported extended metadata. It must be greater than zero, or the later comparison
        // proves nothing.
        int containedArifactsCount = artifactTypeDescribeEntries.length;
        // There should be resources contained in 'Collection1':
        assertTrue(containedArifactsCount > 0);

        ReqIFDefinition reqifDef = reqifFixture
                .getDefaultReqIFDefinition(new String[] { collectionResource });
        String uri = reqifFixture.exportPackage(reqifDef, jkeProjectUrl);

        // The package goes through a full round trip: it is imported into a new project and then
        // exported again. The checks below inspect the re-exported package, not the first export.
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjAndImportExistingPackageThenExport(uri, jkeProjectUrl, true);

        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file

        boolean gotCollection = false;

        // The collection is found by looking for a spec object value containing its title. Only
        // the first such value in each spec object is checked, and the loop then moves on to the
        // next spec object.
        for (SpecObject spec : reqifPackage.getSpecObjects()) {
            for (SpecObjectValue specValue : spec.getSpecObjectValues())
            {
                if (specValue.getValue() != null
                        && specValue.getValue().contains("Collection1")) //$NON-NLS-1$
                {
                    gotCollection = true;
                    // The contained-resource count must survive the round trip unchanged. This
                    // compares the count from the source repository with the count in the
                    // re-exported metadata.
                    assertEquals(containedArifactsCount, spec.getExtendedMetadata().getContainedResources().size());
                    break;
                }
            }
        }
        // This fails if no spec object carried the collection title, so the size check above
        // cannot be skipped silently.
        assertTrue(gotCollection);
    }

    /**
     * Import a package containing an attribute definition where the datatype is
     * DATE-TIME and export that attribute.
     */

    public void testDateDataTypes() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("DateTimeTest.reqif");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        // Each fixture package is expected to yield a single spec object, so only the first one
        // from the iterator is inspected.
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        String date_str = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_7f0a1b5d-55fd-4831-96c9-272649a81630");

        // Accept either of the two possible exported values
        assertTrue( date_str.equals("2014-09-03T10:00:00+01:00") || date_str.equals("2014-09-03T10:30:00+01:00"));
    }

    /**
     * Import a package containing an attribute definition where the datatype is
     * DURATION and export that attribute.
     */
    public void testDurationDataType() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("DurationTimeTest.reqif");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        String dtime_str = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_170e349f-b1b0-4591-9e92-6a4662383aae");

        // The spec object value will be 'PT15H' which means a period of 15 hours
        assertEquals("PT15H", dtime_str);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * Boolean and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueBoolean() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyBooleanDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_4304aeec-8437-4014-b498-6307a2aecc88");
        // The value is compared as its exported string form, so "false" must round-trip exactly.
        assertEquals(value, "false");
        // Get type using the reference
        String type = null;
        // The type is found by matching the type reference against the same definition ID used to
        // read the value. If nothing matches, the type stays null and the assertion below fails.
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_4304aeec-8437-4014-b498-6307a2aecc88"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-BOOLEAN", type);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * Integer and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueInteger() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyIntegerDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_c919455c-b91d-4a64-99ad-e1757ce5a343");
        // The integer comes back as its string form. Here "4" is expected exactly, with no decimal
        // part.
        assertEquals(value, "4");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_c919455c-b91d-4a64-99ad-e1757ce5a343"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-INTEGER", type);
    }

    /**
     * Import a package containing an attribute definition that is of type Real
     * and re-export it to check against the import data.
     *
     * @throws Exception
     */
    @AcceptanceTest
    public void testExportAttributeValueReal() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyRealDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_69bdf495-7dbf-46b9-9bc6-5228c4dace39");
        // The real number is compared as a string, so any change in formatting, such as adding
        // trailing zeros, would fail this check.
        assertEquals(value, "4.44");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_69bdf495-7dbf-46b9-9bc6-5228c4dace39"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-REAL", type);
    }

    /**
     * Import a package containing an attribute definition that is of type
     * String and re-export it to check against the import data.
     *
     * @throws Exception
     */

    @AcceptanceTest
    public void testExportAttributeValueString() throws Exception {
        ReqIFFixture.FixtureData fd = reqifFixture
                .createProjectAndImportPackageThenExportPackage("MyStringDefn.reqifz");
        ReqIfPackage reqifPackage = fd.reqIFPackages.get(0); // one file
        SpecObject spec = reqifPackage.getSpecObjects().iterator().next();
        // Get Spec Object Value using the Defn ID
        String value = reqifFixture.getValueForSpecObjectAttribute(spec,
                "_60477518-764f-41aa-9473-61fbbec1bc6a");
        // The string attribute's default value must survive import and export unchanged.
        assertEquals(value, "default value for MyString");
        // Get type using the reference
        String type = null;
        for (SpecObjectValue sov : spec.getSpecObjectValues()) {
            if (sov.getTypeRef().equals("_60477518-764f-41aa-9473-61fbbec1bc6a"))
            {
                type = sov.getType();
                break;
            }
        }
        assertEquals("ATTRIBUTE-VALUE-STRING", type);
    }

}
