/*
 * Wraps one attribute of a WorkItemWorkingCopy as an observable view model that UI code listens
 * to. The constructor resolves the attribute's type, value provider, value-set flag and null
 * value, takes a snapshot of the current value, and registers with the working copy (attribute
 * change, dependency change, pre-save) and with two dojo topics. setValue writes only to the
 * working copy; _currentValue moves when the working copy reports a change back through
 * _handleAttributeChanged, or when _syncCurrentValues reloads it. Value sets arrive as promises,
 * and when one settles the listeners are told and validity is worked out again, which for
 * contributors can mean an asynchronous server membership check. destroy releases the five
 * registrations.
 */
package com.ibm.team.workitem.web.mvvm.model;

import com.ibm.jdojo.Deferred;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.lang.Console;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.jdojo.lang.reflection.Functions;
import com.ibm.jdojo.lang.reflection.Types;
import com.ibm.jdojo.promise.Promise;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.jdojox.util.ArrayList;
import com.ibm.jdojox.util.IList;
import com.ibm.team.rtc.foundation.api.common.CallBacks;
import com.ibm.team.rtc.foundation.api.common.IStatus;
import com.ibm.team.rtc.foundation.api.common.Severity;
import com.ibm.team.rtc.foundation.api.common.Status;
import com.ibm.team.rtc.foundation.api.common.model.IContributor;
import com.ibm.team.rtc.foundation.web.EventSource;
import com.ibm.team.rtc.foundation.web.IDestroyable;
import com.ibm.team.rtc.foundation.web.ui.views.ViewUtils;
import com.ibm.team.workitem.api.common.providers.IValueProvider;
import com.ibm.team.workitem.web.WorkItemConfigurations;
import com.ibm.team.workitem.web.cache.internal.ItemProxy;
import com.ibm.team.workitem.web.client.internal.Attribute;
import com.ibm.team.workitem.web.client.internal.ExceptionHelper;
import com.ibm.team.workitem.web.client.internal.IAttributeListener;
import com.ibm.team.workitem.web.client.internal.IListenerHandle;
import com.ibm.team.workitem.web.client.internal.SafeValueProvider;
import com.ibm.team.workitem.web.client.internal.ScriptProvider;
import com.ibm.team.workitem.web.client.internal.ValueSetProvider;
import com.ibm.team.workitem.web.model.types.AttributeType;
import com.ibm.team.workitem.web.model.types.AttributeTypes;
import com.ibm.team.workitem.web.mvvm.Util;

public class AttributeModel<M> extends DojoObject {

    /**
     * Parameter object read by the constructor, filled in through chained native setters that
     * return the params object.
     */
    public static class AttributeModelParams {
        public String attributeId;
        public String attributeTypeId;
        public String attributeLabel;
        public WorkItemWorkingCopy workItem;

        public native AttributeModelParams attributeId(String attributeId);

        public native AttributeModelParams attributeLabel(String attributeLabel);

        public native AttributeModelParams attributeTypeId(String attributeTypeId);

        public native AttributeModelParams workItem(WorkItemWorkingCopy workItem);
    }

    private final String _attributeId;
    private final String _attributeLabel;
    private final String _attributeTypeId;
    private final boolean _hasValueSet;
    private final WorkItemWorkingCopy _workItem;
    private final Attribute _attribute;
    private final AttributeType<M> _attributeType;
    private final ScriptProvider<IValueProvider<?>> _valueProvider;

    @SuppressWarnings("unused")
    private boolean _isAttributeReadOnly = false;

    @SuppressWarnings("unused")
    private boolean _isAttributeRequired = false;
    /**
     * Value taken at the last sync; isDirty compares it with _currentValue.
     */
    private M _originalValue;
    /**
     * Latest value the working copy has reported for this attribute.
     */
    private M _currentValue;

    /**
     * Computed once from the attribute's null value through the attribute type;
     * clearAttributeValue, isNullValue and the change handler's conversion fallback all use it.
     */
    private final M _nullValue;
    /**
     * Null until a value-set promise resolves and again after each _syncCurrentValues; while it is
     * null, isApplicableValue cannot fail.
     */
    private IList<M> _currentValueSet;
    private IStatus _currentStatus;
    /**
     * Replaced on each retrieval, so callers should re-read getValueSetPromise after
     * valueSetChangedPromise fires.
     */
    private Promise<IList<M>> _valueSetPromise;
    /**
     * Fired with null each time a new value-set promise is installed, before that promise settles.
     */
    public EventSource<Void> valueSetChangedPromise = new EventSource<Void>();

    // event handling
    private final AttributeModelListeners<AttributeModel.ValueChangedEvent<M>> _valueChangedListeners = new AttributeModelListeners<AttributeModel.ValueChangedEvent<M>>();
    private final AttributeModelListeners<AttributeModel.ValueSetChangedEvent<M>> _valueSetChangedListeners = new AttributeModelListeners<AttributeModel.ValueSetChangedEvent<M>>();
    private final AttributeModelListeners<IStatus> _validityChangedListeners = new AttributeModelListeners<IStatus>();
    private final AttributeModelListeners<Boolean> _readOnlyChangedListeners = new AttributeModelListeners<Boolean>();
    private final AttributeModelListeners<Boolean> _requiredPropertChangedListeners = new AttributeModelListeners<Boolean>();
    private final AttributeModelListeners<M> _modelSyncListeners = new AttributeModelListeners<M>();
    private IListenerHandle _workItemAttributeChangedListener;
    private IListenerHandle _workItemDependencyChangedListener;
    private IDestroyable _workItemPreSaveListener;
    private dojo.SubscribeHandle _readonlyPropsChangedHandle;
    private dojo.SubscribeHandle _requiredPropsChangedHandle;

    /**
     * Expects workItem and attribute id for an attribute. */
    public AttributeModel(AttributeModelParams params) {
        this._attributeId = params.attributeId;
        this._attributeLabel = params.attributeLabel;
        this._attributeTypeId = params.attributeTypeId;
        this._attributeType = AttributeTypes.getAttributeType(params.attributeTypeId);
        this._workItem = params.workItem;
        this._attribute = this._workItem.getAttribute(this._attributeId);
        this._valueProvider = this._attribute.getValueProvider();
        this._hasValueSet = this._workItem.hasValueSet(this._attributeId);
        this._nullValue = (M) AttributeTypes.toValue(this._attributeType, this._attribute.getNullValue());

        // Must run before any status handling, because _handleStatus calls isEqual on
        // _currentStatus and this call sets it to OK.
        this._syncCurrentValues();
        // The handlers are found by their method name through Functions.getFunction, so renaming
        // the private handler methods silently breaks these registrations.
        this._workItemAttributeChangedListener = this._workItem.addAttributeChangedListener(this._attributeId,
                (IAttributeListener) (Object) Functions.getFunction(this, "_handleAttributeChanged")); //$NON-NLS-1$
        this._workItemDependencyChangedListener = this._workItem.addDependencyChangedListener(this._attributeId,
                (IAttributeListener) (Object) Functions.getFunction(this, "_handleDependencyChanged")); //$NON-NLS-1$
        // Just before the work item saves, _currentValue is pushed to the model-sync listeners.
        this._workItemPreSaveListener = this._workItem.onPreSave().addListener(new CallBacks.ICallback<Void>() {
            public void invokeCallback(Void arg) {
                AttributeModel.this.syncValues();
            }
        });
        this._readonlyPropsChangedHandle = dojo.subscribe(
                "workitem/readonly/changed", this, (dojo.ITopicListener) Functions //$NON-NLS-1$
                .getFunction(this, "_handleReadOnlyPropertyChanged")); //$NON-NLS-1$
        this._requiredPropsChangedHandle = dojo.subscribe(
                "workitem/requiredproperties/changed", this, (dojo.ITopicListener) Functions //$NON-NLS-1$
                .getFunction(this, "_handleRequiredPropertyChanged")); //$NON-NLS-1$
        // Starts with a promise already resolved to an empty list, so getValueSetPromise returns a
        // promise even before the first retrieval.
        Deferred<IList<M>> promise = new Deferred<IList<M>>();
        this._valueSetPromise = promise.resolve(new ArrayList<M>());
    }

    public Attribute _getAttribute() {
        return this._attribute;
    }

    /**
     * Reloads the value and, for attributes with a value set, fetches that set with refresh
     * enabled. If the fetch reports fulfilment, the value-set handler has already notified
     * listeners and re-run validity, so the value-changed event is skipped. Otherwise a
     * value-changed event is sent with old and new both equal to the current value, and validity
     * is checked; a value set still pending will notify again when it resolves.
     */
    public void populateValues() {
        this._syncCurrentValues();
        boolean valueSetEventEmmited = false;
        if (this._hasValueSet) {
            valueSetEventEmmited = this._retrieveValueSet(true);
        }
        if (!valueSetEventEmmited) {
            this._valueChangedListeners.notifyListeners(new AttributeModel.ValueChangedEvent<M>().newValue(
                    this._currentValue).oldValue(this._currentValue).isNullValue(this.isNullValue()).currentValueSet(
                    this._currentValueSet));
            this._handleValidityChanged();
        }
    }

    public void syncValues() {
        this._modelSyncListeners.notifyListeners(this._currentValue);
    }

    protected void _syncCurrentValues() {
        // Both fields get the same value, so isDirty is false straight after a sync.
        this._currentValue = this._originalValue = this._workItem.<M> getValue(this._attributeId);
        this._currentValueSet = null;
        this._currentStatus = Status.OK_STATUS;
    }

    public boolean isDirty() {
        // A null original counts as dirty only when the current value is non-null; for example
        // null to null is clean. Otherwise the attribute type's compareValue decides.
        return this._originalValue == null ? this._currentValue != null : !this._attributeType.compareValue(
                this._originalValue, this._currentValue);
    }

    public IStatus getCurrentStatus() {
        return this._currentStatus;
    }

    /**
     * Raw change values are converted with _nullValue as the fallback. An event whose value
     * compares equal to the current one changes nothing and is logged as a warning, except for
     * tags. Otherwise the listeners receive the old value and a copy of the new one, and validity
     * is re-run.
     */
    private void _handleAttributeChanged(IAttributeListener.AttributeChangeEvent attributeChangedEvent) {
        M newModelValue = (M) AttributeTypes.toValue2(this._attributeType, attributeChangedEvent.attributeValue,
                this._nullValue);
        if (this._attributeType.compareValue(newModelValue, this._currentValue)) {
            if (this._attributeTypeId != "tags") {
                Console.warn("[New API Debug] Attribute changed event emitted on a non-chnaged attribute.");
            }
            return;
        }
        M oldValue = this._currentValue;
        this._currentValue = newModelValue;
        this._valueChangedListeners.notifyListeners(new AttributeModel.ValueChangedEvent<M>().newValue(
                this._attributeType.copy(newModelValue)).oldValue(oldValue).isNullValue(this.isNullValue())
                .currentValueSet(this._currentValueSet));
        this._handleValidityChanged();
    }

    /**
     * Without a script value resolver, recomputation is left to the working copy's updateValue.
     * With one, the provider script is instantiated, wrapped in SafeValueProvider together with
     * the given value set, and its result is written back through setValue. Exceptions are logged
     * with the script class name and not rethrown, so a failing provider leaves the value
     * unchanged.
     */
    private void _handleValueWhenDependencyChanged(IList<M> valueSet) {
        if (this._attributeType.getScriptValueResolver() == null) {
            this._workItem.updateValue(this._attributeId);
        } else {
            try {
                SafeValueProvider<M> wrapper = new SafeValueProvider<M>((IValueProvider<M>) this._valueProvider
                        .instantiate(), this._attributeType.getScriptValueResolver(), valueSet);
                this.setValue(wrapper.getValue(this._attributeId, this._workItem.getScriptSourceWorkItem(),
                        this._valueProvider.getContext()));
            } catch (Exception e) {
                ExceptionHelper.logException(
                        JSStrings.substitute("Problems executing value provider for {0}", new String[] { //$NON-NLS-1$
                            this._valueProvider.getScriptClass() }), e);
            }
        }
    }

    /**
     * Overload that supplies no status of its own, so validation falls to the working copy's
     * validate for this attribute.
     */
    @Overload
    private void _handleValidityChanged() {
        this._handleValidityChanged((IStatus) JSConstants.VOID);
    }

    /**
     * Non-OK statuses pass through unchanged. An OK status is replaced by the non-applicable
     * status when the type needs applicability warnings and the value is not in the loaded set.
     */
    private void _handleValidityChanged(final IStatus validationStatus) {
        final IStatus validationStatusParam = validationStatus != null ? validationStatus : this._workItem
                .validate(this._attributeId);
        IStatus validationStatusGuarded = validationStatusParam;
        if (validationStatusParam.isOK()) {
            boolean isApplicableValue = this.isApplicableValue();
            validationStatusGuarded = this._requiresApplicabilityWarning() && !isApplicableValue ? ViewUtils.NONAPPLICABLE_VALUE_STATUS
                    : validationStatusParam;
            // When a contributor is outside a local set of exactly limit+1 entries (51 if the
            // limit were 50), the set is not trusted. Membership of the team or project area is
            // asked of the server, the status is reported when the answer arrives, and no
            // synchronous status update is made. On a server error the message is only logged and
            // the status stays as it was.
            if (!isApplicableValue && this._requiresServerContributorValidation()) {
                IContributor currentContributor = (IContributor) this._currentValue;
                String teamArea = this._getTeamAreaOrProjectArea();
                Util.isMemberOf(teamArea, currentContributor).then(new Promise.IDeferredHandler<Boolean>() {
                    public Boolean handle(Boolean isMemberOfProject) {
                        AttributeModel.this._handleStatus(isMemberOfProject ? validationStatusParam
                                : ViewUtils.NONAPPLICABLE_VALUE_STATUS);
                        return isMemberOfProject;
                    }
                }).otherwise(new Promise.IDeferredHandler<JSError>() {
                    public JSError handle(JSError error) {
                        ExceptionHelper.logError(error.message);
                        return error;
                    }
                });
                return;
            }
        }
        this._handleStatus(validationStatusGuarded);
    }

    /**
     * Uses the team area id found at attributes.teamArea.id on the item proxy, and falls back to
     * the project area id when that path yields null.
     */
    private String _getTeamAreaOrProjectArea() {
        String result = this._workItem.getProjectAreaItemId();
        ItemProxy.GetValueArgs valueArgs = new ItemProxy.GetValueArgs();
        valueArgs.path = new String[] {
            "attributes", "teamArea", "id" //$NON-NLS-1$//$NON-NLS-2$
        };
        String value = this._workItem._proxy.<String> getValue(valueArgs);
        if (value != null)
            result = value;
        return result;
    }

    private boolean _requiresServerContributorValidation() {
        // True only for contributor attributes whose loaded set has exactly one entry more than
        // the configured combo limit and whose current value is an IContributor.
        if (this._attributeTypeId == "contributor"
                && this._currentValueSet != null
                && this._currentValueSet.size() == WorkItemConfigurations.getComboContributorLimit() + 1
                && Types.isInstance(this._currentValue, IContributor.class)) {
            return true;
        }
        return false;
    }

    private void _handleStatus(final IStatus validationStatus) {
        // Listeners hear only about real changes, judged by IStatus.isEqual, so repeated
        // validations with the same outcome stay silent.
        if (!this._currentStatus.isEqual(validationStatus)) {
            this._currentStatus = validationStatus;
            this._validityChangedListeners.notifyListeners(this._currentStatus);
        }
    }

    /**
     * Applicability warnings apply to enumeration, contributor, interval and string attribute
     * types only.
     */
    private boolean _requiresApplicabilityWarning() {
        if (AttributeTypes.isEnumerationType(this._attributeTypeId)
                || this._attributeTypeId == "contributor"
                || this._attributeTypeId == "interval"
                || AttributeTypes.isStringType(this._attributeTypeId)) {
            return true;
        }
        return false;
    }

    private void _handleReadOnlyPropertyChanged(Object... args) {
        // Read-only if the topic payload marks this attribute, or if the working copy reports it
        // read-only.
        boolean isReadOnly = this.getReadOnlyProp(args) || this._workItem.isReadOnly(this._attributeId);
        // A switch to read-only is ignored while the model is dirty, so unsaved edits are not
        // locked; a switch back to writable always goes through.
        if (this.isDirty() && isReadOnly) {
            return;
        }
        this._isAttributeReadOnly = isReadOnly;
        this._readOnlyChangedListeners.notifyListeners(isReadOnly);
    }

    private void _handleRequiredPropertyChanged(Object... args) {
        // Notifies on every topic message, even when the required flag is unchanged.
        boolean isRequired = this._workItem.isRequired(this._attributeId);
        this._isAttributeRequired = isRequired;
        this._requiredPropertChangedListeners.notifyListeners(isRequired);
    }

    /**
     * With a value set, the set is fetched again (its handler re-runs validity), and once the new
     * promise resolves the value provider recomputes against it. Without one, the provider runs
     * against an empty list and validity is re-run directly.
     */
    private void _handleDependencyChanged(IAttributeListener.AttributeChangeEvent attributeChangedEvent) {
        if (this._hasValueSet) {
            this._retrieveValueSet(true);
            if (this._valueProvider != null) {
                // This reads the promise that _retrieveValueSet just installed, not the previous
                // one.
                this._valueSetPromise.then(new Promise.IDeferredHandler<IList<M>>() {
                    public IList<M> handle(IList<M> valueSet) {
                        AttributeModel.this._handleValueWhenDependencyChanged(valueSet);
                        return valueSet;
                    }
                }).otherwise(new Promise.IDeferredHandler<JSError>() {
                    public JSError handle(JSError object) {
                        Console.error(object);
                        return object;
                    }
                });
            }
        } else {
            if (this._valueProvider != null) {
                this._handleValueWhenDependencyChanged(new ArrayList<M>());
            }
            this._handleValidityChanged();
        }
    }

    public IListenerHandle addValueSetChangedListener(CallBacks.ICallback<ValueSetChangedEvent<M>> valueSetChangedCallback) {
        return this._valueSetChangedListeners.addListener(valueSetChangedCallback);
    }

    public IListenerHandle addAttributeValueChangedListener(CallBacks.ICallback<ValueChangedEvent<M>> valueChangedCallback) {
        return this._valueChangedListeners.addListener(valueChangedCallback);
    }

    public IListenerHandle addModelSyncListener(CallBacks.ICallback<M> modelSyncCallback) {
        return this._modelSyncListeners.addListener(modelSyncCallback);
    }

    public IListenerHandle addValidityChangedListener(CallBacks.ICallback<IStatus> validityChangedCallback) {
        return this._validityChangedListeners.addListener(validityChangedCallback);
    }

    public IListenerHandle addReadOnlyChangedListener(CallBacks.ICallback<Boolean> readOnlyChangedCallback) {
        return this._readOnlyChangedListeners.addListener(readOnlyChangedCallback);
    }

    public IListenerHandle addRequiredPropertyChangedListener(CallBacks.ICallback<Boolean> requiredPropertyChangedCallback) {
        return this._requiredPropertChangedListeners.addListener(requiredPropertyChangedCallback);
    }

    public boolean sameValue(M value) {
        return this._attributeType.compareValue(this._currentValue, value);
    }

    /**
     * Returns the working copy's result; _currentValue is updated only when the working copy
     * reports the change back.
     */
    public boolean setValue(M value) {
        return this._workItem.setValue(this._attributeId, value);
    }

    public void clearAttributeValue() {
        this.setValue(this._nullValue);
    }

    public String getAttributeId() {
        return this._attributeId;
    }

    public String getAttributeTypeId() {
        return this._attributeTypeId;
    }
    
    public AttributeType<M> getAttributeType() {
        return this._attributeType;
    }

    public String getAttributeLabel() {
        return this._attributeLabel;
    }

    /**
     * Hands out the attribute type's copy of the current value rather than the field itself.
     */
    public M getValue() {
        return this._attributeType.copy(this._currentValue);
    }

    public IList<M> getAttributeValueSet() {
        return this._currentValueSet;
    }

    public M getNullValue() {
        return this._nullValue;
    }

    public boolean hasValueSet() {
        return this._hasValueSet;
    }

    public boolean isNullValue() {
        // Undefined or null values count as null, as do values that compareValue matches with
        // _nullValue.
        return this._currentValue == null || this._attributeType.compareValue(this._currentValue, this._nullValue);
    }

    @Overload
    public boolean isApplicableValue() {
        // Tests the current value, because the argument passed here is VOID.
        return this.isApplicableValue((M) JSConstants.VOID);
    }

    public boolean isReadOnly() {
        return this._isAttributeReadOnly;
    }

    /**
     * False only when the attribute has a value set, the current value is not null, the set has
     * loaded, and the tested value is absent from it; for example, with a set [A, B] a value C
     * gives false, while before the set loads any value gives true. A null argument means the
     * current value is tested.
     */
    public boolean isApplicableValue(M value) {
        if (this._hasValueSet && !this.isNullValue() && this._currentValueSet != null
                && !this._currentValueSet.contains(value != null? value : this._currentValue)) {
            return false;
        }
        return true;
    }

    public Promise<IList<M>> getValueSetPromise() {
        return this._valueSetPromise;
    }

    /**
     * Replaces the promise, fires valueSetChangedPromise, then chains handlers. On resolve, the
     * set is swapped, listeners get the old and new sets, and validity is re-run. On rejection,
     * validity is re-run with an ERROR status carrying the error message.
     */
    private boolean _retrieveValueSet(boolean refresh) {
        this._valueSetPromise = this._workItem.getAttributeValueSet(this._attributeId, new ValueSetProvider.ValueSetParameters(refresh));
        this.valueSetChangedPromise.fire(null);
        this._valueSetPromise.then(new Promise.IDeferredHandler<IList<M>>() {
            public IList<M> handle(IList<M> newValueSet) {
                IList<M> oldValueSet = AttributeModel.this._currentValueSet;
                AttributeModel.this._currentValueSet = newValueSet;
                AttributeModel.this._valueSetChangedListeners
                        .notifyListeners(new AttributeModel.ValueSetChangedEvent<M>()
                                .currentValue(AttributeModel.this._currentValue)
                                .isNullValue(AttributeModel.this.isNullValue()).oldValueSet(oldValueSet)
                                .newValueSet(newValueSet));
                AttributeModel.this._handleValidityChanged();
                return newValueSet;
            }
        }, new Promise.IDeferredHandler<JSError>() {
            public JSError handle(JSError error) {
                AttributeModel.this._handleValidityChanged(new Status(Severity.ERROR, error.message));
                return error;
            }
        });
        // populateValues takes true as a sign that the resolve handler has already sent the
        // value-set event.
        return this._valueSetPromise.isFulfilled();
    }

    /**
     * Each registration is released once and then nulled, so a repeated destroy does nothing; the
     * model's own listener lists are left as they are.
     */
    public void destroy() {
        if (this._workItemAttributeChangedListener != null) {
            this._workItemAttributeChangedListener.destroy();
            this._workItemAttributeChangedListener = null;
        }
        if (this._workItemDependencyChangedListener != null) {
            this._workItemDependencyChangedListener.destroy();
            this._workItemDependencyChangedListener = null;
        }
        if (this._workItemPreSaveListener != null) {
            this._workItemPreSaveListener.destroy();
            this._workItemPreSaveListener = null;
        }
        if (this._readonlyPropsChangedHandle != null) {
            dojo.unsubscribe(this._readonlyPropsChangedHandle);
            this._readonlyPropsChangedHandle = null;
        }
        if (this._requiredPropsChangedHandle != null) {
            dojo.unsubscribe(this._requiredPropsChangedHandle);
            this._requiredPropsChangedHandle = null;
        }
    }

    public static class StatusChangedEvent {
        public IStatus newStatus;
        public IStatus oldStatus;
    }

    /**
     * Payload for value-changed listeners; isNullValue and currentValueSet describe the model at
     * the moment the event was sent.
     */
    public static class ValueChangedEvent<M> {
        public M oldValue;
        public M newValue;
        public boolean isNullValue;
        public IList<M> currentValueSet;

        public native ValueChangedEvent<M> oldValue(M oldValue);

        public native ValueChangedEvent<M> newValue(M newValue);

        public native ValueChangedEvent<M> isNullValue(boolean isNullValue);

        public native ValueChangedEvent<M> currentValueSet(IList<M> currentValueSet);
    }

    /**
     * Payload for value-set listeners, carrying both the replaced set and the new set.
     */
    public static class ValueSetChangedEvent<M> {
        public M currentValue;
        public boolean isNullValue;
        public IList<M> oldValueSet;
        public IList<M> newValueSet;

        public native ValueSetChangedEvent<M> currentValue(M currentValue);

        public native ValueSetChangedEvent<M> isNullValue(boolean isNullValue);

        public native ValueSetChangedEvent<M> oldValueSet(IList<M> oldValueSet);

        public native ValueSetChangedEvent<M> newValueSet(IList<M> newValueSet);
    }

    /**
     * Reads readOnlyAttributes[attributeId] from the first topic argument; a missing argument or
     * map yields a falsy result, which counts as not read-only.
     */
    @Inline("${args}[0] && ${args}[0].readOnlyAttributes && ${args}[0].readOnlyAttributes[this._attributeId]")
    private native boolean getReadOnlyProp(Object[] args);
}
