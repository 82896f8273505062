package com.ibm.rdm.fronting.server.common.reqif;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the values of a ReqIF enumeration attribute as an ordered list that grows through
 * addEnumValue, since setValue is ignored. getValue gives only the first entry, and isMultiValued
 * is true from two entries on. A copy gets its own list. onFinishConstruction locks the object
 * through the base class and fails when the list is empty. equals and hashCode combine the base
 * type and typeRef with the list, compared in order.
 */
public class SpecObjectValueEnum extends SpecObjectValue {

	@Override
	public SpecObjectValueEnum copy() {
		return new SpecObjectValueEnum(this);
	}
	@Override
	public boolean hasValue() {
		if (enumValues.size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return super.toString() + '[' + enumValues.size() + ']';
	}
	private final ArrayList<String> enumValues;

	public SpecObjectValueEnum() {
		super(ReqIfDataType.ENUMERATION);
		enumValues = new ArrayList<String>();
	}

	public SpecObjectValueEnum(SpecObjectValueEnum rhs) {
		super(rhs);
		this.enumValues = new ArrayList<String>();
		this.enumValues.addAll(rhs.enumValues);
	}

	/**
	 * Setting a single value is not supported for enumerations; values are added with addEnumValue
	 */
	@Override
	public void setValue(String value) {
	}

	/**
	 * getValue must not be called in cases where the enumValues list might not have a single (or zero) value.
	 */
	@Override
	public String getValue(){
		return enumValues.isEmpty() ? null : enumValues.get(0);
	}
	
	@Override
	public List<String> getValues() {
		return enumValues;
	}
	

	@Override
	public boolean isMultiValued() {
		if (enumValues.size() > 1) {
			return true;
		}
		return false;
	}

	@Override
	public void addEnumValue(String value) {
		enumValues.add(value);
		// The value is added before the lock check, so after construction it still lands in the
		// list while onMutate logs an error.
		onMutate("addEnumValue");
	}


	@Override
	public boolean onFinishConstruction() {
		// super runs first, so the object is locked and profiled even when no value was added.
		// hasValue is checked again below to log the empty case.
		boolean ok = super.onFinishConstruction() && hasValue();
		if (!hasValue()) {
			ReqIfPackage.logger.errorf("SpecObjectValueEnum has no values: %s", this.toString());
		}
		return ok;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((enumValues == null) ? 0 : enumValues.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SpecObjectValueEnum other = (SpecObjectValueEnum) obj;
		if (enumValues == null) {
			if (other.enumValues != null) {
				return false;
			}
		} else if (!enumValues.equals(other.enumValues)) {
			return false;
		}
		return true;
	}
}
