/*
 * Builds Location values through the named, item and path factories, with either an absolute
 * repository URL or none, and checks their parsed parts and flags. The resolve tests then pass
 * such locations to the ILocationService fetched in setUp. They compare the returned contributor
 * with the test contributor by item id or by state id. Repository URIs are compared with
 * pathEquals, so a single trailing slash does not matter.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.ReadAccessTestStruct;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.tests.common.service.IReadAccessTestStructService;

public class LocationTest extends AbstractRepositoryServiceTest {

    public LocationTest(String name) {
        super(name);
    }
    
    /**
     * Both fields are refilled in setUp before each test.
     */
    private String _repoUrl = null;
    private ILocationService _locationService = null;
    
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _repoUrl = getRepositoryURL();
        _locationService = getService(ILocationService.class);
    }
    
    
    /**
     * A named location built with the repository URL is absolute and named and has no property
     * path. Its query string is kept verbatim and is also parsed into parameters.
     */
    public void testAbsoluteNamedLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.namedLocation(contrib, _repoUrl, queryString, null);
        
        assertTrue(pathEquals(loc.getRepoUri(), _repoUrl));
        
        assertTrue(loc.getItemHandle().sameItemId(contrib));
        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        // getQueryParms maps each name to a String array. For "foo=1&bar=2" it gives foo -> ["1"]
        // and bar -> ["2"], so index 0 holds the single value.
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertTrue(loc.isAbsolute());
        assertTrue(loc.isNamed());
    }
    
    /**
     * itemLocation gives the same parts as namedLocation in the test above, except that isNamed is
     * false.
     */
    public void testAbsoluteCurrentStateLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.itemLocation(contrib, _repoUrl, queryString, null);
        
        assertTrue(pathEquals(loc.getRepoUri(), _repoUrl));
        
        assertTrue(loc.getItemHandle().sameItemId(contrib));
        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertTrue(loc.isAbsolute());
        assertFalse(loc.isNamed());
    }
    
    /**
     * Uses the same itemLocation construction and checks as testAbsoluteCurrentStateLocation01.
     */
    public void testAbsoluteItemStateLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.itemLocation(contrib, _repoUrl, queryString, null);
        
        assertTrue(pathEquals(loc.getRepoUri(), _repoUrl));
        
        assertTrue(loc.getItemHandle().sameItemId(contrib));
        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertTrue(loc.isAbsolute());
        assertFalse(loc.isNamed());
    }
    
    /**
     * With a null repository URL the location is relative. Its repo URI must read as the empty
     * string, because pathEquals returns false when only one side is null.
     */
    public void testRelativeNamedLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.namedLocation(contrib, null, queryString, null);
        
        assertTrue(pathEquals( "", loc.getRepoUri()));
        
        // The relative tests only check that a handle is present; the absolute tests also compare
        // item ids.
        assertNotNull(loc.getItemHandle());

        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertFalse(loc.isAbsolute());
        assertTrue(loc.isNamed());
    }
    
    /**
     * A relative item location is neither absolute nor named.
     */
    public void testRelativeCurrentStateLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.itemLocation(contrib, null, queryString, null);
        
        assertTrue(pathEquals("", loc.getRepoUri()));
        
        assertNotNull(loc.getItemHandle());
        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertFalse(loc.isAbsolute());
        assertFalse(loc.isNamed());
    }
    
    public void testRelativeItemStateLocation01() throws Exception {
        IContributor contrib = getTestContrib();
        String queryString = "foo=1&bar=2";
        Location loc = Location.itemLocation(contrib, null, queryString, null);
        
        assertTrue(pathEquals("", loc.getRepoUri()));
        
        assertNotNull(loc.getItemHandle());
        assertEquals("", loc.getPropertyPath());
        assertEquals(queryString, loc.getQueryString());
        
        assertEquals(new String("1"), ((String[])loc.getQueryParms().get("foo"))[0]);
        assertEquals(new String("2"), ((String[])loc.getQueryParms().get("bar"))[0]);
        
        assertFalse(loc.hasPropertyPath());
        assertTrue(loc.hasQueryParms());
        assertFalse(loc.isAbsolute());
        assertFalse(loc.isNamed());
    }
    
    
    /**
     * resolveItem on an item location must return the same item as the test contributor.
     */
    public void testResolve01() throws Exception {
        IContributor _testContrib = getTestContrib();
    	
    	Location loc = Location.itemLocation(_testContrib, _repoUrl, null, null);
        IContributor contrib = (IContributor)_locationService.resolveItem(loc, null /* no progress monitor */);
        assertTrue(_testContrib.sameItemId(contrib));
    }
    
    public void testResolve02() throws Exception {
        IContributor _testContrib = getTestContrib();
        
        Location loc = Location.itemLocation(_testContrib, _repoUrl, null, null);
        // resolveState is checked by state id, so the fetched contributor must be exactly the
        // state the test holds, not just the same item.
        IContributor contrib = (IContributor)_locationService.resolveState(loc, null /* no progress monitor */);
        assertTrue(_testContrib.sameStateId(contrib));
    }
    
    public void testResolve03() throws Exception {
        IContributor _testContrib = getTestContrib();
        
        String repoUri = _repoUrl;
        // Flips the trailing slash so resolution is tried with the other form: "a/b/" becomes
        // "a/b", and "a/b" becomes "a/b/".
        if (repoUri.endsWith("/")) { //$NON-NLS-1$
            repoUri = repoUri.substring(0, repoUri.length()-1);
        } else {
            repoUri += "/"; //$NON-NLS-1$
        }
        Location loc = Location.itemLocation(_testContrib, repoUri, null, null);
        IContributor contrib = (IContributor)_locationService.resolveItem(loc, null /* no progress monitor */);
        assertTrue(_testContrib.sameItemId(contrib));
    }
    
    public void testResolve04() throws Exception {
        IContributor _testContrib = getTestContrib();
        
        Location loc = Location.namedLocation(_testContrib, _repoUrl, null, null);
        // Round-trips the location through toAbsoluteUri and Location.location, so resolution
        // works on a location parsed from its string form. The state id check expects the named
        // location to resolve to the contributor's current state.
        loc = Location.location(loc.toAbsoluteUri());
        IContributor contrib = (IContributor)_locationService.resolveItem(loc, null /* no progress monitor */);
        assertTrue(_testContrib.sameStateId(contrib));
    }
    
    public void testResolve05() throws Exception {
        IContributor _testContrib = getTestContrib();
        
        // A path location names the contributor by item type and a one-element path holding its
        // name. After the same string round-trip, it must resolve to both the same item and the
        // same state.
        Location loc = Location.pathLocation(IContributor.ITEM_TYPE, _repoUrl, new String[] {_testContrib.getName()} );
        loc = Location.location(loc.toAbsoluteUri());
        IContributor contrib = (IContributor)_locationService.resolveItem(loc, null /* no progress monitor */);
        assertTrue(_testContrib.sameItemId(contrib));
        assertTrue(_testContrib.sameStateId(contrib));
    }
    
    /*
     * Create an ReadAccessTestStruct with contents "data" in the specified context.
     */
    protected IItemHandle createTestStruct(String data, UUID context) throws TeamRepositoryException {
        // save new ReadAccessTestStruct with the "data"
        ReadAccessTestStruct st = (ReadAccessTestStruct)getService(IReadAccessTestStructService.class).createTestStruct(data).getWorkingCopy();
        // The context is set on the working copy taken from the created struct, before
        // saveTestStruct stores it and returns its handle.
        st.setContextId(context);
        // save and return handle
        return getService(IReadAccessTestStructService.class).saveTestStruct(st);
    }

    /**
     * Compares two URIs after removing at most one trailing slash from each, so "a/b/" equals
     * "a/b" but "a/b//" does not. Two nulls are equal. A single null never equals anything,
     * including "".
     */
    private boolean pathEquals(String lhs, String rhs) {
        if (lhs==null && rhs==null)
            return true;
        
        if (lhs==null || rhs==null)
            return false;
        if (lhs.endsWith("/"))
            lhs = lhs.substring(0,lhs.length()-1);
        if (rhs.endsWith("/"))
            rhs = rhs.substring(0,rhs.length()-1);
        return lhs.equals(rhs);
    }
}
