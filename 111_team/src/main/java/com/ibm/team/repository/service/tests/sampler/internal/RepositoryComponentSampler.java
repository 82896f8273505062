/*
 * Fills a repository with sample data for the repository component. createSampleData runs five
 * write transactions in a fixed order: contributors, change events, auditable baselines, context
 * membership with URL mappings, and OAuth consumer registrations, each sized by scale. Every
 * contributor created in the first stage is recorded in the contributors list. Later stages draw
 * random handles from that list, so they depend on the contributor stage having run first. The
 * delete, query, read and update entry points each run their stages through runInTransaction in
 * the same way.
 */
package com.ibm.team.repository.service.tests.sampler.internal;

import com.ibm.team.repository.common.IAuditableBaseline;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IAuditableBaselineService;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.sampler.AbstractComponentSampler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RepositoryComponentSampler extends AbstractComponentSampler {
    /**
     * Pool of contributors saved by this instance, filled by doCreateContributor; getContributor
     * draws from it, and it grows with every createSampleData call.
     */
    private List<IContributorHandle> contributors = new ArrayList<IContributorHandle>();
    /**
     * Shared source for random pool picks, contributor history depths and baseline query sizes.
     */
    private Random random = new Random();

    private IContributorHandle getContributor(IContributorHandle... excluded) {
	// The label is only used in the IllegalStateException messages; an empty pool or a fully
	// excluded pool makes this throw.
	return getRandomEntry(contributors, "IContributors", excluded);
    }

    /**
     * Returns a random entry from the list
     *
     * @exception IllegalStateException
     *                if the list is empty or the |excluded| array has as many entries as the list
     */
    private <T extends IItemHandle> T getRandomEntry(List<T> list, String type, T... excluded) {
	int numOps = list.size();
	if (numOps == 0) {
	    throw new IllegalStateException(MessageFormat.format("No {0} have been created yet", type));
	}

	if (excluded.length == numOps) {
	    throw new IllegalStateException(MessageFormat.format("All of the {0} have been excluded", type));
	}
	// Draws a uniform index in [0, numOps).
	T picked = list.get(random.nextInt(numOps));

	for (T exclude : excluded) {
	    // Items are compared by item ID, so a different handle object for the same item still
	    // counts as excluded.
	    if (exclude.getItemId().equals(picked.getItemId())) {
		// On a hit the whole draw is repeated; with two entries and one excluded, each attempt
		// succeeds with probability 1/2.
		return getRandomEntry(list, type, excluded);
	    }
	}
	return picked;
    }

    /**
     * Saves 13 fixed change events that each exercise one property, followed by scale random ones;
     * with scale 0 only the 13 fixed events are written.
     */
    private void createChangeEvents(int scale) throws TeamRepositoryException {
	// One whacky blank event
	IChangeEvent event = createChangeEvent();
	saveChangeEvent(event);

	// Different props on a few different events
	event = createChangeEvent();
	event.setOwnerNamespace("com.ibm.team.test");
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setTime(new Timestamp(System.currentTimeMillis()));
	saveChangeEvent(event);

	event = createChangeEvent();
	// Needs at least one contributor in the pool, or getRandomEntry throws.
	event.setAuthor(getContributor());
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setCategory("testCategory");
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setTitle("event title");
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setDescription("event description");
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setPriority("high");
	saveChangeEvent(event);

	event = createChangeEvent();
	List<IContributorHandle> list1 = Collections.singletonList(getContributor());
	event.setContributors(list1);
	saveChangeEvent(event);

	event = createChangeEvent();

	IContributorHandle firstContributor = getContributor();
	List<IContributorHandle> twoList = new ArrayList<IContributorHandle>();
	twoList.add(firstContributor);
	// Excluding the first pick keeps the two contributors distinct items; a pool with only one
	// contributor makes this call throw.
	twoList.add(getContributor(firstContributor));
	event.setContributors(twoList);
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setExpiration(new Timestamp(System.currentTimeMillis()));
	saveChangeEvent(event);

	event = createChangeEvent();
	// This event and the next one both point at the same contributor item, so two events share one
	// item.
	event.setItem(firstContributor);
	saveChangeEvent(event);

	event = createChangeEvent();
	event.setItem(firstContributor);
	saveChangeEvent(event);

	// a bunch of random ones
	for (int i = 0; i < scale; i++) {
	    event = createChangeEvent();
	    event.setAuthor(getContributor());
	    event.setTitle("Event title " + UUID.generate());
	    event.setDescription("Event title " + UUID.generate());
	    saveChangeEvent(event);
	}
    }

    private IChangeEvent createChangeEvent() {
	IChangeEvent event = IChangeEvent.ITEM_TYPE.createItem();
	// Every event is put in the public context before it is saved.
	event.setContextId(IContext.PUBLIC);
	return event;
    }

    private void saveChangeEvent(IChangeEvent event) throws TeamRepositoryException {
	getChangeEventService().save(event);
    }

    private void createContributors(int scale) throws TeamRepositoryException {

	// create a few different types of contributor
	String name = "TestContributor" + UUID.generate();
	String userId = "TestUserId" + UUID.generate();
	String userId2 = "TestUserId" + UUID.generate();
	// These two contributors share a name but have different user IDs and email addresses.
	doCreateContributor(name, userId, userId + "@sampler.example");
	doCreateContributor(name, userId2, userId2 + "@sampler.example");

	name = "TestContributor" + UUID.generate();
	String name2 = "TestContributor" + UUID.generate();
	userId = "TestUserId" + UUID.generate();
	userId2 = "TestUserId" + UUID.generate();
	doCreateContributor(name, userId, userId + "@sampler.example");
	// These two have different names and user IDs but the same email address, because both
	// addresses are built from userId.
	doCreateContributor(name2, userId2, userId + "@sampler.example");

	// One contributor gets details with a stored photo and the next one gets details with no
	// photo.
	IContributorDetails details = createRandomDetails(createRandomContent());
	doCreateContributor("TestContributor" + UUID.generate(), "TestUserId" + UUID.generate(), "TestUserId" + UUID.generate() + "@sampler.example", details);

	details = createRandomDetails(null);
	doCreateContributor("TestContributor" + UUID.generate(), "TestUserId" + UUID.generate(), "TestUserId" + UUID.generate() + "@sampler.example", details);

	// Altogether the pool ends with six fixed contributors plus scale generated ones.
	for (int i = 0; i < scale; i++) {
	    doCreateContributor();
	}
    }

    private IContent createRandomContent() throws TeamRepositoryException {
	IContentService contentService = getService(IContentService.class);
	ByteArrayInputStream inStream = new ByteArrayInputStream(new byte[] { 'B', 'M', 0x01, });
	HashCode contentHashCode;
	try {
	    // Computing the hash reads the stream to its end.
	    contentHashCode = HashCode.createHashCode(inStream);
	} catch (IOException e) {
	    throw new TeamRepositoryException(e);
	}
	// Rewinds the stream to its start so storeContent3 can read all three bytes again; the length
	// argument 3 matches the array size.
	inStream.reset();
	return contentService.storeContent3("application/unknown", "us-ascii", LineDelimiter.LINE_DELIMITER_NONE, inStream, 3, null, contentHashCode);
    }

    private IContributorDetails createRandomDetails(IContent photo) {
	IContributorDetails details = IContributorDetails.ITEM_TYPE.createItem();
	details.setPhoto(photo);
	details.setContextId(IContext.PUBLIC);
	return details;
    }

    @Override
    public void createSampleData(final int scale) throws TeamRepositoryException {
	// Contributors are created first, in their own transaction, because the change event and
	// context stages below pick from the pool they fill.
	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		createContributors(scale);
		return null;
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		createChangeEvents(scale);
		return null;
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		createAuditableBaselines(scale);
		return null;
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		populateContextMembersAndURLMapping(scale);
		return null;
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		createOAuthConsumerRegistrations(scale);
		return null;
	    }
	});
    }

    private IContributor doCreateContributor(String name, String userid, String email) throws TeamRepositoryException {
	return doCreateContributor(name, userid, email, null);
    }

    private IContributor doCreateContributor(String name, String userid, String email, IContributorDetails details) throws TeamRepositoryException {
	IContributor contributor = IContributor.ITEM_TYPE.createItem();
	contributor.setName(name);
	contributor.setUserId(userid);
	contributor.setEmailAddress(email);
	contributor.setContextId(IContext.PUBLIC);
	// Saves the new contributor in the public context.
	IContributor savedContributor = getContributorService().saveContributor(contributor);
	// When details are given they are attached and the full item is fetched again, so the pooled
	// entry reflects the state after the details were set.
	if (details != null) {
	    // set the details on the contributor
	    getContributorService().setContributorDetails(contributor, details);
	    // put the handle from the "saved" contributor in
	    savedContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(contributor, IRepositoryItemService.COMPLETE);
	}
	// Only the returned contributor is pooled, so every call adds exactly one entry.
	contributors.add(savedContributor);
	return savedContributor;
    }

    private void doCreateContributor() throws TeamRepositoryException {
	String name = "TestContributor" + UUID.generate();
	// The generated name is also used as the user ID and as the base of the email address.
	String email = name + "@sampler.example";
	IContributor savedContrib = doCreateContributor(name, name, email);
	// historyDepth is in 1..4, so each contributor ends up with 2 to 5 saved states.
	int historyDepth = random.nextInt(4) + 1;
	for (int i = 0; i < historyDepth; i++) {
	    // Each round edits a working copy of the latest saved state and randomly changes either
	    // the email or the name; the pool keeps only the first saved state.
	    IContributor workingCopy = (IContributor) savedContrib.getWorkingCopy();
	    if (random.nextBoolean()) {
		email = "email" + UUID.generate() + "@sampler.example";
		workingCopy.setEmailAddress(email);
	    } else {
		workingCopy.setName("ContribName" + UUID.generate());
	    }
	    savedContrib = getContributorService().saveContributor(workingCopy);
	}
    }

    private void createAuditableBaselines(int scale) throws TeamRepositoryException {
	// Each baseline is created and then renamed once, giving it two saved states.
	for (int i = 0; i < scale; i++) {
	    IAuditableBaseline bl = createAuditableBaseline();
	    bl = updateAuditableBaseline(bl);
	}
    }

    private IAuditableBaseline createAuditableBaseline() throws TeamRepositoryException {

	String name = "TestAuditableBaseline" + UUID.generate();
	// The owner is the authenticated contributor, not one drawn from the pool.
	IContributorHandle owner = this.getAuthenticatedContributor();
	IItemQuery query = IItemQuery.FACTORY.newInstance(BaseContributorQueryModel.ContributorQueryModel.ROOT);
	query.orderByAsc(BaseContributorQueryModel.ContributorQueryModel.ROOT.userId());
	// Result size limit in 0..99; because the query is ordered by user ID, the baseline covers the
	// first numItems contributors.
	int numItems = random.nextInt(100);
	IItemQueryPage page = getService(IQueryService.class).queryItems(query, IQueryService.EMPTY_PARAMETERS, numItems);
	// The array is sized to the page size and holds the contributor handles typed as
	// IAuditableHandle for createBaseline.
	IAuditableHandle[] items = page.getItemHandles().toArray(new IAuditableHandle[page.getSize()]);

	return getService(IAuditableBaselineService.class).createBaseline(name, owner, items);
    }

    private IAuditableBaseline updateAuditableBaseline(IAuditableBaseline baseline) throws TeamRepositoryException {
	// Example: TestAuditableBaseline<uuid> becomes TestAuditableBaseline<uuid>_Updated.
	String name = baseline.getName() + "_Updated";
	IAuditableBaseline workingCopy = (IAuditableBaseline) baseline.getWorkingCopy();
	workingCopy.setName(name);

	return getService(IAuditableBaselineService.class).updateBaseline(workingCopy);
    }

    private void populateContextMembersAndURLMapping(int scale) throws TeamRepositoryException {
	for (int i = 0; i < scale; i++) {
	    // Pool picks may repeat, so one contributor can join several contexts; each iteration uses
	    // a newly generated context ID.
	    IContributorHandle handle = getContributor();
	    UUID contextId = UUID.generate();
	    getInternalContextManagerService().addUserToContext(handle, contextId);
	    getInternalContextManagerService().addContextURLMapping(constructContextURL(contextId), contextId);
	}
    }

    private String constructContextURL(UUID contextId) {
	// Example: for a context UUID value U the mapped path is storage/process/projectarea/U.
	return "storage/process/projectarea/" + contextId.getUuidValue();
    }

    private void createOAuthConsumerRegistrations(int scale) throws TeamRepositoryException {
	IOAuthProviderService service = getService(IOAuthProviderService.class);
	for (int i = 0; i < scale; i++) {
	    // Registers scale consumers, each with a newly generated UUID value and secret type
	    // STRING_LITERAL.
	    service.registerConsumer(OAuthSecretType.STRING_LITERAL, UUID.generate().getUuidValue());
	}
    }

    /**
     * The service is looked up on every call, not cached.
     */
    private IContributorService getContributorService() {
	return getService(IContributorService.class);
    }

    private IChangeEventService getChangeEventService() {
	return getService(IChangeEventService.class);
    }

    private IInternalContextManagerService getInternalContextManagerService() {
	return getService(IInternalContextManagerService.class);
    }

    @Override
    public void deleteSampleData(final int scale) throws TeamRepositoryException {
	// Each of the three stages runs in its own transaction, in the same order createSampleData
	// builds them: contributors, change events, baselines.
	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		deleteContributors(scale);
		return null;
	    }

	    private void deleteContributors(int scale) {
	    }

	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		deleteChangeEvents(scale);
		return null;
	    }

	    private void deleteChangeEvents(int scale) {
	    }

	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		deleteAuditableBaselines(scale);
		return null;
	    }

	    private void deleteAuditableBaselines(int scale) {
	    }

	});
    }

    @Override
    public void querySampleData() throws TeamRepositoryException {
	// These transactions pass true where the create, delete and update transactions pass false.
	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		queryContributors();
		queryOperations();
		queryRoles();
		queryRoleAssignments();
		return null;
	    }

	    private void queryRoleAssignments() {
	    }

	    private void queryRoles() {
	    }

	    private void queryOperations() {
	    }

	    private void queryContributors() {
	    }
	});

	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		queryChangeEvents();
		return null;
	    }

	    private void queryChangeEvents() {
	    }
	});

	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		queryAuditableBaselines();
		return null;
	    }

	    private void queryAuditableBaselines() {
	    }
	});

    }

    /**
     * Read stages run in three transactions grouped like the query stages, each taking the same
     * scale.
     */
    @Override
    public void readSampleData(final int scale) throws TeamRepositoryException {
	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		readContributors(scale);
		readOperations(scale);
		// The anonymous class declares no readRoles, so this call goes to the protected readRoles
		// of the sampler itself.
		readRoles(scale);
		readRoleAssignments(scale);
		return null;
	    }

	    private void readRoleAssignments(int scale) {
	    }

	    private void readOperations(int scale) {
	    }

	    private void readContributors(int scale) {
	    }
	});

	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		readChangeEvents(scale);
		return null;
	    }

	    private void readChangeEvents(int scale) {
	    }
	});

	runInTransaction(true, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		readAuditableBaselines(scale);
		return null;
	    }

	    private void readAuditableBaselines(int scale) {
	    }
	});

    }

    /**
     * Because it is protected and outside the transaction runnable, a subclass can override the
     * role reading step used by readSampleData.
     */
    protected void readRoles(int scale) {
    }

    @Override
    public void updateSampleData(final int scale) throws TeamRepositoryException {
	// Update stages run with the same transaction flag as createSampleData, one transaction per
	// group.
	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		updateContributors(scale);
		updateOperations(scale);
		updateRoles(scale);
		updateRoles(scale);
		return null;
	    }

	    private void updateRoles(int scale) {
	    }

	    private void updateOperations(int scale) {
	    }

	    private void updateContributors(int scale) {
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		updateChangeEvents(scale);
		return null;
	    }

	    private void updateChangeEvents(int scale) {
	    }
	});

	runInTransaction(false, new ITransactionRunnable() {
	    @Override
	    public Object run() throws TeamRepositoryException {
		updateAuditableBaselines(scale);
		return null;
	    }

	    private void updateAuditableBaselines(int scale) {
	    }
	});
    }
}
