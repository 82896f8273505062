/*
 * Represents one entry of an autocomplete-based combo that can sit in a tree, through its parent
 * id and parent flag, and can carry an Iteration as its model value. Setters return this, so calls
 * can be chained after construction. Both isEnabled and copy depend on that model value.
 */
package com.ibm.team.workitem.web.mvvm.view.queryable.combo;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.team.rtc.foundation.api.common.CallBacks;
import com.ibm.team.rtc.foundation.web.api.process.model.Iteration;
import com.ibm.team.rtc.foundation.web.ui.views.ViewUtils;
import com.ibm.team.rtc.foundation.web.ui.views.autocomplete.AutoCompleteAction;
import com.ibm.team.rtc.foundation.web.ui.views.autocomplete.MatchInformation;
import com.ibm.team.workitem.shared.common.ITreeItem;

public class QueryableComboAction extends AutoCompleteAction implements ITreeItem {

	/**
	 * Id given to the constructor; getId falls back to it only while no separate action id has
	 * been set with setId.
	 */
	public String id;

	public String webUri;
	
	public String locationUri;

	private String _iconUrl;

	/**
	 * Note: Getter is {@link #getId()}
	 */
	private String _actionId;

	/**
	 * Note: Getter is {@link #getParentId()}
	 */
	private String _parentId;

	/**
	 * Note: Getter is {@link #isParent()}
	 */
	private boolean _isParent;
	
	private Iteration _value;
	private boolean _isCurrent;
	private boolean _isBacklog;

	/**
	 * Omitted arguments are passed on as JSConstants.VOID, so every overload ends in the
	 * four-argument constructor.
	 */
	@Overload
	public QueryableComboAction(String idParam, String label) {
		this(idParam, label, (CallBacks.INoArgsCallback) JSConstants.VOID, (MatchInformation) JSConstants.VOID);
	}

	@Overload
	public QueryableComboAction(String idParam, String label, CallBacks.INoArgsCallback completionCallback) {
		this(idParam, label, completionCallback, (MatchInformation) JSConstants.VOID);
	}

	public QueryableComboAction(String idParam, String label, CallBacks.INoArgsCallback completionCallback, MatchInformation matchInformation) {
		super(label, completionCallback, matchInformation);
		this.id = idParam;
	}

	/**
	 * Matches on the public id field, not on getId, so an id changed with setId does not affect
	 * the lookup; null array entries never match.
	 */
	public int indexIn(QueryableComboAction[] selectGroup) {
		return ViewUtils.indexOf(selectGroup, this, new ViewUtils.IMatcher<QueryableComboAction>() {
			public boolean isEqual(QueryableComboAction o1, QueryableComboAction o2) {
				if (o2 != null && o1.id == o2.id) {
					return true;
				}
				return false;
			}
		});
	}

	public String getId() {
		return _actionId != null ? _actionId : id;
	}

	public QueryableComboAction setId(String actionId) {
		this._actionId = actionId;
		return this;
	}

	public String getParentId() {
		// An unset parent id is reported as an empty string, never as null.
		return _parentId != null ? _parentId : "";
	}

	public QueryableComboAction setParentId(String parentId) {
		this._parentId = parentId;
		return this;
	}
	
	public QueryableComboAction setParent(boolean isParent) {
		this._isParent = isParent;
		return this;
	}
	
	public boolean isParent() {
		return this._isParent;
	}

	public QueryableComboAction setIsCurrent(boolean isCurrent) {
		this._isCurrent = isCurrent;
		return this;
	}

	public boolean isCurrent() {
		return this._isCurrent;
	}

	public QueryableComboAction setIsBacklog(boolean isBacklog) {
		this._isBacklog = isBacklog;
		return this;
	}

	public boolean isBacklog() {
		return this._isBacklog;
	}
	
	/**
	 * Without a model value the action is always enabled; with one, it is enabled only if the
	 * iteration has a deliverable or its item id is "__Unassigned__".
	 */
	public boolean isEnabled() {

		if (this.getModelValue() != null) {
			if ( (this.getModelValue().hasDeliverable() || this.getModelValue().getItemId() == "__Unassigned__")) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	public QueryableComboAction setModelValue(Iteration model) {
		this._value = model;
		return this;
	}

	public Iteration getModelValue() {
		return this._value;
	}
	
	public QueryableComboAction setIconUrl(String iconUrl) {
		this._iconUrl = iconUrl;
		return this;
	}

	public String getIconUrl() {
		return _iconUrl;
	}

	/**
	 * The model value is detached before dojo.clone runs, so the Iteration is not deep-copied. It
	 * is then put back on both objects, leaving the copy and the original sharing the same
	 * Iteration.
	 */
	@SuppressWarnings("unchecked")
	public QueryableComboAction copy() {
		Iteration modelValue = this._value;
		this._value = null;
		QueryableComboAction copy = (QueryableComboAction) dojo.clone(this);
		copy._value = modelValue;
		this._value = modelValue;
		
		return copy;
	}
}
