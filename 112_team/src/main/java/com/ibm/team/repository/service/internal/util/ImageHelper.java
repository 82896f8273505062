package com.ibm.team.repository.service.internal.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Recognizes images only by comparing the file's leading bytes against fixed signatures. The name
 * and extension are never consulted.
 */
public class ImageHelper {
    /**
     * Must be at least the longest signature, currently 4 bytes, or that signature can never
     * match.
     */
    public static final int MAX_HEADER_LENGTH = 10;
    public static final byte[] JPEG_SIGNATURE = new byte[] {
        (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0 
    };
    public static final byte[] JPEG_EXIF_SIGNATURE = new byte[] {
        (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1 
    };
    public static final byte[] BITMAP_SIGNATURE = new byte[] {
        (byte) 0x42, (byte) 0x4d 
    };
    public static final byte[] GIF_SIGNATURE = new byte[] {
        (byte) 0x47, (byte) 0x49, (byte) 0x46, (byte) 0x38
    };
    public static final byte[] PNG_SIGNATURE = new byte[] {
        (byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47
    };
    /*
     * TIFF files come in two flavours, big endian and little endian, determined by which 4-byte signature 
     * is found at the start of the file.
     */
    public static final byte[] TIFF_BE_SIGNATURE = new byte[] {
        (byte) 0x4d, (byte) 0x4d, (byte) 0x0, (byte) 0x2A
    };
    public static final byte[] TIFF_LE_SIGNATURE = new byte[] {
        (byte) 0x49, (byte) 0x49, (byte) 0x2A, (byte) 0x0
    };

    /**
     * A signature is recognized only if it is listed here. Order does not change the result,
     * because any match returns true.
     */
    public static final byte[][] IMAGE_SIGNATURES = new byte[][] {
            JPEG_SIGNATURE,
            JPEG_EXIF_SIGNATURE,
            BITMAP_SIGNATURE,
            GIF_SIGNATURE,
            PNG_SIGNATURE,
            TIFF_BE_SIGNATURE,
            TIFF_LE_SIGNATURE
    };
    
    /**
     * Checks whether the file starts with one of the known image signatures.
     * 
     * @throws IOException 
     */
    public static boolean validate(File file) throws IOException {
        byte[] header = readHeader(file);
        for (byte[] sig: IMAGE_SIGNATURES) {
            if (compareSignature(header, sig)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compareSignature(byte[] header, byte[] sig) {
        boolean equals = false;
        // A header shorter than the signature never matches, so an empty or 3-byte file fails
        // every 4-byte check.
        if (header.length >= sig.length) {
            byte[] temp = new byte[sig.length];
            System.arraycopy(header, 0, temp, 0, sig.length);
            equals = Arrays.equals(temp, sig);
        }
        return equals;
    }

    /*
     * Some files have an amazingly long signature, so we'll limit how much we're inspecting for capacity and performance
     * purposes.  
     */
    private static byte[] readHeader(File f) throws IOException {
        byte[] header = (byte[]) null;
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));     
        try {
            // The cast to int happens only when the length is below 10, so it cannot overflow.
            int numBytesToRead = f.length() < MAX_HEADER_LENGTH ?  (int) f.length() : MAX_HEADER_LENGTH;
            header = new byte[numBytesToRead];
            bis.read(header, 0, numBytesToRead);
        } finally {
            // The stream is closed even when the read throws.
            bis.close();
        }
        return header;
    }

}
