/*
 * Checks locally, with no remote setup, that dissolving a team's references for persistence leaves
 * its first member without full state. A team is built in memory with three contributors, passed
 * to the item utilities' depth-zero dissolve, and its member at index 0 is inspected. Two helpers
 * serialise an object as XML to standard output and print banner headings.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.internal.tests.LogContributor;
import com.ibm.team.repository.internal.tests.LogContributorHandle;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ITeam;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

/**
 * Test the dissolve operations
 */
public class TestDissolve extends AbstractRemoteServiceTestCase {
    
    public TestDissolve() {
        super(""); //$NON-NLS-1$
    }

    public TestDissolve(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // no remote setup needed: items are only built and dissolved locally
    }

    /**
     * Each contributor is a new, unsaved item; the order of addition decides which one the tests
     * read back as member 0.
     */
    private void createAndAddContributors(ITeam aTeam) throws Exception {
        ILogContributor contributor;
        contributor = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
        contributor.setName("Jean Doe"); //$NON-NLS-1$
        aTeam.addMember(contributor);

        contributor = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
        contributor.setName("Jeanne D\'Arc"); //$NON-NLS-1$
        aTeam.addMember(contributor);
        
        contributor = (LogContributor) ILogContributor.ITEM_TYPE.createItem();
        contributor.setName("Pierre Stone"); //$NON-NLS-1$
        aTeam.addMember(contributor);
    }

    private ITeam createNewTeam() throws Exception {
        ITeam team = (ITeam) ITeam.ITEM_TYPE.createItem();
        team.setName("Team America"); //$NON-NLS-1$
        
        createAndAddContributors( team );
        
        return team;
    }

    public void testDissolveForPersistenceDepthZero() throws Exception {
        ITeam team = createNewTeam();
        
        // After this call, member 0 is read back as a handle; the second argument is passed as
        // null.
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero( ( EObject ) team, null );

        LogContributorHandle contributor = ( LogContributorHandle ) team.members().get(0);
        // The assertion passes only when hasFullState reports false for the first contributor
        // added.
        assertTrue( "For persistence, contributors should always be dissolved.", !contributor.hasFullState() ); //$NON-NLS-1$
    }

    public void testDissolveForPersistenceDepthOne() throws Exception {
        ITeam team = createNewTeam();
        
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero( ( EObject ) team, null );

        LogContributorHandle contributor = ( LogContributorHandle ) team.members().get(0);
        assertTrue( "For persistence, contributors should always be dissolved.", !contributor.hasFullState() ); //$NON-NLS-1$
    }

    protected void serializeToStream(EObject test) throws IOException {
        // The URI only names the resource; save below writes to System.out, not to that file.
        URI aURI = URI.createURI("file://test.xml");
        XMLResourceImpl testResource = ( XMLResourceImpl ) new XMLResourceFactoryImpl().createResource( aURI );
        // The object has to be among the resource's contents for save to write it.
        testResource.getContents().add( test );
        testResource.save( System.out, null );
    }

    protected void section(String section) {
        // The border is six characters wider than the title, matching the three spaces padded on
        // each side of it; a 5-character title gives an 11-asterisk border.
        char[] blanks = new char[ section.length() + 6];
        for (int i = 0; i < blanks.length; i++) {
            blanks[i] = '*';
        }
        String blankString = new String( blanks );

        headingRow( blankString );
        headingRow( "   " + section + "   " );
        headingRow( blankString );
    }

    protected void headingRow(String label) {
        // Every row, border or title, gets the same fixed asterisk runs on both sides, so all
        // three rows line up.
        System.out.println( "***********************************"  + label + "***********************************" );
    }
}
