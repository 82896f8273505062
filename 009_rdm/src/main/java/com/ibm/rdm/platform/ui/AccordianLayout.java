/*
 * Lays out a composite's children as a vertical stack, each spanning the client width at its
 * preferred height for that width. When the stack is too tall, layout trims the tallest children
 * down toward the next height, pass by pass, until the total fits. When the stack is too short,
 * the spare pixels go to the first child the subclass reports as expanded. computeSize reports the
 * untrimmed stacked height.
 */
package com.ibm.rdm.platform.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public abstract class AccordianLayout extends Layout {


	protected Point computeSize(Composite composite, int wHint, int hHint,
			boolean flushCache) {
		int totalHeight = 0;
		
		for (Control control : composite.getChildren()) {
			Point size = control.computeSize(wHint, SWT.DEFAULT);
			totalHeight = totalHeight + size.y;
		}
		
		return new Point(wHint, totalHeight);
	}

	
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rect = composite.getClientArea();
		  
		int wHint = rect.width;
		int totalHeight = 0;
		
		// Both collections hold the same Point objects, so trimming through the sorted list also
		// changes the height the map returns for each control.
		Map<Control, Point> map = new HashMap<Control, Point>();
		List<Point> sizes = new ArrayList<Point>();
		
		for (Control control : composite.getChildren()) {
			Point size = control.computeSize(wHint, SWT.DEFAULT);
			size.x = wHint;
			sizes.add(size);
			map.put(control, size);
			totalHeight = totalHeight + size.y;
		}
		
		// Tallest first, so the children tied at the maximum height always sit at the front of the
		// list.
		Collections.sort(sizes, new Comparator<Point>() {
			public int compare(Point p1, Point p2) {
				return p2.y - p1.y;
			}
		});
		// Shrink the tallest children evenly until everything fits
		while (totalHeight > rect.height) {
			Point first = sizes.get(0);
			int largest = first.y;
			int count = 1;
			while (count < sizes.size() && sizes.get(count).y == largest) {
				count++;
			}
			int nextLargest = 0;
			if (count < sizes.size()) {
				nextLargest = sizes.get(count).y;
			}
			
			// Ceiling of the excess divided by the tied count. Example: heights 100, 60 and 40
			// with 150 available. The first pass trims 100 to 60, giving a total of 160. The
			// second pass has correction (1+10)/2 = 5, so both 60s become 55 and the total is 150.
			int correction = (count - 1 + totalHeight - rect.height) / count;
			// Never going below the next height keeps the list sorted, so the next pass can tie
			// these children with it.
			int newHeight = Math.max(nextLargest, largest - correction);
			totalHeight = totalHeight - (largest - newHeight) * count;
			
			for (int i = 0; i < count; i++) {
				sizes.get(i).y = newHeight;
			}
		}
		
		// Give any leftover space to the first expanded child
		if (totalHeight < rect.height) {
			for (Control control : composite.getChildren()) {
				if (isExpanded(control)) {
					map.get(control).y += rect.height - totalHeight;
					break;
				}
			}
		}

		int y = 0;
		for (Control control : composite.getChildren()) {
			Point size = map.get(control);
			control.setBounds(0, y, wHint, size.y);
			y += size.y;
		}
	}


	protected abstract boolean isExpanded(Control control);

}
