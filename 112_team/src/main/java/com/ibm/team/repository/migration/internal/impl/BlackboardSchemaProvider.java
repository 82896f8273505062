package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.ecore.EcorePackage;

/**
 * The schema BLACKBOARD, where an import keeps what it cannot import yet or at all (the
 * "blackboard" of the migration):
 * <ul>
 * <li>UNKNOWN_ITEMS: states of items of unknown types (ITEM_UUID, KEY_UUID = state id, NS_URI,
 * TYPE_NAME, VAL_ENCODING, ITEM_VALUE = the dynamic item's document)</li>
 * <li>UNKNOWN_PROPERTIES: properties of imported states their type does not have (ITEM_UUID,
 * KEY_UUID, VAL_ENCODING, UNKNOWN_PROPERTIES_VALUE)</li>
 * <li>ARBITRARY_PROPERTIES: properties migration handlers keep under a key (KEY_COL, VAL_ENCODING,
 * ARBITRARY_PROPERTIES_VALUE)</li>
 * <li>DEFERRED_ITEMS: states whose import is deferred (ITEM_UUID, KEY_UUID, ITEM_TYPE_DBID,
 * IS_CURRENT, VAL_ENCODING, ITEM_VALUE, UNKNOWN_PROPERTIES_VALUE)</li>
 * <li>DEFERRED_ITEMS_CONTENT_STORAGE: the contents of the deferred states (the columns of the
 * repository's content storage)</li>
 * <li>REPLACEMENT_ITEMS: the item replacing an item of an unknown type (ITEM_UUID, NS_URI,
 * TYPE_NAME, REPLACEMENT_ITEM_UUID, REPLACEMENT_TYPE_DBID)</li>
 * <li>DELETED_ITEMS: items deleted in the exported repository (ITEM_UUID, NS_URI, TYPE_NAME)</li>
 * </ul>
 * The physical names come from the persistent mapping service (package
 * {@link BlackboardPackage#eNS_URI}), so they stay the same once the schema exists. The schema is
 * dropped by name after the import (IDatabaseMaintenanceService.dropContributedSchema).
 */
public class BlackboardSchemaProvider extends AbstractSchemaProvider {

    public static final String SCHEMA_NAME = "BLACKBOARD"; //$NON-NLS-1$

    private static final int NAME_SIZE = 255;
    private static final int ENCODING_NAME_SIZE = 64;

    private static volatile Schema schema;

    private final IComponentMetadataProviderManagerService cmpms;

    public BlackboardSchemaProvider(IComponentMetadataProviderManagerService cmpms) {
        this.cmpms = cmpms;
    }

    @Override
    public Collection<? extends ISchema> getSchemas() {
        try {
            return Collections.singletonList((ISchema) getSchema(cmpms));
        } catch (InternalRepositoryException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The blackboard schema (built once).
     */
    public static Schema getSchema(IComponentMetadataProviderManagerService cmpms) throws InternalRepositoryException {
        Schema result = schema;
        if (result == null) {
            synchronized (BlackboardSchemaProvider.class) {
                result = schema;
                if (result == null) {
                    try {
                        result = buildSchema(cmpms.getGenerationContext(SCHEMA_NAME, BlackboardPackage.eNS_URI));
                    } catch (TeamRepositoryException e) {
                        throw new InternalRepositoryException(e.getMessage(), e);
                    }
                    schema = result;
                }
            }
        }
        return result;
    }

    private static Schema buildSchema(GenerationContext context) throws TeamRepositoryException {
        Schema result = context.createSchema();
        TableCreationHelper helper = new TableCreationHelper(context);
        EcorePackage ecore = EcorePackage.eINSTANCE;

        Table unknownItems = helper.createTable(result, "UNKNOWN_ITEMS"); //$NON-NLS-1$
        Column itemId = helper.createColumn(unknownItems, DataTypeMapper.UUID, "ITEM_UUID", false); //$NON-NLS-1$
        Column key = helper.createColumn(unknownItems, DataTypeMapper.UUID, "KEY_UUID", false); //$NON-NLS-1$
        helper.createStringColumn(unknownItems, "NS_URI", NAME_SIZE, true); //$NON-NLS-1$
        helper.createStringColumn(unknownItems, "TYPE_NAME", NAME_SIZE, true); //$NON-NLS-1$
        helper.createColumn(unknownItems, ecore.getEInt(), "VAL_ENCODING", false); //$NON-NLS-1$
        helper.createColumn(unknownItems, ecore.getEByteArray(), "ITEM_VALUE", true); //$NON-NLS-1$
        helper.addPrimaryKey(unknownItems, new Column[] { key });
        helper.addIndex(unknownItems, new Column[] { itemId }, "UNKNOWN_ITEMS_ITEM", false); //$NON-NLS-1$

        Table unknownProperties = helper.createTable(result, "UNKNOWN_PROPERTIES"); //$NON-NLS-1$
        helper.createColumn(unknownProperties, DataTypeMapper.UUID, "ITEM_UUID", false); //$NON-NLS-1$
        key = helper.createColumn(unknownProperties, DataTypeMapper.UUID, "KEY_UUID", false); //$NON-NLS-1$
        helper.createColumn(unknownProperties, ecore.getEInt(), "VAL_ENCODING", false); //$NON-NLS-1$
        helper.createColumn(unknownProperties, ecore.getEByteArray(), "UNKNOWN_PROPERTIES_VALUE", true); //$NON-NLS-1$
        helper.addPrimaryKey(unknownProperties, new Column[] { key });

        Table arbitraryProperties = helper.createTable(result, "ARBITRARY_PROPERTIES"); //$NON-NLS-1$
        key = helper.createStringColumn(arbitraryProperties, "KEY_COL", NAME_SIZE, false); //$NON-NLS-1$
        helper.createColumn(arbitraryProperties, ecore.getEInt(), "VAL_ENCODING", false); //$NON-NLS-1$
        helper.createColumn(arbitraryProperties, ecore.getEByteArray(), "ARBITRARY_PROPERTIES_VALUE", true); //$NON-NLS-1$
        helper.addPrimaryKey(arbitraryProperties, new Column[] { key });

        Table deferredItems = helper.createTable(result, "DEFERRED_ITEMS"); //$NON-NLS-1$
        itemId = helper.createColumn(deferredItems, DataTypeMapper.UUID, "ITEM_UUID", false); //$NON-NLS-1$
        key = helper.createColumn(deferredItems, DataTypeMapper.UUID, "KEY_UUID", false); //$NON-NLS-1$
        Column typeId = helper.createColumn(deferredItems, ecore.getEInt(), "ITEM_TYPE_DBID", false); //$NON-NLS-1$
        helper.createColumn(deferredItems, ecore.getEInt(), "IS_CURRENT", false); //$NON-NLS-1$
        helper.createColumn(deferredItems, ecore.getEInt(), "VAL_ENCODING", false); //$NON-NLS-1$
        helper.createColumn(deferredItems, ecore.getEByteArray(), "ITEM_VALUE", true); //$NON-NLS-1$
        helper.createColumn(deferredItems, ecore.getEByteArray(), "UNKNOWN_PROPERTIES_VALUE", true); //$NON-NLS-1$
        helper.addPrimaryKey(deferredItems, new Column[] { key });
        helper.addIndex(deferredItems, new Column[] { itemId }, "DEFERRED_ITEMS_ITEM", false); //$NON-NLS-1$
        helper.addIndex(deferredItems, new Column[] { typeId }, "DEFERRED_ITEMS_TYPE", false); //$NON-NLS-1$

        Table contents = helper.createTable(result, "DEFERRED_ITEMS_CONTENT_STORAGE"); //$NON-NLS-1$
        key = helper.createColumn(contents, DataTypeMapper.UUID, "uuid", false); //$NON-NLS-1$
        helper.createColumn(contents, DataTypeMapper.UUID, "owner_item_uuid", false); //$NON-NLS-1$
        helper.createColumn(contents, ecore.getELong(), "file_size", false); //$NON-NLS-1$
        helper.createStringColumn(contents, "mime_type", NAME_SIZE, true); //$NON-NLS-1$
        helper.createColumn(contents, DataTypeMapper.TIMESTAMP, "modified", true); //$NON-NLS-1$
        helper.createColumn(contents, DataTypeMapper.UUID, "delta_parent", true); //$NON-NLS-1$
        helper.createColumn(contents, ecore.getEInt(), "compression_method", true); //$NON-NLS-1$
        helper.createColumn(contents, ecore.getEByteArray(), "content_bytes", true); //$NON-NLS-1$
        helper.createColumn(contents, ecore.getEInt(), "line_delimiter", true); //$NON-NLS-1$
        helper.createColumn(contents, ecore.getELong(), "content_hash_code", true); //$NON-NLS-1$
        helper.createStringColumn(contents, "character_encoding", ENCODING_NAME_SIZE, true); //$NON-NLS-1$
        helper.addPrimaryKey(contents, new Column[] { key });

        Table replacementItems = helper.createTable(result, "REPLACEMENT_ITEMS"); //$NON-NLS-1$
        itemId = helper.createColumn(replacementItems, DataTypeMapper.UUID, "ITEM_UUID", false); //$NON-NLS-1$
        helper.createStringColumn(replacementItems, "NS_URI", NAME_SIZE, true); //$NON-NLS-1$
        helper.createStringColumn(replacementItems, "TYPE_NAME", NAME_SIZE, true); //$NON-NLS-1$
        helper.createColumn(replacementItems, DataTypeMapper.UUID, "REPLACEMENT_ITEM_UUID", false); //$NON-NLS-1$
        helper.createColumn(replacementItems, ecore.getEInt(), "REPLACEMENT_TYPE_DBID", false); //$NON-NLS-1$
        helper.addPrimaryKey(replacementItems, new Column[] { itemId });

        Table deletedItems = helper.createTable(result, "DELETED_ITEMS"); //$NON-NLS-1$
        itemId = helper.createColumn(deletedItems, DataTypeMapper.UUID, "ITEM_UUID", false); //$NON-NLS-1$
        helper.createStringColumn(deletedItems, "NS_URI", NAME_SIZE, true); //$NON-NLS-1$
        helper.createStringColumn(deletedItems, "TYPE_NAME", NAME_SIZE, true); //$NON-NLS-1$
        helper.addIndex(deletedItems, new Column[] { itemId }, "DELETED_ITEMS_ITEM", false); //$NON-NLS-1$

        return result;
    }
}
