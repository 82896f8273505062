/*
 * Exports and imports a project area's ordering options as a JSON array whose objects each hold a
 * CATEGORY and a VALUE string. getSettings asks IOptionService for the option categories named in
 * orderProjectCategoryNames and writes one object per option returned. saveSettings parses the
 * same array shape and, for each object, looks up the current option for its category and saves
 * the new value through the same service, so output of getSettings can be fed back to
 * saveSettings.
 */
package com.ibm.rqm.planning.service.internal;

import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.integration.common.ISettingsHandler;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.AbstractService;

import java.util.Arrays;
import java.util.Map;

/**
 * Reads and saves the category order and custom attribute order options
 * of a project area as settings.
 */
public class OptionsHandler extends AbstractService implements ISettingsHandler {
	
	/**
	 * Option categories exported by getSettings; saveSettings does not check input against this
	 * list and saves whatever category each entry names.
	 */
	private static final String orderProjectCategoryNames[] = {
			IOptionRestService.ProjectCategory.GLOBAL_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TEST_PLAN_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TEST_CASE_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TEST_SCRIPT_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TEST_SUITE_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TESTDATA_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.KEYWORD_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TESTCASE_EXECUTIONRECORD_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TESTSUITE_EXECUTIONRECORD_CATEGORY_ORDER.name(),
			IOptionRestService.ProjectCategory.TESTCASE_RESULT_CATEGORY_ORDER.name(),
	        IOptionRestService.ProjectCategory.TESTSUITE_RESULT_CATEGORY_ORDER.name(),
	        IOptionRestService.ProjectCategory.TEST_PLAN_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TEST_CASE_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TEST_SCRIPT_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.MANUAL_STEP_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TEST_SUITE_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TESTCASE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TESTSUITE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TESTCASE_RESULT_CUSTOM_ATTRIBUTE_ORDER.name(),
	        IOptionRestService.ProjectCategory.TESTSUITE_RESULT_CUSTOM_ATTRIBUTE_ORDER.name()
	};

	/**
	 * JSON keys shared by both methods; changing either breaks reading back settings that were
	 * written earlier.
	 */
	private static final String CATEGORY_KEY = "CATEGORY";
	private static final String VALUE_KEY = "VALUE";
	
	@Override
	public String getSettings(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		JSONArray settingsJsonArray = new JSONArray();
		IOptionService optionService = getService(IOptionService.class);
		// Each exported entry takes its category and value from the option itself rather than the
		// map key, and the array follows the map's iteration order.
		Map<String, IOption> options = optionService.getByMultipleAttributes(projectAreaHandle, null, Arrays.asList(orderProjectCategoryNames), false);
		for (String optionKey : options.keySet()) { 
			IOption option = options.get(optionKey);
			JSONObject settingJsonObject = new JSONObject();
			settingJsonObject.put(CATEGORY_KEY, option.getCategory());
			settingJsonObject.put(VALUE_KEY, option.getValue());
			settingsJsonArray.add(settingJsonObject);
		}
		return settingsJsonArray.toString(false);
	}
	
	@Override
	public void saveSettings(IProjectAreaHandle projectAreaHandle, String settings) throws TeamRepositoryException {
		// A null or unset string, or an empty array, saves nothing and leaves the existing options
		// unchanged.
		if (StringUtils.isSet(settings)) {
			JSONArray settingsJsonArray = JSONUtil.toJSONArray(settings);
			if (!settingsJsonArray.isEmpty()) {
				IOptionService optionService = getService(IOptionService.class);
				for (Object settingObject : settingsJsonArray) {
					// Each array element must be a JSON object whose CATEGORY and VALUE are
					// strings; any other shape fails with a ClassCastException part way through,
					// after earlier entries have already been saved.
					JSONObject settingJsonObject = (JSONObject)settingObject;
					String category = (String)settingJsonObject.get(CATEGORY_KEY);
					String value = (String)settingJsonObject.get(VALUE_KEY);
					// The option currently stored for this category is fetched so that its handle
					// can be passed to saveOption along with the new value.
					ItemHandle optionHandle = (ItemHandle)optionService.getByAttributes(projectAreaHandle, null, category, false);
					optionService.saveOption(true, projectAreaHandle, optionHandle, null, category, value);
				}
			}
		}
	}

}
