/*
 * Checks that MigrationUtil.parseEntryString turns archive entry names back into item handles,
 * recovering the namespace URI, type name, item id and optional state id. Each case builds its
 * entry name the same way: getItemTypePath supplies the type prefix, followed by the separator,
 * one or two UUID values and a suffix. Each public test runs a shared helper twice, once with "/"
 * and once with the single backslash of the old archive layout, so both separators must parse the
 * same way.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;

import junit.framework.TestCase;

public class MigrationUtilsTest extends TestCase {
    
    /**
     * Java escape for one backslash character; passing it as the separator lets the same helpers
     * cover the old archive layout.
     */
    private static final String OLD_ARCHIVE_SEPARATOR = "\\"; //$NON-NLS-1$

    public void testParseSimpleEntry() {
    	doTestParseSimpleEntry("/");
    }

    public void testParseSimpleEntryWithOldArchiveSeparator() {
    	doTestParseSimpleEntry(OLD_ARCHIVE_SEPARATOR);
    }
    
    /**
     * Entry with a single UUID segment and ".xml": the parser must take that segment as the item
     * id and leave the state id null, so prefix + "/" + id + ".xml" yields a handle with no state.
     */
    public void doTestParseSimpleEntry(String archiveSeparator) {
        ItemType type = RepositoryFactory.eINSTANCE.createItemType();
        type.setNamespaceURI("test");
        type.setName("type");
        // The prefix comes from the utility itself, so the test checks that getItemTypePath and
        // parseEntryString agree with each other rather than pinning a fixed path format.
        String typePart = MigrationUtil.INSTANCE.getItemTypePath(type, archiveSeparator);
        
        UUID uuid = UUID.generate();
        
        IDynamicItemHandle handle = MigrationUtil.INSTANCE.parseEntryString(typePart + archiveSeparator + uuid.getUuidValue() + ".xml", archiveSeparator);
        assertEquals("nsuri", "test", handle.getNamespaceURI());
        assertEquals("type", "type", handle.getTypeName());
        assertEquals("itemid", uuid, handle.getItemId());
        assertEquals("stateId", null, handle.getStateId());
    }
    
    public void testParseAuditableEntry() {
    	doTestParseAuditableEntry("/");
	}
    
    public void testParseAuditableEntryWithOldArchiveSeparator() {
    	doTestParseAuditableEntry(OLD_ARCHIVE_SEPARATOR);
	}

    /**
     * Two UUID segments follow the type prefix: the first must come back as the item id and the
     * second, just before ".xml", as the state id.
     */
    public void doTestParseAuditableEntry(String archiveSeparator) {
        ItemType type = RepositoryFactory.eINSTANCE.createItemType();
        type.setNamespaceURI("test");
        type.setName("type");
        String typePart = MigrationUtil.INSTANCE.getItemTypePath(type, archiveSeparator);
        
        UUID itemid = UUID.generate();
        UUID stateid = UUID.generate();
        
        IDynamicItemHandle handle = MigrationUtil.INSTANCE.parseEntryString(typePart + archiveSeparator + itemid.getUuidValue() + archiveSeparator + stateid.getUuidValue() + ".xml", archiveSeparator);
        assertEquals("nsuri", "test", handle.getNamespaceURI());
        assertEquals("type", "type", handle.getTypeName());
        assertEquals("itemid", itemid, handle.getItemId());
        assertEquals("stateId", stateid, handle.getStateId());
    }
    
    public void testParseDeletedEntry() {
    	doTestParseDeletedEntry("/");
    }
    
    public void testParseDeletedEntryWithOldArchiveSeparator() {
    	doTestParseDeletedEntry(OLD_ARCHIVE_SEPARATOR);
    }

    /**
     * A ".deleted" suffix in place of ".xml" must still yield the item id and a null state id, so
     * the parser has to strip either suffix.
     */
    public void doTestParseDeletedEntry(String archiveSeparator) {
        ItemType type = RepositoryFactory.eINSTANCE.createItemType();
        type.setNamespaceURI("test");
        type.setName("type");
        String typePart = MigrationUtil.INSTANCE.getItemTypePath(type, archiveSeparator);

        UUID uuid = UUID.generate();
        
        IDynamicItemHandle handle = MigrationUtil.INSTANCE.parseEntryString(typePart + archiveSeparator + uuid.getUuidValue() + ".deleted", archiveSeparator);
        assertEquals("nsuri", "test", handle.getNamespaceURI());
        assertEquals("type", "type", handle.getTypeName());
        assertEquals("itemid", uuid, handle.getItemId());
        assertEquals("stateId", null, handle.getStateId());
    }

    public void testParseWeirdNSEntry() {
    	doTestParseWeirdNSEntry("/");
    }
    
    public void testParseWeirdNSEntryWithOldArchiveSeparator() {
    	doTestParseWeirdNSEntry(OLD_ARCHIVE_SEPARATOR);
    }
    
    public void doTestParseWeirdNSEntry(String archiveSeparator) {
        ItemType type = RepositoryFactory.eINSTANCE.createItemType();
        type.setNamespaceURI("http://test.com");
        type.setName("type");
        String typePart = MigrationUtil.INSTANCE.getItemTypePath(type, archiveSeparator);
        
        UUID uuid = UUID.generate();
        
        String entryName = typePart + archiveSeparator + uuid.getUuidValue() + ".xml";
        IDynamicItemHandle handle = MigrationUtil.INSTANCE.parseEntryString(entryName, archiveSeparator);
        assertEquals("nsuri", "http://test.com", handle.getNamespaceURI());
        assertEquals("type", "type", handle.getTypeName());
        assertEquals("itemid", uuid, handle.getItemId());
        assertEquals("stateId", null, handle.getStateId());
    }


}
