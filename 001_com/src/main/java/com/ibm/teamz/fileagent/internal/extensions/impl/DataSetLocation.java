package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;
import com.ibm.teamz.fileagent.internal.messages.Messages;

/**
 * Location in MVS storage made of up to three parts: a high level qualifier, a data set name and a
 * member name. A part may be set only when every part before it is set, and the constructors store
 * them all upper case.
 */
public class DataSetLocation implements ILocation {
	
	public final static String STORAGE_ID = "com.ibm.teamz.filesystem.mvs"; //$NON-NLS-1$
	private final static String EMPTY_STRING = ""; //$NON-NLS-1$
	
	private final String highLevelQualifier; 
	private final String dataSetName; 
	private String memberName;
	
	/**
	 * Constructor. Arguments may all be null (meaning an empty location is being represented). If
	 * arguments are non-null, then:
	 * - the high level qualifier may not be null
	 * - the member name may not be non-null if the data set name is null
	 * @param highLevelQualifier
	 * @param dataSetName
	 * @param memberName
	 */
	public DataSetLocation(String highLevelQualifier, String dataSetName, String memberName) {
		// When all three arguments are null the location is left empty and no normalisation or
		// checks run.
		if (highLevelQualifier != null || dataSetName != null || memberName != null) {
			if (highLevelQualifier == null) {
				throw new IllegalArgumentException(Messages.DataSetLocation_0);
			}
			highLevelQualifier = highLevelQualifier.trim();
			// Only one trailing dot is stripped, so "USER.." becomes "USER.", and toString still
			// joins the parts with a dot of its own.
			if (highLevelQualifier.endsWith(".")) { //$NON-NLS-1$
				highLevelQualifier = highLevelQualifier.substring(0, highLevelQualifier.length()-1);
			}
			if (dataSetName != null) {
				// allow system symbols to flow through
				dataSetName = JzosUtility.substituteSystemSymbols(dataSetName.trim());
				// Only one leading dot is removed, the one a caller may include when it joins the
				// parts with a dot.
				if (dataSetName.startsWith(".")) { //$NON-NLS-1$
					dataSetName = dataSetName.substring(1);
				}
				if (memberName != null) {
					memberName = memberName.trim();
					// Parentheses are stripped one at a time, so both "(MEM)" and "MEM" become
					// "MEM".
					if (memberName.startsWith("(")) { //$NON-NLS-1$
						memberName = memberName.substring(1);
					}
					if (memberName.endsWith(")")) { //$NON-NLS-1$
						memberName = memberName.substring(0, memberName.length()-1);
					}
				}
			} else if (memberName != null) {
				throw new IllegalArgumentException(Messages.DataSetLocation_1);
			}
		}
		this.highLevelQualifier = (highLevelQualifier == null ? null : highLevelQualifier.toUpperCase());
		// System symbols are substituted a second time here, after upper-casing.
		this.dataSetName = (dataSetName == null ? null : JzosUtility.substituteSystemSymbols(dataSetName.toUpperCase()));
		this.memberName = (memberName == null ? null : memberName.toUpperCase());
	}
	
	
	/**
	 * Construct a data set location from a simple mvs location and a relative location. 
	 * The relative location is used to add in the data set and member names. Note that it 
	 * is an error if the relative location has too many segments.
	 * 
	 * @param location a non-null location from storage mvs
	 * @param relativeLocation a relative location (possibly null)
	 */
	public DataSetLocation(ILocation location, IRelativeLocation relativeLocation) {
		if (location == null) {
			throw new IllegalArgumentException(Messages.DataSetLocation_2);
		} else if (!location.getStorageId().equals(STORAGE_ID)) {
			throw new IllegalStateException(Messages.DataSetLocation_3);
		} else if (location.isEmpty()) {
			throw new IllegalStateException(Messages.DataSetLocation_4);
		}
		// This works only when the given location adapts to DataSetLocation; any other ILocation
		// with the MVS storage id is rejected.
		DataSetLocation dataSetLocation = (DataSetLocation) location.getAdapter(DataSetLocation.class);
		if (dataSetLocation == null) {
			throw new IllegalStateException(Messages.DataSetLocation_5);
		}
		// substitute system symbols for dataset path prefix
		this.highLevelQualifier = JzosUtility.substituteSystemSymbols(dataSetLocation.highLevelQualifier);
		String dsName = dataSetLocation.dataSetName;
		if (dsName != null) {
			// substitute system symbols for dataset name
			dsName = JzosUtility.substituteSystemSymbols(dataSetLocation.dataSetName); 
		}
		String member = dataSetLocation.memberName;
		if (relativeLocation != null && !relativeLocation.isEmpty()) {
			int i = 0; 
			// Segments of the relative location fill whichever parts the base lacks, data set name
			// first and then member. With base "HLQ" and segments [DS, MEM] the result is
			// HLQ.DS(MEM).
			if (dsName == null) {
				String s = JzosUtility.substituteSystemSymbols(relativeLocation.segments()[i]); // substitute system symbols for dataset name
				// If substitution returns null, the raw segment is used.
				dsName = (s != null) ? s : relativeLocation.segments()[i];
				i++;
			} 
			if (member == null && i < relativeLocation.segmentCount()) {
				member = relativeLocation.segments()[i];
				i++;
			}
			// Any segment left over means the relative location was deeper than the three levels
			// allow, so it is rejected rather than dropped.
			if (i != relativeLocation.segmentCount()) {
				throw new IllegalStateException(NLS.bind(Messages.DataSetLocation_6, location.toString(), new Object[] { relativeLocation.toString() }));
			}
		}
		this.dataSetName = (dsName == null ? null : JzosUtility.substituteSystemSymbols(dsName.toUpperCase()));
		this.memberName = (member == null ? null : member.toUpperCase());
	}
	
	
	@Override
	public boolean isEmpty() {
		// A location counts as empty when neither qualifier nor data set name has text, even if a
		// member name is set.
		if ((highLevelQualifier != null && !EMPTY_STRING.equals(highLevelQualifier))
				|| (dataSetName != null && !EMPTY_STRING.equals(dataSetName))) {
			return false;
		}
		return true;
	}

	@Override
	public String toOSString() {
		return toString();
	}

	@Override
	public String toString() {
		if (highLevelQualifier == null) {
			return EMPTY_STRING;
		} 
		if (dataSetName == null) {
			return highLevelQualifier;
		} 
		// Capacity is the exact length of the result, for example "HLQ.DS(MEM)" is 3+1+2+1+3+1 =
		// 11.
		StringBuffer buffer = 
			new StringBuffer(highLevelQualifier.length() + 1 + dataSetName.length() +
					 (memberName == null ? 0 : (1 + memberName.length() + 1)));
		buffer.append(highLevelQualifier).append(".").append(dataSetName); //$NON-NLS-1$
		if (memberName != null) {
			buffer.append("(").append(memberName).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
		} 
		return buffer.toString();
	}
	
	/**
	 * Returns the data set prefix if provided for this location. 
	 * If not provided returns null
	 * @return
	 *     a data set prefix (possibly null)
	 */
	public String getDataSetPrefix() {
		return highLevelQualifier;
	}

	public boolean isHierarchical() {
		return false;
	}

	@Override
	public Object getAdapter(Class adaptTo) {
		// This returns the instance for DataSetLocation and for any of its supertypes, such as
		// ILocation or Object.
		if (adaptTo.isAssignableFrom(DataSetLocation.class)) {
			return this;
		} else {
			return null;
		}
	}

	/**
	 * Each call drops the deepest part that is set, and a location with no parts gives back
	 * another empty location.
	 */
	public ILocation getParent() {
		if (memberName != null) {
			return new DataSetLocation(highLevelQualifier, dataSetName, null);
		}
		if (dataSetName != null) {
			return new DataSetLocation(highLevelQualifier, null, null);
		} 
		return new DataSetLocation(null, null, null);
	}

	public String getName() {
		if (memberName != null) {
			return memberName;
		}
		if (dataSetName != null) {
			return dataSetName;
		}
		if (highLevelQualifier != null) {
			return highLevelQualifier;
		}
		return EMPTY_STRING;
	}
	
	
	/**
	 * Get the data set name for the location. If the location
	 * represents a pds, then the data set name does not 
	 * include the member name, if there is one. 
	 * @return - the data set name (possibly null or the empty string)
	 */
	public String getDatasetName() {
	    // This gives the full data set name without the member, such as "HLQ.DS". It is null only
	    // when the qualifier is null.
	    if (dataSetName != null) {
	        return highLevelQualifier + "." + dataSetName; //$NON-NLS-1$
	    }
		return highLevelQualifier;
	}
	
	
	/**
	 * Get the member name. This method will return
	 * null if this is not a member location or this
	 * is not a data set (that is, a member location
	 * must always have a data set).
	 * @return the member name or null
	 */
	public String getMember() {
		return memberName;
	}
	
	
	/**
	 * Set the member name for the location.
	 * @param value - the member name
	 */
	public void setMember(String value) {
		memberName = value;
	}

	

	/**
	 * The name fills the first part that is not set and goes through the normalising constructor.
	 * A location that already has a member cannot go deeper.
	 */
	public ILocation append(String name) {
		if (highLevelQualifier == null) {
			return new DataSetLocation(name, null, null);
		}
		if (dataSetName == null) {
			return new DataSetLocation(highLevelQualifier, name, null);
		}
		if (memberName == null) {
			return new DataSetLocation(highLevelQualifier, dataSetName, name);
		}
		throw new IllegalStateException(NLS.bind(Messages.DataSetLocation_7, toOSString(), new Object[0]));
	}

	
	@Override
	public ILocation append(IRelativeLocation location) {
		return new DataSetLocation(this, location);
	}
	

	public ILocation getCanonicalForm() {
		return this;
	}

		
	public ILocation getCanonicalForm(boolean isCaseSensitive, boolean convertCase) {		
		// A new lower-case location is built only when case is ignored and conversion is asked
		// for. The constructor then upper-cases every part again, so the result has the same text
		// as this one.
		return (isCaseSensitive || !convertCase) ? this : 
			new DataSetLocation(
					highLevelQualifier == null ? null : highLevelQualifier.toLowerCase(),
					dataSetName == null ? null : JzosUtility.substituteSystemSymbols(dataSetName.toLowerCase()),
					memberName == null ? null : memberName.toLowerCase());	
	}
	

	@Override
	public boolean isPrefixOf(ILocation anotherLocation) {
		DataSetLocation otherLocation = (DataSetLocation) anotherLocation.getAdapter(DataSetLocation.class);
		if (otherLocation == null) {
			return false;
		} 
		
		// A null part on this side matches anything below it, so an empty location is a prefix of
		// every data set location.
		if (highLevelQualifier == null) {
			return true;
		} 
		if (!highLevelQualifier.equals(otherLocation.highLevelQualifier)) {
			return false;
		}
		if (dataSetName == null) {
			return true;
		}
		if (!dataSetName.equals(otherLocation.dataSetName)) {
			return false;
		}
		if (memberName == null) {
			return true;
		} 
		return memberName.equals(otherLocation.memberName);
	}
	
	
	public boolean isPrefixOf(ILocation anotherLocation, boolean isCaseSensitive) { 
		DataSetLocation otherLocation = (DataSetLocation) anotherLocation.getAdapter(DataSetLocation.class);
		if (otherLocation == null) {
			return false;
		} 
		
		if (highLevelQualifier == null) {
			return true;
		} 
		if (!highLevelQualifier.equalsIgnoreCase(otherLocation.highLevelQualifier)) {
			return false;
		}
		if (dataSetName == null) {
			return true;
		}
		if (!dataSetName.equalsIgnoreCase(otherLocation.dataSetName)) {
			return false;
		}
		if (memberName == null) {
			return true;
		} 
		return memberName.equalsIgnoreCase(otherLocation.memberName);
	}

	
	public boolean isCaseSensitive() {
		return true;
	}




	/**
	 * Segments returned are the parts this location has beyond the parts the prefix sets. With
	 * prefix "HLQ" and this "HLQ.DS(MEM)" the result is [DS, MEM].
	 */
	public IRelativeLocation getLocationRelativeTo(ILocation location) {
		DataSetLocation prefix = (DataSetLocation) location.getAdapter(DataSetLocation.class);
		// This checks that the given location is a prefix of this one, which is the reverse of the
		// direction passed to other calls.
		if (prefix == null || !location.isPrefixOf(this)) {
			throw new IllegalStateException(NLS.bind(Messages.DataSetLocation_8, location.toString(), new Object[] { this.toString() }));
		}
		if (prefix.highLevelQualifier == null) {
			if (highLevelQualifier == null) {
				return RelativeLocation.EMPTY_LOCATION;
			}
			if (dataSetName == null) {
				return new RelativeLocation(new String[] { highLevelQualifier });
			}
			if (memberName == null) {
				return new RelativeLocation(new String[] { highLevelQualifier, dataSetName });
			}
			return new RelativeLocation(new String[] { highLevelQualifier, dataSetName, memberName });
		}
		if (prefix.dataSetName == null) {
			if (dataSetName == null) {
				return RelativeLocation.EMPTY_LOCATION;
			}
			if (memberName == null) {
				return new RelativeLocation(new String[] { dataSetName });
			} 
			return new RelativeLocation(new String[] { dataSetName, memberName });
		}
		if (prefix.memberName == null) {
			if (memberName == null) {
				return RelativeLocation.EMPTY_LOCATION;
			}
			return new RelativeLocation(new String[] { memberName });
		}
		return RelativeLocation.EMPTY_LOCATION;
	}

	
	
	public boolean sameLocation(ILocation anotherLocation, boolean isCaseSensitive) {
		if (isCaseSensitive) {
			return equals(anotherLocation);
		}
		if (this == anotherLocation)
			return true;
		if (anotherLocation == null)
			return false;
		// Like equals, this requires the exact same class, so a subclass instance never matches.
		if (getClass() != anotherLocation.getClass())
			return false;
		DataSetLocation other = (DataSetLocation) anotherLocation;
		if (dataSetName == null) {
			if (other.dataSetName != null)
				return false;
		} else if (!dataSetName.equalsIgnoreCase(other.dataSetName))
			return false;
		if (highLevelQualifier == null) {
			if (other.highLevelQualifier != null)
				return false;
		} else if (!highLevelQualifier.equalsIgnoreCase(other.highLevelQualifier))
			return false;
		if (memberName == null) {
			if (other.memberName != null)
				return false;
		} else if (!memberName.equalsIgnoreCase(other.memberName))
			return false;
		return true;
		
	}
	
	
	
	@Override
	public int hashCode() {
		// This uses the same three fields as equals, case-sensitive, so that hashCode stays
		// consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((dataSetName == null) ? 0 : dataSetName.hashCode());
		result = prime
				* result
				+ ((highLevelQualifier == null) ? 0 : highLevelQualifier
						.hashCode());
		result = prime * result
				+ ((memberName == null) ? 0 : memberName.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataSetLocation other = (DataSetLocation) obj;
		if (dataSetName == null) {
			if (other.dataSetName != null)
				return false;
		} else if (!dataSetName.equals(other.dataSetName))
			return false;
		if (highLevelQualifier == null) {
			if (other.highLevelQualifier != null)
				return false;
		} else if (!highLevelQualifier.equals(other.highLevelQualifier))
			return false;
		if (memberName == null) {
			if (other.memberName != null)
				return false;
		} else if (!memberName.equals(other.memberName))
			return false;
		return true;
	}



	@Override
	public String getStorageId() {
		return STORAGE_ID;
	}

	
	
}
