/*
 * Reads an Atom feed of mapping events with a namespace-aware SAX parser and turns each entry into
 * a MappingEvent. Each parse call builds a fresh handler, runs it over the stream and keeps the
 * handler's list, which getMappingEvents then returns. The handler keeps a State that startElement
 * sets and characters reads, so element text goes to the event id, the rename status, the mapping
 * source or the mapping target. Each MappingTarget end tag pairs the stored source and target into
 * a URLChangeEvent on the current entry, and each entry end tag appends that event to the list.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.atom.AtomConstants;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.URLChangeEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MappingEventFeedParser {

	/**
	 * The SAX callbacks share the fields below. mappingEvent is non-null only between an entry's
	 * start and end tags, so the handling of id, RenameMappings, status and target elements
	 * assumes those elements sit inside an entry.
	 */
	private static class MappingEventAtomHandler extends DefaultHandler {

		private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
		private static final String JFS_NS = "http://galbenia.net/xmlns/foundation/1.0/";

		private static final String MAPPINGS_RENAME = "RenameMappings";
		private static final String MAPPING_RENAME_STATUS = "RenameStatus";
		private static final String MAPPING_RENAME = "Mapping";
		private static final String MAPPING_DERIVED_RENAME = "DerivedMapping";
		private static final String MAPPING_SOURCE = "MappingSource";
		private static final String MAPPING_TARGET = "MappingTarget";
		
		private List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
		private MappingEvent mappingEvent = null;
		private String mappingSource = null;
		private String mappingTarget = null;
		/**
		 * Set by the Mapping or DerivedMapping element that encloses the next source/target pair,
		 * and cleared once that pair is stored.
		 */
		private boolean isDerived = false;
		
		private String lastModified = null;
		/**
		 * Holds the text of the current element. It is cleared at each element start, so chunks
		 * from earlier elements never mix in.
		 */
		private StringBuilder text = new StringBuilder();

		private State state = State.STATE_NOT_EXPECTING_CHARACTERS;

		public List<MappingEvent> getParsedMappingEvents() {
			return mappingEvents;
		}

		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			text.setLength(0);
			// Only uri and localName are compared, which relies on the namespace-aware factory set
			// up in parse.
			if (ATOM_NS.equals(uri) && AtomConstants.ATOM_ENTRY.getLocalPart().equals(localName)) {
				// A new entry starts a fresh event; the previous event was already added to the
				// list at its end tag.
				mappingEvent = (MappingEvent)MappingEvent.ITEM_TYPE.createItem();
			}
			else if (ATOM_NS.equals(uri) && AtomConstants.ATOM_ID.getLocalPart().equals(localName)) {
				state = State.STATE_EXPECT_MAP_EVENT_ID;
			}
			else if (ATOM_NS.equals(uri) && AtomConstants.ATOM_UPDATED.getLocalPart().equals(localName)) {
				state = State.STATE_EXPECT_LAST_MODIFIED;
			}
			else if (JFS_NS.equals(uri) && (MAPPINGS_RENAME.equals(localName))) {
				// a new set of rename mappings replaces any URL changes collected so far
				mappingEvent.getURLChanges().clear(); 
			}
			else if (JFS_NS.equals(uri) && (MAPPING_RENAME_STATUS.equals(localName))) {
				state = State.STATE_EXPECT_MAPPING_RENAME_STATUS;				
			}
			else if (JFS_NS.equals(uri) && (MAPPING_SOURCE.equals(localName))) {
				state = State.STATE_EXPECT_MAPPING_SOURCE;
			}
			else if (JFS_NS.equals(uri) && (MAPPING_TARGET.equals(localName))) {
				state = State.STATE_EXPECT_MAPPING_TARGET;
			}
			else if (JFS_NS.equals(uri) && (MAPPING_RENAME.equals(localName))) {
				// Mapping and DerivedMapping carry no text of their own; they only mark whether
				// the following pair is derived.
				state = State.STATE_NOT_EXPECTING_CHARACTERS;
				isDerived = false;
			}
			else if (JFS_NS.equals(uri) && (MAPPING_DERIVED_RENAME.equals(localName))) {
				state = State.STATE_NOT_EXPECTING_CHARACTERS;
				isDerived = true;
			}
			else {
				// Any other element stops text routing, so stray text is not stored in a field.
				state = State.STATE_NOT_EXPECTING_CHARACTERS;
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			// Each call appends this chunk to the element's text and assigns the field from all text so far.
			text.append(ch, start, length);
			switch (state) {
				case STATE_EXPECT_MAP_EVENT_ID:
					try {
						String uuidString = text.toString();
						// A partial chunk of an id may fail to parse and be ignored; the call that
						// sees the complete text sets the id.
						mappingEvent.setEventId(UUID.valueOf(uuidString));
					}
					catch (IllegalArgumentException e) {
						// ignore ids that are not valid UUIDs
					}
					break;
				case STATE_EXPECT_LAST_MODIFIED:
					lastModified = text.toString();
					break;
				case STATE_EXPECT_MAPPING_SOURCE:
					mappingSource = text.toString();
					break;
				case STATE_EXPECT_MAPPING_TARGET:
					mappingTarget = text.toString();
					break;
				case STATE_EXPECT_MAPPING_RENAME_STATUS:
					String renameStatus = text.toString();
					AppRenameStatus appRenameStatus;
					// The status is re-evaluated for each chunk. Text split as "IN_" and
					// "PROGRESS" first yields NOT_STARTED, then IN_PROGRESS on the second call, so
					// the final value is the right one.
					if ("COMPLETED".equals(renameStatus))
						appRenameStatus = AppRenameStatus.COMPLETED_LITERAL;
					else if ("ERROR".equals(renameStatus))
						appRenameStatus = AppRenameStatus.ERROR_LITERAL;
					else if ("IN_PROGRESS".equals(renameStatus))
						appRenameStatus = AppRenameStatus.IN_PROGRESS_LITERAL;
					else if ("NOT_STARTED".equals(renameStatus))
						appRenameStatus = AppRenameStatus.NOT_STARTED_LITERAL;
					else if ("VALIDATION".equals(renameStatus))
						appRenameStatus = AppRenameStatus.VALIDATION_LITERAL;
					else if ("READ_ONLY".equals(renameStatus))
						appRenameStatus = AppRenameStatus.READ_ONLY_LITERAL;
					else
						// unknown status values fall back to not started
						appRenameStatus = AppRenameStatus.NOT_STARTED_LITERAL;
					mappingEvent.setAppRenameStatus(appRenameStatus);
					break;
				default:
					// Text outside tracked elements goes to DefaultHandler, which does nothing
					// with it.
					super.characters(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String name) throws SAXException {
			if (ATOM_NS.equals(uri) && AtomConstants.ATOM_ENTRY.getLocalPart().equals(localName)) {
				mappingEvents.add(mappingEvent);
				mappingEvent=null;
			}
			else if (JFS_NS.equals(uri) && (MAPPING_TARGET.equals(localName))) {
				// The pair is built on the target's end tag, so the source must come before the
				// target. For example, source a and target b inside DerivedMapping yield old URL
				// a, new URL b and derived true.
				URLChangeEvent urlMapping = RepositoryFactory.eINSTANCE.createURLChangeEvent();  
				urlMapping.setOldURL(mappingSource);
				urlMapping.setNewURL(mappingTarget);
				urlMapping.setDerived(isDerived);
				
				mappingEvent.getURLChanges().add(urlMapping);
				
				// Reset so that a later pair lacking its own source or target gets null rather
				// than the previous value.
				mappingSource = null;
				mappingTarget = null;
				isDerived = false;
			}
			else {
				// The end of any other element stops further text from being routed to a field.
				state = State.STATE_NOT_EXPECTING_CHARACTERS;
			}
		}

		private enum State {
			STATE_NOT_EXPECTING_CHARACTERS,
			STATE_EXPECT_MAP_EVENT_ID,
			STATE_EXPECT_LAST_MODIFIED,
			STATE_EXPECT_URL_CHANGE,
			STATE_EXPECT_MAPPING_SOURCE,
			STATE_EXPECT_MAPPING_TARGET,
			STATE_EXPECT_MAPPING_RENAME_STATUS
		}
	}

	/**
	 * Replaced on each parse call and empty until the first one.
	 */
	private List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>();
	private static boolean IS_DEBUG = false;

	public void parse(InputStream stream) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser parser;
		try {
			// Turning off external general and parameter entities keeps the parser from loading
			// content that the feed refers to outside the stream.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		}
		catch (ParserConfigurationException e) {
			// Configuration failures are wrapped so that callers handle only SAXException and
			// IOException.
			throw new SAXException(e);
		}
		MappingEventAtomHandler handler = new MappingEventAtomHandler();
		InputSource source = new InputSource(stream);
		parser.parse(source, handler);
		// This keeps a reference to the handler's own list rather than copying it.
		mappingEvents = handler.getParsedMappingEvents();
		if (IS_DEBUG)
			dumpMappingEvents();
	}

	public List<MappingEvent> getMappingEvents() {
		return mappingEvents;
	}

	/**
	 * Prints the event count, then one block per event with its id, modified time, URL change
	 * count, status and each source/target pair.
	 */
	private void dumpMappingEvents() {
		StringBuffer sb = new StringBuffer();
		System.out.println("Parsed Mapping Event Size "+mappingEvents.size());
		
		for (MappingEvent mappingEvent: mappingEvents) {
			sb.append("\nEventID: ").append(mappingEvent.getEventId().getUuidValue());
			sb.append("\nLastModified: ").append(mappingEvent.getModified());
			sb.append("\nURLChangeCount: ").append(mappingEvent.getURLChanges().size());
			sb.append("\nRenameStatus: ").append(mappingEvent.getAppRenameStatus());

			for (int i=0; i < mappingEvent.getURLChanges().size(); i++) {
				URLChangeEvent urlMapping = (URLChangeEvent)mappingEvent.getURLChanges().get(i);
				sb.append("\nRename: ");
				sb.append("\n\tMapping source: ").append(urlMapping.getOldURL());
				sb.append("\n\tMapping target: ").append(urlMapping.getNewURL());
			}
		}
		System.out.println(sb.toString());	
	}
	
}
