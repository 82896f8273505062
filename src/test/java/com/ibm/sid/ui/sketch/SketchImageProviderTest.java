package com.ibm.sid.ui.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.sketch.SketchFactory;
import com.ibm.sid.model.widgets.Cell;
import com.ibm.sid.model.widgets.ColumnHeader;
import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.Row;
import com.ibm.sid.model.widgets.Shell;
import com.ibm.sid.model.widgets.ToolBar;
import com.ibm.sid.model.widgets.ToolItem;
import com.ibm.sid.model.widgets.TreeTable;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.model.widgets.WidgetsFactory;
import com.ibm.sid.model.xmi.SharedResource;
import com.ibm.sid.ui.sketch.editparts.ImageEditPart;
import com.ibm.sid.ui.sketch.editparts.RowEditPart;
import com.ibm.sid.ui.sketch.editparts.ShellEditPart;
import com.ibm.sid.ui.sketch.editparts.SketchUILayerEditPart;
import com.ibm.sid.ui.sketch.editparts.TreeTableEditPart;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sketches rendered off screen as the server's HTML generation renders them; needs an X display
 * (xvfb-run).
 */
class SketchImageProviderTest {

	@TempDir
	Path dir;

	URI sketch;

	static ERectangle at(int x, int y, int w, int h) {
		ERectangle r = DiagramFactory.eINSTANCE.createERectangle();
		r.setX(x);
		r.setY(y);
		r.setWidth(w);
		r.setHeight(h);
		return r;
	}

	static <T extends Widget> T text(T widget, String text) {
		widget.setText(text);
		return widget;
	}

	/** A login window with a tool bar, a table (header and one row) and a picture whose image is missing. */
	@BeforeEach
	void saveSketch() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		WidgetsFactory w = WidgetsFactory.eINSTANCE;
		Shell shell = text(w.createShell(), "Login");
		shell.setConstraint(at(10, 10, 300, 200));
		ToolBar bar = w.createToolBar();
		bar.setConstraint(at(0, 0, 280, -1));
		bar.getChildren().add(text(w.createToolItem(), "Save"));
		shell.getChildren().add(bar);
		TreeTable table = w.createTreeTable();
		table.setConstraint(at(0, 40, 200, 80));
		ColumnHeader header = w.createColumnHeader();
		header.getChildren().add(text(w.createCell(), "Name"));
		table.setHeader(header);
		Row row = w.createRow();
		row.getCells().add(text(w.createCell(), "alice"));
		table.getChildren().add(row);
		shell.getChildren().add(table);
		Picture picture = w.createPicture();
		UserImage image = w.createUserImage();
		image.setSrc(URI.createFileURI(dir.resolve("missing.png").toString()));
		picture.setUserImage(image);
		picture.setConstraint(DiagramFactory.eINSTANCE.createEPoint());
		picture.getConstraint().setX(210);
		picture.getConstraint().setY(40);
		shell.getChildren().add(picture);

		SketchDocument document = SketchFactory.eINSTANCE.createSketchDocument();
		document.setDiagram(SketchFactory.eINSTANCE.createSketchDiagram());
		document.getDiagram().getChildren().add(shell);
		DocumentRoot root = DiagramFactory.eINSTANCE.createDocumentRoot();
		root.setDocument(document);
		File file = dir.resolve("login.sketch").toFile();
		sketch = URI.createFileURI(file.getPath());
		SharedResource resource = new SharedResource(sketch);
		resource.getContents().add(root);
		resource.save(null);
	}

	@Test
	void rendersASketchToAnImage() {
		ImageData image = new SketchImageProvider().generateFullsizeImageFor(sketch);

		assertNotNull(image);
		// the window (300 x 200 at 10,10) inside the layer's 8 pixel margin
		assertTrue(image.width >= 318 && image.height >= 218, image.width + "x" + image.height);
		RGB titleBar = image.palette.getRGB(image.getPixel(8 + 10 + 150, 8 + 10 + 5));
		assertNotEquals(new RGB(255, 255, 255), titleBar);
	}

	@Test
	void keepsTheTableHeaderBesideTheRowsAndTheCellsOnTheRowLine() {
		SketchViewerHandle handle = new SketchViewerHandle();
		handle.init(sketch);
		try {
			EditPart layer = (EditPart) handle.getGraphicalViewer().getContents().getChildren().get(0);
			assertTrue(layer instanceof SketchUILayerEditPart);
			ShellEditPart shell = (ShellEditPart) layer.getChildren().get(0);
			TreeTableEditPart table = (TreeTableEditPart) shell.getChildren().get(1);
			assertEquals(1, table.getChildren().size());
			assertEquals(1, table.getHeaderEditPart().getChildren().size());
			RowEditPart row = (RowEditPart) table.getChildren().get(0);
			assertEquals("alice", ((Cell) ((EditPart) row.getChildren().get(0)).getModel()).getText());
			assertTrue(row.getSecondaryChildren().isEmpty());
		} finally {
			handle.dispose();
		}
	}

	@Test
	void drawsAPictureWhoseImageCannotBeReadAsABox() {
		SketchViewerHandle handle = new SketchViewerHandle();
		handle.init(sketch);
		try {
			EditPart shell = (EditPart) ((EditPart) handle.getGraphicalViewer().getContents().getChildren().get(0)).getChildren().get(0);
			ImageEditPart picture = (ImageEditPart) shell.getChildren().get(2);
			assertEquals(64, ((GraphicalEditPart) picture).getFigure().getSize().width);
			assertEquals(48, ((GraphicalEditPart) picture).getFigure().getSize().height);
		} finally {
			handle.dispose();
		}
	}
}
