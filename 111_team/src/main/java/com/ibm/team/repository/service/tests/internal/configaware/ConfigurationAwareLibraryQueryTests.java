package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.internal.tests.configaware.Bookmobile;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CContactInfo;
import com.ibm.team.repository.internal.tests.configaware.CEvent;
import com.ibm.team.repository.internal.tests.configaware.CFurniture;
import com.ibm.team.repository.internal.tests.configaware.CLibrary;
import com.ibm.team.repository.internal.tests.configaware.CLibraryHandle;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.query.BaseBookmobileQueryModel.BookmobileQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCAddressQueryModel.CAddressQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCBookQueryModel.CBookQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCComputerQueryModel.CComputerQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCFurnitureQueryModel.CFurnitureQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCLibraryQueryModel.CLibraryQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCOfficeQueryModel.COfficeQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCPersonQueryModel.CPersonQueryModel;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Method;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ConfigurationAwareLibraryQueryTests extends AbstractConfigurationAwareTest {

    public static Test suite() {
        Class thisClass = ConfigurationAwareLibraryQueryTests.class;

        boolean multiConfigMode = SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled();
        if( multiConfigMode ) {
            return new TestSuite(thisClass);
        }
        
        // in single configuration mode only run the tests marked as suitable for it
        TestSuite ts = new TestSuite(thisClass.getName());
        // getMethods returns public methods only, including inherited ones, so a test must be
        // public for its annotation to be seen here.
        Method[] methods = thisClass.getMethods();
        for (Method method : methods) {
            OkForSingleConfig annotation = method.getAnnotation(OkForSingleConfig.class);
            if (annotation != null) {
                // Each test is created by method name, so the annotated method must stay a public
                // no-argument test method.
                Test test = TestSuite.createTest(thisClass, method.getName());
                ts.addTest(test);
            }
        }

        return ts;
    }

    public ConfigurationAwareLibraryQueryTests(String name) {
        super(name);
    }

    /**
     * Tests that an item reference is configuration aware.
     * 
     * An item is added to one stream. Since the reference is configuration aware, the item cannot be
     * queried from a separate stream.
     * 
     * @throws TeamRepositoryException
     */
    public void testConfigAwareReference() throws TeamRepositoryException {
        // arrange - add library back reference to address in a stream
        IConfiguration streamWithLibrary = getTestStream(null);
        IConfiguration streamWithoutLibrary = getTestStream(null);

        String cary = getUniqueString("Cary");
        CAddress address = getModelUtils().addressBuilder().city(cary).buildIt(streamWithLibrary);
        getModelUtils().libraryBuilder().address(address).buildIt(streamWithLibrary);

        // baseline both streams
        IConfiguration baselineWithoutLibrary = getTestBaseline(streamWithoutLibrary);
        // The baseline of the stream with no library must still be taken so the same check runs on
        // baselines as on streams.
        IConfiguration baselineWithLibrary = getTestBaseline(streamWithLibrary);

        IItemQuery query = queryForLibrariesInCity();
        Object[] queryParms = new Object[]{cary};

        // act
        // assert - request library back reference from address in each stream and baseline
        checkItemInOneConfigurationButNotTheOther(query, queryParms, streamWithLibrary, streamWithoutLibrary);
        checkItemInOneConfigurationButNotTheOther(query, queryParms, baselineWithLibrary, baselineWithoutLibrary);
    }

    /**
     * Tests that an item reference is configuration aware.
     * 
     * An item is added to one stream, then updated in a subsequent stream. Since the reference is
     * configuration aware, the item cannot be queried from a separate stream.
     * 
     * @throws TeamRepositoryException
     */
    public void testConfigAwareReferenceExcludesResults() throws TeamRepositoryException {
        // arrange - add library back reference to address in a stream

        IConfiguration apexStream = getTestStream(null);

        String apex = getUniqueString("Apex");
        CAddress apexAddress = getModelUtils().addressBuilder().city(apex).buildIt(apexStream);

        getModelUtils().libraryBuilder().address(apexAddress).buildIt(apexStream);

        // baseline the new stream and create a new stream off of this baseline
        IConfiguration apexBaseline = getTestBaseline(apexStream);
        IConfiguration caryStream = getTestStream(apexBaseline);

        String cary = getUniqueString("Cary");
        // The address keeps the Apex city in the Apex stream, so the Cary city must be found only
        // in the Cary stream and its baseline.
        getModelUtils().addressUpdater(apexAddress).city(cary).updateIt(caryStream);

        IConfiguration caryBaseline = getTestBaseline(caryStream);

        // act - request library items by city
        IItemQuery query = queryForLibrariesInCity();
        Object[] queryParms = new Object[]{cary};

        // assert - ensure city is only found in the Cary stream and baseline
        checkItemInOneConfigurationButNotTheOther(query, queryParms, caryStream, apexStream);
        checkItemInOneConfigurationButNotTheOther(query, queryParms, caryBaseline, apexBaseline);
    }

    /**
     * Tests a configuration-aware query along multi attributes.
     * 
     * After multiple changes to the same multi-attribute item, check the inclusion of a query
     * along that multi-attribute in a set of streams.
     * 
     * @throws TeamRepositoryException
     */
    public void testMultiAttribInHierarchy() throws TeamRepositoryException {
        // arrange
        IConfiguration root = getTestStream(null);

        //                          /-- Root (adds "Root" book)
        // (library + "Baseline" book)
        //                          \-- Baseline --\
        //                                          \-- Leaf            (adds "Leaf" book)
        //                                           \
        //                                            \-- UnchangedLeaf (no changes)
        // build root item
        CBook baselineBook = getModelUtils().bookBuilder().title("Baseline").buildIt(root);
        // The library is built with the "Baseline" book before the baseline is taken, so every
        // configuration derived from it sees that book.
        CLibrary library = getModelUtils().libraryBuilder().addBook(baselineBook).buildIt(root);
        CLibraryHandle libraryHandle = (CLibraryHandle)library.getItemHandle();

        // baseline
        IConfiguration baseline = getTestBaseline(root);

        // update item
        CBook rootBook = getModelUtils().bookBuilder().title("Root").buildIt(root);
        getModelUtils().libraryUpdater(library).addBook(rootBook).updateIt(root);

        IConfiguration leaf = getTestStream(baseline);

        // update item in leaf stream by making another change to its multi-attribute
        CLibrary leafLibrary = (CLibrary)fetchItemInConfiguration(libraryHandle, leaf);
        
        CBook leafBook = getModelUtils().bookBuilder().title("Leaf").buildIt(leaf);
        getModelUtils().libraryUpdater(leafLibrary).addBook(leafBook).updateIt(leaf);
        
        // This stream is made from the baseline and never changed, so it must see only what the
        // baseline sees.
        IConfiguration unchangedLeaf = getTestStream(baseline);

        IItemQuery query = queryForLibraryWithBookTitled();

        // act (& assert) the baseline only sees the "Baseline" book
        checkQueryResultCountInConfiguration(query, new Object[]{"Baseline"}, baseline, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{"Root"}, baseline, 0);
        checkQueryResultCountInConfiguration(query, new Object[]{"Leaf"}, baseline, 0);

        // the root stream sees the "Baseline" and "Root" books
        checkQueryResultCountInConfiguration(query, new Object[]{"Baseline"}, root, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{"Root"}, root, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{"Leaf"}, root, 0);

        // the leaf stream sees the "Baseline" and "Leaf" books
        checkQueryResultCountInConfiguration(query, new Object[]{"Baseline"}, leaf, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{"Root"}, leaf, 0);
        checkQueryResultCountInConfiguration(query, new Object[]{"Leaf"}, leaf, 1);

        checkQueryResultCountInConfiguration(query, new Object[]{"Baseline"}, unchangedLeaf, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{"Root"}, unchangedLeaf, 0);
        checkQueryResultCountInConfiguration(query, new Object[]{"Leaf"}, unchangedLeaf, 0);
    }

    /**
     * Tests following of multiple references. Expectation is that references are followed based on the view in the stream/baseline.
     * 
     * Change is made in different hierarchies at the root level
     * 
     * @throws TeamRepositoryException
     */
    public void testFollowMultipleReferencesDifferAtRoot() throws TeamRepositoryException {

        // arrange - library 1: 
        //             library 1 contactInfo = "library 1"
        //             library 1 books = {book 1}
        //             book 1 checkedOutBy = zaphod
        //           library 2:
        //             library 2 contactInfo = "library 2"
        //             library 2 books = {book 2}
        //             book 2 checkedOutBy = slarti

        IConfiguration library1Stream = getTestStream(null);
        IConfiguration library2Stream = getTestStream(null);

        // build information that should only be seen from one stream
        CContactInfo info1 = getModelUtils().contactInfoBuilder().email("library 1").buildIt();
        CContactInfo info2 = getModelUtils().contactInfoBuilder().email("library 2").buildIt();
        
        // build library in each stream
        CLibrary library1 = getModelUtils().libraryBuilder().contactInfo(info1).buildIt(library1Stream);
        CLibrary library2 = getModelUtils().libraryBuilder().contactInfo(info2).buildIt(library2Stream);

        // build books in each stream
        CBook book1 = getModelUtils().bookBuilder().buildIt(library1Stream);
        CBook book2 = getModelUtils().bookBuilder().buildIt(library2Stream);
        
        // add book to library in each stream
        getModelUtils().libraryUpdater(library1).addBook(book1).updateIt(library1Stream);
        getModelUtils().libraryUpdater(library2).addBook(book2).updateIt(library2Stream);
        
        String zaphod = getUniqueString("Zaphod Beeblebrox");
        String slart = getUniqueString("Slartibartfast");

        // build persons
        CPerson person1 = getModelUtils().personBuilder().name(zaphod).buildIt(library1Stream);
        CPerson person2 = getModelUtils().personBuilder().name(slart).buildIt(library2Stream);
        
        // update book : checkedOutBy is "Zaphod"
        book1 = (CBook) book1.getWorkingCopy();
        book1.setCheckedOutBy(person1);
        saveItemInConfiguration(book1, library1Stream);
        
        // update book : checkedOutBy is "Slart"
        book2 = (CBook) book2.getWorkingCopy();
        book2.setCheckedOutBy(person2);
        saveItemInConfiguration(book2, library2Stream);

        // baseline the new streams
        IConfiguration library1Baseline = getTestBaseline(library1Stream);
        IConfiguration library2Baseline = getTestBaseline(library2Stream);

        // act
        IItemQuery query = queryForLibrariesWithBooksCheckedOutByPersonNamed();
        Object[] queryParms = new Object[]{zaphod}; // only return librarys with a book checked out by "Zaphod"

        // assert
        checkItemInOneConfigurationButNotTheOther(query, queryParms, library1Stream, library2Stream);
        checkItemInOneConfigurationButNotTheOther(query, queryParms, library1Baseline, library2Baseline);
    }

    /**
     * Tests following of multiple references. Expectation is that references are followed based on the view in the stream/baseline.
     * 
     * Change is made in different hierarchies at the middle level
     * 
     * @throws TeamRepositoryException
     */
    public void testFollowMultipleReferencesDifferInMiddle() throws TeamRepositoryException {

        // arrange - test reference to library referencing a book that is based on stream

        IConfiguration rootStream = getTestStream(null);

        // build library in the root stream
        CLibrary library = getModelUtils().libraryBuilder().buildIt(rootStream);

        // baseline the root stream
        IConfiguration rootBaseline = getTestBaseline(rootStream);

        IConfiguration book1Stream = getTestStream(rootBaseline);
        IConfiguration book2Stream = getTestStream(rootBaseline);

        // build books in each stream
        CBook book1 = getModelUtils().bookBuilder().buildIt(book1Stream);
        CBook book2 = getModelUtils().bookBuilder().buildIt(book2Stream);

        // add book to library in each stream
        CLibrary library1 = (CLibrary) fetchItemInConfiguration(library.getItemHandle(), book1Stream);
        getModelUtils().libraryUpdater(library1).addBook(book1).updateIt(book1Stream);

        CLibrary library21 = (CLibrary) fetchItemInConfiguration(library.getItemHandle(), book2Stream);
        getModelUtils().libraryUpdater(library21).addBook(book2).updateIt(book2Stream);

        String zaphod = getUniqueString("Zaphod Beeblebrox");
        String slart = getUniqueString("Slartibartfast");

        // build persons
        CPerson person1 = getModelUtils().personBuilder().name(zaphod).buildIt(book1Stream);
        CPerson person2 = getModelUtils().personBuilder().name(slart).buildIt(book2Stream);

        // update book : checkedOutBy is "Zaphod"
        book1 = (CBook) book1.getWorkingCopy();
        book1.setCheckedOutBy(person1);
        saveItemInConfiguration(book1, book1Stream);

        // update book : checkedOutBy is "Slart"
        book2 = (CBook) book2.getWorkingCopy();
        book2.setCheckedOutBy(person2);
        saveItemInConfiguration(book2, book2Stream);

        // baseline the new streams
        IConfiguration book1Baseline = getTestBaseline(book1Stream);
        IConfiguration book2Baseline = getTestBaseline(book2Stream);

        // act
        IItemQuery query = queryForLibrariesWithBooksCheckedOutByPersonNamed();
        Object[] queryParms = new Object[]{zaphod}; // only return librarys with a book checked out by "Zaphod"

        // assert
        checkItemInOneConfigurationButNotTheOther(query, queryParms, book1Stream, book2Stream);
        checkItemInOneConfigurationButNotTheOther(query, queryParms, book1Baseline, book2Baseline);
    }

    /**
     * Tests following of multiple references. Expectation is that references are followed based on the view in the stream/baseline.
     * 
     * Change is made in different hierarchies at the leaf level
     * 
     * @throws TeamRepositoryException
     */
    public void testFollowMultipleReferencesDifferAtLeaf() throws TeamRepositoryException {

        // arrange - test reference to library referencing a book that is based on stream

        IConfiguration rootStream = getTestStream(null);

        // build a book in the root stream
        CBook book = getModelUtils().bookBuilder().buildIt(rootStream);

        // add the book to a library in the root stream
        getModelUtils().libraryBuilder().addBook(book).buildIt(rootStream);

        // baseline root stream
        IConfiguration rootBaseline = getTestBaseline(rootStream);

        // create new streams for the book updates to be made
        IConfiguration zaphodStream = getTestStream(rootBaseline);
        IConfiguration slartiStream = getTestStream(rootBaseline);

        // create unique names for two persons
        String zaphodName = getUniqueString("Zaphod Beeblebrox");
        String slartiName = getUniqueString("Slartibartfast");

        // build persons
        CPerson zaphod = getModelUtils().personBuilder().name(zaphodName).buildIt(zaphodStream);
        CPerson slarti = getModelUtils().personBuilder().name(slartiName).buildIt(slartiStream);

        // fetch the book in each stream and update it to be checked out by a different person
        CBook zaphodBook = (CBook) fetchItemInConfiguration(book.getItemHandle(), zaphodStream);
        zaphodBook = (CBook) zaphodBook.getWorkingCopy();
        zaphodBook.setCheckedOutBy(zaphod);
        saveItemInConfiguration(zaphodBook, zaphodStream);
        
        CBook slartiBook = (CBook) fetchItemInConfiguration(book.getItemHandle(), slartiStream);
        slartiBook = (CBook) slartiBook.getWorkingCopy();
        slartiBook.setCheckedOutBy(slarti);
        saveItemInConfiguration(slartiBook, slartiStream);

        // baseline the new streams
        IConfiguration zaphodBaseline = getTestBaseline(zaphodStream);
        IConfiguration slartiBaseline = getTestBaseline(slartiStream);

        // act
        IItemQuery query = queryForLibrariesWithBooksCheckedOutByPersonNamed();
        Object[] queryParms = new Object[]{zaphodName}; // only return librarys with a book checked out by "Zaphod"

        // assert
        checkItemInOneConfigurationButNotTheOther(query, queryParms, zaphodStream, slartiStream);
        checkItemInOneConfigurationButNotTheOther(query, queryParms, zaphodBaseline, slartiBaseline);
    }

    /**
     * Tests filtering of references in resolved baselines.
     * 
     * Two baselines are taken of the same stream, each with a child stream; the query must return the same
     * result in all of them.
     * 
     * @throws TeamRepositoryException
     */
    public void testFilterReferencesInBaseline() throws TeamRepositoryException {

        // arrange

        IConfiguration rootStream = getTestStream(null);

        // add library back reference to address in a stream
        String city = getUniqueString("testFollowReferenceInChildStream");
        CAddress address = getModelUtils().addressBuilder().city(city).buildIt(rootStream);
        getModelUtils().libraryBuilder().address(address).buildIt(rootStream);
        // The address is updated after the library refers to it; both baselines are then taken of
        // the same state of the stream.
        getModelUtils().addressUpdater(address).state("NC").updateIt(rootStream);

        // baseline 
        IConfiguration baseline1 = getTestBaseline(rootStream);
        IConfiguration childStream1 = getTestStream(baseline1);

        IConfiguration baseline2 = getTestBaseline(rootStream);
        IConfiguration childStream2 = getTestStream(baseline2);

        // act
        IItemQuery query = queryForLibrariesInCity();

        // assert - return the same result for all configurations
        checkQueryResultCountInConfiguration(query, new Object[]{city}, childStream1, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{city}, childStream2, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{city}, baseline1, 1);
        checkQueryResultCountInConfiguration(query, new Object[]{city}, baseline2, 1);
    }

    /**
     * Tests that a configuration-aware query can include a reference to a non-configuration aware item through two separate references.
     * 
     * Expect: item added in one configuration space should not be seen from other configuration space.
     * 
     * @throws TeamRepositoryException
     */
    public void testReferenceBetweenConfigAwareAndNonConfigAware() throws TeamRepositoryException {
        // arrange - create two independent configuration spaces both with a configuration aware library with non-configuration aware attributes

        // create Knid bookmobile
        IConfiguration knidStream = getTestStream(null);
        String knidName = getUniqueString("Vermicious Knid");
        CPerson knidDriver = getModelUtils().personBuilder().name(knidName).buildIt(knidStream);
        // Built without a configuration, unlike the driver and the library.
        Bookmobile knidBookmobile = getModelUtils().bookmobileBuilder().driver(knidDriver).buildIt();
        getModelUtils().libraryBuilder().bookmobile(knidBookmobile).buildIt(knidStream);
        IConfiguration knidBaseline = getTestBaseline(knidStream);

        // create Gloop bookmobile
        IConfiguration gloopStream = getTestStream(null);
        String gloopName = getUniqueString("Augustus Gloop");
        CPerson gloopDriver = getModelUtils().personBuilder().name(gloopName).buildIt(gloopStream);
        Bookmobile gloopBookmobile = getModelUtils().bookmobileBuilder().driver(gloopDriver).buildIt();
        getModelUtils().libraryBuilder().bookmobile(gloopBookmobile).buildIt(gloopStream);
        IConfiguration gloopBaseline = getTestBaseline(gloopStream);

        // act
        // assert - only one person should be seen through the non-configuration aware reference
        IItemQuery query = queryForLibrariesWithBookmobile();
        // The bookmobile itself is the argument, so the query follows the library's reference to
        // it.
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{knidBookmobile}, knidStream, gloopStream);
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{knidBookmobile}, knidBaseline, gloopBaseline);

        query = queryForBookmobileWithDriverNamed();
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{gloopName}, gloopStream, knidStream);
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{gloopName}, gloopBaseline, knidBaseline);

        query = queryForLibraryWithBookmobileDriverNamed();
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{gloopName}, gloopStream, knidStream);
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{gloopName}, gloopBaseline, knidBaseline);
    }

    /**
     * Tests that a configuration-aware query respects the item type hierarchy.
     * 
     * Expect: item added in one configuration space should only be seen by queries searching for that type in that space
     * 
     * @throws TeamRepositoryException
     */
    public void testItemHierarchy() throws TeamRepositoryException {

        IConfiguration computerStream = getTestStream(null);
        IConfiguration furnitureStream = getTestStream(null);

        String catName = getUniqueString("category1");

        // arrange - create a computer
        getModelUtils().computerBuilder().category(catName).buildIt(computerStream);

        // act
        IDataQuery query = queryForComputer();

        // assert - ensure the computer is only found in the computer stream
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{catName}, computerStream, furnitureStream);

        // act
        getModelUtils().furnitureBuilder().category(catName).buildIt(furnitureStream);

        // assert - ensure the furniture is only found in the furniture stream
        query = queryForFurniture();
        checkItemInOneConfigurationButNotTheOther(query, new Object[]{catName}, furnitureStream, computerStream);
    }

    /**
     * Check streams that have multi-valued attributes add an association only once into helper tables, even if there are multiple links between the items.
     * 
     * @throws TeamRepositoryException
     */
    public void testUniqueHelperCollection() throws TeamRepositoryException {
        // arrange
        // library -> event (through multiattribute)
        // event -> person (through multiattribute)

        IConfiguration stream = getTestStream(null);
        CPerson person = getModelUtils().personBuilder().buildIt(stream);
        CEvent event = getModelUtils().eventBuilder().addPerson(person).buildIt();
        CLibrary lib = getModelUtils().libraryBuilder().addEvent(event).buildIt(stream);
        // An update with no change still stores a new state of the library; the event must still
        // be counted only once.
        getModelUtils().libraryUpdater(lib).updateIt(stream);
        
        // baseline A
        IConfiguration baseline = getTestBaseline(stream);

        // child stream B
        IConfiguration childStream = getTestStream(baseline);

        // update the library in B
        event = getModelUtils().eventBuilder().buildIt();
        lib = (CLibrary) fetchItemInConfiguration(lib.getItemHandle(), childStream);
        // The returned item is kept because the next update must start from the changed state.
        lib = getModelUtils().libraryUpdater(lib).addEvent(event).updateIt(childStream); // get the changed item
        
        getModelUtils().libraryUpdater(lib).updateIt(childStream);

        // act - only see the events added in that stream
        // assert - no more than two events in any stream
        checkQueryResultCountInConfiguration(queryForLibraryNumEvents(), new Object[]{lib.getItemId()}, stream, 1);
        checkQueryResultCountInConfiguration(queryForLibraryNumEvents(), new Object[]{lib.getItemId()}, baseline, 1);
        checkQueryResultCountInConfiguration(queryForLibraryNumEvents(), new Object[]{lib.getItemId()}, childStream, 2);

        
        // now check that connecting an item twice via multi-valued attributes won't cause SQL problems
        // that is, two libraries, each with the same event
        
        event = getModelUtils().eventBuilder().buildIt();
        getModelUtils().libraryBuilder().addEvent(event).buildIt(stream);
        getModelUtils().libraryBuilder().addEvent(event).buildIt(stream);
    
    }
    
    /**
     * Queries data through the same reference several times in different configurations.
     * 
     * @throws TeamRepositoryException
     */
    public void testMultipleJoinsOnSameRef() throws TeamRepositoryException {

        IConfiguration stream = getTestStream(null);

        // create distinct strings for 2 address under each of the libraries
        String street1 = getUniqueString("street 1");
        String street2 = getUniqueString("street 2");

        String city1 = getUniqueString("city 1");
        String city2 = getUniqueString("city 2");

        String state1 = getUniqueString("state 1");
        String state2 = getUniqueString("state 2");

        String zip1 = getUniqueString("zip 1");
        String zip2 = getUniqueString("zip 2");

        CAddress address1 = getModelUtils().addressBuilder().street(street1).city(city1).state(state1).zip(zip1).buildIt(stream);
        CAddress address2 = getModelUtils().addressBuilder().street(street2).city(city2).state(state2).zip(zip2).buildIt(stream);

        getModelUtils().libraryBuilder().address(address1).buildIt(stream);
        getModelUtils().libraryBuilder().address(address2).buildIt(stream);

        // baseline for this single stream
        IConfiguration baseline = getTestBaseline(stream);

        // child stream B
        IConfiguration childStream = getTestStream(baseline);

        // act - query address:: zip reference for unique value only for each of the libraries

        // assert
        checkQueryResultCountInConfiguration(queryForAddressData(), new Object[]{zip1}, stream, 1);
        checkQueryResultCountInConfiguration(queryForAddressData(), new Object[]{zip1}, baseline, 1);
        checkQueryResultCountInConfiguration(queryForAddressData(), new Object[]{zip1}, childStream, 1);

    }

    public void testQueryAgainstAllStreams() throws TeamRepositoryException {

        // arrange
        IConfiguration rootStream = getTestStream(null);

        String foundCity = getUniqueString("testDataQueryAgainstAllStreams foundCity");
        getModelUtils().addressBuilder().city(foundCity).buildIt(rootStream);

        IConfiguration baseline = getTestBaseline(rootStream);
        IConfiguration childStream = getTestStream(baseline);

        String notFoundCity = getUniqueString("testDataQueryAgainstAllStreams notFoundCity");
        getModelUtils().addressBuilder().city(notFoundCity).buildIt(childStream);

        // act & assert - data query
        checkQueryResultCountInAllConfigurations(queryForAddressesInCityData(), new Object[]{foundCity}, 2);

        // act & assert - item query
        checkQueryResultCountInAllConfigurations(queryForAddressesInCityItem(), new Object[]{foundCity}, 2);

    }

    public void testContainsAgainstAllStreams() throws TeamRepositoryException {
        // arrange - all changes are made in a single stream

        IConfiguration stream = getTestStream(null);

        // add a library with no books
        CLibrary libraryWithBook = getModelUtils().libraryBuilder().buildIt(stream);
        CAddress newAddress = getModelUtils().addressBuilder().buildIt(stream);
        // The library is updated several times below; each returned item is reused so the next
        // update starts from the latest state.
        libraryWithBook = getModelUtils().libraryUpdater(libraryWithBook).address(newAddress).updateIt(stream);
        
        // add book "search" to the library
        CBook searchBook = getModelUtils().bookBuilder().title("search").buildIt(stream);
        libraryWithBook = getModelUtils().libraryUpdater(libraryWithBook).addBook(searchBook).updateIt(stream);

        // associate the library with a new address
        newAddress = getModelUtils().addressBuilder().buildIt(stream);
        getModelUtils().libraryUpdater(libraryWithBook).address(newAddress).updateIt(stream);
        
        // add another library with book 'nosearch', not found by search below
        CBook unsearchedBook = getModelUtils().bookBuilder().title("nosearch").buildIt(stream);
        getModelUtils().libraryBuilder().addBook(unsearchedBook).buildIt(stream);

        // act & assert
        IItemQuery query = queryForLibrariesContainingBook();
        // Despite the several saved states of the library, only one result is expected, and the
        // library holding the "nosearch" book must not match.
        checkQueryResultCountInAllConfigurations(query, new Object[]{searchBook}, 1);
        
    }

    public void testAllStreamsQueryWithIsEmpty() throws TeamRepositoryException {

        // arrange - create two separate streams 
        //           @contactInfo is non-unique across streams
        //             stream1: book + library + contactInfo
        //             stream2: library + contactInfo

        IConfiguration stream1 = getTestStream(null);
        IConfiguration stream2 = getTestStream(null);

        // build a book in the first stream
        CBook book = getModelUtils().bookBuilder().buildIt(stream1);

        // build identical contactInfo in each stream
        String phone = getUniqueString();
        // The same contact info with the same phone goes to both streams, so only the empty-books
        // test tells the libraries apart.
        CContactInfo contactInfo = getModelUtils().contactInfoBuilder().phone(phone).buildIt();

        // build library in each stream
        getModelUtils().libraryBuilder().contactInfo(contactInfo).addBook(book).buildIt(stream1);
        getModelUtils().libraryBuilder().contactInfo(contactInfo).buildIt(stream2);

        // act & assert
        // query searches for a library with no books with a particular phone value in all spaces
        IItemQuery query = queryForLibrariesWithNoBooks();

        // only one of the two libraries should be found - the first has a book
        checkQueryResultCountInAllConfigurations(query, new Object[]{phone}, 1);
    }

    @OkForSingleConfig
    public void testIsNull() throws TeamRepositoryException {
        // arrange - create a checked out and not checked out book
        IConfiguration stream = getTestStream(null);

        String title = getUniqueString("testIsNull title");

        CPerson person = getModelUtils().personBuilder().buildIt(stream);
        getModelUtils().bookBuilder().title(title).buildIt(stream);
        getModelUtils().bookBuilder().title(title).checkedOutBy(person).buildIt(stream);

        // act & assert
        checkQueryResultCountInConfiguration(queryForCheckedOutBook(), new Object[]{title}, stream, 1);
        checkQueryResultCountInConfiguration(queryForNotCheckedOutBook(), new Object[]{title}, stream, 1);
    }

    /**
     * Test query forwards through reference to attribute in same hierarchy.
     * 
     * Furniture contained in an office is updated, then the office is queried by the furniture.
     * 
     * @throws TeamRepositoryException
     */
    @OkForSingleConfig
    public void testReferenceToTypeInSameHierarchy() throws TeamRepositoryException {
        // arrange office -> furniture
        IConfiguration stream = getTestStream(null);
        CFurniture furniture = getModelUtils().furnitureBuilder().buildIt(stream);
        getModelUtils().officeBuilder().addFurniture(furniture).buildIt(stream);

        // update furniture type and capitalId
        String updated = getUniqueString("updated");
        // Furniture is changed after being added to the office, so the office must still be found
        // through the reference to the furniture's latest state.
        getModelUtils().furnitureUpdater(furniture).type(updated).capitalId(updated).updateIt(stream);

        // act & assert
        checkQueryResultCountInConfiguration(queryForOfficeContainingFurniture(), new Object[]{furniture}, stream, 1);
        checkQueryResultCountInConfiguration(queryForOfficeContainingFurnitureByItemId(),
                new Object[]{furniture.getItemId()}, stream, 1);
    }

    @OkForSingleConfig
    public void testDataQueryFromReferenceAfterUpdates() throws TeamRepositoryException {
        // arrange - two libraries, only the first with an address, which is updated afterwards
        
        IConfiguration stream = getTestStream(null);
        CAddress address = getModelUtils().addressBuilder().buildIt(stream);
        CLibrary library1 = getModelUtils().libraryBuilder().address(address).buildIt(stream);
        CLibrary library2 = getModelUtils().libraryBuilder().buildIt(stream);

        getModelUtils().addressUpdater(address).street(getUniqueString()).updateIt(stream);

        // act & assert
        checkQueryResultCountInConfiguration(queryForDataFromTwoLibraries(), new Object[]{library1.getItemId(), library2.getItemId()}, stream, 2);
    }

    @OkForSingleConfig
    public void testSelectCount() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Arrange: two books, one address, and a library
        CBook book1 = getModelUtils().bookBuilder().buildIt(stream);
        CBook book2 = getModelUtils().bookBuilder().buildIt(stream);
        String cityTag = getUniqueString("testSelectCount foundCity");
        CAddress address = getModelUtils().addressBuilder().city(cityTag).buildIt(stream);
        getModelUtils().libraryBuilder().address(address).addBook(book1).addBook(book2).buildIt(stream);

        // Build the data query being tested
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        // The count is taken over the books of the single library in the city, so it is expected
        // to produce exactly one row holding 2.
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.filter(m.address().city()._eq(q.newStringArg()));
        q.select(q.count(m.books().itemId()));
        
        IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
            @Override
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The query runs inside executeBlockInConfiguration, so it sees only the given
                // stream's view.
                IDataQueryResult result = getServerQueryService().queryData(q, new Object[] { cityTag });
                IDataRow row = result.nextDataRow();
                // The row is read before hasNext is checked; more than one row means the count was
                // split across rows.
                assertFalse("too many query results", result.hasNext());
                int count = row.getInt(0);
                assertEquals(2, count);
                return count;
            }
        };
        executeBlockInConfiguration(block, stream);
    }
    
    @SuppressWarnings("unchecked")
    public void testLibrariesWithoutBook() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Arrange: two books, one address, and three libraries
        String cityTag = getUniqueString();
        CAddress address = getModelUtils().addressBuilder().city(cityTag).buildIt(stream);
        
        CBook book = getModelUtils().bookBuilder().buildIt(stream);
        CBook otherBook = getModelUtils().bookBuilder().buildIt(stream);
        
        // Build three libraries:
        // * 1st one holding the book we care about
        // * 2nd one holding some other book
        // * 3rd one holding no books
        getModelUtils().libraryBuilder().address(address).addBook(book).buildIt(stream);
        getModelUtils().libraryBuilder().address(address).addBook(otherBook).buildIt(stream);
        getModelUtils().libraryBuilder().address(address).buildIt(stream);

        IConfiguration baseline = getTestBaseline(stream);        

        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // The isNull branch is needed so that a library with no books still matches, because a
        // "book id is not X" test alone finds no book row for it. With three libraries in the
        // city, the one holding the given book is excluded, so the expected count is 2: the
        // library with the other book and the empty one.
        q.filter(m.address().city()._eq(q.newStringArg())._and(m.books().itemId()._eq(q.newUUIDArg())._not()._or(m.books().itemId()._isNull())));

        // The same count is expected in the baseline, so the filter must give the same answer
        // there as in the stream.
        checkQueryResultCountInConfiguration(q, new Object[] { cityTag, book.getItemId() }, stream, 2);
        checkQueryResultCountInConfiguration(q, new Object[] { cityTag, book.getItemId() }, baseline, 2);
    }
    
    @OkForSingleConfig
    public void testSortByItemQuery() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Arrange: 4 people w/the same phone number
        String phone = getUniqueString();
        getModelUtils().personBuilder().name("Bob").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Dan").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Alice").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Carol").phone(phone).buildIt(stream);

        // Build the item query being tested
        final CPersonQueryModel m = CPersonQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.phone()._eq(q.newStringArg()));
        // People are built out of alphabetical order (Bob, Dan, Alice, Carol), so a matching
        // result proves the sort rather than insertion order.
        q.orderByAscUsingLocale(m.name());

        assertItemQueryReturnsCorrectNameOrder(q, new Object[] { phone }, stream, "Alice", "Bob", "Carol", "Dan");
    }

    @OkForSingleConfig
    public void testSortByDataQuery() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Arrange: 4 people w/the same phone number
        String phone = getUniqueString();
        getModelUtils().personBuilder().name("Bob").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Dan").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Alice").phone(phone).buildIt(stream);
        getModelUtils().personBuilder().name("Carol").phone(phone).buildIt(stream);
        
        // Build the data query being tested
        final CPersonQueryModel m = CPersonQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.name());
        q.filter(m.phone()._eq(q.newStringArg()));
        q.orderByAscUsingLocale(m.name());
        // distinct keeps one row per name, which here equals one row per person because every name
        // is different.
        q.distinct();

        assertDataQueryReturnsCorrectNameOrder(q, new Object[] { phone }, stream, "Alice", "Bob", "Carol", "Dan");
    }

    @OkForSingleConfig
    public void testSortOnReferenceQuery() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Arrange: 4 people w/the same phone number
        String phone = getUniqueString();
        CAddress aliceAddress = getModelUtils().addressBuilder().city("Zebulon").buildIt(stream);
        CAddress bobAddress = getModelUtils().addressBuilder().city("Yonkers").buildIt(stream);
        CAddress carolAddress = getModelUtils().addressBuilder().city("Xavier").buildIt(stream);
        
        CAddress danAddress = getModelUtils().addressBuilder().city("Wilmington").buildIt(stream);
        // Dan's address is changed after creation, so sorting must use the current city value.
        // Sorted by city ascending (Virginia Beach, Xavier, Yonkers, Zebulon) the expected person
        // order is Dan, Carol, Bob, Alice, the reverse of the names.
        danAddress = getModelUtils().addressUpdater(danAddress).city("Virginia Beach").updateIt(stream);

        getModelUtils().personBuilder().name("Bob").phone(phone).address(bobAddress).buildIt(stream);
        getModelUtils().personBuilder().name("Dan").phone(phone).address(danAddress).buildIt(stream);
        getModelUtils().personBuilder().name("Alice").phone(phone).address(aliceAddress).buildIt(stream);
        getModelUtils().personBuilder().name("Carol").phone(phone).address(carolAddress).buildIt(stream);

        // Build the item query being tested
        final CPersonQueryModel m = CPersonQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.phone()._eq(q.newStringArg()));
        q.orderByAsc(m.address().city());

        assertItemQueryReturnsCorrectNameOrder(q, new Object[] { phone }, stream, "Dan", "Carol", "Bob", "Alice");
    }

    public void testExists() throws TeamRepositoryException {
        IConfiguration stream1 = getTestStream(null);
        IConfiguration stream2 = getTestStream(null);

        // Two addresses, identical data
        String city = UUID.generate().getUuidValue();
        CAddress s1Addr = getModelUtils().addressBuilder().city(city).buildIt(stream1);
        CAddress s2Addr = getModelUtils().addressBuilder().city(city).buildIt(stream2);

        // Filter will target the library.address.city attribute, which is shared across the two streams

        // Five books - three in one spot, two in another
        CBook in1 = getModelUtils().bookBuilder().buildIt(stream1);
        CBook in2 = getModelUtils().bookBuilder().buildIt(stream1);
        CBook in3 = getModelUtils().bookBuilder().buildIt(stream1);
        CBook in4 = getModelUtils().bookBuilder().buildIt(stream2);
        CBook in5 = getModelUtils().bookBuilder().buildIt(stream2);

        // Two libraries, identical data
        getModelUtils().libraryBuilder().address(s1Addr).addBook(in1).addBook(in2).addBook(in3).buildIt(stream1);
        getModelUtils().libraryBuilder().address(s2Addr).addBook(in4).addBook(in5).buildIt(stream2);

        final CBookQueryModel m = CBookQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // Books count when some library lists them among its books and that library's address has
        // the city. In stream1 the expected count is 3; the two books in stream2 must not be
        // counted even though their library's city is equal.
        q.filter(m._exists(CLibraryQueryModel.ROOT, m.itemId(), CLibraryQueryModel.ROOT.books().itemId(), CLibraryQueryModel.ROOT.address().city()._eq(q.newStringArg())));

        checkQueryResultCountInConfiguration(q, new Object[] { city }, stream1, 3);
    }

    public void testExistsQueryAgainstAllStreams() throws TeamRepositoryException {
        IConfiguration stream = getTestStream(null);

        // Three books, one library, other books not involved in library
        CBook in1 = getModelUtils().bookBuilder().buildIt(stream);
        CBook in2 = getModelUtils().bookBuilder().buildIt(stream);
        CBook in3 = getModelUtils().bookBuilder().buildIt(stream);
        getModelUtils().bookBuilder().buildIt(stream);
        getModelUtils().bookBuilder().buildIt(stream);
        CLibrary library = getModelUtils().libraryBuilder().addBook(in1).addBook(in2).addBook(in3).buildIt(stream);

        final CBookQueryModel m = CBookQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m._exists(CLibraryQueryModel.ROOT, m.itemId(), CLibraryQueryModel.ROOT.books().itemId(),
                CLibraryQueryModel.ROOT.itemId()._eq(q.newUUIDArg())));
        // Set before the query runs; the configuration passed below is then null.
        q.setQueryAgainstAllStreams(true);
    
        // Of the five books only the three in the library match, so the count is 3.
        checkQueryResultCountInConfiguration(q, new Object[] { library.getItemId() }, null, 3);
    }
    
	public void testQueryJoinFromUnawareToAware() throws TeamRepositoryException {
		
		// Two streams, one empty root configuration
		IConfiguration stream = getTestStream(null);
		IConfiguration emptyStream = getTestStream(null);
		
		// Create an aware person
		CPerson person = getModelUtils().personBuilder().buildIt(stream);
		
		// Create an unaware bookmobile referring to that person
		getModelUtils().bookmobileBuilder().driver(person).buildIt();
		
		final BookmobileQueryModel m = BookmobileQueryModel.ROOT;
		final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
		q.filter(m.driver()._eq(q.newItemHandleArg()));
		
		// By default, queries are run in context: we can only see results in stream, not emptyStream
		checkQueryResultCountInConfiguration(q, new Object[] { person }, stream, 1);
		// The empty stream cannot see the person, so the join from the bookmobile finds nothing
		// there.
		checkQueryResultCountInConfiguration(q, new Object[] { person }, emptyStream, 0);

		// With the term setQueryAgainstAllStreams however, we can see both results
		q.setQueryAgainstAllStreams(true);
		checkQueryResultCountInConfiguration(q, new Object[] { person }, stream, 1);
		// With all streams queried, the result is expected regardless of which configuration the
		// block runs in.
		checkQueryResultCountInConfiguration(q, new Object[] { person }, emptyStream, 1);
	}
	
    /**
     * Results must come in exactly the order of names, with no extra rows; the result is closed in
     * every case.
     */
    private void assertItemQueryReturnsCorrectNameOrder(final IItemQuery query, final Object[] args, IConfiguration stream, final String... names)
            throws TeamRepositoryException {
        IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
            @Override
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IItemQueryResult result = getServerQueryService().queryItems(query, args);
                try {
                    for (String name : names) {
                        assertNextName(result, name);
                    }
                    assertFalse("Too many results", result.hasNext());
                    return null;
                } finally {
                    result.close();
                }
            }

            private void assertNextName(IItemQueryResult result, String expectedName) throws TeamRepositoryException {
                IItemHandle handle = result.nextHandle();
                // Each handle is fetched in full so the person's name can be compared.
                CPerson person = (CPerson) getService(IUnlockedRepositoryItemService.class).fetchItem(handle,
                        IRepositoryItemService.COMPLETE);
                assertEquals(expectedName, person.getName());
            }
        };
        executeBlockInConfiguration(block, stream);
    }

    /**
     * Column 0 of each row must equal the next expected name, in order, with no extra rows.
     */
    private void assertDataQueryReturnsCorrectNameOrder(final IDataQuery query, final Object[] args, IConfiguration stream, final String... names)
            throws TeamRepositoryException {
        IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
            @Override
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IDataQueryResult result = getServerQueryService().queryData(query, args);
                try {
                    for (String name : names) {
                        assertNextName(result, name);
                    }
                    assertFalse("Too many results", result.hasNext());
                    return null;
                } finally {
                    result.close();
                }
            }

            private void assertNextName(IDataQueryResult result, String expectedName) throws TeamRepositoryException {
                IDataRow row = result.nextDataRow();
                assertEquals(expectedName, row.getString(0));
            }
        };
        executeBlockInConfiguration(block, stream);
    }

    /**
     * Build a query: libraries w/ a particular city, selecting the filtered objects.
     */
    private IItemQuery queryForLibrariesInCity() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.address().city()._eq(q.newStringArg()));

        return q;
    }

    private IItemQuery queryForLibraryWithBookTitled() {
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.books().title()._eq(q.newStringArg()));
        return q;
    }

    /**
     * Build a query: libraries w/ a book checked out by a particular person.
     */
    private IItemQuery queryForLibrariesWithBooksCheckedOutByPersonNamed() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.books().checkedOutBy().name()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query: libraries containing a particular book.
     */
    private IItemQuery queryForLibrariesContainingBook() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.books()._contains(q.newItemHandleArg()));

        return q;
    }

    /**
     * Build a query: libraries with a particular phone number and no books.
     */
    private IItemQuery queryForLibrariesWithNoBooks() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // Matches only libraries with the given phone whose books collection is empty.
        q.filter(m.contactInfo().phone()._eq(q.newStringArg())._and(m.books()._isEmpty()));

        return q;
    }

    /**
     * Build a query: libraries with a particular bookmobile.
     */
    private IItemQuery queryForLibrariesWithBookmobile() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.bookmobile()._eq(q.newItemHandleArg()));

        return q;
    }

    /**
     * Build a query for a few libraries using an itemId search.
     */
    private IDataQuery queryForDataFromTwoLibraries() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        // Takes exactly two item ids as arguments.
        q.filter(m.itemId()._in(q.newUUIDArg(), q.newUUIDArg()));
        q.select(m.address().city());

        return q;
    }

    /**
     * Build a query: bookmobile driven by a particular person.
     */
    private IItemQuery queryForBookmobileWithDriverNamed() {
        // arrange
        final BookmobileQueryModel m = BookmobileQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.driver().name()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query: libraries with a particular bookmobile driven by a particular person.
     */
    private IItemQuery queryForLibraryWithBookmobileDriverNamed() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.bookmobile().driver().name()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query for Computer's "capitalId"
     */
    private IDataQuery queryForComputer() {
        // arrange
        final CComputerQueryModel m = CComputerQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.capitalId());
        q.filter(m.category()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query for Furniture's "capitalId"
     */
    private IDataQuery queryForFurniture() {
        // arrange
        final CFurnitureQueryModel m = CFurnitureQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.select(m.capitalId());
        q.filter(m.category()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query: events from a library.
     */
    private IDataQuery queryForLibraryNumEvents() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.filter(m.itemId()._eq(q.newUUIDArg()));
        // One row per event of the library, so the row count equals the number of events.
        q.select(m.events().eventId());

        return q;
    }

    /**
     * Build a query for fetching the address data of libraries by zip.
     */
    private IDataQuery queryForAddressData() {
        // arrange
        final CLibraryQueryModel m = CLibraryQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.filter(m.address().zip()._eq(q.newStringArg()));
        q.select(m.address().street());
        q.select(m.address().city());
        q.select(m.address().state());

        return q;
    }

    /**
     * Build a query for addresses in a given city.
     */
    private IDataQuery queryForAddressesInCityData() {
        // arrange
        final CAddressQueryModel m = CAddressQueryModel.ROOT;
        final IDataQuery q = IDataQuery.FACTORY.newInstance(m);
        q.filter(m.city()._eq(q.newStringArg()));
        q.select(m.itemId());

        return q;
    }

    /**
     * Build a query for addresses in a given city.
     */
    private IItemQuery queryForAddressesInCityItem() {
        // arrange
        final CAddressQueryModel m = CAddressQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.city()._eq(q.newStringArg()));

        return q;
    }

    /**
     * Build a query for a checked out book
     */
    private IItemQuery queryForCheckedOutBook() {
        // arrange
        final CBookQueryModel m = CBookQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        // Not-null borrower means checked out.
        q.filter(m.title()._eq(q.newStringArg())._and(m.checkedOutBy()._isNull()._not()));

        return q;
    }

    /**
     * Build a query for a non-checked out book
     */
    private IItemQuery queryForNotCheckedOutBook() {
        // arrange
        final CBookQueryModel m = CBookQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.title()._eq(q.newStringArg())._and(m.checkedOutBy()._isNull()));

        return q;
    }

    /**
     * Build a query: offices containing a particular furniture
     */
    private IItemQuery queryForOfficeContainingFurniture() {
        // arrange
        final COfficeQueryModel m = COfficeQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.furniture()._contains(q.newItemHandleArg()));

        return q;
    }

    /**
     * Build a query: offices containing a particular furniture, searching by itemId.
     */
    private IItemQuery queryForOfficeContainingFurnitureByItemId() {
        // arrange
        final COfficeQueryModel m = COfficeQueryModel.ROOT;
        final IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.furniture().itemId()._eq(q.newUUIDArg()));

        return q;
    }

    /**
     * Build unique string.
     */
    private String getUniqueString(String string) {
        // The UUID suffix keeps values from other tests and runs from matching these queries.
        return string + getUniqueString();
    }

    /**
     * Build unique string.
     */
    private String getUniqueString() {
        return UUID.generate().getUuidValue();
    }

}
