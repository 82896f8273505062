/*
 * Builds contributor items for setup code. The fluent setters record values under this class's
 * value keys, and doBuild fills an in-memory contributor from them, using generated fallbacks.
 * doSave persists the contributor through the contributor service and attaches details if they
 * were given. It then registers the user id, password, name, email and collected roles with the
 * external user registry, and returns the contributor resolved through the context.
 */
package com.ibm.team.rtc.common.internal.setup.builders;

import com.ibm.team.process.common.internal.setup.builders.IProcessBuilderContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ContributorBuilder extends AbstractArtifactBuilder<IContributor> {

    /**
     * Password that getPassword hands to the external user registry when password() was never
     * called.
     */
    public static final String DEFAULT_PASSWORD = "password";
    protected static final ValueKey<String> NAME_KEY = new ValueKey<String>(ContributorBuilder.class.getName() + ".name");
    protected static final ValueKey<UUID> CONTEXT_ID_KEY = new ValueKey<UUID>(ContributorBuilder.class.getName() + ".contextId");
    protected static final ValueKey<IContributorDetailsHandle> DETAILS_KEY = new ValueKey<IContributorDetailsHandle>(ContributorBuilder.class.getName() + ".details");
    protected static final ValueKey<String> USER_ID_KEY = new ValueKey<String>(ContributorBuilder.class.getName() + ".userId");
    protected static final ValueKey<String> PASSWORD_KEY = new ValueKey<String>(ContributorBuilder.class.getName() + ".password");
    protected static final ValueKey<String> EMAIL_ADDRESS_KEY = new ValueKey<String>(ContributorBuilder.class.getName() + ".emailAddress");
    protected static final ValueKey<Boolean> ARCHIVED = new ValueKey<Boolean>(ContributorBuilder.class.getName() + ".archived");
    /**
     * Roles accumulate across role() calls rather than being replaced.
     */
    protected static final ValueKey<List<String>> JAZZ_ROLES = new ValueKey<List<String>>(ContributorBuilder.class.getName() + ".jazzRoles");
    protected static final ValueKey<UUID> ITEM_ID_KEY = new ValueKey<UUID>(ContributorBuilder.class.getName() + ".itemId");

    public ContributorBuilder(IProcessBuilderContext processBuilderContext) {
        super(processBuilderContext);
        // Seeding an empty list for each builder lets role() call addAll without a null check and
        // keeps roles from being shared between builders.
        setBuilderValue(JAZZ_ROLES, new LinkedList<String>());
    }

    public ContributorBuilder contextId(UUID contextId) {
        setBuilderValue(CONTEXT_ID_KEY, contextId);
        return this;
    }

    public ContributorBuilder name(String name) {
        setBuilderValue(NAME_KEY, name);
        return this;
    }

    public ContributorBuilder password(String password) {
        setBuilderValue(PASSWORD_KEY, password);
        return this;
    }

    public ContributorBuilder details(IContributorDetailsHandle details) {
        setBuilderValue(DETAILS_KEY, details);
        return this;
    }

    public ContributorBuilder details(ContributorDetailsBuilder detailsBuilder) {
        // The details builder is built right away, at the time of this call, and only its result
        // is stored.
        return details(detailsBuilder.build());
    }

    public ContributorBuilder userId(String userId) {
        setBuilderValue(USER_ID_KEY, userId);
        return this;
    }

    public ContributorBuilder email(String emailAddress) {
        setBuilderValue(EMAIL_ADDRESS_KEY, emailAddress);
        return this;
    }

    public ContributorBuilder role(String... roles) {
        // Duplicates are kept: role("a").role("a", "b") yields a, a, b, which reach the registry
        // in that order on save.
        getBuilderValue(JAZZ_ROLES).addAll(Arrays.asList(roles));
        return this;
    }

    public ContributorBuilder itemId(UUID itemId) {
        setBuilderValue(ITEM_ID_KEY, itemId);
        return this;
    }

    public ContributorBuilder archived(boolean archived) {
        setBuilderValue(ARCHIVED, archived);
        return this;
    }

    @Override
    protected IProcessBuilderContext getContext() {
        // Narrows the inherited context so doSave can reach getLibrary and resolve.
        return (IProcessBuilderContext) super.getContext();
    }

    @Override
    protected IContributor doBuild(BuildContext buildContext) {
        Contributor contributor = artifact(IContributor.ITEM_TYPE);
        // One generated UUID supplies the fallbacks for name, user id and email, so those three
        // defaults match each other. The context id fallback uses a separate UUID.
        UUID uuid = UUID.generate();
        String uuidStr = uuid.getUuidValue();
        contributor.setContextId(chooseValue(CONTEXT_ID_KEY, contributor.getContextId(), UUID.generate()));
        contributor.setName(chooseValue(NAME_KEY, contributor.getName(), uuidStr));
        contributor.setUserId(chooseValue(USER_ID_KEY, contributor.getUserId(), uuidStr));
        contributor.setEmailAddress(chooseValue(EMAIL_ADDRESS_KEY, contributor.getEmailAddress(), uuidStr + "@none.com"));
        contributor.setArchived(chooseValue(ARCHIVED, contributor.isArchived()));
        contributor.setDetails(chooseValue(DETAILS_KEY, contributor.getDetails(), null));
        // The item id is touched only when itemId() was called; otherwise the artifact keeps the
        // item id it already had.
        if (isBuilderValueSet(ITEM_ID_KEY)) {
            contributor.setItemId(chooseValue(ITEM_ID_KEY, contributor.getItemId(), uuid));
        }
        return contributor;
    }

    protected String getPassword() {
        // The test is whether password() was called, so the default applies only to builders that
        // never set one.
        if(isBuilderValueSet(PASSWORD_KEY)) {
            return getBuilderValue(PASSWORD_KEY);
        } else {
            return DEFAULT_PASSWORD;
        }
    }

    @Override
    protected IContributor doSave(BuildContext context) throws TeamRepositoryException {
        // A preset item id is rejected before any service call, so nothing is saved or registered
        // in that case.
        if (isBuilderValueSet(ITEM_ID_KEY)) {
            throw new IllegalArgumentException("Cannot specify itemId when item is saved in repository.");
        }
        // build(context) runs doBuild. From here on, the contributor returned by the service, not
        // the built one, is used for details, registration and resolve.
        IContributor contributor = getContext().getLibrary(IContributorService.class).saveContributor((IContributor) build(context));
        if (isBuilderValueSet(DETAILS_KEY)) {
            IContributorDetailsHandle details = getBuilderValue(DETAILS_KEY);
            getContext().getLibrary(IContributorService.class).setContributorDetails(contributor, (IContributorDetails) details);
        }
        // The registry entry takes the saved contributor's user id, name and email plus this
        // builder's password and roles. The array is empty when role() was never called.
        getContext().getLibrary(IExternalUserRegistryService.class).addExternalUser(contributor.getUserId(), getPassword(), contributor.getName(), contributor.getEmailAddress(),
                        getBuilderValue(JAZZ_ROLES).toArray(new String[0]));
        return getContext().resolve(contributor);
    }
}
