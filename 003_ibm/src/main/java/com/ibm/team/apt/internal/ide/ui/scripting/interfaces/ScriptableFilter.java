/*
 * Wraps a configured plan filter as an outline filter descriptor whose selection and property
 * checks are forwarded to a delegate. The constructor chooses that delegate: implementation names
 * in V3_FILTERS get a pass-through filter that selects everything, and any other name is
 * instantiated as a script object. The script object receives a plan-provider function and the
 * descriptor's parameters as options. Dependent attributes and filter-type queries are answered by
 * calling the script object's methods inside the script environment, or with fixed answers for the
 * pass-through filter. The environment passed in is kept for both of those calls and for the plan
 * function.
 */
package com.ibm.team.apt.internal.ide.ui.scripting.interfaces;

import com.ibm.team.apt.internal.client.IPlanningAttributeDependency;
import com.ibm.team.apt.internal.client.IPlanningAttributeIdentifier;
import com.ibm.team.apt.internal.client.ResolvedPlan;
import com.ibm.team.apt.internal.common.JSUtils;
import com.ibm.team.apt.internal.common.plantype.IFilterDescription;
import com.ibm.team.apt.internal.common.util.JSAPTUtils;
import com.ibm.team.apt.internal.ide.ui.editor.outliner.OutlineFilterDescriptor;
import com.ibm.team.rtc.common.scriptengine.IScriptEnvironment;
import com.ibm.team.rtc.common.scriptengine.IScriptRunnable;
import com.ibm.team.rtc.common.scriptengine.IScriptTypeConverterFactory;
import com.ibm.team.rtc.common.scriptengine.IScriptableProxy;
import com.ibm.team.rtc.common.scriptengine.ScriptEnvironmentSetupException;
import com.ibm.team.rtc.common.scriptengine.ScriptUtilities;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntryFilter;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class ScriptableFilter extends OutlineFilterDescriptor implements IPlanningAttributeDependency {

	private IViewEntryFilter fFilter;
	private IScriptEnvironment fScriptEnvironment;
	
	/**
	 * Delegate for the built-in filter implementations: it reports no property as filter-relevant
	 * and selects every entry, so nothing is hidden.
	 */
	private static class NullFilter implements IViewEntryFilter {
		@Override
		public boolean isFilterProperty(IViewEntry<?> entry, String property) {
			return false;
		}

		@Override
		public boolean select(IViewEntry<?> entry, IViewModelReader readAccessor) {
			return true;
		}
	}
	
	/**
	 * Implementation names that bypass scripting; the first two come from IFilterDescription
	 * constants and the other three are literal names, and a descriptor matching any of them gets
	 * a NullFilter.
	 */
	public static Set<String> V3_FILTERS = new HashSet<String>(Arrays.asList(
			IFilterDescription.QUICK_QUERY_CTOR,
			IFilterDescription.CUSTOM_QUICK_QUERY_CTOR,
			"com.ibm.team.apt.shared.ui.internal.filter.OwnedByMeFilter", //$NON-NLS-1$
			"com.ibm.team.apt.shared.ui.internal.filter.OwnedByOthersFilter", //$NON-NLS-1$
			"com.ibm.team.apt.shared.ui.internal.filter.ArchivedGroupsFilter")); //$NON-NLS-1$
	
	/**
	 * Passed to the scripted filter's constructor; each call adapts the environment to its current
	 * ResolvedPlan and converts it to a script value, so the script sees the plan at call time
	 * rather than at construction.
	 */
	private final Function fPlanProviderFn = new BaseFunction() {
		@Override
		public Object call(Context cx, Scriptable scope,
				Scriptable thisObj, Object[] args) {
			return fScriptEnvironment.adapt(IScriptTypeConverterFactory.class).getConverter(ResolvedPlan.class).toScript(cx, scope, fScriptEnvironment.adapt(ResolvedPlan.class));
		}
	};
	
	public ScriptableFilter(IFilterDescription filterDescriptor, IScriptEnvironment scriptEnvironment) throws ScriptEnvironmentSetupException {
		super(filterDescriptor.getId(), filterDescriptor.getDisplayName(), filterDescriptor.getDescription());
		this.fScriptEnvironment = scriptEnvironment;
		if (V3_FILTERS.contains(filterDescriptor.getImplementationName())) {
			this.fFilter = new NullFilter();
		} else {
			// The descriptor's parameters become a script options object, passed as the second
			// constructor argument after the plan function.
			Scriptable filterOptions = JSAPTUtils.createOptions(this.fScriptEnvironment, filterDescriptor.getParameters(), null);
			fFilter = ScriptUtilities.newInstance(scriptEnvironment, IViewEntryFilter.class, 
					filterDescriptor.getImplementationName(), 
						new Object[] {fPlanProviderFn, filterOptions}); // needs to pass filter-options
		}
	}

	/**
	 * @see IPlanningAttributeDependency#getDependantAttributes()
	 */
	@Override
	public Collection<IPlanningAttributeIdentifier> getDependantAttributes() {
		// The pass-through filter depends on no attributes, so the script environment is not
		// entered.
		if (fFilter instanceof NullFilter) {
			return Collections.emptyList();
		}
		return fScriptEnvironment.execute(new IScriptRunnable<Collection<IPlanningAttributeIdentifier>, RuntimeException>() {
			@Override
			public Collection<IPlanningAttributeIdentifier> run(Context cx, Scriptable scope) throws RuntimeException {
				// The delegate is cast to IScriptableProxy to reach the underlying script object;
				// the script's result is converted to IPlanningAttributeIdentifier[] and wrapped
				// as a fixed-size list.
				return Arrays.asList(JSUtils.callMethod(fScriptEnvironment, cx, ((IScriptableProxy)fFilter).getProxySubject(), 
						IPlanningAttributeIdentifier[].class, "getDependantAttributes", ScriptRuntime.emptyArgs)); //$NON-NLS-1$
			}
		});
	}

	/**
	 * @see OutlineFilterDescriptor#isFilterType(FilterType)
	 */
	@Override
	public boolean isFilterType(final FilterType filterType) {
		if (fFilter instanceof NullFilter) {
			// A built-in filter counts as REGULAR and as no other filter type.
			return OutlineFilterDescriptor.FilterType.REGULAR == filterType ? true : false;
		}
		return fScriptEnvironment.execute(new IScriptRunnable<Boolean, RuntimeException>() {
			@Override
			public Boolean run(Context cx, Scriptable scope) throws RuntimeException {
				// The type is passed to the script by its enum name, so REGULAR arrives as the
				// string "REGULAR"; the Boolean result is unboxed after execute returns.
				return JSUtils.callMethod(fScriptEnvironment, cx, ((IScriptableProxy)fFilter).getProxySubject(), 
						Boolean.class, "isFilterType", new Object[] {filterType.name()}); //$NON-NLS-1$
			}
		}).booleanValue();
	}

	/**
	 * @see IViewEntryFilter#isFilterProperty(IViewEntry, String)
	 */
	@Override
	public boolean isFilterProperty(IViewEntry<?> entry, String property) {
		return fFilter.isFilterProperty(entry, property);
	}

	/**
	 * @see IViewEntryFilter#select(IViewEntry, IViewModelReader)
	 */
	@Override
	public boolean select(IViewEntry<?> element, IViewModelReader readAccessor) {
		// Like isFilterProperty, selection goes straight to the delegate without going through the
		// script environment's execute.
		return fFilter.select(element, readAccessor);
	}
}
