package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.service.internal.nls.Messages;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;

/**
 * Helper class to assist with manipulating and validating images. This class
 * may be used for both client and server operations while bundled together as
 * a utility.
 */
public class ImageHelper {

    /**
     * The maximum number of bytes that the header to a file can be when
     * determining the type of a file.
     */
    public static final int MAX_HEADER_LENGTH = 10;

    /**
     * The byte signature for a JPEG file
     */
    public static final byte[] JPEG_SIGNATURE = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 };

    /**
     * The byte signature for a JPEG file with EXIF information
     */
    public static final byte[] JPEG_EXIF_SIGNATURE = new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF,
            (byte) 0xE1 };

    /**
     * The byte signature for a BITMAP file
     */
    public static final byte[] BITMAP_SIGNATURE = new byte[] { (byte) 'B', (byte) 'M' };

    /**
     * The byte signature for a GIF file
     */
    public static final byte[] GIF_SIGNATURE = new byte[] { (byte) 'G', (byte) 'I', (byte) 'F', (byte) '8' };

    /**
     * The byte signature for a PNG file
     */
    public static final byte[] PNG_SIGNATURE = new byte[] { (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G' };

    /**
     * The byte signature for a TIFF file in big endian format
     */
    public static final byte[] TIFF_BE_SIGNATURE = new byte[] { (byte) 'M', (byte) 'M', (byte) 0, (byte) 42 };

    /**
     * The byte signature for a TIFF file in little endian format
     */
    public static final byte[] TIFF_LE_SIGNATURE = new byte[] { (byte) 'I', (byte) 'I', (byte) 42, (byte) 0 };

    /**
     * The byte signatures for all supported image file formats
     */
    public static final byte[][] IMAGE_SIGNATURES = new byte[][] { JPEG_SIGNATURE, JPEG_EXIF_SIGNATURE,
            BITMAP_SIGNATURE, GIF_SIGNATURE, PNG_SIGNATURE, TIFF_BE_SIGNATURE, TIFF_LE_SIGNATURE };

    /**
     * This interface must be implemented in order for the resizeImage to
     * operate. The end-user must supply this method, which is used to return
     * the actual file to use for performing operations. It is the end-user's
     * responsibility to delete files before expiring the reference to the file.
     * 
     * 
     */
    public static interface ITempFileCreationHelper {

        /**
         * This method must return the file to be manipulated by the
         * ImageHelper.
         * It is the end-user's responsibility to delete files before expiring
         * the reference to the file.
         * 
         * @return The file to be used when executing the resizeImage command.
         * @throws IOException
         *             If there was a problem creating the temporary file.
         */
        File createTempFile() throws IOException;
    };

    /**
     * Performs preliminary validation on the provided file to ensure that it
     * contains valid image data. This method checks the header of the file
     * against the known image signatures and rejects files that can be opened
     * as a jar archive.
     * 
     * @param file
     *            The temporary file to validate.
     * @return True if the file contains data which appears to match the
     *         signature for a known image file type.
     * @throws IOException
     *             If the file could not be read.
     */
    public static boolean validate(File file) throws IOException {

        // A file shorter than a signature cannot match it, so empty or tiny files fail here.
        byte[] header = readHeader(file);
        boolean valid = compareSignature(header);

        if (valid) {
            // The jar check runs only on headers that look like images, because opening a jar
            // costs more than comparing a few bytes.
            valid = validateContents(file);
        }

        return valid;
    }

    /**
     * Performs a validation of the provided image contents. Writes the contents
     * to a temp file obtained from the fileHelper and checks that it cannot be
     * opened as a jar archive. The temp file is deleted afterwards.
     * 
     * 
     * @param contents
     *            The contents of the image.
     * @param fileHelper
     *            The temp file helper to create the file to use
     * @return True if the contents cannot be opened as a jar archive.
     * @throws IOException
     */
    public static boolean validate(byte[] contents, ITempFileCreationHelper fileHelper) throws IOException {
        File zipFile = fileHelper.createTempFile();
        // Deleting on exit is a backstop in case the explicit delete below does not happen, for
        // example if the process ends first.
        zipFile.deleteOnExit();
        FileOutputStream fout = new FileOutputStream(zipFile);
        boolean result = false;
        try {
            fout.write(contents);
            // This overload performs only the jar check; the image signature is not tested.
            result = validateContents(zipFile);
        } finally {
            // The stream is closed before deleting, since some platforms refuse to delete a file
            // that is still open.
            fout.close();
            zipFile.delete();
        }

        return result;

    }

    // A file that can be opened as a jar archive is not accepted as an image.
    private static boolean validateContents(File zipFile) {
        boolean result;
        JarFile jar = null;
        try {
            // A successful open means the data is a valid zip or jar, which is rejected even if it
            // also starts with an image signature.
            jar = new JarFile(zipFile);
            result = false;
        } catch (IOException e) {
            // Failing to open as a jar is the success case here.
            result = true;
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    // ignored, the result is already known
                }
            }
        }
        return result;
    }

    /**
     * Compares the specified header to each known image file signature.
     * 
     * @param header
     *            The header to compare to the list of known image file
     *            signatures.
     * @return true if the specified header matches one of the supported image
     *         file type signatures.
     */
    private static boolean compareSignature(byte[] header) {

        for (byte[] sig : IMAGE_SIGNATURES) {
            if (compareSignature(header, sig)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the provided header to a specific byte sequence pattern.
     * 
     * @param header
     *            The header to compare to the provided signature.
     * @param sig
     *            The signature to use in an attempt to match the header.
     * @return true if the header matches the provided signature.
     */
    private static boolean compareSignature(byte[] header, byte[] sig) {
        boolean equals = false;
        if (header.length >= sig.length) {
            byte[] temp = new byte[sig.length];
            // Only the first sig.length bytes take part, so the rest of the header up to
            // MAX_HEADER_LENGTH is ignored.
            System.arraycopy(header, 0, temp, 0, sig.length);
            equals = java.util.Arrays.equals(temp, sig);
        }
        return equals;
    }

    /**
     * Reads up to MAX_HEADER_LENGTH bytes from the start of the specified
     * file. If the file has less data than that, the whole file is returned.
     * 
     * @param file
     *            The input file from which to read the header.
     * @return The contents of the header as an array of bytes.
     * @throws IOException
     *             If a problem occurred while reading the file, such as a
     *             permissions violation.
     */
    private static byte[] readHeader(File file) throws IOException {
        byte[] header = (byte[]) null;
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            // Length is capped at MAX_HEADER_LENGTH, so the int cast only applies to values below
            // 10.
            int numBytesToRead = file.length() < MAX_HEADER_LENGTH ? (int) file.length() : MAX_HEADER_LENGTH;
            header = new byte[numBytesToRead];
            // A single read may return fewer bytes than asked for; any unfilled bytes stay zero.
            in.read(header, 0, numBytesToRead);
        } finally {
            in.close();
        }
        return header;
    }

    /**
     * Resizes the given image (supplied by the passed File) to a size that will
     * fit into the width and height (supplied in pixels), keeping the aspect
     * ratio. A new file is obtained by calling fileHelper.createTempFile(), the
     * resized image is written to it, the original file is deleted and the new
     * file object returned.
     * 
     * @param imageFile
     *            the file containing the image
     * @param formatHint
     *            the ImageIO format name used to write the resized image. If
     *            the formatHint is {@code null}, the image is not resized.
     * @param maxWidth
     *            the maximum width
     * @param maxHeight
     *            the maximum height
     * @param fileHelper
     *            an instance of ITempFileCreationHelper used to provide a new
     *            file object for the resized image
     * @return imageFile if the formatHint was {@code null} or has no writer, otherwise the
     *         file obtained from fileHelper.createTempFile()
     * @throws IOException
     */
    public static File resizeImage(File imageFile, String formatHint, int maxWidth, int maxHeight,
            ITempFileCreationHelper fileHelper)
            throws IOException, InvalidImageException {
        // With no format to write in, the original file is returned untouched and is not deleted.
        if (formatHint == null) {
            return imageFile;
        }

        BufferedImage originalBi = ImageIO.read(imageFile);
        if (originalBi == null) {
            throw new InvalidImageException(Messages.getClientString("ImageHelper.invalidImage")); //$NON-NLS-1$
        }

        Image resizedImage = null;

        // Height-to-width ratios decide which side limits the result. Example: a 400x300 image
        // (0.75) fitted to 100x100 (1.0) is width-bound and becomes 100x75.
        float imageRatio = ((float) originalBi.getHeight()) / originalBi.getWidth();
        float fitToRatio = ((float) maxHeight) / maxWidth;

        if (imageRatio > fitToRatio) {
            // A -1 width lets getScaledInstance keep the aspect ratio from the given height.
            resizedImage = originalBi.getScaledInstance(-1, maxHeight, Image.SCALE_SMOOTH);
        } else {
            resizedImage = originalBi.getScaledInstance(maxWidth, -1, Image.SCALE_SMOOTH);
        }

        // The source's image type is reused; an image whose type is TYPE_CUSTOM is drawn into a
        // standard RGB or ARGB image instead, since the constructor does not accept TYPE_CUSTOM.
        int imageType = originalBi.getType() != BufferedImage.TYPE_CUSTOM ? originalBi.getType()
                : (originalBi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        BufferedImage bi = new BufferedImage(resizedImage.getWidth(null), resizedImage.getHeight(null),
                imageType);
        Graphics2D g = bi.createGraphics();
        // Drawing with a null observer relies on the scaled image being ready; its width and
        // height were already taken above.
        g.drawImage(resizedImage, 0, 0, null);
        g.dispose();

        File newImage = fileHelper.createTempFile();
        if (!ImageIO.write(bi, formatHint, newImage)) {
            // No writer for the format: as with no format hint, the original file is kept.
            newImage.delete();
            return imageFile;
        }

        // The original file is deleted only after the resized image has been written; a write
        // failure leaves it in place.
        imageFile.delete();

        return newImage;

    }
}
