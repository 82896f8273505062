package com.ibm.rdm.ui.explorer.sidebar.recent.figures;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.ui.CommentBylineFigure;
import com.ibm.rdm.commenting.ui.CommentSubjectFigure;
import com.ibm.rdm.commenting.ui.GradientHeaderFigure;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

/**
 * The header of a comment shown outside of its artifact (recent comments, dashboards): the
 * comment's subject line and, below, its byline (author and date). Subclasses may give another
 * subject figure.
 */
public class CommentHeaderFigure extends GradientHeaderFigure {

	private CommentSubjectFigure subject;
	private CommentBylineFigure byline;

	public CommentHeaderFigure(Comment comment, String resourceUrl, ResourceManager imageManager, Control control,
			EditPartViewer viewer) {
		// createSubject is overridable and runs inside this constructor. An override runs before
		// the subclass's own fields are set, so it must not use them. The subject is created
		// before the byline, which takes its indent.
		subject = createSubject(comment, imageManager);
		// the byline is indented as far as the subject's text
		byline = new CommentBylineFigure(comment, resourceUrl, subject.getHorizontalIndent(), control, viewer,
				imageManager);
		add(subject);
		add(byline);
	}

	/**
	 * The figure of the comment's subject line.
	 */
	protected CommentSubjectFigure createSubject(Comment comment, ResourceManager imageManager) {
		return new CommentSubjectFigure(comment, imageManager);
	}

	public CommentSubjectFigure getSubjectFigure() {
		return subject;
	}

	public CommentBylineFigure getBylineFigure() {
		return byline;
	}
}
