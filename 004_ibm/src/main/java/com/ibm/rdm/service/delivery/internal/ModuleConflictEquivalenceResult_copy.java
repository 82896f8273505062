/*
 * Collects the per-property outcome of comparing two modules and renders it as a readable report.
 * Entries are kept in a TreeMap keyed by property name, so getAllEntries and toString list them in
 * key order. The overall equivalence flag starts true and becomes false on the first
 * non-equivalent entry added. toString prints each module's values through type-specific
 * formatters, prefixing every line with an indicator looked up from the stored entry for that key,
 * then lists the entries and the ignored property names.
 */
package com.ibm.rdm.service.delivery.internal;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ModuleConflictEquivalenceResult_copy {

	/**
	 * Fixed keys under which the title and description entries are stored and under which the
	 * built-in properties are looked up when formatting; extension entries share the same map
	 * under their own keys.
	 */
	public static final String CREATED_ENTRY = "CREATED";
	public static final String CREATED_BY_ENTRY = "CREATED_BY";
	public static final String DESCRIPTION_ENTRY = "DESCRIPTION";
	public static final String MODIFIED_ENTRY = "MODIFIED";
	public static final String MODIFIED_BY_ENTRY = "MODIFIED_BY";
	public static final String TITLE_ENTRY = "TITLE";

	/**
	 * Formats a contributor as the string value of its item UUID.
	 */
	private static class ContribFormatter implements IFormatter<IContributorHandle> {

		@Override
		public String format(IContributorHandle toFormat) {
			return toFormat.getItemId().getUuidValue();
		}
	}


	private static class HashedContentFormatter implements IFormatter<HashedContent> {
		@Override
		public String format(HashedContent toFormat) {
			return new StringBuilder("hash=")
			    .append(((HashedContent) toFormat).hash).toString();
		}
	}

	private static class StringValueFormatter implements IFormatter<StringValue> {
		@Override
		public String format(StringValue toFormat) {
			if (toFormat == null) {
				return "null";
			}
			if (toFormat.isExtended()) {
				return String.format("isExtended, hash=%s", toFormat.getExtended().get().hash);
			}
			return toFormat.getValue();
		}
	}

	/**
	 * Renders the timestamp as a date string in GMT via Date.toGMTString.
	 */
	private static class TimestampFormatter implements IFormatter<Timestamp> {

		@Override
		public String format(Timestamp toFormat) {
			Date date = new Date(toFormat.getTime());
			return date.toGMTString();
		}
	}



	/**
	 * Shared formatter instances, one per value type, used by outputRelevantModuleState.
	 */
	private static final SimpleFormatter<BigDecimal> decimalFormatter = new SimpleFormatter<BigDecimal>();
	private static final SimpleFormatter<Boolean> booleanFormatter = new SimpleFormatter<Boolean>();
	private static final SimpleFormatter<Integer> integerFormatter = new SimpleFormatter<Integer>();
	private static final SimpleFormatter<Long> longFormatter = new SimpleFormatter<Long>();
	private static final SimpleFormatter<String> medStringFormatter = new SimpleFormatter<String>();
	private static final ContribFormatter contribFormatter = new ContribFormatter();
	private static final TimestampFormatter timestampFormatter = new TimestampFormatter();
	private static final StringValueFormatter stringValueFormatter = new StringValueFormatter();
	private static final HashedContentFormatter hashedContentFormatter = new HashedContentFormatter();



	/**
	 * One property's comparison outcome: the two values (either may be null when the property
	 * exists on one side only), whether they were judged equivalent, and the value type, which
	 * toString prints by its simple name.
	 */
	public static class ModulePropertyEntry<T> {
		public final String key;
		public final boolean isEquivalent;
		public final T value1;
		public final T value2;
		public final Class<T> comparedType;

		public static <ET> ModulePropertyEntry<ET> entry(
				String key, boolean isEquivalent, ET value1, ET value2, Class<ET> valType) {
			return new ModulePropertyEntry<ET>(key, isEquivalent, value1, value2, valType);
		}

		public ModulePropertyEntry(String key, boolean isEquivalent, T value1, T value2, Class<T> valType) {
			this.key = key;
			this.isEquivalent = isEquivalent;
			this.value1 = value1;
			this.value2 = value2;
			this.comparedType = valType;
		}

		/**
		 * True exactly when one value is null and the other is not; two nulls or two non-null
		 * values give false.
		 */
		public boolean hasMissingAttribute() {
			if (value1 != value2) {
				if (value1 == null || value2 == null) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return String.format("key: %s, type: %s, isEquivalent: %s", key, comparedType.getSimpleName(), isEquivalent);
		}
	}

	/**
	 * Wraps a collection of enumerated value UUIDs so that two wrappers compare through the
	 * collection's own equals, with two null collections counting as equal.
	 */
	public static class EnumValuesForCompare {
		private final Collection<UUID> values;

		public EnumValuesForCompare(Collection<UUID> values) {
			this.values = values;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EnumValuesForCompare other = (EnumValuesForCompare) obj;
			if (values == null) {
				if (other.values != null)
					return false;
			} else if (!values.equals(other.values))
				return false;
			return true;
		}
	}


	private final IModule module1;
	private final IModule module2;

	/**
	 * Sorted by key so the report order is stable; adding an entry whose key already exists
	 * replaces the earlier one.
	 */
	private final TreeMap<String, ModulePropertyEntry<?>> entries = Maps.newTreeMap();;
	private final Set<String> ignoredProperties = Sets.newHashSet();
	/**
	 * Changes only from true to false, through addEntry; replacing an entry does not recompute it.
	 */
	private boolean modulesAreEquivalent = true;


	public ModuleConflictEquivalenceResult_copy(IModule module1, IModule module2) {
		this.module1 = module1;
		this.module2 = module2;
	}


	public IModule getModule1() {
		return this.module1;
	}


	public IModule getModule2() {
		return this.module2;
	}


	/**
	 * Returns the internal set itself, so changes the caller makes show up in this result.
	 */
	public Set<String> getIgnoredProperties() {
		return ignoredProperties;
	}


	public boolean modulesAreEquivalent() {
		return modulesAreEquivalent;
	}


	public void addIgnoredProperties(Set<String> ignoredPropertyKeys) {
		ignoredProperties.addAll(ignoredPropertyKeys);
	}


	/**
	 * Once the flag is false it stays false, and a later equivalent entry cannot restore it.
	 * Example: adding TITLE (equivalent), then x (not equivalent), then y (equivalent) leaves the
	 * flag false.
	 */
	public void addEntry(ModulePropertyEntry<?> entry) {
		if(modulesAreEquivalent) {
			modulesAreEquivalent = entry.isEquivalent;
		}
		entries.put(entry.key, entry);
	}


	public ModulePropertyEntry<?> getEntryString(String entryKey) {
		return entries.get(entryKey);
	}

	public Collection<ModulePropertyEntry<?>> getAllEntries() {
		// Read-only view over the live map values, in ascending key order.
		return Collections.unmodifiableCollection(entries.values());
	}


	public <T> void addEntries(Set<ModulePropertyEntry<T>> entries) {
		for (ModulePropertyEntry<T> entry : entries) {
			addEntry(entry);
		}
	}


	/**
	 * Lists the module's item and state IDs, then its built-in properties, then each extension
	 * map. Each line carries the indicator for its key, so properties that are never compared,
	 * such as CREATED, show the blank indicator.
	 */
	private String outputRelevantModuleState(IModule module) {
		StringBuilder sb = new StringBuilder();

		sb.append("\t\t").append("Item / State IDs (not compared): ").append(formatItemAndState(module)).append("\n");
		outputValue(sb, CREATED_ENTRY, "Created: " , module.getCreated(), timestampFormatter);
		outputValue(sb, CREATED_BY_ENTRY, "CreatedBy: ", module.getCreatedBy(), contribFormatter);
		outputValue(sb, DESCRIPTION_ENTRY, "Description: ", module.getDescription(), stringValueFormatter);

		outputValue(sb, MODIFIED_ENTRY, "Modified: ", module.getModified(), timestampFormatter);
		outputValue(sb, MODIFIED_BY_ENTRY, "ModifiedBy: ", module.getModifiedBy(), contribFormatter);
		outputValue(sb, TITLE_ENTRY, "Title: ", module.getTitle(), stringValueFormatter);

		outputExtensionValues(sb, "Decimal", module.getBigDecimalExtensions(), decimalFormatter);
		outputExtensionValues(sb, "Boolean", module.getBooleanExtensions(), booleanFormatter);
		outputExtensionValues(sb, "Int", module.getIntExtensions(), integerFormatter);
		outputExtensionValues(sb, "Long", module.getLongExtensions(), longFormatter);
		outputExtensionValues(sb, "SmallMedString", module.getMediumStringExtensions(), medStringFormatter);
		outputExtensionValues(sb, "Timestamp", module.getTimestampExtensions(), timestampFormatter);
		outputExtensionValues(sb, "HashedContent", largeStringMap(module.getLargeAttributeStringValues()), hashedContentFormatter);


		return sb.toString();
	}


	/**
	 * A null map yields an empty map, so the HashedContent section is then left out of the report.
	 */
	private Map<String, HashedContent> largeStringMap(Map<UUID, HashedContent> uuidKeyedMap) {
		Map<String, HashedContent> stringKeyedMap = Maps.newHashMap();
		if (uuidKeyedMap == null) {
			return stringKeyedMap;
		}
		for (UUID uuidKey : uuidKeyedMap.keySet()) {
			stringKeyedMap.put(uuidKey.getUuidValue(), uuidKeyedMap.get(uuidKey));
		}
		return stringKeyedMap;
	}


	private <T> void outputValue(StringBuilder sb, String attrType, String attrDesc, T val, IFormatter<T> formatter) {
		sb.append("\t\t").append(formatIndicator(attrType)).append(attrDesc).append(formatter.format(val)).append("\n");
	}


	private <T> void outputExtensionValues(StringBuilder sb,
			String extType,
			Map<String, T> extVals,
			IFormatter<T> formatter) {

		for (String key : extVals.keySet()) {
			T val = extVals.get(key);
			sb.append("\t\t").append(formatIndicator(key)).append(key)
				.append(": ")
				.append(formatter.format(val))
				.append(" [").append(extType).append("]\n");
		}
	}

	/**
	 * Indicator legend: blank when no entry exists for the key, plus when the values are
	 * equivalent, question mark when one side is missing, and minus when both sides exist but
	 * differ.
	 */
	private String formatIndicator(String attributeKey) {
		ModulePropertyEntry<?> attrEntry = entries.get(attributeKey);
		if (attrEntry == null) {
			return "[ ] ";
		}
		if (attrEntry.isEquivalent) {
			return "[+] ";
		}
		if (attrEntry.hasMissingAttribute()) {
			return "[?] ";
		}
		return "[-] ";
	}

	private String formatItemAndState(IModule module) {
		String item = module.getItemId().getUuidValue();
		// A module without a state ID prints null here instead of failing.
		String state = module.getStateId() == null ? "null" : module.getStateId().getUuidValue();
		return String.format("%s / %s", item, state);
	}


	/**
	 * Layout: the equivalence flag, both module states, every entry's summary in key order, then
	 * the ignored property names.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{").append("\n");
		sb.append("\t").append("areEquivalent: ").append(modulesAreEquivalent()).append("\n");
		sb.append("\t").append("module1: {").append("\n");
		sb.append(outputRelevantModuleState(module1));
		sb.append("\t").append("}").append("\n");
		sb.append("\t").append("module2: {").append("\n");
		sb.append(outputRelevantModuleState(module2));
		sb.append("\t").append("}").append("\n");
		sb.append("\t").append("entries: {").append("\n");
		for (String entryKey : entries.keySet()) {
			sb.append("\t\t").append(entries.get(entryKey).toString()).append("\n");
		}
		sb.append("\t").append("}").append("\n");
		sb.append("\t").append("ignored: ").append(ignoredProperties).append("\n");
		sb.append("}").append("\n");
		return sb.toString();
	}

	private interface IFormatter<T> {

		public String format(T toFormat);
	}

	/**
	 * Uses the value's own toString for types that need no special layout; format is declared with
	 * an Object parameter, which overrides format(T) because T erases to Object.
	 */
	private static class SimpleFormatter<T> implements IFormatter<T> {

		@Override
		public String format(Object toFormat) {
			return toFormat.toString();
		}

	}
}
