/*
 * Tests that a ChangeSet stores and returns every service exchange added to it, whether the adds
 * come from one thread or several, and that ObjectIOBuffer can read serialized exchanges back.
 * doTest builds count ServiceExchange objects whose payload is cbBuf bytes, each set to the low
 * byte of the exchange id. It adds them in equal slices, runs the first slice on the calling
 * thread and the rest on a thread pool, then reads them back twice through
 * getExchangesReadIterator. The read-back checks that each id appears, that ids come in order when
 * only one thread was used, and that payloads are intact.
 */
package com.ibm.rdm.unit.tests;

import com.google.common.collect.Lists;
import com.ibm.rdm.client.api.tests.ReportingTestCase;
import com.ibm.rdm.fronting.server.core.IRequestType;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.jpi.internal.ObjectIOBuffer;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChangeSetTests extends ReportingTestCase {
	
	/**
	 * Listener that does nothing on commit or rollback and accepts every exchange through select;
	 * each ChangeSet test registers one before adding exchanges.
	 */
	class Listener implements IChangeSetListener{

		public void preCommit(StorageParams params) {
		}

		public void postCommit(StorageParams commitParams,
				IServiceResponse commitResponse) {

			
		}

		public void rollback(StorageParams rollbackParams,
				IServiceResponse rollbackResponse) {

			
		}

		public void rollback(StorageParams params) {
			
		}

		public boolean select(IServiceExchange exchange) {
			return true;
		}
		
	}
	
	/**
	 * Stub request whose methods all return null; its only role is to be the request object held
	 * by each ServiceExchange.
	 */
	class ServiceRequest implements IServiceRequest{

		public IServiceResponse execute() {
			return null;
		}

		public IServiceExchange executeWithExchange() {
			return null;
		}

		public ServiceParams getParameters() {
			return null;
		}

		public IRequestType getRequestType() {
			return null;
		}
		
	}
	
	ServiceRequest dummyServiceRequest = new ServiceRequest();
	
	/**
	 * Adds the ids start to start+perThread-1 to the shared ChangeSet, so start 25 with perThread
	 * 25 adds ids 25 to 49.
	 */
	private class AddExchanges implements Callable<Object> {
		
		private final ChangeSet cs;
		private final int start;
		private final int perThread;
		private final int cbBuf;

		public AddExchanges(ChangeSet cs,int start, int perThread, int cbBuf){
			this.cs = cs;
			this.start = start;
			this.perThread = perThread;
			this.cbBuf = cbBuf;
		}

		public Object call() throws Exception {
			for (int i=start,end=start+perThread; i<end; ++i) {
				cs.addResponse(new ServiceExchange(dummyServiceRequest, i, cbBuf));
			}
			return null;
		}
	}
	
	public void doTest(String name, int count, int cbBuf, boolean logVerbose, int threads) throws Exception {
		
		ChangeSet cs = new ChangeSet(name, null, null);
		try {
			Listener l = new Listener();
			cs.addListener(l);
			
			// A name equal to the test name logs with no prefix; any other name gets a trailing
			// space, so logs read "WARMUP Adding ...".
			if (name.equals(getName())) name = ""; else name += ' ';
			
			if (logVerbose || threads > 1) logToConsole("%sAdding %d x %d bytes using %d threads\n", name, count, cbBuf, threads);
			long ms0 = System.currentTimeMillis();
			// count must split evenly across threads, so 500 exchanges on 20 threads gives 25 per
			// thread.
			assertTrue(threads >= 1 && count%threads == 0);
			int perThread = count/threads;
			List<FutureTask<Object>> tasks = null;
			if (threads > 1) {
				// Builds tasks only for slices 1 to threads-1, because slice 0 runs on the calling
				// thread below; with 500 and 20 this gives starts 25, 50, ..., 475.
				for (int thread=1,start=perThread,end=2*perThread; thread<threads; ++thread) {
					FutureTask<Object> task = new FutureTask<Object>(new AddExchanges(cs, start, perThread, cbBuf));
					if (tasks==null) tasks = new ArrayList<FutureTask<Object>>(threads-1);
					tasks.add(task);
					start=end; end+=perThread;
				}
				// The pool has threads-1 workers because the calling thread handles one slice
				// itself.
				ThreadPoolExecutor ex = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads-1);
				for (FutureTask<Object> task : tasks) {
					ex.execute(task);
				}
			}
			new AddExchanges(cs, 0, perThread, cbBuf).call();
			if (tasks!=null) {
				for (FutureTask<Object> task : tasks) {
					// Waits up to two minutes for each task; a failed add comes back as an
					// ExecutionException and a slow one as a TimeoutException, and either fails
					// the test.
					task.get(2,TimeUnit.MINUTES);
				}
			}
			long ms1 = System.currentTimeMillis();
			if (logVerbose) logToConsole("%sAdded %d x %d bytes okay\n", name, count, cbBuf);
			// Indexed by id, so ids must lie in 0 to count-1; a value left false after the loop
			// means that exchange was lost.
			boolean[] found = new boolean[count];
			for (int i=0;i<count;++i) found[i] = false;
			int idx = 0;
			boolean warnedSeq = false;
			for(Iterator<IServiceExchange> i = cs.getExchangesReadIterator(); i.hasNext();) {
				ServiceExchange sr = (ServiceExchange) i.next();
				found[sr.id] = true;
				// Only single-threaded insertion guarantees read order equal to id order; with
				// several threads, ids out of order are logged once and not treated as a failure.
				if (threads == 1) {
					assertEquals(idx, sr.id);
				} else {
					if (idx!=sr.id && !warnedSeq) {
						logToConsole("Info: \"out of sequence\" exchanges returned. Expected due to multi-thread insertion (%d threads)", threads);
						warnedSeq = true;
					}
				}
				assertEquals(cbBuf, sr.data.length);
				if (cbBuf>0) {
					// Checks the first and last payload byte against the id truncated to a byte,
					// so id 300 must read back as 44.
					assertEquals((byte)sr.id, sr.data[0]);
					assertEquals((byte)sr.id, sr.data[cbBuf-1]);
				}
				++idx;
			}
			long ms2 = System.currentTimeMillis();
			logToConsole("%swrite=%1.3fs, read=%1.3fs Reading back %dx[%d]\n", name, (ms1-ms0)/1000.0f, (ms2-ms1)/1000.0f, count, cbBuf);
			assertEquals(count, idx);
			for (int i=0;i<count;++i) assertTrue(found[i]);
			
			// A second full pass checks that a fresh read iterator still returns all count
			// exchanges after the first pass.
			int reReadCount = 0;
			for(Iterator<IServiceExchange> i = cs.getExchangesReadIterator(); i.hasNext();) {
				i.next();
				reReadCount++;
			}
			assertEquals(count, reReadCount);

		}
		finally {
			// Disposing in finally releases the change set even when an assertion above fails.
			cs.dispose(getName());
		}
	}
	
	public void test1() throws Exception {
		doTest(getName(), 1, 1, false, 1);
	}
	public void test10x1k() throws Exception {
		doTest(getName(), 10, 1024, false, 1);
	}
	public void test10Fat() throws Exception {
		doTest(getName(), 10, 500000, true, 1);
	}
	
	public void testConcurrentAdds() throws Exception {
		doTest(getName(), 500, 32*1024, false, 20);
	}
	
	/**
	 * Logs write and read timings for repeated large change sets, e.g.:<br/>
	 * <code>write=0.916s, read=0.019s Reading back 10x[1048575]</code>
	 * 
	 * @throws Exception
	 */
	public void testPerformance() throws Exception {
		// A small warmup run comes first, then sizes one byte below and one byte above 1,048,576
		// bytes are each timed five times.
		doTest("WARMUP", 10, 1000, false, 1);
		for (int i=0; i<5; ++i)
			doTest("TEST1", 10, 1048575, false, 1);
		for (int i=0; i<5; ++i)
			doTest("TEST2", 10, 1048577, false, 1);
	}
	
	public void testBigFat() throws Exception {
		doTest(getName(), 20000, 100000,true,10);
	}
	
	/**
	 * Adds the same 20 exchange instances five times each and expects the read iterator to return
	 * just 20.
	 */
	public void testAddResponseDuplicateFilter() throws Exception {
		ChangeSet cs = new ChangeSet(getName(), null, null);
		Listener l = new Listener();
		cs.addListener(l);
		List<IServiceExchange> exchanges = Lists.newArrayList();
		
		//create 20 exchanges
		for(int id = 0; id < 20; id++) {
			exchanges.add(new ServiceExchange(dummyServiceRequest, id, 10000));
		}
		
		//write them 100 times
		for(int i = 0; i < 100; i++) {
			cs.addResponse(exchanges.get((i % 20)));
		}
		
		//and there should only be 20 via getExchangesReadIterator
		int count = 0;
		for(Iterator<IServiceExchange> i = cs.getExchangesReadIterator(); i.hasNext();) {
			i.next();
			count++;
		}
		
		assertEquals(20, count);
		
		cs.dispose(getName());
	}
	
	
	/**
	 * The request is transient, so serialization writes only id and data; a deserialized copy has
	 * a null request.
	 */
	private static class ServiceExchange implements IServiceExchange, Serializable {
	
		private static final long serialVersionUID = 1L;
		
		private final transient IServiceRequest request;
		
		public int id;
		public byte[] data;
		
		/**
		 * Serializes this exchange with Java object serialization; close flushes the stream before
		 * the bytes are taken.
		 */
		public byte[] testSerialise() throws IOException {
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(byteArrayOut);
			objectOut.writeObject(this);
			objectOut.flush();
			objectOut.close();
			return byteArrayOut.toByteArray();
		}
		
		public ServiceExchange(IServiceRequest request, int id, int cb) {
			this.request = request;
			this.id = id;
			this.data = new byte[cb];
			// Fills every byte with the id cast to byte, which keeps only its low 8 bits.
			for (int i=0; i<cb; ++i) data[i] = (byte) id;
		}

		public IServiceRequest getRequest() {
			return request;
		}

		public IServiceResponse getResponse() {
			return null;
		}

		public RuntimeException getError() {
			return null;
		}
	}
	
	/**
	 * Writes count serialized exchanges to an ObjectIOBuffer and keeps the supplier returned for
	 * each, then rebuilds the objects from those suppliers in order or shuffled and checks id and
	 * payload ends. cbBuf must be at least 1 because data[cbBuf-1] is read.
	 */
	public void doTestObjectIOBuffer(int count, int cbBuf, boolean sequential) throws IOException {
		ObjectIOBuffer buf = new ObjectIOBuffer(getName(), 64 * 1024);
		try {
			ObjectIOBuffer.IObjectSupplier[] saved = new ObjectIOBuffer.IObjectSupplier[count];
			ArrayList<Integer> index = new ArrayList<Integer>(count);
			for (int i=0; i<count; ++i) {
				saved[i] = buf.writeBytes(new ServiceExchange(null, i, cbBuf).testSerialise());
				index.add(i);
			}
			// Shuffling the index list makes reads jump around the buffer instead of going in
			// write order.
			if (!sequential) Collections.shuffle(index);
			long msStart = System.currentTimeMillis();
			for (int j=0; j<count; ++j) {
				int idx = index.get(j);
				ServiceExchange se = (ServiceExchange) saved[idx].getObject();
				assertEquals(idx, se.id);
				assertEquals((byte) idx, se.data[0]);
				assertEquals((byte) idx, se.data[cbBuf-1]);
			}
			logToConsole("%s readback %dx[%d] took %1.3fs", sequential ? "Sequential" : "Randomised", count, cbBuf, (System.currentTimeMillis() - msStart)/1000f);
		} finally {
			// Closing in finally frees the buffer even when an assertion fails.
			buf.closeBuffer(getName());
		}
	}
	
	public void testObjectIOBufferSequential() throws IOException {
		doTestObjectIOBuffer(5000, 150000, true);
	}

	public void testObjectIOBufferRandomRead() throws IOException {
		doTestObjectIOBuffer(5000, 150000, false);
	}
}
