package jalvetec.com.ibm.rdm.fronting.server.common;

/**
 * Enumeration of supported character encoding
 * 
 */
public enum CharSet {

	CP1250("windows-1250", "Cp1250", null),
	CP1251("windows-1251", "Cp1251", null),
	CP1252("windows-1252", "Cp1252", null),
	CP1253("windows-1253", "Cp1253", null),
	CP1254("windows-1254", "Cp1254", null),
	CP1257("windows-1257", "Cp1257", null),
	ISO8859_1("ISO-8859-1", "ISO8859_1", null),
	ISO8859_2("ISO-8859-2", "ISO8859_2", null),
	ISO8859_4("ISO-8859-4", "ISO8859_4", null),
	ISO8859_5("ISO-8859-5", "ISO8859_5", null),
	ISO8859_7("ISO-8859-7", "ISO8859_7", null),
	ISO8859_9("ISO-8859-9", "ISO8859_9", null),
	ISO8859_13("ISO-8859-13", "ISO8859_13", null),
	ISO8859_15("ISO-8859-15", "ISO8859_15", null),
	KOI8_R("KOI8-R", "KOI8_R", null),
	US_ASCII("US-ASCII", "ASCII", null),
	/**
	 * The UTF-8 marker is three bytes, while both UTF-16 markers are two bytes, so a byte array
	 * must hold at least as many bytes as the marker of the constant being tested.
	 */
	Utf8("UTF-8", "UTF8", ByteOrderMarker.EF_BB_BF),
	UTF16("UTF-16", "UTF-16", ByteOrderMarker.FE_FF),
	/**
	 * The unmarked UTF-16 forms still carry a marker here, so containsByteOrderMarker can report
	 * true for them even though their Java encoding does not write one.
	 */
	UTF16BE("UTF-16BE", "UnicodeBigUnmarked", ByteOrderMarker.FE_FF),
	UTF16LE("UTF-16LE", "UnicodeLittleUnmarked", ByteOrderMarker.FF_FE),
	/**
	 * These two constants have no NIO name, so toString returns null for them and createCanonical
	 * can match them only by their Java name.
	 */
	UTF16BE_BOM(null, "UnicodeBig", ByteOrderMarker.FE_FF),
	UTF16LE_BOM(null, "UnicodeLittle", ByteOrderMarker.FF_FE);

	public enum ByteOrderMarker {
		/**
		 * Each array is shared by every caller of getBytes, so writing into a returned array
		 * changes the marker seen by containsByteOrderMarker for every charset using it.
		 */
		EF_BB_BF(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf }), FE_FF(new byte[] { (byte) 0xfe, (byte) 0xff }), FF_FE(
				new byte[] { (byte) 0xff, (byte) 0xfe });

		private final byte[] bytes;

		ByteOrderMarker(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return this.bytes;
		}
	}

	/**
	 * Returns the NIO name rather than the constant name, so string concatenation yields for
	 * example "windows-1250", or "null" for the two BOM-only UTF-16 constants.
	 */
	@Override
	public String toString() {
		return this.javaNioCanonicalForm;
	}

	private final String javaNioCanonicalForm;

	private final String javaCanonicalForm;

	private final ByteOrderMarker byteOrderMarker;

	/**
	 * Private constructor of the enumeration.
	 * 
	 * @param javaNioCanonicalForm
	 *            canonical form of char set in Java NIO form
	 * @param javaCanonicalForm
	 *            canonical form of char set in Java form
	 * @param byteOrderMarker
	 *            byte order marker
	 */
	CharSet(String javaNioCanonicalForm, String javaCanonicalForm, ByteOrderMarker byteOrderMarker) {
		this.javaNioCanonicalForm = javaNioCanonicalForm;
		this.javaCanonicalForm = javaCanonicalForm;
		this.byteOrderMarker = byteOrderMarker;
	}

	/**
	 * @return canonical form of char set in Java NIO form
	 */
	public String getJavaNioCanonicalForm() {
		return this.javaNioCanonicalForm;
	}

	/**
	 * @return canonical form of char set in Java form
	 */
	public String getJavaCanonicalForm() {
		return this.javaCanonicalForm;
	}

	/**
	 * @param canonicalString
	 *            canonical form of char set
	 * @return the {@link CharSet} matching given canonical string or <code>null</code> if no CharSet is found
	 */
	public static CharSet createCanonical(String canonicalString) {
		// Constants are checked in declaration order and the first match wins; "UTF-16" is both
		// the NIO and Java name of UTF16, so it never resolves to another constant.
		for (CharSet charSet : CharSet.values()) {
			// javaCanonicalForm is never null, so a null argument simply matches nothing and the
			// method returns null.
			if (charSet.javaCanonicalForm.equals(canonicalString)) {
				return charSet;
			} else if (charSet.javaNioCanonicalForm != null && charSet.javaNioCanonicalForm.equals(canonicalString)) {
				return charSet;
			}
		}
		return null;
	}

	/**
	 * @param bytes
	 *            array of bytes to look for byte order marker
	 * @return <code>true</code> if this char set has byte order marker first in given array of bytes
	 */
	public boolean containsByteOrderMarker(byte[] bytes) {
		// Single-byte charsets have no marker and never report one.
		if (this.byteOrderMarker == null) {
			return false;
		}
		// too short to hold the marker
		if (bytes.length < this.byteOrderMarker.bytes.length) {
			return false;
		}

		int match = 0;
		for (int i = 0; i < this.byteOrderMarker.bytes.length; i++) {
			if (this.byteOrderMarker.bytes[i] == bytes[i]) {
				match++;
			}
		}
		// Only a full prefix match counts; for UTF-8, bytes EF BB 00 give match 2 of 3 and return
		// false.
		return match > 0 && match == this.byteOrderMarker.bytes.length;
	}

	/**
	 * @return byte order marker of this Char Set
	 */
	public ByteOrderMarker getByteOrderMarker() {
		return this.byteOrderMarker;
	}
}
