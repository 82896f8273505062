/*
 * Lists the character encodings the server handles, each carrying its java.nio charset name, its
 * older java.io name and, for UTF-8 and the UTF-16 variants, the byte order marker that can lead
 * an encoded stream. createCanonical turns either name back into a constant, toString and
 * getJavaNioCanonicalForm give the nio name, and containsByteOrderMarker tests the start of a byte
 * buffer against the constant's marker.
 */
package com.ibm.rdm.fronting.server.common;

public enum CharSet {
	CP1250("windows-1250","Cp1250"), //$NON-NLS-1$ //$NON-NLS-2$
	CP1251("windows-1251","Cp1251"), //$NON-NLS-1$ //$NON-NLS-2$
	CP1252("windows-1252","Cp1252"), //$NON-NLS-1$ //$NON-NLS-2$
	CP1253("windows-1253","Cp1253"), //$NON-NLS-1$ //$NON-NLS-2$
	CP1254("windows-1254","Cp1254"), //$NON-NLS-1$ //$NON-NLS-2$
	CP1257("windows-1257","Cp1257"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_1("ISO-8859-1","ISO8859_1"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_2("ISO-8859-2","ISO8859_2"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_4("ISO-8859-4","ISO8859_4"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_5("ISO-8859-5","ISO8859_5"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_7("ISO-8859-7","ISO8859_7"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_9("ISO-8859-9","ISO8859_9"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_13("ISO-8859-13","ISO8859_13"), //$NON-NLS-1$ //$NON-NLS-2$
	ISO8859_15("ISO-8859-15","ISO8859_15"), //$NON-NLS-1$ //$NON-NLS-2$
	KOI8_R("KOI8-R","KOI8_R"), //$NON-NLS-1$ //$NON-NLS-2$

	US_ASCII("US-ASCII","ASCII"), //$NON-NLS-1$ //$NON-NLS-2$
	Utf8("UTF-8","UTF8",ByteOrderMarker.EF_BB_BF),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	UTF16("UTF-16","UTF-16",ByteOrderMarker.FE_FF),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * UTF16 and UTF16BE share the FE_FF marker, so containsByteOrderMarker returns true for both
	 * on the same buffer.
	 */
	UTF16BE("UTF-16BE","UnicodeBigUnmarked",ByteOrderMarker.FE_FF),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	UTF16LE("UTF-16LE","UnicodeLittleUnmarked",ByteOrderMarker.FF_FE),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	/**
	 * The two _BOM constants have no nio name, so toString and getJavaNioCanonicalForm return null
	 * for them, and createCanonical finds them only by their java.io names UnicodeBig and
	 * UnicodeLittle.
	 */
	UTF16BE_BOM(null,"UnicodeBig",ByteOrderMarker.FE_FF),//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	UTF16LE_BOM(null,"UnicodeLittle",ByteOrderMarker.FF_FE);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private final String javaNioCanonicalForm;
	private final String javaCanonicalForm;
	private final ByteOrderMarker byteOrderMarker;
	
	public static enum ByteOrderMarker {
		EF_BB_BF(new byte[] {(byte)0xef,(byte)0xbb,(byte)0xbf}),
		FE_FF(new byte[] {(byte)0xfe,(byte)0xff}),
		FF_FE(new byte[] {(byte)0xff,(byte)0xfe});
		private final byte[] bytes;

		private ByteOrderMarker(byte[] bytes) {
			this.bytes = bytes;
		}
		/**
		 * Returns the enum's own array rather than a copy, so writing into it changes the marker
		 * seen by every caller.
		 */
		public byte[] getBytes() {
			return bytes;
		}
	}
	
	public String toString() {
		return javaNioCanonicalForm;
	}

	private CharSet(String javaNioCanonicalForm, String javaCanonicalForm ) {
		this(javaNioCanonicalForm,javaCanonicalForm,null);
	}
	private CharSet(String javaNioCanonicalForm, String javaCanonicalForm, ByteOrderMarker byteOrderMarker ) {
		this.javaNioCanonicalForm = javaNioCanonicalForm;
		this.javaCanonicalForm = javaCanonicalForm;
		this.byteOrderMarker = byteOrderMarker;
	}

	public String getJavaNioCanonicalForm() {
		return javaNioCanonicalForm;
	}

	@Deprecated
	public String getMimeType(){
		return javaNioCanonicalForm;
	}

	public String getJavaCanonicalForm() {
		return javaCanonicalForm;
	}

	/**
	 * Scans constants in declaration order and returns the first whose java.io name, or nio name
	 * when present, equals the input exactly. Matching is case-sensitive, so "UTF-8" gives Utf8
	 * but "utf-8" gives null, and unknown or null input also gives null.
	 */
	public static CharSet createCanonical(String canonicalString) {
		for (CharSet charSet : values()) {
			if (charSet.javaCanonicalForm.equals(canonicalString)) {
				return charSet;
			} else if (charSet.javaNioCanonicalForm != null && charSet.javaNioCanonicalForm.equals(canonicalString)) {
				return charSet;
			}
		}
		return null;
	}
	
	/**
	 * Compares only the first marker-length bytes, so the buffer must hold at least that many or
	 * indexing throws ArrayIndexOutOfBoundsException. For Utf8 and the buffer {EF, BB, BF, 41},
	 * all three marker bytes match, so 3 == 3 gives true; constants without a marker return false
	 * at once.
	 */
	public boolean containsByteOrderMarker(byte[] bytes) {
		if (byteOrderMarker == null) {
			return false;
		}
		int matches = 0;
		for (int i = 0; i < byteOrderMarker.bytes.length ;i++) {
			if (byteOrderMarker.bytes[i] == bytes[i]) {
				++matches;
			}
		}
		return (matches > 0 && matches == byteOrderMarker.bytes.length);
	}

	public ByteOrderMarker getByteOrderMarker() {
		return byteOrderMarker;
	}
}
