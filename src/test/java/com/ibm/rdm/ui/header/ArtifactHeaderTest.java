package com.ibm.rdm.ui.header;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.core.dependency.DependencyPlugin;
import com.ibm.rdm.core.dependency.IDependencyService;
import com.ibm.rdm.repository.client.StartedServerClient;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.DescribeQuery;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.rrcx.ui.facade.impl.repository.client.RRCEditorRepositoryClientFacadeImpl;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.server.dependency.RepositoryDependencyServiceFactory;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An editor's header as it shows an artifact: the header part fetches the artifact's attributes
 * from its repository (a server on this machine answering the fetch) and shows its name and id.
 * The window does the editor's part: the header viewer and the subclass an editor gives, without
 * the links summary and the folder and tags section (their icons come from the plug-ins of the
 * running client). Needs a display.
 */
class ArtifactHeaderTest {

	/**
	 * Namespace of the project-area list served below.
	 */
	private static final String JP = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";

	private LocalServer server;

	/**
	 * The editor's part of a header: the artifact's URL, its name as title, no own actions or
	 * refresh button (that one follows the editor in the workbench window).
	 */
	static class ArtifactHeader extends HeaderEditPart<Element> {
		final URL url;

		ArtifactHeader(Element model, URL url) {
			super(false);
			// No links summary: its icons come from the plug-ins of the running client.
			showSummaryFigure = false;
			setModel(model);
			this.url = url;
		}

		public URL getURL() {
			return url;
		}

		/**
		 * The missing-image descriptor, as no plug-in images are at hand.
		 */
		protected ImageDescriptor getHeaderImageDescriptor() {
			return ImageDescriptor.getMissingImageDescriptor();
		}

		protected String getTitleText() {
			// The title is the name the resource reads from the server's query answer, "Pump
			// specification" here.
			return getResource().getName();
		}

		protected AbstractGraphicalEditPart getDescriptionEditPart() {
			return null;
		}

		protected void createMenuContribution() {
		}

		protected boolean canRenameArtifact() {
			return false;
		}

		protected void performDirectEdit(Request request) {
		}

		protected void createEditPolicies() {
		}

		/**
		 * Empty: the refresh button follows the editor in the workbench window.
		 */
		protected void addRefreshFigure(HeaderFigure figure) {
		}
	}

	/** The services the client's plug-ins register as adapters: its entries and its dependency service. */
	@BeforeAll
	static void installClientServices() throws Exception {
		// Private static singletons are set by reflection, where the client's plug-ins would
		// register them at start.
		Field facade = RepositoryClientFacade.class.getDeclaredField("INSTANCE");
		facade.setAccessible(true);
		facade.set(null, new RRCEditorRepositoryClientFacadeImpl());
		// describes map the returned properties by what the first entry described asked for; drop
		// what an earlier test's facade left, so dc:title is read as this facade's title
		Field described = DescribeQuery.class.getDeclaredField("PROPERTIES_CACHE");
		described.setAccessible(true);
		((DefaultCache<?, ?>) described.get(null)).clear();
		// The dependency service is taken from the repository's factory by type, with no adaptable
		// object.
		Field dependencies = DependencyPlugin.class.getDeclaredField("serviceInstance");
		dependencies.setAccessible(true);
		dependencies.set(null, new RepositoryDependencyServiceFactory().getAdapter(null, IDependencyService.class));
	}

	@BeforeEach
	void start() throws Exception {
		// A new server for each test, answering what the client asks when the repository is added.
		server = new LocalServer();
		// The service document points storage, current user and project areas at this same server.
		server.on("/rm/service-document", 200, "<GlobalServiceDocument majorVersion=\"3\" version=\"3.0\">"
				+ "<service name=\"jfs:storage\" url=\"" + server.url("/jts/storage") + "\"/>"
				+ "<service name=\"jfs:currentUser\" url=\"" + server.url("/jts/whoami") + "\"/>"
				+ "<service name=\"jp06:projectAreas\" url=\"" + server.url("/jts/process/project-areas") + "\"/>"
				+ "</GlobalServiceDocument>");
		// whoami answers with the user's URL on this server.
		server.on("/jts/whoami", 200, server.url("/jts/users/alice"));
		// The project areas the client reads through the process proxy: one area, not archived.
		server.on("/rm/processProxy", 200, "<jp:project-areas xmlns:jp=\"" + JP + "\"><jp:project-area jp:name=\"Pumps\">"
				+ "<jp:url>" + server.url("/jts/process/project-areas/Pumps") + "</jp:url><jp:archived>false</jp:archived>"
				+ "</jp:project-area></jp:project-areas>");
		URL url = new URL(server.url("/rm/"));
		// The repository is added under the name "Local"; stop removes it by that name so later
		// tests don't see it.
		StartedServerClient.repository("Local", url, "alice", "alice");
	}

	@AfterEach
	void stop() {
		RepositoryList.getInstance().removeRepository("Local", false);
		server.close();
	}

	@Test
	void headerShowsTheArtifactsNameAndId() throws Exception {
		// Skipped, not failed, where there is no X display.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		URL artifact = new URL(server.url("/rm/resources/rrc_pump1"));
		// The query answer in RDF: the artifact's title and format; the title becomes the header's
		// title.
		server.on("/rm/query", 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\">"
				+ "<rdf:Description rdf:about=\"" + artifact + "\"><dc:title>Pump specification</dc:title>"
				+ "<dc:format>application/x-com.ibm.rdm.richtext+xml</dc:format></rdf:Description></rdf:RDF>");
		Shell shell = new Shell(Display.getDefault());
		try {
			shell.setLayout(new FillLayout());
			shell.setSize(700, 120);
			ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewer();
			viewer.setRootEditPart(new CustomRootEditPart());
			FigureCanvas canvas = (FigureCanvas) viewer.createControl(shell);
			// No scroll bars; the header is laid out in the shell's 700 by 120.
			canvas.setScrollBarVisibility(FigureCanvas.NEVER);
			// the editor's context, which the header's menu actions look their editor up in
			UIContext<Object> editor = new UIContext<Object>() {
			};
			// The header's context joins the editor's and is handed to the viewer under the
			// context class's name.
			HeaderContext<Object> header = new HeaderContext<Object>();
			editor.add(header);
			viewer.setProperty(GraphicalViewerContext.class.getName(), header);
			viewer.setEditDomain(new DefaultEditDomain(null));
			viewer.setContents(new ArtifactHeader(RichExtensionsFactory.eINSTANCE.createText(), artifact));
			shell.open();
			// flush builds and lays out the figures before they are read.
			viewer.flush();

			HeaderFigure figure = (HeaderFigure) ((ArtifactHeader) viewer.getContents()).getFigure();
			assertEquals("Pump specification", figure.getTitleFigure().getText());
			// The id label reads "(_pump1)" for the resource rrc_pump1; on failure the message
			// lists every label text.
			assertTrue(texts(figure).contains("(_pump1)"), texts(figure).toString());
			// The last query sent is the describe of this artifact.
			assertEquals("describe=" + artifact, server.last("/rm/query").body);
		} finally {
			shell.dispose();
		}
	}

	/** The texts of the labels in the figure. */
	static List<String> texts(IFigure figure) {
		// Depth first, each label before those of its children.
		List<String> texts = new ArrayList<String>();
		if (figure instanceof Label)
			texts.add(((Label) figure).getText());
		for (Object child : figure.getChildren())
			texts.addAll(texts((IFigure) child));
		return texts;
	}
}
