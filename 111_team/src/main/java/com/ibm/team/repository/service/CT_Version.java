package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Version;

import junit.framework.Assert;

import org.junit.Test;

public class CT_Version {

	@Test
	public void test() {
		Version v = Version.getVersion("2.2.2");
		// A version is at least itself, so equal components pass.
		Assert.assertTrue(v.isAtLeast("2.2.2"));
		Assert.assertFalse(v.isAtLeast("2.2.3"));
		Assert.assertFalse(v.isAtLeast("2.3.2"));
		Assert.assertFalse(v.isAtLeast("3.2.2"));
		Assert.assertTrue(v.isAtLeast("2.2.1"));
		Assert.assertTrue(v.isAtLeast("2.1.2"));
		Assert.assertTrue(v.isAtLeast("1.2.2"));
		Assert.assertFalse(v.isAtLeast("2.2.2.2"));
		Assert.assertTrue(v.isAtLeast("2.2.1.2"));
		
		// The shorter argument is padded with zeros: "2.2" acts as 2.2.0, which 2.2.2 exceeds.
		Assert.assertTrue(v.isAtLeast("2.2"));
		Assert.assertTrue(v.isAtLeast("2.1"));
		// Leading zeros are dropped, so "02.02.02" compares as 2.2.2.
		Assert.assertTrue(v.isAtLeast("02.02.02"));
		
		// Two-digit components show that the comparison is numeric per component rather than by
		// character.
		v = Version.getVersion("22.22.22");
		
		Assert.assertTrue(v.isAtLeast("22.22.22"));
		Assert.assertFalse(v.isAtLeast("22.22.23"));
		Assert.assertFalse(v.isAtLeast("22.23.22"));
		Assert.assertFalse(v.isAtLeast("23.22.22"));
		Assert.assertTrue(v.isAtLeast("22.22.21"));
		Assert.assertTrue(v.isAtLeast("22.21.22"));
		Assert.assertTrue(v.isAtLeast("21.22.22"));
		Assert.assertFalse(v.isAtLeast("22.22.22.22"));
		
		// Padding with zeros makes these pairs compare as equal in both directions.
		Assert.assertEquals(0, Version.getVersion("1").compareTo(Version.getVersion("1")));
		Assert.assertEquals(0, Version.getVersion("1").compareTo(Version.getVersion("1.0")));
		Assert.assertEquals(0, Version.getVersion("1.0").compareTo(Version.getVersion("1")));
		Assert.assertEquals(0, Version.getVersion("1.0").compareTo(Version.getVersion("1.0.0.0")));
		Assert.assertEquals(0, Version.getVersion("1.0.0.0").compareTo(Version.getVersion("1.0")));
		Assert.assertTrue(Version.getVersion("1").isAtLeast(Version.getVersion("1")));
		Assert.assertTrue(Version.getVersion("1").isAtLeast(Version.getVersion("1.0")));
		Assert.assertFalse(Version.getVersion("1").isGreaterThan(Version.getVersion("1")));
		Assert.assertFalse(Version.getVersion("1").isGreaterThan(Version.getVersion("1.0")));
		Assert.assertFalse(Version.getVersion("1.0").isGreaterThan(Version.getVersion("1")));
		// The results are exactly -1 and 1, not just negative or positive values.
		Assert.assertEquals(-1, Version.getVersion("1").compareTo(Version.getVersion("2")));
		Assert.assertEquals(1, Version.getVersion("2").compareTo(Version.getVersion("1")));
		Assert.assertEquals(-1, Version.getVersion("1").compareTo(Version.getVersion("1.1.0")));
		Assert.assertEquals(1, Version.getVersion("1.1.0").compareTo(Version.getVersion("1")));
		// The comparison stops at the first differing component: 0 < 1 in the second position
		// decides, whatever follows.
		Assert.assertEquals(-1, Version.getVersion("1.0.1").compareTo(Version.getVersion("1.1.0")));
		Assert.assertEquals(1, Version.getVersion("1.1.0").compareTo(Version.getVersion("1.0.1")));
		Assert.assertFalse(Version.getVersion("1.0.1").isGreaterThan(Version.getVersion("1.1.0")));
		Assert.assertFalse(Version.getVersion("1.0.1").isAtLeast(Version.getVersion("1.1.0")));
		Assert.assertTrue(Version.getVersion("1.1.0").isGreaterThan(Version.getVersion("1.0.1")));
		Assert.assertTrue(Version.getVersion("1.1.0").isAtLeast(Version.getVersion("1.0.1")));
		// Numeric comparison gives 20 > 3, where a string comparison of "20" and "3" would put
		// 0.20 first.
		Assert.assertTrue(Version.getVersion("0.20").isGreaterThan(Version.getVersion("0.3")));
		// An empty leading component reads as 0, so ".20" equals "0.20".
		Assert.assertEquals(0, Version.getVersion(".20").compareTo(Version.getVersion("0.20")));
	}
	
	@Test
	public void testCaching() {
		// The cached factory result and a freshly constructed Version of the same string must be
		// equal, and so must two factory calls.
		Version v1 = Version.getVersion("2.2.2");
		Version v2 = new Version("2.2.2");
		Assert.assertEquals(v1, v2);
		v2 = Version.getVersion("2.2.2");
		Assert.assertEquals(v1, v2);
	}

}
