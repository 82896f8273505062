/*
 * Builds a mailto URI from to, cc and bcc addresses, a subject and EmailEntry links, then passes
 * it to Program.launch. generateMailto adds the parts in a fixed order, taking ? before the first
 * parameter and & before later ones from the separator field. Body entries that would push the URI
 * past MAXLENGTH are dropped. A null or empty recipient given to a constructor disables the
 * action.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

public class CreateEmailAction extends Action {

	private List<String> toAddresses;
	private List<String> ccAddresses;
	private List<String> bccAddresses;
	private List<EmailEntry> entries;
	/**
	 * getSeparator returns this value and then switches it to &, so resetSeparator must run at the
	 * start of every build.
	 */
	private char separator= '?'; //question mark used by mailto
	private static final int MAXLENGTH= 2000; //maximum length of a mailto
	private String subject;
	
	protected static void appendAndEncode (StringBuilder aStringBuilder, String toEncode) {
		String encoded= RepositoryUtil.encodePathUTF8(toEncode);
		aStringBuilder.append(encoded);
	}
	
	public CreateEmailAction () {
		init();
	}
	
	public CreateEmailAction (String subj) {
		init();
		subject= subj;
	}
	
	public CreateEmailAction (User u, String subj) {
		// Delegates to the two-argument constructor, so a user whose email is null or empty
		// disables the action.
		this(u.getEmail(), subj);
	}
	
	public CreateEmailAction (String toAddr, String subj) {
		init();
		subject= subj;
		if (toAddr != null && !(toAddr.length() == 0)) {
			toAddresses.add(toAddr);
		} else {
			setEnabled(false);
		}
	}
	
	private void init() {
		setText(RDMUIMessages.CreateEmailAction_Send_Email);
		setImageDescriptor(Icons.ENVELOPE);
		toAddresses = new ArrayList<String>();
		ccAddresses = new ArrayList<String>();
		bccAddresses = new ArrayList<String>();
		entries = new ArrayList<EmailEntry>();
		subject= new String();
	}
	
	@Override
	public void run() {
		Program.launch(generateMailto());		
	}

	/**
	 * Index 0 returns the address alone, while later indexes prefix the delimiter and a space,
	 * giving a, ; b, ; c before encoding.
	 */
	private String includeDelimiters (String address, char delimiter, int mySeparator) {
		String rv;
		
		if (mySeparator != 0) {
			rv= String.valueOf(delimiter) + ' ' + address;
		} else {
			rv = address;
		}
		return rv;
	}
	
	private String generateMailto () {
		
		resetSeparator();
		StringBuilder rv= new StringBuilder("mailto:"); //$NON-NLS-1$
		
		for (int i= 0; i < toAddresses.size(); i++) {
			appendAndEncode(rv, includeDelimiters(toAddresses.get(i), ';', i));
		}

		// Example: one recipient plus a subject gives mailto:addr?subject=..., and a following cc
		// part gets &cc= because the separator has already switched.
		if (subject.length() != 0) {
			rv.append(getSeparator() + "subject="); //$NON-NLS-1$
			appendAndEncode(rv,subject);  
		}
		
		if (!ccAddresses.isEmpty()) {
			rv.append(getSeparator() + "cc="); //$NON-NLS-1$
			for (int i= 0; i < ccAddresses.size(); i++) {
				appendAndEncode(rv, includeDelimiters(ccAddresses.get(i), ';', i));
			}
		}
		
		if (!bccAddresses.isEmpty()) {
			rv.append(getSeparator() + "bcc="); //$NON-NLS-1$
			for (int i= 0; i < bccAddresses.size(); i++) {
				appendAndEncode(rv, includeDelimiters(bccAddresses.get(i), ';', i));
			}
		}
		
		// body= is added whenever entries is non-empty, even if no entry then fits within the
		// limit.
		if (entries != null && entries.size() > 0) {
			rv.append(getSeparator() + "body="); //$NON-NLS-1$
			appendMessageBody(rv);
		}
		
		return rv.toString();
	}
	
	private char getSeparator() {
		char rv = separator;
		separator= '&';
		
		return rv;
	}
	
	private void resetSeparator () {
		separator= '?';
	}
	
	private void appendMessageBody (StringBuilder aStringBuilder) {
		
		boolean nearCapacity= false;
		int strLength= aStringBuilder.toString().length();

		String introFragment= RepositoryUtil.encodePathUTF8(RDMUIMessages.CreateEmailAction_EmailIntro);
		StringBuilder fragment = new StringBuilder();
		Iterator<EmailEntry> iterator= entries.iterator();
		String newLine= "%0A"; //$NON-NLS-1$
		
		// Each entry needs room for its link plus one newline, then for its name plus two
		// newlines, and the first misfit stops the loop. Example: with 1900 used and a 3-character
		// newline, an 80-character link fits (1983), raising the count to 1980. A 15-character
		// name would need 2001, so it is dropped and the loop ends.
		while (iterator.hasNext() && !nearCapacity) {
			EmailEntry currentEntry = iterator.next();
			String encoded = RepositoryUtil.encodePathUTF8(currentEntry.shortName);
			String linkPart = currentEntry.getRPCLink() + RepositoryUtil.encodePathUTF8(RDMUIMessages.CreateEmailAction_LinkToRichClient);
			boolean appendShortName= false;
			boolean appendRpcLink=false;
			
			if (strLength + linkPart.length() + newLine.length() <= MAXLENGTH) {
				appendRpcLink = true;
				strLength += linkPart.length();
			} else {
				nearCapacity = true;
			} 
			
			
			if (strLength + encoded.length() + (newLine.length() * 2) <= MAXLENGTH && !nearCapacity) {
				appendShortName = true;
				strLength += encoded.length();
				
			} else {
				nearCapacity = true;
			}
			
			// In the fragment each short name precedes its link, and each is framed by encoded
			// newlines.
			if (appendShortName) {
				fragment.append(newLine);
				fragment.append(encoded);
				fragment.append(newLine);
			}
			
			if (appendRpcLink) {
				fragment.append(linkPart);
				fragment.append(newLine);
			}
		}
	
		// The intro line is prepended only if it, a newline and the whole fragment still stay
		// below MAXLENGTH.
		if (aStringBuilder.length() + fragment.length() + introFragment.length() + newLine.length() < MAXLENGTH ) {
			fragment.insert(0,newLine);
			fragment.insert(0,introFragment);
		}
		
		aStringBuilder.append(fragment);
	}
	
	public void addToAddress (String addr) {
		toAddresses.add(addr);
	}
	
	public void addToEntries (EmailEntry entry) {
		entries.add(entry);
	}
	
	/**
	 * These setters replace the lists built in init rather than copying them. A null entries list
	 * simply omits the body.
	 */
	public void setToAddresses(List<String> toAddresses) {
		this.toAddresses = toAddresses;
	}

	public void setCcAddresses(List<String> ccAddresses) {
		this.ccAddresses = ccAddresses;
	}

	public void setBccAddresses(List<String> bccAddresses) {
		this.bccAddresses = bccAddresses;
	}

	public void setEntries(List<EmailEntry> entries) {
		this.entries = entries;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	
}
