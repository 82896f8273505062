package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;

public class ChangeEventURLRewriterTests extends AbstractJPIMappingServiceTest {
	
	public ChangeEventURLRewriterTests(String name) {
		super(name);
	}

	
	/**
	 * The expected text comes from the "after" file. Both data files must be kept in step with the
	 * two mappings added below.
	 */
	public void testRewriteChangeEventDescription() throws Exception {
		// URL mappings to apply to the change event description
		List<URIPair> fURLMappings = new ArrayList<URIPair>();
		fURLMappings.add(new URIPair("https://localhost:9443/jazz", "https://newhost:9443/jts"));
		fURLMappings.add(new URIPair("http://help.example/infocenter", "http://newhelphost/infocenter"));

		String before = createStringFromFile("testData/workitem-event-description-before.txt");
		String after = createStringFromFile("testData/workitem-event-description-after.txt");

		// create a change event with the above string as a description to run through the repair
		// code
		IChangeEvent event = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		event.setDescription(before);
		event.setContextId(IContext.PUBLIC);
		// The event is saved first so that the rewrite has a stored description to change. The
		// saved item returned by the service replaces the local one.
		event = getService(IChangeEventService.class).save(event);
			
		// create a mapping event for the above mappings
		UUID fMappingEventId = UUID.generate();
		MappingEvent mappingEvent = createMappingEvent(fURLMappings, fMappingEventId);
		
		// Call the rewrite of the JPI URLs - this will use our rewriters
		serverRename(mappingEvent.getEventId().getUuidValue(), fURLMappings, mappingEvent.getModified().getTime());
		
		// Validate - we need to fetch from cache and from the DB - as descriptions can come from the cache in which case
		// our rewrite doesn't matter
		event = (IChangeEvent) getRepoItemService().fetchItem(event, IRepositoryItemService.COMPLETE);
		// Check statement to make sure we have the correct value
		assertEquals(after, event.getDescription());

		// The rewrite was done, but the workitem may be in the cache already, yet the test is only valid if
		// we test against what is stored in the database
		event = (IChangeEvent) fetchItemBypassCache(event);
		// The stored entry should now be modified
		assertEquals(after, event.getDescription());
	}
	
	/**
	 * Reads a bundle resource fully and decodes it as UTF-8. A missing file or an IO failure is
	 * thrown as a TeamRepositoryException.
	 */
	private final String createStringFromFile(String filePath) throws TeamRepositoryException {
		final String bundleSymbolicName = "com.ibm.team.repository.service.tests";
		
		URL fileURL = FileLocator.find(bundleSymbolicName, new Path(filePath));

		if (fileURL == null) {
			throw new TeamRepositoryException("Test file not found: '" + filePath + "' in bundle: " + bundleSymbolicName);
		}
		
		// Build out the stream
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			InputStream stream = fileURL.openStream();
			try {
				// 0x7D00 is 32000 bytes. The size only sets the chunk length; the loop copies
				// until read returns -1.
				final byte[] buffer = new byte[0x7D00];
				int len = stream.read(buffer);
				while (len != -1) {
					outputStream.write(buffer, 0, len);
					len = stream.read(buffer);
				}
			} finally {
				// Closed in finally so that a failed read does not leave the resource stream open.
				stream.close();
			}
			// Decoding happens only after all bytes are gathered, so a multibyte character split
			// across two reads stays intact.
			return outputStream.toString("UTF-8");
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Returns the state of an item as stored in the database, NOT in the cache
	 */
	private Item fetchItemBypassCache(final IItemHandle handle)
			throws TeamRepositoryException {
		// Reads through the transaction mediator's bypass call, so the result reflects the stored
		// row rather than a cached copy.
		return (Item) getInternalTransactionService().runInTransaction(
				true, new IRepositoryRunnable() {
					public Object run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						return txMediator.fetchStateBypassCache(handle);
					}
				});
	}
}
