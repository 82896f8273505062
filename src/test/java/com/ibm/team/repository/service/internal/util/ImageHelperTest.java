/*
 * Checks that ImageHelper.resizeImage shrinks a picture to fit a 10 by 10 box while keeping its
 * proportions, and that a picture it cannot rewrite comes back untouched. Each test writes its
 * input with ImageIO into a JUnit temporary folder, and the resized output is created in that
 * folder too, so nothing outlives the test.
 */
package com.ibm.team.repository.service.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageHelperTest {

    @TempDir
    Path dir;

    /**
     * Writes the image in the given ImageIO format under the temporary folder and hands back that
     * file.
     */
    private File photo(String name, BufferedImage image, String format) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, format, file);
        return file;
    }

    private File resize(File photo, String formatHint) throws Exception {
        // Bounds are 10 by 10, and the supplier is asked for an output file, which it creates in
        // the temporary folder.
        return ImageHelper.resizeImage(photo, formatHint, 10, 10, () -> File.createTempFile("resized", null, dir.toFile()));
    }

    @Test
    void grayPngWithAlphaIsResized() throws Exception {
        // read back as TYPE_CUSTOM
        ComponentColorModel grayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        File photo = photo("photo.png", new BufferedImage(grayAlpha, grayAlpha.createCompatibleWritableRaster(40, 20), false, null), "png");

        BufferedImage resized = ImageIO.read(resize(photo, "png"));

        // A 40 by 20 picture scaled by a quarter to fit the 10-wide box gives 10 by 5, so the
        // height shows the aspect ratio is kept.
        assertEquals(10, resized.getWidth());
        assertEquals(5, resized.getHeight());
    }

    @Test
    void photoInAFormatWithoutWriterIsKept() throws Exception {
        // The bytes are JPEG, but the file name and the format hint say jfif, a hint the test
        // expects no writer for.
        File photo = photo("photo.jfif", new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg");
        long length = photo.length();

        // The very same File object comes back with its length unchanged, so the photo was neither
        // replaced nor rewritten.
        assertSame(photo, resize(photo, "jfif"));
        assertTrue(photo.isFile());
        assertEquals(length, photo.length());
    }
}
