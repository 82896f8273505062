/*
 * Parses one node from the shared tokenizer: its absolute number, then a run of named fields until
 * a close token. Each recognised name either hands the tokenizer to a sub-parser (access control,
 * rich or special attribute, link, link2, association list) or reads its value inline. The results
 * are stored on this object. Sub-parsers advance the same stream, so the loop resumes after
 * whatever they consumed.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.Token;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal.TokenType;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class NodeDataObject extends AbstractDoorsDataObject {

	String absNo;
	String parentId;
	String brotherId;
	/**
	 * Only the last AccessControl field is kept; setAclDataObject replaces any earlier one.
	 */
	AclDataObject acl;
	/**
	 * These sets hold sub-objects by identity, since none of these classes override equals, so
	 * every parsed field is kept even when its text repeats.
	 */
	Set<RichAttrDataObject> richAttrs;
	Set<SpecAttrDataObject> specAttrs;
	Set<LinkDataObject> links;
	Set<Link2DataObject> link2s;
	Set<AssociationListDataObject> assocLists;
	boolean softDeleted;
	
	public NodeDataObject(DoorsTokenizer doorsTokenizer) throws IOException {
		// The sets and tokenizer must exist before buildNewNodeDataObject runs, because it adds to
		// them and reads through the tokenizer.
		richAttrs = new HashSet<RichAttrDataObject>();
		specAttrs = new HashSet<SpecAttrDataObject>();
		links = new HashSet<LinkDataObject>();
		link2s = new HashSet<Link2DataObject>();
		assocLists = new HashSet<AssociationListDataObject>();
		this.tokenizer = doorsTokenizer;
		buildNewNodeDataObject();
	}

	public void buildNewNodeDataObject() throws IOException{	
		Token t = null;
		t = tokenizer.getToken();
		// The first token's text becomes the absolute number.
		setAbsoluteNumber(t.s);
		
		// The second token is read and dropped.
		t = tokenizer.getToken();
		
		t = tokenizer.getToken();
		// The branches are separate ifs, not else-ifs. After the brother or parent branch, t holds
		// the value token and is compared against the later names. A name matching no branch is
		// skipped by reading the next token.
		while (t.type != TokenType.CLOSE_TOKEN) {
			if ("AccessControl".equals(t.s)) { // Build up access control list on node
				AclDataObject ado = new AclDataObject(tokenizer);
				setAclDataObject(ado);
			}
			if ("LastBrother".equals(t.s)) { // Set Brother ID
				t = nextToken(); 
				setBrother(t.s);
				tokenizer.consumeClose(); //Generated("GEN") Name token
				tokenizer.consumeClose(); //Generated field close
			}
			if ("Parent".equals(t.s)) { // Set ParentID
				t = nextToken(); 
				setParent(t.s);
				tokenizer.consumeClose(); //generated value
				tokenizer.consumeClose(); //field close
			}
			if ("Modified".equals(t.s)) { // Get and Set Modified proerpties on Node were throw away for now
				tokenizer.consumeClose(); //"unknown value"
			}
			if ("SoftDeleted".equals(t.s)) { // Get and Set soft deleted proerpties on Node - when objects are marked as deleted but still around / not permanent
				markSoftDeleted();
				tokenizer.consumeClose(); //unknown value
			}
			if ("AttrRich".equals(t.s)) {
				RichAttrDataObject rado = new RichAttrDataObject(tokenizer);
				addRichAttr(rado);
			}
			if ("SpecialAttribute".equals(t.s)) {
				SpecAttrDataObject sado = new SpecAttrDataObject(tokenizer);
				addSpecAttr(sado);
			}
			if ("Link".equals(t.s)) {
				LinkDataObject ldo = new LinkDataObject(tokenizer);
				addLink(ldo);
			}
			if ("Link2".equals(t.s)) {
				Link2DataObject ldo = new Link2DataObject(tokenizer);
				addLink2(ldo);
			}
			if ("AssociationList".equals(t.s)) {
				AssociationListDataObject aldo = new AssociationListDataObject(tokenizer);
				addAssociationList(aldo);
			}
	
			// Reads the next field name, or the close token that ends the node.
			t = nextToken();

		}
	}

	public void setAbsoluteNumber(String s){
		this.absNo = s;
	}
	
	public void setAclDataObject(AclDataObject ado){
		acl = ado;
	}
	
	public void setBrother(String s){
		this.brotherId = s;
	}
	
	public void setParent(String s){
		this.parentId = s;
	}
	
	public void addRichAttr(RichAttrDataObject rado){
		richAttrs.add(rado);
	}
	
	public void addSpecAttr(SpecAttrDataObject sado){
		specAttrs.add(sado);
	}
	
	public void addLink(LinkDataObject ldo){
		links.add(ldo);
	}
	
	public void addLink2(Link2DataObject ldo){
		link2s.add(ldo);
	}
	
	public void addAssociationList(AssociationListDataObject aldo){
		assocLists.add(aldo);
	}
	
	public void markSoftDeleted(){
		softDeleted = true;
	}
}
