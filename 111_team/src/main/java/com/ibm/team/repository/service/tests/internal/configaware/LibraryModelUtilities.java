/*
 * Builds and edits items of a library test model inside a chosen configuration. Each builder
 * collects optional values, replaces unset strings with fresh UUID strings at build time, and
 * saves through saveItemInConfiguration. That method points the current TeamServiceContext at the
 * given configuration, runs the save in a transaction, and then restores the previous
 * configuration. The updaters edit the object returned by getWorkingCopy and save it the same way.
 * The event, contact info, website and rating builders return objects without saving them, and
 * createLibraryTree wires all the builders into one saved library and returns its pieces by name.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.configaware.Bookmobile;
import com.ibm.team.repository.internal.tests.configaware.CAddress;
import com.ibm.team.repository.internal.tests.configaware.CBook;
import com.ibm.team.repository.internal.tests.configaware.CBookHandle;
import com.ibm.team.repository.internal.tests.configaware.CComputer;
import com.ibm.team.repository.internal.tests.configaware.CContactInfo;
import com.ibm.team.repository.internal.tests.configaware.CEvent;
import com.ibm.team.repository.internal.tests.configaware.CFurniture;
import com.ibm.team.repository.internal.tests.configaware.CLibrary;
import com.ibm.team.repository.internal.tests.configaware.COffice;
import com.ibm.team.repository.internal.tests.configaware.CPerson;
import com.ibm.team.repository.internal.tests.configaware.ConfigawareFactory;
import com.ibm.team.repository.internal.tests.configaware.Rating;
import com.ibm.team.repository.internal.tests.configaware.Website;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every builder and updater is a non-static inner class, so each one needs an enclosing instance
 * to reach getUniqueString, saveItemInConfiguration and the services; obtain them through the
 * factory methods such as addressBuilder() rather than constructing them elsewhere.
 */
public class LibraryModelUtilities
{
    /**
     * Any field left null is replaced at build time by its own fresh UUID string, so two addresses
     * built with no setters called never share a street, city, state or zip.
     */
    public class AddressBuilder
    {
        private String street;
        private String city;
        private String state;
        private String zip;

        public AddressBuilder()
        {
        }

        public AddressBuilder street(String value)
        {
            street = value;
            return this;
        }

        public AddressBuilder city(String value)
        {
            city = value;
            return this;
        }

        public AddressBuilder state(String value)
        {
            state = value;
            return this;
        }

        public AddressBuilder zip(String value)
        {
            zip = value;
            return this;
        }

        /**
         * The new item is filled and then saved in the given configuration; the caller gets back
         * the instance returned by the save, not the local item created here.
         */
        public CAddress buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CAddress item = (CAddress)CAddress.ITEM_TYPE.createItem();
            item.setStreet(street == null ? getUniqueString() : street);
            item.setCity(city == null ? getUniqueString() : city);
            item.setState(state == null ? getUniqueString() : state);
            item.setZip(zip == null ? getUniqueString() : zip);
            return saveItemInConfiguration(item, stream);
        }
    }

    public AddressBuilder addressBuilder()
    {
        return new AddressBuilder();
    }

    /**
     * The setters write straight into the working copy, so passing null stores null; unlike
     * AddressBuilder, no unique string is substituted. Nothing reaches the repository until
     * updateIt is called.
     */
    public class AddressUpdater
    {
        CAddress workingCopy;

        public AddressUpdater(CAddress workingCopy)
        {
            // The edits go to the object returned by getWorkingCopy, not to the argument, and
            // updateIt saves that same object.
            this.workingCopy = (CAddress)workingCopy.getWorkingCopy();
        }

        public AddressUpdater street(String value)
        {
            workingCopy.setStreet(value);
            return this;
        }

        public AddressUpdater city(String value)
        {
            workingCopy.setCity(value);
            return this;
        }

        public AddressUpdater state(String value)
        {
            workingCopy.setState(value);
            return this;
        }

        public AddressUpdater zip(String value)
        {
            workingCopy.setZip(value);
            return this;
        }

        public CAddress updateIt(IConfiguration stream) throws TeamRepositoryException
        {
            return saveItemInConfiguration(workingCopy, stream);
        }
    }

    public AddressUpdater addressUpdater(CAddress workingCopy)
    {
        return new AddressUpdater(workingCopy);
    }

    /**
     * The lists start empty, and each value is copied into the item in the order it was added.
     * Address and contact info get defaults when unset, while the bookmobile is simply left off.
     */
    public class LibraryBuilder
    {
        private CAddress address;
        private List<CBook> books;
        private List<CPerson> members;
        private CContactInfo contactInfo;
        private List<CEvent> events;
        private Bookmobile bookmobile;

        public LibraryBuilder()
        {
            books = new LinkedList<CBook>();
            members = new LinkedList<CPerson>();
            events = new LinkedList<CEvent>();
        }

        public LibraryBuilder address(CAddress value)
        {
            address = value;
            return this;
        }

        public LibraryBuilder addBook(CBook value)
        {
            books.add(value);
            return this;
        }

        public LibraryBuilder addMember(CPerson value)
        {
            members.add(value);
            return this;
        }

        public LibraryBuilder contactInfo(CContactInfo value)
        {
            contactInfo = value;
            return this;
        }

        public LibraryBuilder addEvent(CEvent value)
        {
            events.add(value);
            return this;
        }

        public LibraryBuilder bookmobile(Bookmobile value)
        {
            bookmobile = value;
            return this;
        }

        public CLibrary buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CLibrary item = (CLibrary)CLibrary.ITEM_TYPE.createItem();
            // With no address set, a default address is built and saved in the same configuration
            // first, in its own transaction, so building a library with no address performs two
            // saves: the address, then the library.
            item.setAddress(address == null ? new AddressBuilder().buildIt(stream) : address);
            for (CBook value : books)
            {
                item.getBooks().add(value);
            }

            for (CPerson value : members)
            {
                item.getMembers().add(value);
            }
            // The default contact info is only an in-memory object with UUID phone and email and
            // no websites; it is stored as part of the library save below, not saved on its own.
            item.setContactInfo(contactInfo == null ? new ContactInfoBuilder().buildIt() : contactInfo);

            for (CEvent value : events)
            {
                item.getEvents().add(value);
            }
            // There is no default bookmobile; a null value leaves the field untouched on the new
            // item.
            if (bookmobile != null)
                item.setBookmobile(bookmobile);
            return saveItemInConfiguration(item, stream);
        }
    }

    public LibraryBuilder libraryBuilder()
    {
        return new LibraryBuilder();
    }

    /**
     * Edits the library's working copy field by field or list by list; updateIt saves the result
     * in the configuration passed to it.
     */
    public class LibraryUpdater
    {
        CLibrary workingCopy;

        public LibraryUpdater(CLibrary workingCopy)
        {
            this.workingCopy = (CLibrary)workingCopy.getWorkingCopy();
        }

        public LibraryUpdater address(CAddress value)
        {
            workingCopy.setAddress(value);
            return this;
        }

        public LibraryUpdater addBook(CBook book)
        {
            workingCopy.getBooks().add(book);
            return this;
        }

        /**
         * The book is removed by the handle passed in, from the list held by the working copy.
         */
        public LibraryUpdater removeBook(CBookHandle book)
        {
            workingCopy.getBooks().remove(book);
            return this;
        }

        public LibraryUpdater addMember(CPerson value)
        {
            workingCopy.getMembers().add(value);
            return this;
        }

        public LibraryUpdater contactInfo(CContactInfo value)
        {
            workingCopy.setContactInfo(value);
            return this;
        }

        public LibraryUpdater addContactInfoWebsite(Website value)
        {
            // The website is appended to the contact info already held by the working copy; if
            // getContactInfo() returns null, this line throws NullPointerException, so set contact
            // info first.
            workingCopy.getContactInfo().getWebsites().add(value);
            return this;
        }

        public LibraryUpdater addEvent(CEvent value)
        {
            workingCopy.getEvents().add(value);
            return this;
        }

        public LibraryUpdater removeAllEvents()
        {
            // Removes every event from the working copy's list; calling addEvent afterwards
            // replaces the whole event list.
            workingCopy.getEvents().clear();
            return this;
        }

        public LibraryUpdater bookmobile(Bookmobile value)
        {
            workingCopy.setBookmobile(value);
            return this;
        }

        public CLibrary updateIt(IConfiguration stream) throws TeamRepositoryException
        {
            return saveItemInConfiguration(workingCopy, stream);
        }
    }

    public LibraryUpdater libraryUpdater(CLibrary workingCopy)
    {
        return new LibraryUpdater(workingCopy);
    }

    /**
     * Phone and name default to UUID strings, and the address defaults to a newly saved address.
     * Extensions are copied as given, and the photo is set only when it is non-null.
     */
    public class PersonBuilder
    {
        private String phone;
        private CAddress address;
        private String name;
        /**
         * Backed by a HashMap, so calling addStringExtension twice with the same key keeps only
         * the later value.
         */
        private Map<String, String> stringExtensions;
        private IContent photo;

        public PersonBuilder()
        {
            stringExtensions = new HashMap<String, String>();
        }

        public PersonBuilder phone(String value)
        {
            phone = value;
            return this;
        }

        public PersonBuilder address(CAddress value)
        {
            address = value;
            return this;
        }

        public PersonBuilder name(String value)
        {
            name = value;
            return this;
        }

        public PersonBuilder addStringExtension(String key, String value)
        {
            stringExtensions.put(key, value);
            return this;
        }

        public PersonBuilder photo(IContent value)
        {
            photo = value;
            return this;
        }

        public CPerson buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CPerson item = (CPerson)CPerson.ITEM_TYPE.createItem();
            item.setPhone(phone == null ? getUniqueString() : phone);
            // Each person built without an address gets its own newly saved address, so one
            // buildIt call here can perform two saves in the configuration.
            item.setAddress(address == null ? new AddressBuilder().buildIt(stream) : address);
            item.setName(name == null ? getUniqueString() : name);

            // Entries are copied into the item's own map one by one; because the destination is
            // also keyed, HashMap iteration order does not matter.
            for (Map.Entry<String, String> entry : stringExtensions.entrySet())
            {
                item.getStringExtensions().put(entry.getKey(), entry.getValue());
            }

            if (photo != null)
                item.setPhoto(photo);
            return saveItemInConfiguration(item, stream);
        }
    }

    public PersonBuilder personBuilder()
    {
        return new PersonBuilder();
    }

    /**
     * Changes the person's working copy; updateIt saves it in the configuration passed in.
     */
    public class PersonUpdater
    {
        CPerson workingCopy;

        public PersonUpdater(CPerson workingCopy)
        {
            this.workingCopy = (CPerson)workingCopy.getWorkingCopy();
        }

        public PersonUpdater phone(String value)
        {
            workingCopy.setPhone(value);
            return this;
        }

        public PersonUpdater address(CAddress value)
        {
            workingCopy.setAddress(value);
            return this;
        }

        public PersonUpdater name(String value)
        {
            workingCopy.setName(value);
            return this;
        }

        public PersonUpdater addStringExtension(String key, String value)
        {
            // Because this is a put, an existing extension under the same key is overwritten
            // rather than duplicated.
            workingCopy.getStringExtensions().put(key, value);
            return this;
        }

        public PersonUpdater photo(IContent value)
        {
            workingCopy.setPhoto(value);
            return this;
        }

        public CPerson updateIt(IConfiguration stream) throws TeamRepositoryException
        {
            return saveItemInConfiguration(workingCopy, stream);
        }
    }

    public PersonUpdater personUpdater(CPerson workingCopy)
    {
        return new PersonUpdater(workingCopy);
    }

    /**
     * Title and author default to UUID strings. The borrower is set only when one was given, so a
     * default book has no checkedOutBy value.
     */
    public class BookBuilder
    {
        private String title;
        private String author;
        private CPerson checkedOutBy;

        public BookBuilder()
        {
        }

        public BookBuilder title(String value)
        {
            title = value;
            return this;
        }

        public BookBuilder author(String value)
        {
            author = value;
            return this;
        }

        public BookBuilder checkedOutBy(CPerson value)
        {
            checkedOutBy = value;
            return this;
        }

        public CBook buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CBook item = (CBook)CBook.ITEM_TYPE.createItem();
            item.setTitle(title == null ? getUniqueString() : title);
            item.setAuthor(author == null ? getUniqueString() : author);
            // A null borrower leaves the field as the new item created it.
            if (checkedOutBy != null)
                item.setCheckedOutBy(checkedOutBy);
            return saveItemInConfiguration(item, stream);
        }
    }

    public BookBuilder bookBuilder()
    {
        return new BookBuilder();
    }

    /**
     * Produces an unsaved event from ConfigawareFactory; it reaches the repository only when added
     * to a library that is then saved, as createLibraryTree does.
     */
    public class EventBuilder
    {
        private String name;
        private String eventId;
        private Date date;
        private List<CPerson> people;
        private List<Rating> ratings;

        public EventBuilder()
        {
            people = new LinkedList<CPerson>();
            ratings = new LinkedList<Rating>();
        }

        public EventBuilder name(String value)
        {
            name = value;
            return this;
        }

        public EventBuilder date(Date value)
        {
            date = value;
            return this;
        }

        public EventBuilder eventId(String value)
        {
            eventId = value;
            return this;
        }

        public EventBuilder addPerson(CPerson value)
        {
            people.add(value);
            return this;
        }

        public EventBuilder addRating(Rating value)
        {
            ratings.add(value);
            return this;
        }

        /**
         * Takes no configuration and declares no TeamRepositoryException because nothing is saved
         * here.
         */
        public CEvent buildIt()
        {
            CEvent item = ConfigawareFactory.eINSTANCE.createCEvent();
            item.setName(name == null ? getUniqueString() : name);
            // An unset date becomes the moment buildIt runs, so two default events built apart can
            // differ in date.
            item.setDate(date == null ? new Date() : date);
            item.setEventId(eventId == null ? getUniqueString() : eventId);
            for (CPerson value : people)
            {
                item.getPeople().add(value);
            }
            for (Rating value : ratings)
            {
                item.getRatings().add(value);
            }
            return item;
        }
    }

    public EventBuilder eventBuilder()
    {
        return new EventBuilder();
    }

    /**
     * Like EventBuilder, this returns an in-memory object that is stored only through the library
     * that holds it; phone and email default to UUID strings.
     */
    public class ContactInfoBuilder
    {
        private String phone;
        private String email;
        private List<Website> websites;

        public ContactInfoBuilder()
        {
            websites = new LinkedList<Website>();
        }

        public ContactInfoBuilder phone(String value)
        {
            phone = value;
            return this;
        }

        public ContactInfoBuilder email(String value)
        {
            email = value;
            return this;
        }

        public ContactInfoBuilder addWebsite(Website value)
        {
            websites.add(value);
            return this;
        }

        public CContactInfo buildIt()
        {
            CContactInfo item = ConfigawareFactory.eINSTANCE.createCContactInfo();
            item.setPhone(phone == null ? getUniqueString() : phone);
            item.setEmail(email == null ? getUniqueString() : email);
            for (Website value : websites)
            {
                item.getWebsites().add(value);
            }
            return item;
        }
    }

    public ContactInfoBuilder contactInfoBuilder()
    {
        return new ContactInfoBuilder();
    }

    /**
     * Builds a bookmobile with an optional driver and saves it immediately.
     */
    public class BookmobileBuilder
    {
        private CPerson driver;

        public BookmobileBuilder()
        {
        }

        public BookmobileBuilder driver(CPerson value)
        {
            driver = value;
            return this;
        }

        public Bookmobile buildIt() throws TeamRepositoryException
        {
            Bookmobile item = (Bookmobile)Bookmobile.ITEM_TYPE.createItem();
            if (driver != null)
                item.setDriver(driver);
            // This save calls itemService.saveItem directly, so unlike the other builders it
            // neither switches the TeamServiceContext configuration nor wraps the save in
            // runInTransaction.
            return (Bookmobile)itemService.saveItem(item);
        }
    }

    public BookmobileBuilder bookmobileBuilder()
    {
        return new BookmobileBuilder();
    }

    /**
     * Only capitalId gets a UUID default; os and category stay unset on the new item when they
     * were not given.
     */
    public class ComputerBuilder
    {
        private String os;
        private String capitalId;
        private String category;

        public ComputerBuilder()
        {
        }

        public ComputerBuilder os(String value)
        {
            os = value;
            return this;
        }

        public ComputerBuilder capitalId(String value)
        {
            capitalId = value;
            return this;
        }

        public ComputerBuilder category(String value)
        {
            category = value;
            return this;
        }

        public CComputer buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CComputer item = (CComputer)CComputer.ITEM_TYPE.createItem();
            if (os != null)
                item.setOs(os);
            item.setCapitalId(capitalId == null ? getUniqueString() : capitalId);
            if (category != null)
                item.setCategory(category);
            return saveItemInConfiguration(item, stream);
        }
    }

    public ComputerBuilder computerBuilder()
    {
        return new ComputerBuilder();
    }

    /**
     * Same pattern as ComputerBuilder: capitalId defaults to a UUID string, while type and
     * category are set only when given.
     */
    public class FurnitureBuilder
    {
        private String type;
        private String capitalId;
        private String category;

        public FurnitureBuilder()
        {
        }

        public FurnitureBuilder type(String value)
        {
            type = value;
            return this;
        }

        public FurnitureBuilder capitalId(String value)
        {
            capitalId = value;
            return this;
        }

        public FurnitureBuilder category(String value)
        {
            category = value;
            return this;
        }

        public CFurniture buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            CFurniture item = (CFurniture)CFurniture.ITEM_TYPE.createItem();
            if (type != null)
                item.setType(type);
            item.setCapitalId(capitalId == null ? getUniqueString() : capitalId);
            if (category != null)
                item.setCategory(category);
            return saveItemInConfiguration(item, stream);
        }
    }

    public FurnitureBuilder furnitureBuilder()
    {
        return new FurnitureBuilder();
    }

    /**
     * Edits the furniture's working copy; unlike the builder, null values are written through as
     * they are.
     */
    public class FurnitureUpdater
    {
        CFurniture workingCopy;

        public FurnitureUpdater(CFurniture workingCopy)
        {
            this.workingCopy = (CFurniture)workingCopy.getWorkingCopy();
        }

        public FurnitureUpdater type(String value)
        {
            workingCopy.setType(value);
            return this;
        }

        public FurnitureUpdater capitalId(String value)
        {
            workingCopy.setCapitalId(value);
            return this;
        }

        public FurnitureUpdater category(String value)
        {
            workingCopy.setCategory(value);
            return this;
        }

        public CFurniture updateIt(IConfiguration stream) throws TeamRepositoryException
        {
            return saveItemInConfiguration(workingCopy, stream);
        }
    }

    public FurnitureUpdater furnitureUpdater(CFurniture workingCopy)
    {
        return new FurnitureUpdater(workingCopy);
    }

    /**
     * Furniture is added to the office in the order addFurniture was called; capitalId defaults to
     * a UUID string, and category is set only when given.
     */
    public class OfficeBuilder
    {
        private List<CFurniture> furniture;
        private String capitalId;
        private String category;

        public OfficeBuilder()
        {
            furniture = new LinkedList<CFurniture>();
        }

        public OfficeBuilder addFurniture(CFurniture value)
        {
            furniture.add(value);
            return this;
        }

        public OfficeBuilder capitalId(String value)
        {
            capitalId = value;
            return this;
        }

        public OfficeBuilder category(String value)
        {
            category = value;
            return this;
        }

        public COffice buildIt(IConfiguration stream) throws TeamRepositoryException
        {
            COffice item = (COffice)COffice.ITEM_TYPE.createItem();
            for (CFurniture value : furniture)
            {
                item.getFurniture().add(value);
            }
            item.setCapitalId(capitalId == null ? getUniqueString() : capitalId);
            if (category != null)
                item.setCategory(category);
            return saveItemInConfiguration(item, stream);
        }
    }

    public OfficeBuilder officeBuilder()
    {
        return new OfficeBuilder();
    }

    /**
     * Offers only furniture additions and category changes; the office's capitalId cannot be
     * changed through this updater.
     */
    public class OfficeUpdater
    {
        COffice workingCopy;

        public OfficeUpdater(COffice workingCopy)
        {
            this.workingCopy = (COffice)workingCopy.getWorkingCopy();
        }

        public OfficeUpdater addFurniture(CFurniture value)
        {
            workingCopy.getFurniture().add(value);
            return this;
        }

        public OfficeUpdater category(String value)
        {
            workingCopy.setCategory(value);
            return this;
        }

        public COffice updateIt(IConfiguration stream) throws TeamRepositoryException
        {
            return saveItemInConfiguration(workingCopy, stream);
        }
    }

    public OfficeUpdater officeUpdater(COffice workingCopy)
    {
        return new OfficeUpdater(workingCopy);
    }

    /**
     * Returns an unsaved website whose url defaults to a UUID string; it is stored through the
     * contact info, and through the library, that hold it.
     */
    public class WebsiteBuilder
    {
        private String url;

        public WebsiteBuilder()
        {
        }

        public WebsiteBuilder url(String value)
        {
            url = value;
            return this;
        }

        public Website buildIt()
        {
            Website item = ConfigawareFactory.eINSTANCE.createWebsite();
            item.setUrl(url == null ? getUniqueString() : url);
            return item;
        }
    }

    public WebsiteBuilder websiteBuilder()
    {
        return new WebsiteBuilder();
    }

    /**
     * numStars is a boxed Integer so that null can mean "not given"; the int passed to
     * numStars(int) is autoboxed into it.
     */
    public class RatingBuilder
    {
        private String userid;
        private Integer numStars;

        public RatingBuilder()
        {
        }

        public RatingBuilder userid(String value)
        {
            userid = value;
            return this;
        }

        public RatingBuilder numStars(int value)
        {
            numStars = value;
            return this;
        }

        public Rating buildIt()
        {
            Rating item = ConfigawareFactory.eINSTANCE.createRating();
            item.setUserid(userid == null ? getUniqueString() : userid);
            // Auto-unboxed only after the null check, so a rating with no stars given keeps
            // whatever value the new item starts with.
            if (numStars != null)
                item.setNumStars(numStars);
            return item;
        }
    }

    public RatingBuilder ratingBuilder()
    {
        return new RatingBuilder();
    }

    /**
     * Create a tree of library objects.
     * 
     * @param stream
     *            Configuration in which all library objects will be created
     * @return a Map of the library objects in the created tree mapped to their keys.
     * @throws TeamRepositoryException
     */
    public Map<String, Object> createLibraryTree(IConfiguration stream) throws TeamRepositoryException
    {
        // Builds the full tree with books, events and websites all included.
        return createLibraryTree(stream, true, true, true);
    }

    /**
     * Create a tree of library objects with the specified options of whether to include the books, events, and websites.
     * 
     * @param stream
     *            Configuration in which all library objects will be created
     * @param includeBooks
     *            whether to include books
     * @param includeEvents
     *            whether to include events
     * @param includeWebsites
     *            whether to include websites in the contact info
     * @return a Map of the library objects in the created tree mapped to their keys.
     * @throws TeamRepositoryException
     */
    public Map<String, Object> createLibraryTree(IConfiguration stream, boolean includeBooks, boolean includeEvents, boolean includeWebsites)
            throws TeamRepositoryException
    {
        // With every flag true the map ends with 16 entries: book1, book2, four persons, four
        // ratings, website1, website2, contactInfo, library, event1 and event2. With every flag
        // false it holds only contactInfo and library.
        Map<String, Object> objectMap = new HashMap<String, Object>();
        LibraryBuilder libraryBuilder = libraryBuilder();
        if (includeBooks)
        {
            // Each book is saved on its own in the stream before the library, so the library
            // refers to items that were already saved.
            CBook book1 = bookBuilder().buildIt(stream);
            CBook book2 = bookBuilder().buildIt(stream);
            libraryBuilder.addBook(book1).addBook(book2);
            objectMap.put("book1", book1);
            objectMap.put("book2", book2);
        }
        if (includeEvents)
        {
            // Each person is built without an address, so every personBuilder().buildIt call saves
            // a default address and then the person: eight saves for these four people.
            CPerson person11 = personBuilder().buildIt(stream);
            CPerson person12 = personBuilder().buildIt(stream);
            CPerson person21 = personBuilder().buildIt(stream);
            CPerson person22 = personBuilder().buildIt(stream);
            Rating rating11 = ratingBuilder().buildIt();
            Rating rating12 = ratingBuilder().buildIt();
            Rating rating21 = ratingBuilder().buildIt();
            Rating rating22 = ratingBuilder().buildIt();
            // The events and ratings stay unsaved objects until the library below is saved with
            // them inside it.
            CEvent event1 = eventBuilder().addPerson(person11).addPerson(person12).addRating(rating11).addRating(rating12).buildIt();
            CEvent event2 = eventBuilder().addPerson(person21).addPerson(person22).addRating(rating21).addRating(rating22).buildIt();
            libraryBuilder.addEvent(event1).addEvent(event2);
            objectMap.put("person11", person11);
            objectMap.put("person12", person12);
            objectMap.put("person21", person21);
            objectMap.put("person22", person22);
            objectMap.put("rating11", rating11);
            objectMap.put("rating12", rating12);
            objectMap.put("rating21", rating21);
            objectMap.put("rating22", rating22);
        }
        // A contact info is always built; the flag only decides whether it carries two websites or
        // none.
        CContactInfo contactInfo;
        if (includeWebsites)
        {
            Website website1 = websiteBuilder().buildIt();
            Website website2 = websiteBuilder().buildIt();
            contactInfo = contactInfoBuilder().addWebsite(website1).addWebsite(website2).buildIt();
            objectMap.put("website1", website1);
            objectMap.put("website2", website2);
        }
        else
        {
            contactInfo = contactInfoBuilder().buildIt();
        }
        libraryBuilder.contactInfo(contactInfo);
        // The map keeps the local contactInfo object given to the builder, not a value read back
        // from the saved library.
        objectMap.put("contactInfo", contactInfo);
        // No address was set, so this call saves a default address first and then the library, in
        // two transactions.
        CLibrary library = libraryBuilder.buildIt(stream);
        objectMap.put("library", library);
        if (includeEvents)
        {
            // The events are read back from the saved library instead of reusing the local
            // objects, taken at indices 0 and 1, the order in which event1 and event2 were added.
            CEvent event1 = (CEvent)library.getEvents().get(0);
            CEvent event2 = (CEvent)library.getEvents().get(1);
            objectMap.put("event1", event1);
            objectMap.put("event2", event2);
        }
        return objectMap;
    }

    /**
     * Used by every save in this class: through saveItemInConfiguration, and directly by
     * BookmobileBuilder.
     */
    private final IRepositoryItemService itemService;
    /**
     * Used only by executeBlockInConfiguration to run blocks in a transaction.
     */
    private final IInternalTransactionService internalTransactionService;

    public LibraryModelUtilities(IRepositoryItemService itemService, IInternalTransactionService internalTransactionService)
    {
        this.itemService = itemService;
        this.internalTransactionService = internalTransactionService;
    }

    /**
     * Each call generates a new UUID, so every defaulted field across all builders gets a distinct
     * value.
     */
    private String getUniqueString()
    {
        return UUID.generate().getUuidValue();
    }

    /**
     * Wraps a single saveItem call in a repository runnable and runs it in the given
     * configuration. The mediator passed to run is not used, and the result is the item returned
     * by saveItem, cast to the caller's type.
     */
    public <T extends IManagedItem> T saveItemInConfiguration(final T workingCopy, IConfiguration stream) throws TeamRepositoryException
    {
        IRepositoryRunnable<T> block = new IRepositoryRunnable<T>()
        {
            @SuppressWarnings("unchecked")
            public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                return (T)itemService.saveItem(workingCopy);
            }
        };
        return executeBlockInConfiguration(block, stream);
    }

    /**
     * Temporarily points the current TeamServiceContext at configuration c, runs the block in a
     * transaction, and returns its result cast to T.
     */
    @SuppressWarnings("unchecked")
    public <T> T executeBlockInConfiguration(IRepositoryRunnable<T> block, IConfiguration c) throws TeamRepositoryException
    {
        TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
        // Captured before the switch so that the finally block can put it back.
        IConfiguration oldConfiguration = currentTSC.getConfiguration();
        currentTSC.setConfiguration(c);
        try
        {
            return (T)internalTransactionService.runInTransaction(false, block);
        }
        finally
        {
            // Runs even when the block throws, so a failed save never leaves the context pointed
            // at c. Each call restores exactly what it saw, so calls made one after another, such
            // as a default address save followed by a library save, each start from the same outer
            // configuration.
            currentTSC.setConfiguration(oldConfiguration);
        }
    }
}
