/*
 * Gives tests a ready-made Feed built from RSS format, a fresh UUID, fixed text and the current
 * time, with the other constructor arguments left null. It also reopens getAttributes for callers
 * in this package.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.feed.internal.Feed;
import com.ibm.team.repository.service.feed.internal.FeedText;
import com.ibm.team.repository.service.feed.internal.IFeedAttribute;

import java.sql.Timestamp;
import java.util.List;

public class TestFeed extends Feed {

	/**
	 * One static text instance is reused for every test feed.
	 */
	private static final TestFeedText TEST_FEED_TEXT = new TestFeed.TestFeedText("foo");

	public TestFeed() {
		super(Feed.Format.RSS, UUID.generate(), TEST_FEED_TEXT, new Timestamp(System.currentTimeMillis()), null, null, null);
	}

	@Override
	protected List<IFeedAttribute> getAttributes() {
		return super.getAttributes();
	}

	public static class TestFeedText extends FeedText {

		protected TestFeedText(String text) {
			super(text);
		}

	}

}
