/*
 * Embeds an artifact collection in rich text as a block that first shows a gray loading message
 * and then a header plus one hyperlink per artifact. createRichtextFigure builds the block and
 * schedules RefreshEmbeddedCollectionJob. On a worker thread, the job loads the collection
 * resource, collects its artifact URIs and looks up the optional project snapshot. It then fetches
 * entry data, either pinned to the snapshot through getVersionedInfo or as the latest versions
 * through getLatestInfo. The figure updates are posted to the UI thread, where contentFigure
 * replaces the loading text in blockflowFigure. The links, built by createLink, open an editor
 * only on a ctrl plus left-button click.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionMessages;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.draw2d.text.AbstractFlowBorder;
import com.ibm.rdm.draw2d.text.BlockFlow;
import com.ibm.rdm.draw2d.text.FlowAdapter;
import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.draw2d.text.TextFlow;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.figures.HyperlinkLabel;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.richtext.editparts.Opener;
import com.ibm.rdm.ui.richtext.ex.figures.EmbeddedBackgroundBorder;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.TreeSearch;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class EmbeddedCollectionEditPart extends EmbeddedRichtextEditPart
{

	/**
	 * Root figure returned by createRichtextFigure; its only child is loadingFigure until the job
	 * swaps it for contentFigure.
	 */
	private BlockFlow blockflowFigure;
	private FlowAdapter contentFigure;
	
	private TextFlow loadingFigure;
	/**
	 * The most recently scheduled load; a new figure creation cancels it before scheduling a
	 * replacement.
	 */
	private RefreshEmbeddedCollectionJob refreshJob;
	
	/**
	 * The mouse listener that creates the hover hand.
	 */
	private MouseMotionListener mouseMotionListener = new MouseMotionListener.Stub() {
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseMotionListener.Stub#mouseEntered(org.eclipse.draw2d.MouseEvent)
		 */
		public void mouseEntered(MouseEvent me) {
			Clickable click = (Clickable) me.getSource();
			click.getModel().setMouseOver(true);
			getFigure().setCursor(Cursors.HAND);
			click.repaint();
			me.consume();
		}
		
		/*
		 * (non-Javadoc)
		 * @see org.eclipse.draw2d.MouseMotionListener.Stub#mouseExited(org.eclipse.draw2d.MouseEvent)
		 */
		public void mouseExited(MouseEvent me) {
			Clickable click = (Clickable) me.getSource();
			click.getModel().setMouseOver(false);
			getFigure().setCursor(null);
			click.repaint();
			me.consume();
		}
	};
	
	
	/**
	 * Uses the default fetch-properties helper and no redirector factory.
	 */
	public EmbeddedCollectionEditPart(EObject embed)
	{
		this(embed, DefaultFetchPropertiesHelper.INSTANCE, null);
	}

	
	public EmbeddedCollectionEditPart(EObject embed, IFetchPropertiesHelper fetchPropertiesHelper, URLRedirectorFactory helperFactory)
	{
		super(embed, fetchPropertiesHelper, helperFactory);
	}


	protected IFigure createRichtextFigure() {

		blockflowFigure = new BlockFlow(){
			// Returning null makes TreeSearch-based figure lookups resolve to the block itself
			// rather than to the loading text or links inside it.
			protected IFigure findDescendantAtExcluding(int x, int y, TreeSearch search)
			{
				return null;
			}
		};
		IFigure parentFigure = getTextParent().getFigure();
		blockflowFigure.setFont(FontPreferences.getInstance().getBodyFont());
		
		//create custom border that will draw the left & right vertical lines and background color
		Border parentBorder = parentFigure.getBorder();
		// Either a missing border or null insets skip the step. Otherwise the left and right of
		// the returned Insets are zeroed.
		if (parentBorder != null)
		{
			Insets i = parentBorder.getInsets(parentFigure);
			if (i != null)
			{
				i.left = 0;
				i.right = 0;
			}
		}
		
		blockflowFigure.setBorder(new EmbeddedBackgroundBorder(
				blockflowFigure, getModel().getUri(),
						getViewer().getResourceManager(), fetchPropertiesHelper));
		blockflowFigure.setOpaque(false);
		blockflowFigure.addMouseListener(new Opener(this));
		
		contentFigure = new FlowAdapter(); //use FlowAdapter so contentFigure doesn't get centered
		// A vertical FlowLayout stacks the header and each artifact link on its own row.
		contentFigure.setLayoutManager(new FlowLayout(false));
		contentFigure.setBorder(new MarginBorder(10, 0, 10, 0));
		
		loadingFigure = new TextFlow(CollectionUIMessages.ArtifactsListComposite_LoadArtifacts);
		loadingFigure.setForegroundColor(ColorConstants.gray);
		// This border paints nothing and only reserves space: the left margin returns the right
		// margin, so both sides get 20 px.
		loadingFigure.setBorder(new AbstractFlowBorder(){

			public void paint(FlowFigure figure, Graphics g, Rectangle where, int sides, FlowBox box)
			{
				
			}

			public int getLeftMargin()
			{
				return getRightMargin();
			}

			public int getRightMargin()
			{
				return 20;
			}
			
		});
		
		// The loading text stays visible until the job's UI runnable calls removeAll and adds
		// contentFigure.
		blockflowFigure.add(loadingFigure);
		
		// Cancelling any earlier load first keeps refreshJob pointing at the job for the figure
		// just built.
		if (refreshJob != null)
			refreshJob.cancel();
		
		refreshJob = new RefreshEmbeddedCollectionJob();
		refreshJob.schedule();
		
		return blockflowFigure;
	}
	
	/**
	 * Entries shown this way are treated as present in the snapshot, or as the latest versions.
	 */
	protected IFigure createArtifactFigure(Entry entry)
	{
		return createArtifactFigure(entry, false);
	}

	/**
	 * The icon id comes from the mime type's registered extension. For example, an extension of
	 * "png" gives "a.png", and no extension gives "". Entries missing from the snapshot get a
	 * disabled-looking icon and gray text. The link target is the entry's URL, which
	 * getVersionedInfo has already rewritten into a snapshot revision URL for pinned entries.
	 */
	protected IFigure createArtifactFigure(Entry entry, boolean notInSnapshot)
	{

		String icondId = entry.getMimeType();
		
		String extension = MimeTypeRegistry.findExtensionForMimeType(icondId);
		icondId = extension == null ? "" : "a." + extension;

		Image image = null;
		ImageDescriptor desc = DocumentUtil.lookupImageDescriptor(entry.getMimeType(), icondId);
		
		if (desc != null)
		{
			if (notInSnapshot)
			{
				desc = ImageDescriptor.createWithFlags(desc, SWT.IMAGE_DISABLE);
			}
			// The image is created through the part's resource manager, which tracks it for
			// disposal.
			image = getResourceManager().createImage(desc);
		}

		IFigure figure = createLink(entry.getShortName(), image, URI.createURI(entry.getUrl().toString()), true);
		
		if (notInSnapshot)
		{
			figure.setForegroundColor(ColorConstants.gray);
		}
		
		return figure;
	}

	/**
	 * Used for the snapshot name in the header: no icon and no left margin.
	 */
	protected IFigure createLink(String text, URI uri)
	{
		return createLink(text, null, uri, false);
	}
	
	/**
	 * Create a clickable, hyperlink-looking Label.
	 * 
	 * @param text the text of the label
	 * @param uri the target resource of the link
	 * @param leftMargin whether the label should be margined by some pixels on its left
	 */
	protected IFigure createLink(String text, Image image, final URI uri, boolean leftMargin)
	{
		// The returned figure is the Clickable wrapping the label, not the label itself. The label
		// always gets a 20 px right margin, and a 20 px left margin when leftMargin is true.
		HyperlinkLabel label = null;
		if (image == null)
		{
			label = new HyperlinkLabel(text);
		}
		else
		{
			label = new HyperlinkLabel(text, image);
		}
		label.setTextAlignment(PositionConstants.LEFT);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(new MarginBorder(0, leftMargin ? 20 : 0, 0, 20));
		
		//make label act like hyperlink
		Clickable clickable = new Clickable(label);
		clickable.setFocusTraversable(false);
		clickable.setRequestFocusEnabled(false);
		clickable.setRolloverEnabled(true);
		clickable.setForegroundColor(ColorConstants.darkBlue);
		// Clearing the event handler turns off Clickable's own press handling, so the two
		// listeners below are what drive its armed and pressed states.
		clickable.setEventHandler(null);
		clickable.addMouseMotionListener(mouseMotionListener);
		clickable.addMouseListener(new MouseListener.Stub() {
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.draw2d.MouseListener.Stub#mousePressed(org.eclipse.draw2d.MouseEvent)
			 */
			public void mousePressed(MouseEvent me) {
				
				//if left mouse button pressed with only the ctrl key down
				if (me.button == 1 && me.getState() == SWT.CTRL) {
					Clickable click = (Clickable) me.getSource();
					ButtonModel model = click.getModel();
					model.setArmed(true);
					model.setPressed(true);
					click.repaint();
					me.consume();
				}
			}
			
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.draw2d.MouseListener.Stub#mouseReleased(org.eclipse.draw2d.MouseEvent)
			 */
			public void mouseReleased(MouseEvent me) {
				
				//if left mouse button released with only the ctrl key down
				if (me.getState() == (SWT.BUTTON1 | SWT.CTRL)) {
					Clickable click = (Clickable) me.getSource();
					ButtonModel model = click.getModel();
					model.setArmed(false);
					model.setPressed(false);
					click.repaint();
					
					// The link URI is normalized through the model's resource set URI converter
					// before the editor is opened.
					EditorInputHelper.openEditor(
							getModel().eResource().getResourceSet().getURIConverter().normalize(uri));
					me.consume();
				}
			}
		});
		
		return clickable;
	}
	
	
	/**
	 * Creates a left-aligned label with a margin.
	 * 
	 * @param text the label's text
	 */
	protected IFigure createText(String text)
	{
		return createText(text, true, true);
	}
	
	/**
	 * Unlike createLink, this makes a plain non-clickable Label. For example, (text, true, false)
	 * gives margins of 20 px on the left and 0 on the right, as used for the snapshot header
	 * prefix.
	 */
	protected IFigure createText(String text, boolean addLeftMargin, boolean addRightMargin)
	{
		Label label = new Label(text);
		label.setTextAlignment(PositionConstants.LEFT);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(new MarginBorder(0, addLeftMargin ? 20 : 0, 0, addRightMargin ? 20 : 0));
		return label;
	}
	
	
	/**
	 * The wait cursor covers the synchronous openEditor call and is reset to the default
	 * afterwards.
	 */
	public void performOpen()
	{
		getViewer().setCursor(Cursors.WAIT);
		EditorInputHelper.openEditor(getModel().getUri());
		getViewer().setCursor(null);						
	}
	
	/**
	 * A single FetchProperties.fetch covers every URI. The result keeps the input order and
	 * silently drops URIs for which the map holds no entry.
	 */
	private List<Entry> getLatestInfo(Repository repo, String... uri)
	{
		List<Entry> results = new LinkedList<Entry>();
		
		FetchProperties.FetchPropertiesMap resultsMap = FetchProperties.fetch(repo, uri);
		
		for (int i = 0; i < uri.length; i++)
		{
			String artifactUri = uri[i];
			
			Entry entry = resultsMap.get(artifactUri.toString());
			
			if (entry != null)
			{
				results.add(entry);
			}
		}
		
		return results;
	}
	
	/**
	 * Returns a pair: left holds entries found in the snapshot baseline, each with its URL
	 * rewritten to pin that revision; right holds the latest info for requested URIs the baseline
	 * query did not return.
	 */
	private Pair<List<Entry>, List<Entry>> getVersionedInfo(Repository repo, URI snapshotUri, String... uri)
	{

		List<Entry> results = new LinkedList<Entry>();
		List<Entry> missingResults = new LinkedList<Entry>();

		ResourceQueryUtil.ResourceQueryCriteria queryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		queryCriteria.setEntryType(Entry.class);
		queryCriteria.setUrls(uri);

		String snapshot = snapshotUri.toString();
		Results queryResults = ResourceQueryUtil.getInstance().getResourcesInBaseline(repo, queryCriteria,
				snapshot, false, new Query[1]);

		// The set starts with every requested URI, and each matched entry removes its own.
		// Duplicate input URIs collapse, so each remaining URI is fetched once.
		HashSet<String> missingUris = new HashSet<String>(Arrays.asList(uri)); // all the uris

		for (Entry entry : queryResults.getEntries())
		{

			// The original URL is captured before the URL property is overwritten, because
			// removing it from missingUris needs the unrewritten string.
			String original = entry.getUrl().toString();

			String revision = entry.getResourceRevisionID(); // determine the exact revision of the resource in the snapshot
			if (revision == null)
			{
				// An entry without a revision id keeps its plain URL.
				revision = original;
			}
			else
			{
				// this looks a little odd, but it's kind of a shortcut for creating a "still in the snapshot" uri
				StringBuffer builder = new StringBuffer();
				// The result is the revision URI followed by '&' and then the baseline query, so
				// the link opens that revision as it stands in the snapshot.
				builder.append(ResourceUtil.getRevisionUri(original, revision)).append('&'); //$NON-NLS-1$
				BaselineUtil.appendBaselineQuery(builder, snapshot);
				revision = builder.toString();
			}

			entry.setProperty(ResourceProperties.URL, java.net.URI.create(revision), true);

			// Add the versioned entry to final results
			results.add(entry);

			// keep track of what uris have been accounted for
			missingUris.remove(original);
		}

		// find the missing uris' latest info
		if (missingUris.size() > 0)
		{
			missingResults.addAll(getLatestInfo(repo, missingUris.toArray(new String[missingUris.size()])));
		}
		

		
		return new Pair<List<Entry>, List<Entry>>(results, missingResults);
	}
	
	
	/**
	 * run does the repository work on the job's worker thread. It then returns ASYNC_FINISH, so
	 * the job stays running until a UI runnable calls done.
	 */
	private class RefreshEmbeddedCollectionJob extends Job
	{
		public RefreshEmbeddedCollectionJob()
		{
			super(CollectionUIMessages.ArtifactsListComposite_LoadArtifacts);
		}
		
		protected IStatus run(IProgressMonitor monitor)
		{

			// Loads the embedded collection document into the model's resource set; its first
			// content is cast to DocumentRoot.
			final Resource resource = getModel().eResource()
					.getResourceSet().getResource(getModel().getUri(), true);

			
			DocumentRoot root = (DocumentRoot)resource.getContents().get(0);
			final ArtifactCollection collection = root.getRDF().getCollection();

			Artifact snapshot = collection.getProjectSnapshot();

			Project project = ProjectUtil.getInstance().getProject(getModel().getUri().toString());
			BaselineEntry entry = null;
			
			if (snapshot != null){
				// If the snapshot's baseline entry is not found, entry stays null and the code
				// falls back to the latest-info branch, just as it does with no snapshot.
				entry = BaselineUtil.getBaselineEntry(project.getJFSProject(), snapshot.getUri().toString());
			}
			
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(
					getModel().getUri().toString()).getJFSRepository();
			List<String> uris = new LinkedList<String>();
			for (Artifact artifact : collection.getArtifacts()) {
				uris.add(artifact.getUri().toString());
			}
			// The URI array keeps the collection's artifact order, which the displayed links
			// follow.
			final String[] uriArray = uris.toArray(new String[uris.size()]);

			// The header is added to contentFigure before any artifact, so it always comes first.
			final Figure headerFigure = new Figure();
			headerFigure.setLayoutManager(new FlowLayout(false));
			headerFigure.setBorder(new MarginBorder(0, 0, 10, 0));
			contentFigure.add(headerFigure);

			Figure snapshotFigure = new Figure();
			// A horizontal ToolbarLayout puts the header text and the snapshot link or message on
			// one line.
			snapshotFigure.setLayoutManager(new ToolbarLayout(true));
			snapshotFigure.add(createText(CollectionMessages.AssociateProjectSnapshotAction_Header + ' ', true, false));
			headerFigure.add(snapshotFigure);

			if (entry != null) {
				snapshotFigure.add(createLink(BaselineUtil.getBaselineNameAndCreationDateString(entry),
						URI.createURI(entry.getUrl().toString())));
				final Pair<List<Entry>, List<Entry>> entries = getVersionedInfo(repo, 
						URI.createURI(entry.getUrl().toString()), uriArray);

				// Figure changes run on the UI thread. The disclaimer appears only when some
				// artifacts are missing from the snapshot. In-snapshot entries are listed first,
				// then the missing ones in gray.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{

						if (!entries.right.isEmpty()) {

							IFigure disclaimer = createText(CollectionUIMessages.SnapshotBar_ItemsNotInSnapshotDisclaimer1);

							// have to do the following if we expect to have a font
							// that isn't identical for the parent of the rich text
							FontData[] fontDatas = getTextParent().getFigure().getFont().getFontData();
							for (FontData fd : fontDatas) {
								fd.setHeight(9);
							}

							disclaimer.setFont(EmbeddedCollectionEditPart.this.getResourceManager().createFont(
									FontDescriptor.createFrom(fontDatas)));
							headerFigure.add(disclaimer);

						}

						for (Entry artifactEntry : entries.left) {
							contentFigure.add(createArtifactFigure(artifactEntry));
						}
						for (Entry artifactEntry : entries.right) {
							contentFigure.add(createArtifactFigure(artifactEntry, true));
						}

						blockflowFigure.removeAll();
						blockflowFigure.add(contentFigure);
						done(Status.OK_STATUS);
					}

				});
			} else {
				// With no usable baseline, the header shows a message with no margins and every
				// artifact is shown at its latest version.
				snapshotFigure.add(createText(CollectionUIMessages.CollectionMessage_9, false, false));
				
				final List<Entry> entries = getLatestInfo(repo, uriArray);
				
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{
						
						for (Entry artifactEntry : entries) {
							contentFigure.add(createArtifactFigure(artifactEntry));
						}
						
						blockflowFigure.removeAll();
						blockflowFigure.add(contentFigure);
						done(Status.OK_STATUS);
					}
					
				});
			}
			
			
			// done is called from whichever UI runnable was posted, which ends the job with an OK
			// status.
			return ASYNC_FINISH;
			
		}		
	}
}
