/*
 * Declares the query-model view of a diagnostic test result item. It exposes three string fields
 * that queries can use (testId, status and nodeId) and one many-valued model for each kind of
 * extension entry. The descriptions, service file output, execution time and duration have no
 * field here. Two nested variants combine this view with the single-item and many-item AST
 * interfaces, and the single variant holds a shared ROOT instance.
 */
package com.ibm.team.repository.service.diagnostic.diagnostictests.query;

import com.ibm.team.repository.common.model.query.BaseBigDecimalExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseBooleanExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseIntExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseLargeStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseLongExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.model.query.BaseStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseTimestampExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.diagnostic.diagnostictests.query.impl.DiagnosticTestResultItemQueryModelImpl;

public interface BaseDiagnosticTestResultItemQueryModel extends BaseSimpleItemQueryModel {
    /**
     * Only the attributes annotated as queryable in the package appear here as fields.
     */
    public IStringField testId();

    public IStringField status();

    public IStringField nodeId();

    /**
     * There is one accessor per extension value type, and each returns a many-valued model for
     * entries of that type.
     */
    public BaseBigDecimalExtensionEntryQueryModel.ManyBigDecimalExtensionEntryQueryModel bigDecimalExtensions();

    public BaseBooleanExtensionEntryQueryModel.ManyBooleanExtensionEntryQueryModel booleanExtensions();

    public BaseIntExtensionEntryQueryModel.ManyIntExtensionEntryQueryModel intExtensions();

    public BaseLargeStringExtensionEntryQueryModel.ManyLargeStringExtensionEntryQueryModel largeStringExtensions();

    public BaseLongExtensionEntryQueryModel.ManyLongExtensionEntryQueryModel longExtensions();

    public BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel mediumStringExtensions();

    public BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel stringExtensions();

    public BaseTimestampExtensionEntryQueryModel.ManyTimestampExtensionEntryQueryModel timestampExtensions();

    /**
     * Adds nothing beyond joining this view with IManyItemQueryModel, for places where a query
     * reaches a collection of result items.
     */
    public interface ManyDiagnosticTestResultItemQueryModel extends
            BaseDiagnosticTestResultItemQueryModel, IManyItemQueryModel {}

    public interface DiagnosticTestResultItemQueryModel extends
            BaseDiagnosticTestResultItemQueryModel, ISingleItemQueryModel {
        /**
         * A single shared constant, created when the interface is initialized, from the
         * implementation class with both constructor arguments null.
         */
        public static final DiagnosticTestResultItemQueryModel ROOT = new DiagnosticTestResultItemQueryModelImpl(
            null, null);
    }
}
