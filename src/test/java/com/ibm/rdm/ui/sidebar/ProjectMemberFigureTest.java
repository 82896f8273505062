/*
 * Builds a project member thumbnail for a user made by a dynamic proxy and checks the text flows
 * it holds. It also checks the width hint the thumbnail sets as its constraint when added to a
 * grid layout.
 */
package com.ibm.rdm.ui.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;

import java.lang.reflect.Proxy;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * A project member's thumbnail: the name, the role under it in gray, all thumbnails as wide as the
 * widest role name.
 */
class ProjectMemberFigureTest {

	@Test
	void showsNameAndRoleAtTheWidthOfTheWidestRole() {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		Display.getDefault();
		// The proxy answers only getName and getRole; every other User method returns null, so the
		// figure is tested against these two values alone.
		User ann = (User) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { User.class },
				(proxy, method, args) -> "getName".equals(method.getName()) ? "Ann Lee"
						: "getRole".equals(method.getName()) ? Repository.Role.Reviewer : null);

		ProjectMemberFigure fig = new ProjectMemberFigure(ann, "Pumps");
		// The flow page is the figure's second child; its first flow holds the name and its second
		// holds the role on a new line.
		FlowPage text = (FlowPage) fig.getChildren().get(1);
		assertEquals("Ann Lee", ((TextFlow) text.getChildren().get(0)).getText());
		// The Reviewer role is shown under the label "Commenter".
		assertEquals("\nCommenter", ((TextFlow) text.getChildren().get(1)).getText());

		Figure row = new Figure();
		row.setLayoutManager(new GridLayout(3, false));
		row.add(fig);
		GridData cell = (GridData) row.getLayoutManager().getConstraint(fig);
		// The width hint is the width of the longest role name but at least 40; a longest width of
		// 35 would give 40.
		assertEquals(Math.max(ProjectMemberFigure.calculateLongestRoleLength(), 40), cell.widthHint);
		assertTrue(cell.widthHint >= 40);
	}
}
