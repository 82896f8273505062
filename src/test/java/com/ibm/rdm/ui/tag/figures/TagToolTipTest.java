package com.ibm.rdm.ui.tag.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.tag.Tag;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The first line of a tag's tooltip tells its scope, name and how many artifacts carry it.
 */
class TagToolTipTest {

	@Test
	void titleTellsScopeNameAndCount() throws Exception {
		Tag shared = new Tag(new URL("http://rm/tags/1"), Tag.Term.TAG, "P", "urgent", "look first", Tag.Scope.PUBLIC, null);
		// The count is given as a string. Even "0" gives the plural "artifacts".
		shared.setCount("3");
		Tag mine = new Tag(new URL("http://rm/tags/2"), Tag.Term.TAG, "P", "later", "", Tag.Scope.PRIVATE, null);
		mine.setCount("0");

		TagToolTip tip = new TagToolTip(shared);
		// The text comes from the tag passed in, not the one the tooltip was built for, so one
		// tooltip serves both tags.
		assertEquals("Shared tag urgent (3 artifacts)", tip.getNameLabelText(shared));
		assertEquals("Personal tag later (0 artifacts)", tip.getNameLabelText(mine));
	}
}
