package com.ibm.rdm.integration.common.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The ReqPro handler pairs the project's attribute groups with the requirement types of the ReqPro
 * project through DocTypeMapping: a type belongs to the group it was made from (its external id is
 * the group's resource id) before a type whose prefix is the group's id, and a group that is
 * matched is exported as its type's prefix (the requirement type the handler writes).
 */
class DocTypeMappingTest {

	@Test
	void aGroupMapsToTheTypeMadeFromItBeforeTheTypeOfItsIdAndElseByPrefix() {
		DocTypeMapping.AttributeGroup feature = new DocTypeMapping.AttributeGroup("FEAT", "Feature", null, "ns:feature", "https://host/rdm/resources/_f1");
		DocTypeMapping.AttributeGroup risk = new DocTypeMapping.AttributeGroup("RISK", "Risk", null, "ns:risk", "https://host/rdm/resources/_r1");
		// This type has the feature group's id as its prefix but no external id, so it loses to
		// madeFromGroup.
		DocTypeMapping.ReqType samePrefix = new DocTypeMapping.ReqType("{1}", "FEAT", "Feature", null, null);
		// The external id _f1 is the end of the feature group's resource URL, so this type is
		// taken over the prefix match.
		DocTypeMapping.ReqType madeFromGroup = new DocTypeMapping.ReqType("{2}", "FT", "Feature type", null, "_f1");
		// The prefix "risk" differs from the group id RISK only in case, and the two are still
		// paired.
		DocTypeMapping.ReqType riskType = new DocTypeMapping.ReqType("{3}", "risk", "Risk", null, null);

		DocTypeMapping mapping = new DocTypeMapping(Arrays.asList(samePrefix, madeFromGroup, riskType), Arrays.asList(feature, risk));

		assertSame(madeFromGroup, mapping.getReqType(feature));
		// A matched group takes the type's prefix: FEAT becomes FT.
		assertEquals("FT", feature.getReqProPrefix());
		assertSame(risk, mapping.getAttributeGroup(riskType));
		assertEquals("risk", risk.getReqProPrefix());
	}
}
