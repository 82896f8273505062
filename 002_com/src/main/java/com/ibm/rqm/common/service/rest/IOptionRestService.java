/*
 * REST service contract for reading and writing options at three scopes: user, project area and
 * global. Create calls carry a project area id, a category and a value. Update calls find the
 * option by its UUID instead of by category. Get calls look up one option by category, and
 * getProjectOptions takes a list of categories and returns a map keyed by String. The nested enums
 * list the known global and project category names, and the static parameter classes are plain
 * public-field holders passed to the matching methods.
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

    public static final String URL_KEY = "url";

    String getGlobalPingOption();

    /**
     * The user and project create and update methods declare TeamOperationCanceledException, but
     * the global ones declare only TeamRepositoryException.
     */
    IOption postCreateUserOption(final CreateOptionParameters parameterWrapper) throws TeamOperationCanceledException, TeamRepositoryException;

    IOption postCreateProjectOption(final CreateOptionParameters parameterWrapper) throws TeamOperationCanceledException, TeamRepositoryException;

    IOption postCreateGlobalOption(final CreateOptionParameters parameterWrapper) throws TeamRepositoryException;

    IOption postUpdateUserOption(final UpdateOptionParameters parameterWrapper) throws TeamOperationCanceledException, TeamRepositoryException;

    IOption postUpdateProjectOption(final UpdateOptionParameters parameterWrapper) throws TeamOperationCanceledException, TeamRepositoryException;

    IOption postUpdateGlobalOption(final UpdateOptionParameters parameterWrapper) throws TeamRepositoryException;

    IOption getUserOption(final GetOptionParameters parameterWrapper) throws TeamRepositoryException;

    IOption getProjectOption(final GetOptionParameters parameterWrapper) throws TeamRepositoryException;

    /**
     * Takes the whole category list in one call and returns the results as a map keyed by String.
     */
    Map<String, IOption> getProjectOptions(final GetMultipleOptionParameters parameterWrapper) throws TeamRepositoryException;

    IOption getGlobalOption(final GetOptionParameters parameterWrapper) throws TeamRepositoryException;

    /*
     * Categories of global options.
     */
    public enum GlobalCategory {
        SAVED_QUERY_MIGRATION, SAVED_SCRIPT_TYPE_UPDATION
        ;
    }

    /*
     * Categories of project area options.
     */
    public enum ProjectCategory {
        ARTIFACT_STATE_TRANSITION_CONSTRAINTS, RQM_RELATED_LINKS, EXECUTION_SYSTEM_CONSTRAINTS, MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY, EXECREC_EDIT_TEST_ENV_SYSTEM_PREFERENCE, TEST_PLAN_CATEGORY_ORDER, TEST_CASE_CATEGORY_ORDER, TEST_SCRIPT_CATEGORY_ORDER, TEST_SUITE_CATEGORY_ORDER, TESTDATA_CATEGORY_ORDER, KEYWORD_CATEGORY_ORDER, TESTCASE_EXECUTIONRECORD_CATEGORY_ORDER, TESTSUITE_EXECUTIONRECORD_CATEGORY_ORDER, TESTCASE_RESULT_CATEGORY_ORDER, TESTSUITE_RESULT_CATEGORY_ORDER, TEST_PLAN_CUSTOM_ATTRIBUTE_ORDER, TEST_CASE_CUSTOM_ATTRIBUTE_ORDER, TEST_SCRIPT_CUSTOM_ATTRIBUTE_ORDER, TEST_SUITE_CUSTOM_ATTRIBUTE_ORDER, TESTCASE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER, TESTSUITE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER, TESTCASE_RESULT_CUSTOM_ATTRIBUTE_ORDER, TESTSUITE_RESULT_CUSTOM_ATTRIBUTE_ORDER, SHARED_RESOURCES_LOCATION_CATEGORY, CONFIGURATION_PREFERENCE, TESTCASE_SYSTEM_PREFERENCE, TESTSCRIPT_SYSTEM_PREFERENCE, REQUIREMENT_RISK_PREFERENCE, ENABLE_TEAM_AREA_AND_MULTIPLE_TIMELINE, PROJECT_TABLE_SETTINGS, DEFAULT_WORKSPACE ;
    }

    /**
     * Input for the three create methods; the option is chosen by projectAreaItemId plus category,
     * and value is the content to store.
     */
    public static final class CreateOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String category;
        public String value;
    }

    /**
     * Input for the update methods; it has no category field, so the existing option is identified
     * by optionUuid.
     */
    public static final class UpdateOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String value;
        public UUID optionUuid;
    }

    /**
     * Input for the single-option getters, keyed by projectAreaItemId and category.
     */
    public static final class GetOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public String category;
    }

    /**
     * Input for getProjectOptions; categoryList names every category to fetch in one request.
     */
    public static final class GetMultipleOptionParameters implements IParameterWrapper {
        public UUID projectAreaItemId;
        public List<String> categoryList;
    }

}
