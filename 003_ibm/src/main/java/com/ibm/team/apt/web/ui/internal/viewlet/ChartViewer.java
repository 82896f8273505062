/*
 * Dashboard widget that draws a horizontal bar chart with one bar per group of a view model, sized
 * by how many non-group items each group directly contains. setInput must supply the model first.
 * refresh then reads the model, rebuilds fChartData (ordered labels plus a map from group
 * identifier to label) and calls renderChart. add, remove and update go through updateChart, which
 * recounts one known group and either redraws fully or only updates the series. While the widget
 * is inactive, renderChart just marks the chart stale, and setActive redraws it later. The chart
 * is drawn into the ftChart node that the dijit template attaches.
 */
package com.ibm.team.apt.web.ui.internal.viewlet;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dashboard.web.ui.Viewlet;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dijit._Widget;
import com.ibm.jdojo.dojox.charting.Chart2D;
import com.ibm.jdojo.dojox.charting.action2d.Tooltip;
import com.ibm.jdojo.dojox.charting.axis2d.Default;
import com.ibm.jdojo.dojox.charting.plot2d.Bars;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.NodeList;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.util.IMappable;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSBoolean;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSMath;
import com.ibm.jdojo.util.TypedJSMap;
import com.ibm.team.apt.api.ui.structure.IGroupElement;
import com.ibm.team.apt.shared.ui.internal.structure.QuickQueryGroupProvider;
import com.ibm.team.rtc.foundation.api.ui.model.ILinkEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelNavigator;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReadFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.web.ui.model.IViewModelViewer;
import com.ibm.team.rtc.foundation.web.ui.model.IViewModelViewer2;
import com.ibm.team.rtc.foundation.web.ui.model.ViewModel;

import java.util.List;

public class ChartViewer extends _Widget implements _Templated, IViewModelViewer2 {

    /**
     * Extends the axis label with a fill colour and the group's item count, so one object serves
     * as the y-axis label and as the bar's data source.
     */
    public static class CustomLabelProperties extends Default.LabelProperties {

        public String color;
        public int noOfElements;

    }

    public static class ChartData {

        public JSArray<CustomLabelProperties> labels;

        /**
         * Keyed by group identifier so updateChart can find and mutate the same label object that
         * the chart labels array holds.
         */
        public TypedJSMap<IViewEntry<? extends IMappable>, CustomLabelProperties> entries;

    }

    private static int DEFAULT_CLIENT_WIDTH = 325;
    private static double CHART_SCALE_RATIO = 0.95;
    private static int CHART_MINIMUM_WIDTH = 120;
    private static int CHART_MAXIMUM_WIDTH = 2800;
    private static int CHART_MINIMUM_HEIGHT = 100;
    private static int CHART_MAXIMUM_HEIGHT = 2800;
    /**
     * Chart height is CHART_BAR_HEIGHT_FACTOR pixels per bar plus CHART_BAR_HEIGHT_BASE; see
     * setPreferredChartDimensions.
     */
    private static int CHART_BAR_HEIGHT_FACTOR = 26;
    private static int CHART_BAR_HEIGHT_BASE = 25;

    private static int MAX_NUMBER_OF_GROUPS = 200;

    /**
     * COLOUR_RGB and COLOUR_REGEX are parallel arrays: buildColorMap pairs each label text with
     * the colour at the same index.
     */
    private static String[] COLOUR_RGB = new String[] {"#F0F0F0", "#FFFFDE", "#E5DAB8", "#FFCCCC", "#DF7F7F", "#B36B6B", "#FFBFBF", "#FAEABB", "#C4DCF5"};
    private static String[] COLOUR_REGEX = new String[] {"Unassigned", "Minor", "Normal", "Major", "Critical", "Blocker", "Low", "Medium", "High"};        
    private static String[] COLOUR_PALETTE = new String[] {"#FFCCCC", "#E5DAB8", "#FAEABB", "#C4DCF5", "#F0F0F0"};
    private static String COLOUR_RGB_UNDEFINED = "#F0E3E6";
    
    /**
     * Static, so all instances share one label-to-colour map; each constructor re-puts the same
     * entries.
     */
    private static JSMap<String> fColorMap = new JSMap<String>();
    
    private IViewModel fViewModel;
    private final Viewlet fViewlet;

    private HTMLElement ftChart;
    private Chart2D fChart2D;
    /**
     * Last positive width measured, used when the site reports no usable width; starts at
     * DEFAULT_CLIENT_WIDTH.
     */
    private int fLastClientWidth;

    private final ChartData fChartData = new ChartData();

    private boolean fIsActive = true;
    /**
     * Set when a render was requested while inactive, so setActive knows a redraw is owed.
     */
    private boolean fIsStale = false;
    private boolean fExceededMaxNumberOfGroups = false; 
    
    public ChartViewer(ChartViewerParameters chartVwrParams) {
        buildColorMap();
        this.fViewlet = chartVwrParams.viewlet;
        this.fLastClientWidth = DEFAULT_CLIENT_WIDTH;
    }

    public void setInput(IViewModel viewModel) {
        this.fViewModel = viewModel;
    }
    
    /**
     * Rebuilds all chart data from scratch on each call; the viewEntry argument is not used.
     * Nothing happens when the model has no content root.
     */
    public void refresh(IViewEntry<? extends IMappable> viewEntry) {
        this.fViewModel.readModel(new IViewModelReadFunction<Void, RuntimeException>() {

            public Void run(IViewModelReader readAccessor) throws RuntimeException {

                IViewModelNavigator navigator = readAccessor.getEntryNavigator(true);
                IViewEntry<?> root = readAccessor.getRootEntry(IViewModel.Domain.Content);
                List<IViewEntry<?>> groups = null;
                if (root != null) {
                    groups = navigator.childEntries(root);
                    fChartData.labels = new JSArray<CustomLabelProperties>();
                    // Fresh containers replace the old ones, so groups removed from the model also
                    // disappear from the chart.
                    fChartData.entries = new TypedJSMap<IViewEntry<? extends IMappable>, ChartViewer.CustomLabelProperties>();

                    fillWidgetDataModel: {
                        int length = groups.size();
                        // The preference is read on each refresh, so changing it takes effect on
                        // the next refresh.
                        boolean excludeEmptyGroups = JSBoolean.toBoolean(fViewlet.getPreference(Preferences.ExcludeEmptyGroups.fqn()));
                        int numberOfGroupsAdded = 0;
						setExceededMaxNumberOfGroups(false);
                        // Walks the groups from last to first, so the last group gets label value
                        // 1 and sits at the bottom of the y axis.
                        for (int i = length - 1; i >= 0; i--) {
                            IViewEntry<?> element = (IViewEntry<?>) groups.get(i).getElement();
                            
                            if (element instanceof IGroupElement) {
                            	// Once more than MAX_NUMBER_OF_GROUPS groups are added, the loop
                            	// stops and the flag records that some groups were left out. Empty
                            	// groups skipped by the preference do not count toward the limit.
                            	if (numberOfGroupsAdded > MAX_NUMBER_OF_GROUPS) {
									setExceededMaxNumberOfGroups(true);
									break;
								}

                            	int noOfElementsInViewEntry = getNoOfElementsInViewEntry(groups.get(i), readAccessor);
                            	// Zero-count groups are kept unless the exclude-empty preference
                            	// is set.
                            	if (noOfElementsInViewEntry != 0 || !excludeEmptyGroups) {
									IGroupElement groupElement = (IGroupElement) element;
									String groupName = groupElement.getLabel();
									CustomLabelProperties labelProps = new CustomLabelProperties();
									labelProps.text = groupName;
									// Values are 1-based positions on the y axis: the first label
									// pushed gets 1, the next 2, and so on.
									labelProps.value = fChartData.labels.length + 1;
                                    if (element instanceof QuickQueryGroupProvider.QQGroupElement) {
                                        QuickQueryGroupProvider.QQGroupElement qqGroupElement = (QuickQueryGroupProvider.QQGroupElement) element;
                                        // Quick-query groups carry their own colorize tag colour,
                                        // which renderChart prefers over every other colour
                                        // source.
                                        labelProps.color = qqGroupElement.getColorizeTag().color;
                                    }                            	
									labelProps.noOfElements = noOfElementsInViewEntry;
									fChartData.labels.push(labelProps);
									fChartData.entries.put(element.getIdentifier(), labelProps);
									numberOfGroupsAdded++;
                            	}
                            }
                        }
                        
                        renderChart();
                    }
                }
                return null;
            }});
       

    }
    
    /**
     * Does nothing when no chart exists; otherwise it clears the container and destroys the chart,
     * and the null lets updateChart tell whether a full render is needed.
     */
    public void removeChildren() {
        if (this.fChart2D != null) {
            NodeList children = this.ftChart.childNodes;
            for (int i = 0; i < children.length; i++) {
                this.ftChart.removeChild(children.item(i));
            }
            this.fChart2D.destroy();
            this.fChart2D = null;
        }
    }
    
    /**
     * Example: 5 bars give a height of 5*26+25 = 155px, while 0 bars give 25px, which is clamped
     * up to 100px. Width comes from getClientWidth and is clamped to 120..2800px.
     */
    private void setPreferredChartDimensions(int length) {
		int width = getClientWidth();
		int preferredWidth = getPreferredWidth(width);
		int height = (length * CHART_BAR_HEIGHT_FACTOR) + CHART_BAR_HEIGHT_BASE;
		int preferredHeight = getPreferredHeight(height);
		dojo.style(this.ftChart, "width", preferredWidth + "px");
		dojo.style(this.ftChart, "height", preferredHeight + "px");
	}


	private int getPreferredWidth(int width) {
		int preferredWidth = width;
		if (width < CHART_MINIMUM_WIDTH) {
			preferredWidth = CHART_MINIMUM_WIDTH;
		} else if (width > CHART_MAXIMUM_WIDTH) {
			preferredWidth = CHART_MAXIMUM_WIDTH;
		}
		return preferredWidth;
	}

	private int getPreferredHeight(int height) {
		int preferredHeight = height;
		if (height < CHART_MINIMUM_HEIGHT) {
			preferredHeight = CHART_MINIMUM_HEIGHT;
		} else if (height > CHART_MAXIMUM_HEIGHT) {
			preferredHeight = CHART_MAXIMUM_HEIGHT;
		}
		return preferredHeight;
	}

	/**
	 * Scales the site width by 0.95; for a 400px site, round(380.0) is 380. A non-positive result
	 * falls back to the current width, then to the last remembered width, and each positive result
	 * is remembered for later calls.
	 */
	private int getClientWidth() {
		int clientWidth = JSMath.round(this.fViewlet.getSite().getWidth()
				* CHART_SCALE_RATIO);
		if (clientWidth <= 0) {
			clientWidth = JSMath.round(this.getCurrentWidth()
					* CHART_SCALE_RATIO);
		}
		if (clientWidth <= 0) {
			clientWidth = this.fLastClientWidth;
		} else {
			this.fLastClientWidth = clientWidth;
		}
		return clientWidth;
	}

    private int getCurrentWidth() {
        return 0;
    }

    private void buildColorMap() {
    	
    	for (int i = 0; i < COLOUR_RGB.length; i++) {
    		fColorMap.put(COLOUR_REGEX[i], COLOUR_RGB[i]);
    	}
    }
    
    /**
     * Every active render throws away the previous chart and builds a new one from fChartData, so
     * axes, labels and colours always match the current label list.
     */
    private void renderChart() {

		if (!fIsActive) {
			fIsStale = true;
		} else {
			removeChildren();
			this.setPreferredChartDimensions(this.fChartData.labels.length);

			this.fChart2D = new Chart2D(this.ftChart, null);
			Bars.BarsOptionalParams plotParams = new Bars.BarsOptionalParams();
			plotParams.type = "Bars";
			plotParams.gap = 5;
			this.fChart2D.addPlot("default", plotParams);

			Default.Axis2dOptionalParams axisParams1 = new Default.Axis2dOptionalParams();
			axisParams1.includeZero = true;
			axisParams1.majorLabels = true;
			axisParams1.natural = true;
			this.fChart2D.addAxis("x", axisParams1);

			Default.Axis2dOptionalParams axisParams2 = new Default.Axis2dOptionalParams();
			axisParams2.vertical = true;
			axisParams2.majorLabels = true;
			axisParams2.majorTickStep = 10;
			if (this.fChartData.labels.length > 0) {
				// Axis labels are only set when there are labels, so an empty chart keeps the axis
				// default labels.
				axisParams2.labels = (Default.LabelProperties[]) this.fChartData.labels.toArray();
			}
			this.fChart2D.addAxis("y", axisParams2);

			// Each label gets its own series that is zero everywhere except at its own index, so
			// each bar can carry a separate fill colour.
			for (int i = 0; i < this.fChartData.labels.length; i++) {
				Object[] data = new Object[0];
				for (int j = 0; j < this.fChartData.labels.length; j++) {
					data[j] = 0;
				}
				data[i] = this.fChartData.labels.get(i).noOfElements;

				Chart2D.SeriesArgs seriesArgs1 = new Chart2D.SeriesArgs();

				// Fill colour comes from the first available source in this order: the group's own
				// colour, a colour mapped from the label text, the palette entry for this index,
				// and finally COLOUR_RGB_UNDEFINED.
				String fill = COLOUR_RGB_UNDEFINED;
				if (fChartData.labels.get(i).color != null)
					fill = fChartData.labels.get(i).color;
				else if (fColorMap.get(fChartData.labels.get(i).text) != null)
					fill = fColorMap.get(fChartData.labels.get(i).text);
				else if (COLOUR_PALETTE[i] != null)
					fill = COLOUR_PALETTE[i];

				seriesArgs1.fill = fill;
				// Series names "Series i" must match the names updateSeries uses to replace data
				// in place.
				this.fChart2D.addSeries("Series " + i, data, seriesArgs1);
			}

			Object defaultPrameter = "default";
			new Tooltip(this.fChart2D, defaultPrameter, new Object());
			this.fChart2D.render();

		}
	}

    public void endUpdate() {
    }
    
    /**
     * Adding an entry only recounts the entry passed in, and only when it is a group already
     * charted.
     */
    public void add(IViewEntry<? extends IMappable> parentViewEntry, IViewEntry<? extends IMappable> viewEntry) {
        this.updateChart(viewEntry);
        
    }

    public void addLink(ILinkEntry linkEntry) {
    }
    
    public void beginUpdate() {
    }

    public void remove(IViewEntry<? extends IMappable> viewEntry) {
        this.updateChart(viewEntry);
    }

    public void removeLink(ILinkEntry linkEntry) {
    }

    public void reveal(IViewEntry<? extends IMappable> entry) {
    }

    public void resort(IViewEntry<? extends IMappable> viewEntry) {
    }

    public void setExpandedState(IViewEntry<? extends IMappable> entry, boolean isExpanded) {
    }

    public void setSelectionState(IViewEntry<? extends IMappable> entry, boolean isSelect) {
    }

    public void update(IViewEntry<? extends IMappable> viewEntry,
            String[] properties) {
        updateChart(viewEntry);
    }

    public IViewModelViewer.ViewerExpansionHull getExpansionHull(IViewEntry<? extends IMappable> entry) {
        return null;
    }

    public void setExpansionHull(IViewEntry<? extends IMappable> entry, IViewModelViewer.ViewerExpansionHull expansionHull) {
    }

    public void setLoadingState(IViewEntry<?> entry, boolean isLoading) {
    }

    /**
     * Hidden state comes only from the filter result keyed by the entry's identifier; the reader
     * is not used.
     */
    public boolean isConfirmViewEntryHidden(IViewEntry<?> viewEntry, JSMap<ViewModel.FilterResult> filterResults, IViewModelReader readAccessor) {
        ViewModel.FilterResult filterResult = filterResults.get(viewEntry.getIdentifier());
        return filterResult.isHidden;
    }

    /**
     * Switching to active flushes a render that was deferred while inactive; becoming inactive
     * only stops later renders.
     */
    public void setActive(boolean isActive) {
        if (this.fIsActive != isActive) {
            this.fIsActive = isActive;
        }
        if (isActive && this.fIsStale) {
            this.fIsStale = false;
            this.renderChart();
        }
    }

    /**
     * Only updates counts of groups recorded by the last refresh; a group missing from
     * fChartData.entries (new, excluded as empty, or past the limit) is ignored until the next
     * refresh.
     */
    private void updateChart(final IViewEntry<?> viewEntry) {
        this.fViewModel.readModel(new IViewModelReadFunction<Void, RuntimeException>() {
            
            public Void run(IViewModelReader readAccessor)
                    throws RuntimeException {
                IViewEntry<?> element = (IViewEntry<?>)viewEntry.getElement();
                if (element instanceof IGroupElement) {
                    CustomLabelProperties labelProps = fChartData.entries.get(element.getIdentifier());
                    if (labelProps != null) {
                        labelProps.noOfElements = getNoOfElementsInViewEntry(viewEntry, readAccessor);
                        if (fChart2D == null) {
                            renderChart();
                        } else {
                            updateSeries();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Counts only direct children that are not groups, so items inside nested subgroups are not
     * included in the parent's bar.
     */
    private int getNoOfElementsInViewEntry(IViewEntry<?> viewEntry, IViewModelReader readAccessor) {
        int noOfElements = 0;
        List<IViewEntry<?>> children = readAccessor.getChildren(viewEntry);
        for (int i = 0; i < children.size(); i++) {
            IViewEntry<?> child = children.get(i);
            IViewEntry<?> elementChild = (IViewEntry<?>)child.getElement();
            if (!(elementChild instanceof IGroupElement)) {
                noOfElements++;
            }
        }
        return noOfElements;
    }
    
    /**
     * Keeps the existing chart and labels and only replaces each series' data, so the number of
     * labels must be the same as when the chart was last rendered.
     */
    private void updateSeries() {
        this.setPreferredChartDimensions(this.fChartData.labels.length);
        for (int i = 0; i < this.fChartData.labels.length; i++) {
            Object[] data = new Object[0];
            for (int j = 0; j < this.fChartData.labels.length; j++) {
                data[j] = 0;
            }
            data[i] = this.fChartData.labels.get(i).noOfElements;
            this.fChart2D.updateSeries("Series " + i, data);
        }

        this.fChart2D.render();
    }

    /**
     * The dojoattachpoint attribute makes the dijit template bind the inner div to the ftChart
     * field, which is where the chart is drawn.
     */
    @InitializeInPrototype
    String templateString = "<div><div dojoattachpoint=\"ftChart\"></div></div>";



	/* (non-Javadoc)
	 * @see com.ibm.team.rtc.foundation.web.ui.model.IViewModelViewer2#getViewModel()
	 */
	@Override
	public IViewModel getViewModel() {
		return this.fViewModel;
	}

	public boolean isExceededMaxNumberOfGroups() {
		return fExceededMaxNumberOfGroups;
	}

	public void setExceededMaxNumberOfGroups(boolean exceededMaxNumberOfGroups) {
		this.fExceededMaxNumberOfGroups = exceededMaxNumberOfGroups;
	}
}
