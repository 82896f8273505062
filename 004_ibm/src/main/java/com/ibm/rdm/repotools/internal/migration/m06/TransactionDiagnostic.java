/*
 * Logs at info level a block for one transaction: a header with the item count, formatted duration
 * and transaction id, then one line per input using its string form, then a closing line.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.DurationToString;

import java.util.List;

public class TransactionDiagnostic
{
	private static final IDNLog log = DNLogFactory.getLog(TransactionDiagnostic.class);

	public static <I> void record(final long tid, final List<I> transactionInputChunk, final long txnDuration) {
		// When info logging is disabled, nothing is formatted.
		if (log.isInfoEnabled()) {
			log.info(String.format("Begin Transaction Diagnostic %d, %s, txn:%d", transactionInputChunk.size(), new DurationToString(txnDuration).toString(), tid));
			for (final I input : transactionInputChunk) {
				log.info(String.format("\tinput: %s", input));
			}
			log.info(String.format("End Transaction Diagnostic for txn:%d", tid));
		}
	}

}
