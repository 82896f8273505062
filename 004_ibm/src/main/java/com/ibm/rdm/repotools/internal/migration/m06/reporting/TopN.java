package com.ibm.rdm.repotools.internal.migration.m06.reporting;

import com.ibm.juno.core.annotation.ThreadSafe;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keep the top N - longest values - which can be logged or passed to a different entity.
 */
@ThreadSafe
public class TopN<S> {
	private final PriorityBlockingQueue<Pair<S, Long>> queue;
	private final int ceiling;
	private final long reportLimit;

	private final Function<Long, String> longPrinter;

	/**
	 * Holds the largest entry ever added, and pruning never removes it. It can therefore outlive
	 * the queue's contents.
	 */
	volatile Pair<S, Long> largest;

	// Ascending order, so polling the queue removes the smallest value first.
	private final Comparator<Pair<S, Long>> comparator = new Comparator<Pair<S, Long>>() {
		@Override
		public int compare(Pair<S, Long> o1, Pair<S, Long> o2) {
			return Long.compare(o1.getRight(), o2.getRight());
		}
	};

	public TopN(int ceiling, long reportLimit) {
		this(ceiling, reportLimit, Object::toString);
	}

	TopN(int ceiling, long reportLimit, Function<Long, String> longPrinter) {
		this.ceiling = ceiling;
		this.reportLimit = reportLimit;
		queue = new PriorityBlockingQueue<>(ceiling, comparator);
		this.longPrinter = longPrinter;
	}

	/**
	 * Trims nothing until the size goes past the ceiling. It then drops the smallest entries down
	 * to reportLimit, so the queue swings between reportLimit and ceiling + 1 entries.
	 */
	void prune() {
		int size = queue.size();
		if (size > ceiling) {

			while (queue.size() > reportLimit) {
				queue.poll();
			}

		}
	}

	public String getReport(String prefix) {
		// Remove excess
		prune();
		// Prints the largest first and at most reportLimit lines, using longPrinter for each
		// value.
		return queue.stream().sorted(comparator.reversed()).limit(reportLimit)
				.map(pair -> String.format("%s%s - %s", prefix,
						longPrinter.apply(pair.getRight()), pair.getLeft()))
				.collect(Collectors.joining(System.lineSeparator()));
	}

	/**
	 * @return True if the added value is now the longest.
	 */
	public boolean add(Pair<S, Long> entry) {
		// The check-then-set on largest is not atomic. Concurrent adds can race, with both
		// returning true or the larger entry being lost. A tie with the current largest returns
		// false.
		queue.add(entry);
		prune();
		if (largest == null) {
			largest = entry;
			return true;
		} else {
			if (comparator.compare(entry, largest) > 0) {
				largest = entry;
				return true;
			}
		}
		return false;
	}

}
