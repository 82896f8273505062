/*
 * Builds the query model for DiagnosticTestResultItem items, exposing three string fields and
 * eight kinds of extension-entry references that query paths can navigate. The constructor tags
 * the inherited _implementation with the item type, and initProperties then creates the string
 * fields and records their names, along with the reference names, in the lists and map it is
 * handed. Reference models are not built there. Each is created on first request by its accessor
 * under a lock on this instance, and getReference routes a registered name to that accessor. Every
 * child is built on _implementation with a name string, so a registered name, its accessor's
 * string and its getReference branch must all spell the same.
 */
package com.ibm.team.repository.service.diagnostic.diagnostictests.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.BigDecimalExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.BooleanExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.IntExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.LargeStringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.LongExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.MediumStringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.StringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.TimestampExtensionEntryQueryModelImpl;
import com.ibm.team.repository.service.diagnostic.diagnostictests.query.BaseDiagnosticTestResultItemQueryModel;

import java.util.List;
import java.util.Map;

/**
 * Implementing both the single and the many interface lets one instance serve as either form of
 * the model.
 */
public class DiagnosticTestResultItemQueryModelImpl extends SimpleItemQueryModelImpl implements BaseDiagnosticTestResultItemQueryModel.ManyDiagnosticTestResultItemQueryModel, BaseDiagnosticTestResultItemQueryModel.DiagnosticTestResultItemQueryModel
{
    /**
     * Assigned only in initProperties, so it is null until that method has run.
     */
    private StringField testId;
    private StringField status;
    private StringField nodeId;
    /**
     * Each extension reference model starts null, is built once by its accessor, and is then
     * reused for the life of this instance.
     */
    private BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions;
    private BooleanExtensionEntryQueryModelImpl booleanExtensions;
    private IntExtensionEntryQueryModelImpl intExtensions;
    private LargeStringExtensionEntryQueryModelImpl largeStringExtensions;
    private LongExtensionEntryQueryModelImpl longExtensions;
    private MediumStringExtensionEntryQueryModelImpl mediumStringExtensions;
    private StringExtensionEntryQueryModelImpl stringExtensions;
    private TimestampExtensionEntryQueryModelImpl timestampExtensions;
    
    public DiagnosticTestResultItemQueryModelImpl(IQueryPath extent, String field)
    {
        // The item type is set after super returns, because Java allows no use of the inherited
        // _implementation before the superclass constructor has run.
        super(extent, field);
        _implementation.setItemType("DiagnosticTestResultItem", "com.ibm.team.diagnostictests");
    }

    // Field Accessors
    public StringField testId()
    {
        // Returns whatever initProperties stored, or null if it has not run yet; status() and
        // nodeId() behave the same way.
        return testId;
    }

    public StringField status()
    {
        return status;
    }

    public StringField nodeId()
    {
        return nodeId;
    }

    public BigDecimalExtensionEntryQueryModelImpl bigDecimalExtensions()
    {
        // All eight accessors lock the same monitor. Without the lock, two threads could both see
        // null and each build a model, and callers would then hold different instances for the
        // same reference.
        synchronized(this) {
            if (this.bigDecimalExtensions == null){
                this.bigDecimalExtensions=new BigDecimalExtensionEntryQueryModelImpl(_implementation,  "bigDecimalExtensions"); //$NON-NLS-1$ 
                // Flags the new reference model as not single-valued; this runs once, inside the
                // null check, so later calls never reset it.
                getImplementation(this.bigDecimalExtensions).setSingleValueRef(false);
            }
            // Later calls skip creation and return this same instance, which getReference also
            // hands out.
            return this.bigDecimalExtensions;
        }
    }

    public BooleanExtensionEntryQueryModelImpl booleanExtensions()
    {
        synchronized(this) {
            if (this.booleanExtensions == null){
                this.booleanExtensions=new BooleanExtensionEntryQueryModelImpl(_implementation,  "booleanExtensions"); //$NON-NLS-1$ 
                getImplementation(this.booleanExtensions).setSingleValueRef(false);
            }
            return this.booleanExtensions;
        }
    }

    public IntExtensionEntryQueryModelImpl intExtensions()
    {
        synchronized(this) {
            if (this.intExtensions == null){
                this.intExtensions=new IntExtensionEntryQueryModelImpl(_implementation,  "intExtensions"); //$NON-NLS-1$ 
                getImplementation(this.intExtensions).setSingleValueRef(false);
            }
            return this.intExtensions;
        }
    }

    public LargeStringExtensionEntryQueryModelImpl largeStringExtensions()
    {
        synchronized(this) {
            if (this.largeStringExtensions == null){
                this.largeStringExtensions=new LargeStringExtensionEntryQueryModelImpl(_implementation,  "largeStringExtensions"); //$NON-NLS-1$ 
                getImplementation(this.largeStringExtensions).setSingleValueRef(false);
            }
            return this.largeStringExtensions;
        }
    }

    public LongExtensionEntryQueryModelImpl longExtensions()
    {
        synchronized(this) {
            if (this.longExtensions == null){
                this.longExtensions=new LongExtensionEntryQueryModelImpl(_implementation,  "longExtensions"); //$NON-NLS-1$ 
                getImplementation(this.longExtensions).setSingleValueRef(false);
            }
            return this.longExtensions;
        }
    }

    public MediumStringExtensionEntryQueryModelImpl mediumStringExtensions()
    {
        synchronized(this) {
            if (this.mediumStringExtensions == null){
                this.mediumStringExtensions=new MediumStringExtensionEntryQueryModelImpl(_implementation,  "mediumStringExtensions"); //$NON-NLS-1$ 
                getImplementation(this.mediumStringExtensions).setSingleValueRef(false);
            }
            return this.mediumStringExtensions;
        }
    }

    public StringExtensionEntryQueryModelImpl stringExtensions()
    {
        synchronized(this) {
            if (this.stringExtensions == null){
                this.stringExtensions=new StringExtensionEntryQueryModelImpl(_implementation,  "stringExtensions"); //$NON-NLS-1$ 
                getImplementation(this.stringExtensions).setSingleValueRef(false);
            }
            return this.stringExtensions;
        }
    }

    public TimestampExtensionEntryQueryModelImpl timestampExtensions()
    {
        synchronized(this) {
            if (this.timestampExtensions == null){
                this.timestampExtensions=new TimestampExtensionEntryQueryModelImpl(_implementation,  "timestampExtensions"); //$NON-NLS-1$ 
                getImplementation(this.timestampExtensions).setSingleValueRef(false);
            }
            return this.timestampExtensions;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields)
    {
        // The superclass registers its inherited properties first, and this method then appends
        // its own to the same lists and map.
        super.initProperties(allFieldNames, allReferenceNames, allFields);

        // For each field, the same name string creates the field, enters the name list and keys
        // the map entry, so renaming one means changing all three.
        this.testId = new StringField(_implementation, "testId"); //$NON-NLS-1$
        allFieldNames.add("testId"); //$NON-NLS-1$
        allFields.put("testId", this.testId); //$NON-NLS-1$
        this.status = new StringField(_implementation, "status"); //$NON-NLS-1$
        allFieldNames.add("status"); //$NON-NLS-1$
        allFields.put("status", this.status); //$NON-NLS-1$
        this.nodeId = new StringField(_implementation, "nodeId"); //$NON-NLS-1$
        allFieldNames.add("nodeId"); //$NON-NLS-1$
        allFields.put("nodeId", this.nodeId); //$NON-NLS-1$
        // Only names are recorded for references, with no model object in the map; the models
        // themselves come later, on demand, through getReference.
        allReferenceNames.add("bigDecimalExtensions"); //$NON-NLS-1$
        allReferenceNames.add("booleanExtensions"); //$NON-NLS-1$
        allReferenceNames.add("intExtensions"); //$NON-NLS-1$
        allReferenceNames.add("largeStringExtensions"); //$NON-NLS-1$
        allReferenceNames.add("longExtensions"); //$NON-NLS-1$
        allReferenceNames.add("mediumStringExtensions"); //$NON-NLS-1$
        allReferenceNames.add("stringExtensions"); //$NON-NLS-1$
        allReferenceNames.add("timestampExtensions"); //$NON-NLS-1$
    }

    @Override
    protected AbstractQueryPathModel getReference(String name)
    {
        // Each branch compares against the constant, so a null name matches nothing here and goes
        // on to the superclass.
        if ("bigDecimalExtensions".equals(name)) //$NON-NLS-1$
            return this.bigDecimalExtensions();
        if ("booleanExtensions".equals(name)) //$NON-NLS-1$
            return this.booleanExtensions();
        if ("intExtensions".equals(name)) //$NON-NLS-1$
            return this.intExtensions();
        if ("largeStringExtensions".equals(name)) //$NON-NLS-1$
            return this.largeStringExtensions();
        if ("longExtensions".equals(name)) //$NON-NLS-1$
            return this.longExtensions();
        if ("mediumStringExtensions".equals(name)) //$NON-NLS-1$
            return this.mediumStringExtensions();
        if ("stringExtensions".equals(name)) //$NON-NLS-1$
            return this.stringExtensions();
        if ("timestampExtensions".equals(name)) //$NON-NLS-1$
            return this.timestampExtensions();
        // Names that no branch here matches, including any inherited references, fall through to
        // the superclass lookup.
        return super.getReference(name);
    }
}
