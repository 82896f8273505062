/*
 * Declares a REST service contract for creating, updating and reading option values at three
 * scopes: per user, per project area and global. Each operation takes one small parameter object
 * whose public fields the caller fills before the call. Create calls pass a project area, a
 * category string and a value; update calls find the option by its UUID and pass a new value; get
 * calls look options up by one category or by a list of categories. The two nested enums list
 * category names for project-level and global options, while the parameter objects carry
 * categories as plain strings.
 */
package com.ibm.rqm.common.service.rest;

import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

import java.util.List;
import java.util.Map;

public interface IOptionRestService extends ITeamModelledRestService {

    // The preference VALUE to name the URL the option value represents
    public static final String URL_KEY = "url"; //$NON-NLS-1$

    // the preference VALUE to name entry id to enable propagating TS properties to linked TC
    public static final String TESTSCRIPT_SYSTEM_PREFERENCE_KEY_POPULATE_LINK = "enablePopulateLink"; //$NON-NLS-1$


    /**
     * Comments inside the enum group the constants into explorer ordering, custom attribute
     * ordering and miscellaneous project settings; the constants carry no values or fields of
     * their own.
     */
    public enum ProjectCategory {
        ARTIFACT_STATE_TRANSITION_CONSTRAINTS,
        RQM_RELATED_LINKS,
        RQM_LIST_VIEW_QUERIES,
        EXECUTION_SYSTEM_CONSTRAINTS,
        MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY,
        EXECREC_EDIT_TEST_ENV_SYSTEM_PREFERENCE,
        // User preferences for explorer tree structure ordering
        GLOBAL_CATEGORY_ORDER,
        TEST_PLAN_CATEGORY_ORDER,
        TEST_CASE_CATEGORY_ORDER,
        TEST_SCRIPT_CATEGORY_ORDER,
        TEST_SUITE_CATEGORY_ORDER,
        TESTDATA_CATEGORY_ORDER,
        KEYWORD_CATEGORY_ORDER,
        TESTCASE_EXECUTIONRECORD_CATEGORY_ORDER,
        TESTSUITE_EXECUTIONRECORD_CATEGORY_ORDER,
        TESTCASE_RESULT_CATEGORY_ORDER,
        TESTSUITE_RESULT_CATEGORY_ORDER,
        // User preferences for additional details
        TEST_PLAN_CUSTOM_ATTRIBUTE_ORDER,
        TEST_CASE_CUSTOM_ATTRIBUTE_ORDER,
        TEST_SCRIPT_CUSTOM_ATTRIBUTE_ORDER,
        MANUAL_STEP_CUSTOM_ATTRIBUTE_ORDER,
        TEST_SUITE_CUSTOM_ATTRIBUTE_ORDER,
        TESTCASE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER,
        TESTSUITE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER,
        TESTCASE_RESULT_CUSTOM_ATTRIBUTE_ORDER,
        TESTSUITE_RESULT_CUSTOM_ATTRIBUTE_ORDER,
        // Preference for shared resource location
        SHARED_RESOURCES_LOCATION_CATEGORY,
        CONFIGURATION_PREFERENCE,
        LINK_VALIDITY, //Preference for validity in link creation preference
        TESTCASE_SYSTEM_PREFERENCE,// test case system preferences
        TESTSCRIPT_SYSTEM_PREFERENCE,// test script system preferences
        REQUIREMENT_RISK_PREFERENCE,
        ENABLE_TEAM_AREA_AND_MULTIPLE_TIMELINE,
        PROJECT_TABLE_SETTINGS,
        DEFAULT_WORKSPACE,
        APPEND_BUILD_ID
     }

    /**
     * The constant list ends with a semicolon, so members could follow it, but none are declared.
     */
    public enum GlobalCategory {
        SAVED_QUERY_MIGRATION,
        SAVED_SCRIPT_TYPE_UPDATION;
    }

    /**
     * The user and project variants of create and update declare TeamOperationCanceledException,
     * but the global variants only declare TeamRepositoryException.
     */
    public IOption postCreateUserOption(CreateOptionParameters createOptionParams) throws TeamOperationCanceledException, TeamRepositoryException;
    public IOption postCreateProjectOption(CreateOptionParameters createOptionParams) throws TeamOperationCanceledException, TeamRepositoryException;
    public IOption postCreateGlobalOption(CreateOptionParameters createOptionParams) throws TeamRepositoryException;

    public IOption postUpdateUserOption(UpdateOptionParameters updateOptionParams) throws TeamOperationCanceledException, TeamRepositoryException;
    public IOption postUpdateProjectOption(UpdateOptionParameters updateOptionParams) throws TeamOperationCanceledException, TeamRepositoryException;
    public IOption postUpdateGlobalOption(UpdateOptionParameters updateOptionParams) throws TeamRepositoryException;

    public IOption getUserOption(GetOptionParameters getOptionParams) throws TeamRepositoryException;
    /**
     * Multiple user options come back as an array, while multiple project options come back as a
     * map keyed by a string.
     */
    public IOption[] getUserOptions(GetMultipleOptionParameters getMultipleOptionParams) throws TeamRepositoryException;
    public IOption getProjectOption(GetOptionParameters getOptionParams) throws TeamRepositoryException;
    public Map<String,IOption> getProjectOptions(GetMultipleOptionParameters getMultipleOptionParams) throws TeamRepositoryException;
    public IOption getGlobalOption(GetOptionParameters getOptionParams) throws TeamRepositoryException;
    /**
     * This is the only method here that takes no parameter object and declares no checked
     * exception.
     */
    public String getGlobalPingOption();

    /**
     * A plain field holder with no constructor or validation, so any field left unset stays null
     * when the object is sent.
     */
    public static final class CreateOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String category;
        public String value;
    }

    /**
     * The option to change is found through optionUuid, so this type has no category field, unlike
     * the create parameters.
     */
    public static final class UpdateOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String value;
        public UUID optionUuid;
    }

    public static final class GetOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String category;
    }

    /**
     * Carries several categories at once for the plural getters, so one call can fetch options for
     * every category in the list.
     */
    public static final class GetMultipleOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public List<String> categoryList;
    }
}
