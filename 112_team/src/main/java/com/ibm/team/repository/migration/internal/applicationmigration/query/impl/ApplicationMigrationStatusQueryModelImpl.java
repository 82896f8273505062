/*
 * Query model for ApplicationMigrationStatus items. The constructor tags the inherited
 * _implementation with the item type. initProperties builds the four plain field paths and
 * registers their names, but only registers the names of the eight extension references. Each
 * extension model is built on first use by its accessor, under a lock on this, and getReference
 * maps a reference name to that accessor. The four plain field accessors return whatever
 * initProperties stored, so they are null before it has run.
 */
package com.ibm.team.repository.migration.internal.applicationmigration.query.impl;

import com.ibm.team.repository.common.internal.querypath.DateTimeField;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.BigDecimalExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.BooleanExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.IntExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.LargeStringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.LongExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.MediumStringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.StringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.TimestampExtensionEntryQueryModelImpl;
import com.ibm.team.repository.migration.internal.applicationmigration.query.BaseApplicationMigrationStatusQueryModel;

public class ApplicationMigrationStatusQueryModelImpl 
extends com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl
implements 
BaseApplicationMigrationStatusQueryModel.ManyApplicationMigrationStatusQueryModel,
BaseApplicationMigrationStatusQueryModel.ApplicationMigrationStatusQueryModel
{
    public ApplicationMigrationStatusQueryModelImpl(IQueryPath anExtent, String aField)
    {
        super(anExtent, aField);
        // Sets the item type name and namespace on the _implementation built by the superclass
        // constructor; every field and extension model below is created against this same
        // _implementation.
        _implementation.setItemType("ApplicationMigrationStatus", "com.ibm.team.applicationmigration");
    }
    
    /**
     * Plain field paths are assigned only in initProperties and never lazily, unlike the extension
     * models below.
     */
    private StringField applicationId;
    
    private StringField applicationName;
    
    private EnumField migrationState;
    
    private DateTimeField startTime;
    
    /**
     * Extension models stay null until their accessor first runs; after that, the accessor and
     * getReference both hand out this one cached instance.
     */
    private BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions;
    
    private BooleanExtensionEntryQueryModelImpl booleanExtensions;
    
    private IntExtensionEntryQueryModelImpl intExtensions;
    
    private LargeStringExtensionEntryQueryModelImpl largeStringExtensions;
    
    private LongExtensionEntryQueryModelImpl longExtensions;
    
    private MediumStringExtensionEntryQueryModelImpl mediumStringExtensions;
    
    private StringExtensionEntryQueryModelImpl stringExtensions;
    
    private TimestampExtensionEntryQueryModelImpl timestampExtensions;
    
    public StringField applicationId()
    {
        return applicationId;
    }
    
    public StringField applicationName()
    {
        return applicationName;
    }
    
    public EnumField migrationState()
    {
        return migrationState;
    }
    
    public DateTimeField startTime()
    {
        return startTime;
    }
    
    public BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions()
    {
        // Checking and assigning inside the lock on this means two threads racing on first access
        // still build only one model; the second caller gets the instance the first stored.
        synchronized (this)
        {
            if (bigDecimalExtensions == null)
            {
                // The reference name passed here must match the string registered in
                // initProperties and tested in getReference, or lookups by name and the built
                // model will disagree.
                bigDecimalExtensions = new BigDecimalExtensionEntryQueryModelImpl(_implementation, "bigDecimalExtensions");
                // The model is flagged as not single-valued before it is stored and returned, so
                // no caller can obtain it without the flag.
                getImplementation(bigDecimalExtensions).setSingleValueRef(false);
            }
            return bigDecimalExtensions;
        }
    }
    
    public BooleanExtensionEntryQueryModelImpl booleanExtensions()
    {
        synchronized (this)
        {
            if (booleanExtensions == null)
            {
                // Same locked, build-once pattern as bigDecimalExtensions, with its own reference
                // name.
                booleanExtensions = new BooleanExtensionEntryQueryModelImpl(_implementation, "booleanExtensions");
                getImplementation(booleanExtensions).setSingleValueRef(false);
            }
            return booleanExtensions;
        }
    }
    
    public IntExtensionEntryQueryModelImpl intExtensions()
    {
        synchronized (this)
        {
            if (intExtensions == null)
            {
                // Same locked, build-once pattern; the string must stay equal to the one in
                // initProperties and getReference.
                intExtensions = new IntExtensionEntryQueryModelImpl(_implementation, "intExtensions");
                getImplementation(intExtensions).setSingleValueRef(false);
            }
            return intExtensions;
        }
    }
    
    public LargeStringExtensionEntryQueryModelImpl largeStringExtensions()
    {
        synchronized (this)
        {
            if (largeStringExtensions == null)
            {
                // Same locked, build-once pattern for the large string extension reference.
                largeStringExtensions = new LargeStringExtensionEntryQueryModelImpl(_implementation, "largeStringExtensions");
                getImplementation(largeStringExtensions).setSingleValueRef(false);
            }
            return largeStringExtensions;
        }
    }
    
    public LongExtensionEntryQueryModelImpl longExtensions()
    {
        synchronized (this)
        {
            if (longExtensions == null)
            {
                // Same locked, build-once pattern for the long extension reference.
                longExtensions = new LongExtensionEntryQueryModelImpl(_implementation, "longExtensions");
                getImplementation(longExtensions).setSingleValueRef(false);
            }
            return longExtensions;
        }
    }
    
    public MediumStringExtensionEntryQueryModelImpl mediumStringExtensions()
    {
        synchronized (this)
        {
            if (mediumStringExtensions == null)
            {
                // Same locked, build-once pattern for the medium string extension reference.
                mediumStringExtensions = new MediumStringExtensionEntryQueryModelImpl(_implementation, "mediumStringExtensions");
                getImplementation(mediumStringExtensions).setSingleValueRef(false);
            }
            return mediumStringExtensions;
        }
    }
    
    public StringExtensionEntryQueryModelImpl stringExtensions()
    {
        synchronized (this)
        {
            if (stringExtensions == null)
            {
                // Same locked, build-once pattern for the string extension reference.
                stringExtensions = new StringExtensionEntryQueryModelImpl(_implementation, "stringExtensions");
                getImplementation(stringExtensions).setSingleValueRef(false);
            }
            return stringExtensions;
        }
    }
    
    public TimestampExtensionEntryQueryModelImpl timestampExtensions()
    {
        synchronized (this)
        {
            if (timestampExtensions == null)
            {
                // Same locked, build-once pattern for the timestamp extension reference.
                timestampExtensions = new TimestampExtensionEntryQueryModelImpl(_implementation, "timestampExtensions");
                getImplementation(timestampExtensions).setSingleValueRef(false);
            }
            return timestampExtensions;
        }
    }
    
    /**
     * Fills the caller's lists and map. The superclass runs first, so inherited names come before
     * these in allFieldNames and allReferenceNames. Each plain field is then created, appended by
     * name and mapped by name to its instance. For example, after this method
     * allFields.get("migrationState") returns the EnumField stored in migrationState.
     */
    protected void initProperties(java.util.List allFieldNames, java.util.List allReferenceNames, java.util.Map allFields)
    {
        super.initProperties(allFieldNames, allReferenceNames, allFields);
        {
            applicationId = new StringField(this._implementation, "applicationId");
            allFieldNames.add("applicationId");
            allFields.put("applicationId", applicationId);
        }
        {
            applicationName = new StringField(this._implementation, "applicationName");
            allFieldNames.add("applicationName");
            allFields.put("applicationName", applicationName);
        }
        {
            migrationState = new EnumField(this._implementation, "migrationState");
            allFieldNames.add("migrationState");
            allFields.put("migrationState", migrationState);
        }
        {
            startTime = new DateTimeField(this._implementation, "startTime");
            allFieldNames.add("startTime");
            allFields.put("startTime", startTime);
        }
        {
            // Only the reference names are recorded here. No models are built, so a reference that
            // is never asked for through its accessor or getReference is never allocated.
            allReferenceNames.add("bigDecimalExtensions");
        }
        {
            allReferenceNames.add("booleanExtensions");
        }
        {
            allReferenceNames.add("intExtensions");
        }
        {
            allReferenceNames.add("largeStringExtensions");
        }
        {
            allReferenceNames.add("longExtensions");
        }
        {
            allReferenceNames.add("mediumStringExtensions");
        }
        {
            allReferenceNames.add("stringExtensions");
        }
        {
            allReferenceNames.add("timestampExtensions");
        }
    }


    /**
     * Matches the name by exact, case-sensitive string equality against the eight extension names.
     * A null name fails every test, because the literal is the receiver of equals, and so reaches
     * the superclass. Example: "intExtensions" returns the cached or newly built
     * IntExtensionEntryQueryModelImpl.
     */
    protected com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel getReference(String name)
    {
        if ("bigDecimalExtensions".equals(name))
        {
            return bigDecimalExtensions();
        }
        else if ("booleanExtensions".equals(name))
        {
            return booleanExtensions();
        }
        else if ("intExtensions".equals(name))
        {
            return intExtensions();
        }
        else if ("largeStringExtensions".equals(name))
        {
            return largeStringExtensions();
        }
        else if ("longExtensions".equals(name))
        {
            return longExtensions();
        }
        else if ("mediumStringExtensions".equals(name))
        {
            return mediumStringExtensions();
        }
        else if ("stringExtensions".equals(name))
        {
            return stringExtensions();
        }
        else if ("timestampExtensions".equals(name))
        {
            return timestampExtensions();
        }
        else
        {
            // Any name not listed above, including the superclass's own reference names, is
            // resolved by the superclass.
            return super.getReference(name);
        }
    }

}
