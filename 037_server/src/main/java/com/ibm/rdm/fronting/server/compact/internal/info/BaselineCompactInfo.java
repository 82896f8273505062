/*
 * Describes a baseline for compact rendering: its title, icon, and counts of artifacts and
 * collections. initialize runs the superclass setup and then the baseline summary loader each
 * time, whatever summaryOnly is. loadFullData runs the baseline loader by itself. The small view
 * is 400 by 200.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.compact.internal.loader.BaselineDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.BaselineSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class BaselineCompactInfo extends ResourceCompactInfo {

    private static final int BASELINE_SMALL_PREFERRED_WIDTH = 400;
    private static final int BASELINE_SMALL_PREFERRED_HEIGHT = 200;

    protected static final String BASELINE_IMG = "baseline.gif"; 
    
	/**
	 * Both counts start at 0 and change only through their setters.
	 */
	private int numArtifacts;
	private int numCollections;
	
	
	public String getIconName() {
		return BASELINE_IMG;
	}
	
	public String getTitle() {
		return title;
	}

	public String getCompactTitle() {
		return title;
	}

	public int getNumArtifacts() {
		return numArtifacts;
	}

	public void setNumArtifacts(int numArtifacts) {
		this.numArtifacts = numArtifacts;
	}

	public int getNumCollections() {
		return numCollections;
	}

	public void setNumCollections(int numCollections) {
		this.numCollections = numCollections;
	}
	
	public void initialize(boolean summaryOnly, boolean large, String uri,
			Model resourceGraph, IInternalHttpServiceExecutionContext c, String contentType) throws Exception {

		super.initialize(summaryOnly, large, uri, resourceGraph, c, contentType);
	
		BaselineSummaryDataLoader.getInstance(this).load(c);
	}
	
	/**
	 * Calls no superclass loadFullData, so BaselineDataLoader alone supplies the full data here.
	 */
	public void loadFullData(IInternalHttpServiceExecutionContext c)
		throws Exception {
	
		BaselineDataLoader.getInstance(this).load(c);
	}
	@Override
    public int getSmallPreferredWidth() {
        return BASELINE_SMALL_PREFERRED_WIDTH;
    }
    @Override
    public int getSmallPreferredHeight() {
        return BASELINE_SMALL_PREFERRED_HEIGHT;
    }	
}
