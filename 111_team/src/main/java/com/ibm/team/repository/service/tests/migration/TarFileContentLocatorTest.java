/*
 * Writes a tar file holding one entry at core/Content/<uuid>.bin, then checks how
 * TarFileContentLocator reports content by UUID value. The UUID is reported present, while a fresh
 * UUID and a non-UUID string are reported absent. The first UUID is then queried again after those
 * misses, so a lookup whose answer changes after earlier queries would fail the test.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.migration.internal.impl.TarFileContentLocator;
import com.ibm.team.repository.migration.internal.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;

import junit.framework.TestCase;

public class TarFileContentLocatorTest extends TestCase {

    private static final String CONTENT_TEXT = "A snippet of content text";

    public void testContentExists() throws Exception {
        UUID contentId = UUID.generate();
        File file = File.createTempFile("test", ".tar"); //$NON-NLS-1$ //$NON-NLS-2$
        TarOutputStream tarOutputStream = new TarOutputStream(file);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(CONTENT_TEXT.getBytes());
        try {
            // The entry name joins the prefix core/Content/ with the UUID value and .bin, matching
            // the path the locator is queried by.
            FileUtil.addTarEntry(tarOutputStream, "core/Content/" + contentId.getUuidValue() + ".bin", inputStream); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            inputStream.close();
        }
        // The tar stream is closed before the locator opens the file, so the archive is complete
        // on disk.
        tarOutputStream.close();
        
        TarFileContentLocator tarFileContentLocator = new TarFileContentLocator(file.getAbsolutePath());
        boolean contentExists = tarFileContentLocator.contentExists(contentId.getUuidValue());
        assertTrue("Content should be present in the tar file", contentExists); //$NON-NLS-1$
        
        contentExists = tarFileContentLocator.contentExists(UUID.generate().getUuidValue());
        assertFalse("Content should NOT be present in the tar file", contentExists); //$NON-NLS-1$
        
        contentExists = tarFileContentLocator.contentExists("Test");
        assertFalse("Content should NOT be present in the tar file", contentExists); //$NON-NLS-1$
        
        contentExists = tarFileContentLocator.contentExists(contentId.getUuidValue());
        assertTrue("Content should be present in the tar file", contentExists); //$NON-NLS-1$
    }

}
