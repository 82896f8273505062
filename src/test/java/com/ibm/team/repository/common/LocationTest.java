package com.ibm.team.repository.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;

import java.net.URI;

import org.junit.jupiter.api.Test;

class LocationTest {

    private static final String REPO = "https://host:9443/jazz/";

    private static IItemType contributorType() {
        // Touching eINSTANCE loads the EMF package before its item type is looked up.
        RepositoryPackage.eINSTANCE.getNsURI();
        return IItemType.IRegistry.INSTANCE.getItemType("Contributor", RepositoryPackage.eNS_URI);
    }

    @Test
    void itemLocationRoundTripsThroughItsUrl() {
        UUID id = UUID.generate();
        // The repository URL is given without its trailing slash; the resulting location adds one.
        Location location = Location.itemLocation(contributorType().createItemHandle(id, null), "https://host:9443/jazz");
        assertEquals(REPO + "resource/itemOid/com.ibm.team.repository.Contributor/" + id.getUuidValue(), location.toString());

        Location parsed = Location.location(location.toAbsoluteUri());
        assertEquals(REPO, parsed.getRepoUri());
        assertTrue(parsed.getItemHandle().sameItemId(location.getItemHandle()));
        // A location parsed from a URL carries only ids, never the item's full state.
        assertFalse(parsed.hasFullState());
    }

    @Test
    void stateLocationKeepsStateAndQuery() {
        UUID id = UUID.generate();
        UUID state = UUID.generate();
        Location location = Location.stateLocation(contributorType().createItemHandle(id, state), REPO, "foo=1&bar=2", null);
        Location parsed = Location.location(location.toAbsoluteUri());
        assertEquals(state, parsed.getItemHandle().getStateId());
        // Each query parameter maps to an array of its values.
        assertEquals("2", parsed.getQueryParms().get("bar")[0]);
        assertEquals("itemOid/com.ibm.team.repository.Contributor/" + id.getUuidValue() + "/" + state.getUuidValue() + "?foo=1&bar=2",
                location.toRelativeUri().toString());
    }

    @Test
    void relativeNamedAndPathLocationsNameTheirItem() throws Exception {
        Location named = Location.location(new URI("itemName/com.ibm.team.repository.Contributor/jdoe"));
        assertTrue(named.isNamed());
        assertFalse(named.isAbsolute());
        assertEquals("jdoe", named.getNamedId());

        // The path holds a space, so it is encoded before the URI is built; getItemPath gives it
        // back decoded.
        Location path = Location.location(new URI(LocationUtil.encode("itemPath/com.ibm.team.repository.Contributor/John Doe")));
        assertTrue(path.isItemPath());
        assertEquals("John Doe", path.getItemPath());
        // A path names the item without an id, so there is no handle.
        assertEquals(null, path.getItemHandle());
    }

    @Test
    void aUrlOutsideTheRepositoryResourcesIsNoLocation() {
        // A URL under the repository but outside its resources is refused, as is an item oid
        // without the id.
        assertThrows(IllegalArgumentException.class, () -> Location.location(URI.create("https://host:9443/jazz/service/x")));
        assertThrows(IllegalArgumentException.class, () -> Location.location(URI.create("itemOid/com.ibm.team.repository.Contributor")));
    }
}
