/*
 * Compares two module states property by property and collects one ModulePropertyEntry per
 * property into a ModuleConflictEquivalenceResult_copy, whose equivalence flag turns false once
 * any entry is not equivalent. Title and description are compared as StringValue, then each typed
 * extension map is compared key by key with a comparer chosen for its value type. Large attribute
 * strings are compared by content hash after their UUID keys are rekeyed as strings, and
 * enumerated attribute values are compared as collections per attribute. Creation and modification
 * properties are not compared but are recorded as ignored.
 */
package com.ibm.rdm.service.delivery.internal;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.rdm.service.delivery.internal.ModuleConflictEquivalenceResult_copy.EnumValuesForCompare;
import com.ibm.rdm.service.delivery.internal.ModuleConflictEquivalenceResult_copy.ModulePropertyEntry;
import com.ibm.team.repository.common.UUID;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

/**
 * Module Equivalence compares two modules to determine if they are "equivalent" for purposes of conflict checking.
 *
 * We compare value by value for extension values.
 */
public class ModuleConflictEquivalenceChecker_copy {

	/**
	 * The comparers hold no state, so one instance per value type serves every checkModules call.
	 */
	private final ValueComparer<BigDecimal> usingBigDecimalCompare = new EqualsComparer<BigDecimal>();
	private final ValueComparer<Boolean> usingBooleanCompare = new EqualsComparer<Boolean>();
	private final ValueComparer<HashedContent> usingHashedContentCompare = new HashedContentComparer();
	private final ValueComparer<Integer> usingIntegerCompare = new EqualsComparer<Integer>();
	private final ValueComparer<Long> usingLongCompare = new EqualsComparer<Long>();
	private final ValueComparer<String> usingMediumStringCompare = new EqualsComparer<String>();
	private final ValueComparer<Timestamp> usingTimeStampCompare = new EqualsComparer<Timestamp>();
	private final ValueComparer<StringValue> usingStringValueCompare = new StringValueComparer();

	public ModuleConflictEquivalenceChecker_copy() {
	}

	public ModuleConflictEquivalenceResult_copy checkModules(IModule module1, IModule module2) {
		ModuleConflictEquivalenceResult_copy result = new ModuleConflictEquivalenceResult_copy(module1, module2);

		result.addEntry(usingStringValueCompare.compare(ModuleConflictEquivalenceResult_copy.DESCRIPTION_ENTRY, module1.getDescription(), module2.getDescription(), StringValue.class));
		result.addEntry(usingStringValueCompare.compare(ModuleConflictEquivalenceResult_copy.TITLE_ENTRY, module1.getTitle(), module2.getTitle(), StringValue.class));

		result.addEntries(compareExtensions(usingBigDecimalCompare, module1.getBigDecimalExtensions(), module2.getBigDecimalExtensions(), BigDecimal.class));
		result.addEntries(compareExtensions(usingBooleanCompare, module1.getBooleanExtensions(), module2.getBooleanExtensions(), Boolean.class));
		result.addEntries(compareExtensions(usingIntegerCompare, module1.getIntExtensions(), module2.getIntExtensions(), Integer.class));
		result.addEntries(compareExtensions(usingLongCompare, module1.getLongExtensions(), module2.getLongExtensions(), Long.class));
		result.addEntries(compareExtensions(usingMediumStringCompare, module1.getMediumStringExtensions(), module2.getMediumStringExtensions(), String.class));
		result.addEntries(compareExtensions(usingTimeStampCompare, module1.getTimestampExtensions(), module2.getTimestampExtensions(), Timestamp.class));
		result.addEntries(compareExtensions(usingHashedContentCompare, keyByString(module1.getLargeAttributeStringValues()), keyByString(module2.getLargeAttributeStringValues()), HashedContent.class));

		result.addEntries(compareEnumeratedValues(module1, module2));

		// These four properties are never compared above; listing them only marks them as ignored
		// in the result's report, so they cannot make two modules non-equivalent.
		result.addIgnoredProperties(Sets.newHashSet(ModuleConflictEquivalenceResult_copy.CREATED_ENTRY, ModuleConflictEquivalenceResult_copy.CREATED_BY_ENTRY,
				                                 ModuleConflictEquivalenceResult_copy.MODIFIED_ENTRY, ModuleConflictEquivalenceResult_copy.MODIFIED_BY_ENTRY));

		return result;
	}


	/**
	 * Each key in map1 is compared against map2's value, which is null when map2 lacks the key, so
	 * the comparer must cope with a null second value; keys found only in map2 get a
	 * non-equivalent entry with a null first value. For example, map1 {a=1, b=2} and map2 {a=1,
	 * c=3} give entries a (equivalent), b (value2 null, not equivalent) and c (value1 null, not
	 * equivalent).
	 */
	private <T> Set<ModulePropertyEntry<T>> compareExtensions(
			ValueComparer<T> comparer,
			Map<String, T> map1,
			Map<String, T> map2, Class<T> valType) {
		Set<ModulePropertyEntry<T>> collectedEntries = Sets.newHashSet();
		Set<String> seen = Sets.newHashSet();
		for (String key : map1.keySet()) {
			collectedEntries.add(comparer.compare(key, map1.get(key), map2.get(key), valType));
			seen.add(key);
		}
		for (String key : map2.keySet()) {
			if (seen.contains(key)) {
				continue;
			}
			collectedEntries.add(ModulePropertyEntry.entry(key, false, null, map2.get(key), valType));
		}
		return collectedEntries;
	}



	/**
	 * Each attribute UUID maps to a collection of value UUIDs, and an attribute's entry is
	 * equivalent only when both modules have it and their collections are equal. An attribute
	 * present on one side only yields an entry with the other side null. Entry keys are the
	 * attribute UUID strings.
	 */
	private Set<ModulePropertyEntry<EnumValuesForCompare>> compareEnumeratedValues(IModule module1, IModule module2) {
		Set<ModulePropertyEntry<EnumValuesForCompare>> entries = Sets.newHashSet();

		final Multimap<UUID, UUID> enumMap1 = module1.getEnumeratedAttributeValues();
		final Multimap<UUID, UUID> enumMap2 = module2.getEnumeratedAttributeValues();

		Set<UUID> seen = Sets.newHashSet();

		for (UUID key1 : enumMap1.keySet()) {
			EnumValuesForCompare enum1 = new EnumValuesForCompare(enumMap1.get(key1));
			if (!enumMap2.containsKey(key1)) {
				entries.add(ModulePropertyEntry.entry(key1.getUuidValue(), false, enum1, null, EnumValuesForCompare.class));
			} else {
				EnumValuesForCompare enum2 = new EnumValuesForCompare(enumMap2.get(key1));
				entries.add(ModulePropertyEntry.entry(key1.getUuidValue(), enum1.equals(enum2), enum1, enum2, EnumValuesForCompare.class));
			}
			seen.add(key1);
		}

		// Attributes already handled in the first loop are skipped, so each attribute yields
		// exactly one entry.
		for (UUID key2 : enumMap2.keySet()) {
			if (seen.contains(key2)) {
				continue;
			}
			if (enumMap1.containsKey(key2)) {
				continue;
			}
			EnumValuesForCompare enum2 = new EnumValuesForCompare(enumMap2.get(key2));
			entries.add(ModulePropertyEntry.entry(key2.getUuidValue(), false, null, enum2, EnumValuesForCompare.class));
		}
		return entries;
	}


	/**
	 * Converts UUID keys to their string values so large attribute strings can go through
	 * compareExtensions like the string-keyed extension maps.
	 */
	private Map<String, HashedContent> keyByString(Map<UUID, HashedContent> uuidKeyedMap) {
		Map<String, HashedContent> stringKeyedMap = Maps.newHashMap();
		for (UUID uuidKey : uuidKeyedMap.keySet()) {
			stringKeyedMap.put(uuidKey.getUuidValue(), uuidKeyedMap.get(uuidKey));
		}
		return stringKeyedMap;
	}


	/**
	 * Equivalence is value1.equals(value2), so a missing second value simply counts as not
	 * equivalent, while the first value must be non-null because equals is called on it.
	 */
	private static class EqualsComparer<T> implements ValueComparer<T> {

		@Override
		public ModulePropertyEntry<T> compare(String key, T value1, T value2, Class<T> valType) {
			return ModulePropertyEntry.entry(key, value1.equals(value2), value1, value2, valType);
		}
	}

	/**
	 * Only the content hash is compared; a null second value is not equivalent, and the first
	 * value is read for its hash, so it must be present.
	 */
	private static class HashedContentComparer implements ValueComparer<HashedContent> {

		@Override
		public ModulePropertyEntry<HashedContent> compare(String key, HashedContent hc1, HashedContent hc2, Class<HashedContent> valType) {
			if (hc2 == null) {
				return ModulePropertyEntry.entry(key, false, hc1, hc2, valType);
			}
			return ModulePropertyEntry.entry(key, hc1.hash.equals(hc2.hash), hc1, hc2, valType);
		}
	}

	private static class StringValueComparer implements ValueComparer<StringValue> {

		@Override
		public ModulePropertyEntry<StringValue> compare(String key, StringValue stringValue1, StringValue stringValue2, Class<StringValue> valType) {
			// When either side is null, the entry is equivalent only if both are null.
			if (stringValue1 == null || stringValue2 == null) {
				return ModulePropertyEntry.entry(key, stringValue1 == stringValue2, stringValue1, stringValue2, valType);
			}

			// Two extended values are compared by the hash of their extended content rather than
			// by their text.
			if (stringValue1.isExtended() && stringValue2.isExtended()) {
				String hash1 = stringValue1.getExtended().get().hash;
				String hash2 = stringValue2.getExtended().get().hash;
				return ModulePropertyEntry.entry(key, hash1.equals(hash2), stringValue1, stringValue2, valType);
			}

			// only one of the two values is extended
			if (stringValue1.isExtended() || stringValue2.isExtended()) {
				return ModulePropertyEntry.entry(key, false, stringValue1, stringValue2, valType);
			}

			// Neither value is extended at this point, so the plain string values are compared
			// with equals.
			return ModulePropertyEntry.entry(key, stringValue1.getValue().equals(stringValue2.getValue()), stringValue1, stringValue2, valType);
		}
	}


	/**
	 * Common shape of the comparers: each builds the entry for one key from the two values and the
	 * value type.
	 */
	private interface ValueComparer<T>  {

		ModulePropertyEntry<T> compare(String key, T value1, T value2, Class<T> valType);
	}
}
