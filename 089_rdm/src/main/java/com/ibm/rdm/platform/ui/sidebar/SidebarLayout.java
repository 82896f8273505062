/*
 * Stacks all children full-width from top to bottom. When their preferred heights exceed the
 * client area, the tallest are shrunk in equal steps until the total fits. Any leftover space goes
 * to the first expanded SidebarSectionComposite.
 */
package com.ibm.rdm.platform.ui.sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

class SidebarLayout extends Layout {

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
 		int h = 0;
		for(Control c : composite.getChildren()){
			Point size = c.computeSize(wHint, -1); 
			h += size.y;
		}		
		return new Point(wHint, h);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rect = composite.getClientArea();		
		int wHint = rect.width;
		int totalHeight = 0;
		
		// Each Point is shared with the sorted list, so shrinking an entry there changes the
		// height applied below.
		Map<Control,Point> sizes = new HashMap<Control, Point>();
		List<Point> list = new ArrayList<Point>();
		for(Control c : composite.getChildren()){
			Point size = c.computeSize(wHint, -1); 
			size.x = wHint;
			list.add(size);
			sizes.put(c, size);
			totalHeight += size.y;
		}
		
		Collections.sort(list, new Comparator<Point>(){
			public int compare(Point obj1,Point obj2) {
				return (obj2.y - obj1.y);
 			}			
		});
		
		// Example: heights 100, 60 and 40 in 150 pixels. Pass one cuts 100 to 60, giving a total
		// of 160; pass two shrinks both 60s by (1+10)/2=5 to 55, giving 150.
		while(totalHeight > rect.height){
			Point biggest = list.get(0);
			
			int height = biggest.y;			
			int count = 1;
			
			while(count < list.size() && list.get(count).y == height)
				++count;
			
			int nextHeight = 0;
			if(count < list.size())
				nextHeight = list.get(count).y;
			
			// Ceiling division, so the tied group covers the whole excess unless it is clamped at
			// the next height.
			int diff = (count - 1 + totalHeight - rect.height) / count;
			int newheight = Math.max(nextHeight, height - diff);
			
			totalHeight -= (height - newheight) * count;
			
			for(int i = 0; i < count; ++i)
				list.get(i).y = newheight;
		}
		
		// Only the first expanded section absorbs the spare height.
		if(totalHeight < rect.height){
			for(Control c : composite.getChildren()){
				if(c instanceof SidebarSectionComposite && ((SidebarSectionComposite)c).isExpanded()){
					sizes.get(c).y += rect.height - totalHeight;
					break;
				}
			}
		}
		
		int y = 0;
		for(Control c : composite.getChildren()){
			Point size = sizes.get(c);
			c.setBounds(0, y, wHint, size.y);
			y += size.y;
		}
	}

}
