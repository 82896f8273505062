package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.internal.tests.refpatterns.RefItem;
import com.ibm.team.repository.internal.tests.refpatterns.RefpatternsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class ObjectSizerTest extends TestCase {
	/**
	 * Expected byte counts that ObjectSizer must report: 40 for an empty HashMap and 12 extra per
	 * entry beyond the key and value sizes.
	 */
	public static final long EMPTY_MAP_SIZE = 40;
	public static final long PER_ELEMENT_SIZE = 12;
	
	public void testObjectSizerForEmptyMap() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		long size = ObjectSizer.getSize(map);
		assertEquals(EMPTY_MAP_SIZE, size);
	}
	
	public void testObjectSizerForPopulatedMap() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		Object value = 5;
		Object value2 = true;
		
		long keySize = ObjectSizer.getSize("key");
		long valueSize = ObjectSizer.getSize(value);
		long expectedSize = EMPTY_MAP_SIZE;
		map.put("key", value);
		// The expected size is built up entry by entry: the empty map, then for each put the key
		// size, value size and 12. With "key"→5 and "key2"→true this is 40 + 2×12 plus the four
		// measured sizes.
		expectedSize += keySize + valueSize + PER_ELEMENT_SIZE;
		long key2Size = ObjectSizer.getSize("key2");
		long value2Size = ObjectSizer.getSize(value2);
		map.put("key2", value2);
		expectedSize += key2Size + value2Size + PER_ELEMENT_SIZE;
		
		long size = ObjectSizer.getSize(map);
		assertEquals(expectedSize, size);
		
	}

	/**
	 * Verify that the size of an object with a large number of nested object references does not cause a stack overflow.
	 */
	public void testObjectSizeForDeeplyNestedObjectReferences() {

		RefItem refItem = RefpatternsFactory.eINSTANCE.createRefItem();

		// A chain 10000 references deep; the test passes as long as sizing finishes without
		// StackOverflowError, since the result is never checked.
		for (int i = 0; i < 10000; i++) {
			RefItem nestedItem = refItem;
			refItem = RefpatternsFactory.eINSTANCE.createRefItem();
			refItem.setSingleItem(nestedItem);
		}

		ObjectSizer.getSize(refItem);

	}


	/**
	 * Verify that a large number of embedded maps does not cause a stack overflow.
	 */
	public void testObjectSizeForDeeplyNestedMapValues() {
		HashMap<Object, Object> map = new HashMap<Object, Object>();

		// Each new map holds the previous one under "tst", giving 10000 levels of nesting.
		for (int i = 0; i < 10000; i++) {
			HashMap<Object, Object> nestedMap = map;
			map = new HashMap<Object, Object>();
			map.put("tst", nestedMap);
		}

		ObjectSizer.getSize(map);
	}

	/**
	 * Verify that a large number of embedded lists does not cause a stack overflow.
	 */
	public void testObjectSizeForDeeplyNestedObjectLists() {
		List<List<?>> list = new ArrayList<List<?>>();

		for (int i = 0; i < 10000; i++) {
			List<List<?>> nestedList = list;
			list = new ArrayList<List<?>>();
			list.add(nestedList);
		}

		ObjectSizer.getSize(list);

	}

	/**
	 * Verify that a large number of embedded arrays does not cause a stack overflow.
	 */
	public void testObjectSizeForDeeplyNestedObjectArrays() {
		Object[] array = new Object[1];

		// Each single-slot array holds the previous one, so the sizer must walk 10000 nested
		// arrays.
		for (int i = 0; i < 10000; i++) {
			Object[] nestedArray = array;
			array = new Object[1];
			array[0] = nestedArray;
		}

		ObjectSizer.getSize(array);
	}
	
	/**
	 * Verify that the elements of primitive arrays are accounted for in memory sizing.
	 */
	public void testIntergerArraySize() {
		long size1 = ObjectSizer.getSize(new int[6]);
		long size2 = ObjectSizer.getSize(new int[7]);
		// Only the ordering is asserted, not exact sizes, so any per-element cost above zero
		// passes.
		assertTrue("A 7 element integer array should be larger than a 6 element array", size1 < size2);
	}


}
