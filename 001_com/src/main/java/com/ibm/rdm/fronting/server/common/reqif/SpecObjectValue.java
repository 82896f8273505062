package com.ibm.rdm.fronting.server.common.reqif;

import com.ibm.rdm.fronting.server.common.log.PerfLog;

import java.util.List;

public abstract class SpecObjectValue {
	/**
	 * Two bits per flag: 0 or 1 read as UNSET, 2 as FALSE, 3 as TRUE, so a zeroed short is all
	 * UNSET.
	 */
	public static enum TriStateBoolean {
		TRUE, FALSE, UNSET;

		/**
		 * Reads a 2-bit (TriStateBoolean) encoded in the caller-provided
		 * {@code short} value starting at bit shl.
		 * @param val The caller-provided short that encodes the TriStateBoolean value
		 * @param shl The bit location (least significant bit is 0) of the encoding
		 * @return The TriStateBoolean encoded in val.
		 */
		public static TriStateBoolean read(short val, int shl) {
			// 14 is the highest start that leaves both bits inside a 16-bit short.
			if (shl < 0 || shl > 14) {
				throw new IllegalArgumentException("shl must be 0..14");
			}
			int v = (val >> shl) & 0x3;
			switch(v){
			case 2:
				return FALSE;
			case 3:
				return TRUE;
			default:
				return UNSET;
			}
		}

		/**
		 * Writes a 2-bit (TriStateBoolean) encoding into the caller-provided
		 * {@code short} value starting at bit shl.
		 * @param val The short to which the TriStateBoolean is to be written
		 * @param shl The bit location (least significant bit is 0)
		 * @param state The boolean state to be encoded
		 * @return The caller-provided short with bits shl and shl+1 set to
		 * 3 if state is true and 2 if state is false.
		 */
		public static short write(short val, int shl, boolean state) {
			if (shl < 0 || shl > 14) {
				throw new IllegalArgumentException("shl must be 0..14");
			}
			// Both bits are cleared first so a FALSE written over TRUE (3) leaves 2, not 3.
			val &= ~(0x3 << shl);
			val |= ((state ? 0x3 : 0x2) << shl);
			return val;
		}

		private TriStateBoolean() {
		}
	}

	private final static PerfLog.Logger devPerfLogger = PerfLog.getPerfLogger(ReqIfPackage.class);

	private final static PerfLog.SimpleProfiling profiler = new PerfLog.SimpleProfiling(devPerfLogger);
	/**
	 * Indexed by enum ordinal, so one counter exists per ReqIfDataType and is filled by the static
	 * block below.
	 */
	private final static PerfLog.ProfileCount[] profile = new PerfLog.ProfileCount[ReqIfDataType.values().length];

	public static void logProfileData() {
		profiler.log("SpecObjectValue profile stats:");
	}

	public ReqIfDataType type;
	protected String typeRef;

	/**
	 * SpecObjectValue is a potentially multi-valued field
	 * The string values, found in getValues() are in a generic format to accommodate all datatype value string representations
	 * @return a list of simple string representations of the value(s) associated with this field
	 */
	public abstract List<String> getValues();

	/**
	 * SpecObjectValue is a potentially multi-valued field
	 * The string values, found in getValues() are in a generic format to accommodate all datatype value string representations
	 * @return the first string representation of the value(s) associated with this field or null if no value
	 */
	public abstract String getValue();
	/**
	 * Sets a single value for this object
	 * @param value create a field with this value given the datatype
	 */
	public abstract void setValue(String value);

	@Override
	public String toString() {
		return String.format("%.4s %s val=%s", type.name(), typeRef, getValue());
	}

	/**
	 * Bit 0 marks the hash code locked; bits 4-5 and 6-7 hold the two TriStateBoolean flags.
	 */
	private short flags = 0;

	// one profiler per datatype
	static {
		for (ReqIfDataType t : ReqIfDataType.values()) {
			profile[t.ordinal()] = profiler.addProfiler("SpecObjectValue." + t.name(), 50000);
		}
	}

	protected boolean isLockedHashCode() {
		if ((flags & 0x1) != 0) {
			return true;
		}
		return false;
	}

	protected void setIsLockedHashCode() {
		flags |= 0x1;
	}

	public void setIsPrimaryTextAttr(boolean yes) {
		flags = TriStateBoolean.write(flags, 4, yes);
	}

	public TriStateBoolean isPrimaryTextAttr() {
		return TriStateBoolean.read(flags, 4);
	}

	public void setIsWrappedResource(boolean yes) {
		flags = TriStateBoolean.write(flags, 6, yes);
	}

	public TriStateBoolean isWrappedResource() {
		return TriStateBoolean.read(flags, 6);
	}

	/**
	 * Only type and typeRef feed the hash, so typeRef must stay fixed once the value is held in a
	 * hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = prime * type.hashCode();
		result = prime * result + ((typeRef == null) ? 0 : typeRef.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SpecObjectValue other = (SpecObjectValue) obj;
		if (type != other.type) {
			return false;
		}
		if (typeRef == null) {
			if (other.typeRef != null) {
				return false;
			}
		} else if (!typeRef.equals(other.typeRef)) {
			return false;
		}
		return true;
	}

	public abstract boolean hasValue();
	/**
	 * Subclasses implement like this: return new SpecObjectFoo(this);
	 */
	public abstract SpecObjectValue copy();

	/**
	 * Copies do not start a profiler; only the type constructor does, and its count ends in
	 * onFinishConstruction.
	 */
	public SpecObjectValue(SpecObjectValue rhs) {
		this.type = rhs.type;
		this.typeRef = rhs.typeRef;
		this.flags = rhs.flags;
	}

	public SpecObjectValue(ReqIfDataType type) {
		super();
		this.type = type;
		profile[type.ordinal()].start();
	}

	public String getType(){
		return type.attrValName;
	}

	/**
	 * Does not block the change: the caller has already mutated, and a locked object just gets an
	 * error log and false.
	 */
	public boolean onMutate(String methodName) {
		if (!isLockedHashCode()) {
			return true;
		}
		ReqIfPackage.logger.errorf("%s.%s() invoked on LOCKED SpecObjectValue %s", getClass().getSimpleName(), methodName, this.toString());
		return false;
	}

	/**
	 * Locks the object even when typeRef is missing, so the profile hit is recorded only once per
	 * object.
	 */
	public boolean onFinishConstruction() {
		boolean ok = true;
		if (!isLockedHashCode()) {
			if (typeRef == null) {
				ReqIfPackage.logger.errorf("No typeRef set: %s", this.toString());
				ok = false;
			}
			setIsLockedHashCode();
			// stop profiling
			profile[type.ordinal()].addHit(!ok);
		}
		return ok;
	}

	public String getTypeRef() {
		return typeRef;
	}

	/**
	 * The field is set before the lock check, so a locked value still changes and its hash code
	 * can change with it.
	 */
	public void setTypeRef(String typeRef) {
		this.typeRef = typeRef;
		onMutate("setTypeRef");
	}

	/**
	 * Default implementation will throw a RuntimeExeption
	 * This call is only fruitful for SpecObjectValueXhtml
	 * @throws RuntimeException
	 * @return a html masked string containing xml in defined XML schema
	 */
	public String getXhtmlValue() {
		throw new RuntimeException("Not valid to call getXhtmlValue on SpecObjectValue " + type.name());
	}

	/**
	 * Default implementation will throw a RuntimeExeption since it only applies to SpecObjectValueXhtml that is derived from an AttributeDef
	 * @throws RuntimeException
	 * @return true is this was default constructed object that was not updated with xml content
	 */
	public boolean isSimplified() {
		throw new RuntimeException("Not valid to call isSimplified on SpecObjectValue " + type.name());
	}

	/**
	 * Default implementation will throw a RuntimeExeption since it only applies to multi-valued types
	 * <br>Enums can have more than one value.
	 * @throws RuntimeException
	 * @return true if this object holds more than one value
	 */
	public boolean isMultiValued() {
		throw new RuntimeException("Not valid to call isMultiValued on SpecObjectValue " + type.name());
	}

	/**
	 * Default implementation will throw a RuntimeExeption since it only applies to SpecObjectValueHtml
	 */
	public void addXhtml(String xhtml) {
		throw new RuntimeException("Not valid to call addXhtml on SpecObjectValue " + type.name());
	}

	/**
	 * Default implementation will throw a RuntimeExeption since it only applies to SpecObjectValueEnum
	 */
	public void addEnumValue(String value) {
		throw new RuntimeException("Not valid to call addEnumValue on SpecObjectValue " + type.name());
	}
}
