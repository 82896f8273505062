/*
 * Scans a document body for list-item paragraphs that can be rendered as simple lists, but only
 * when the LIMITED_STYLES option is set. It reads the body's top-level paragraphs and the
 * paragraphs inside table cells. Items that qualify build up one run in an active list. Whenever
 * an item fails, a non-list node is reached, or a table cell or table ends, processActiveList
 * flushes that run into simpleLists and marks its last item in closeLists with -1. handleParagraph
 * also records in openLists the items that start a new level, and in closeLists how many levels a
 * step back up closes. After the scan, every simple-list item that shares its list and level with
 * a disqualified paragraph is removed, and the three getters expose the results.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.Body;
import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.ListLevel;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.Table;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleListLocatorVisitor extends DocumentVisitor
{
	/**
	 * Items of every flushed run, in document order; pruned after the scan.
	 */
	private List<Paragraph> simpleLists = new LinkedList<Paragraph>();
	/**
	 * Paragraphs at which a list or a deeper level begins.
	 */
	private List<Paragraph> openLists = new LinkedList<Paragraph>();
	/**
	 * Maps the item just before a step up to the number of levels closed after it, or -1 when the
	 * whole run ends there.
	 */
	private Map<Paragraph, Integer> closeLists = new HashMap<Paragraph, Integer>();
	/**
	 * Failed items, plus active items deeper than a failed item.
	 */
	private List<Paragraph> disqualified = new LinkedList<Paragraph>();
	private final Set<AbstractWordConverter.ConvertOptions> options;
	
	private boolean enabled = false;

	/**
	 * Set once any item fails, and never cleared in this class.
	 */
	private boolean disqualifiedTracker = false;

	/**
	 * The most recent paragraph recorded as opening a list or a level.
	 */
	private Paragraph lastNonDisqualified;
	
	public SimpleListLocatorVisitor(Set<AbstractWordConverter.ConvertOptions> options)
	{
		this.options = options;
	}

	public List<Paragraph> getSimpleLists()
	{
		return simpleLists;
	}
	
	public List<Paragraph> getOpenLists()
	{
		return openLists;
	}

	public Map<Paragraph, Integer> getCloseLists()
	{
		return closeLists;
	}

	/**
	 * The whole analysis runs inside this one callback, working from the body's child nodes. It
	 * returns 1 on both paths.
	 */
	public int visitBodyStart(Body body) throws Exception
	{
		if (!options.contains(AbstractWordConverter.ConvertOptions.LIMITED_STYLES))
		{
			return 1;
		}	
		
		List<Paragraph> activeList = new ArrayList<Paragraph>();
		// Keyed by list object identity, this records the level numbers accepted for each list. It
		// is never cleared, so it spans the whole body, every table cell included.
		Map<com.aspose.words.List, Set<Integer>> seenLists = new IdentityHashMap<com.aspose.words.List, Set<Integer>>();
		NodeCollection bodyNodes = body.getChildNodes();
		for (int k = 0; k < bodyNodes.getCount(); k++)
		{
			Node node = bodyNodes.get(k);
			boolean good = false;
			
			//paragraph node
			if (node.getNodeType() == 8)
			{
				good = handleParagraph(activeList, seenLists, node, good);
			}
			
			// Any node that did not extend the run ends it, and the active items are flushed.
			if (good == false)
			{
				processActiveList(activeList);
			}
			
			//table node: scan the paragraphs of every cell
			if (node.getNodeType() == 5)
			{
				// The deep search finds every cell, nested ones included; each cell then gives
				// only its own direct paragraphs.
				NodeCollection childNodes = ((Table) node).getChildNodes(7, true);
				for (int i=0; i<childNodes.getCount(); i++) 
				{
					Cell c = (Cell) childNodes.get(i);
					NodeCollection pNodes = c.getChildNodes(8, false);
					for (int j=0; j<pNodes.getCount(); j++)
					{
						// The outer good flag is passed in here, and it is always false, because a
						// table node is not a paragraph.
						if (!handleParagraph(activeList, seenLists, (Paragraph) pNodes.get(j), good))
						{
							processActiveList(activeList);
						}
					}
					
					//at end of table cell no more lists
					processActiveList(activeList);
				}
				//process after table
				processActiveList(activeList);
			}
		}
		
		// The list object is compared by identity, and the level number must also match. So one
		// failed item drops that list level from the results everywhere in the body, while
		// openLists and closeLists keep their entries.
		for (Paragraph paragraph : disqualified)
		{
			trace("---Processing " + paragraph.getText());
			trace("Remove from simple lists:");
			Iterator<Paragraph> iterator = simpleLists.iterator();
			while (iterator.hasNext())
			{
				Paragraph p = iterator.next();
				
				if (paragraph.getListFormat().getList() == p.getListFormat().getList() &&
					paragraph.getListFormat().getListLevelNumber() == p.getListFormat().getListLevelNumber()
				)
				{
					trace("cleanup: " + p.getListFormat().getList().getListId() + " " + p.getText());
					iterator.remove();
				}
			}
		}
		
		return 1;
	}

	/**
	 * Returns true only if the paragraph joined the active run. A paragraph that is not a list
	 * item returns the incoming flag unchanged.
	 */
	private boolean handleParagraph(List<Paragraph> activeList, Map<com.aspose.words.List, Set<Integer>> seenLists, Node node, boolean good) throws Exception
	{
		Paragraph paragraph = (Paragraph) node;
		if (paragraph.isListItem())
		{
			if (hasSimpleFormat(paragraph) && noBookMarks(paragraph))
			{
				Set<Integer> levels = seenLists.get(paragraph.getListFormat().getList());
				// A level already accepted for this list fails when no active item belongs to that
				// list, which means the list resumes after a break. Outline level 9 is exempt from
				// this test.
				if (levels != null && levels.contains(paragraph.getListFormat().getListLevelNumber()) && 
					!containsList(activeList, paragraph.getListFormat().getList()) &&
					paragraph.getParagraphFormat().getOutlineLevel() != 9	
				)
				{
					//this means we seen list allready in this table cell
					//so disqualifiy
					trace("Dis: " + paragraph.getText());
				}
				else
				{
					// delta is the previous item's level minus the current level. For example,
					// last at level 2 and new at 0 gives 2, so two levels close after last. Last
					// at 0 and new at 1 gives -1, so a level opens. Last at 0 and new at 2 gives
					// -2, and the item fails.
					Paragraph last = getLast(activeList);
					if (last != null)
					{
						int delta = 0;
						
						//test diffent list with same level is going to be closed
						if (last.getListFormat().getListLevelNumber() == paragraph.getListFormat().getListLevelNumber()
								&& last.getListFormat().getList().getListId() != paragraph.getListFormat().getList().getListId())
						{
							//close current list
							processActiveList(activeList);
							delta= -1;
						}
						else
						{
							delta = last.getListFormat().getListLevelNumber() - paragraph.getListFormat().getListLevelNumber();
						}
						
						if (delta >= -1)
						{
							good = true;
							activeList.add(paragraph);
							addLevelNumber(seenLists, paragraph);

							if (delta > 0)
							{
								closeLists.put(last, delta);
								trace("close: (" +delta+")"+ last.getText());
								
								//test if there is not already level open (we go up on level)
								//we test if we do not some other list an already some level number
								boolean found = false;
								// Walks back over the list items just before this one. If any of
								// them already sits at the current level, stepping back up reuses
								// that level and no new opener is recorded. The walk stops at the
								// first non-paragraph or non-list node.
								Node n = paragraph.getPreviousSibling();
								while (n != null && (n.getNodeType() == 8))
								{
									Paragraph p = (Paragraph)n;
									if (p.isListItem()== false)
									{
										break;
									}
									
									if (p.getListFormat().getListLevelNumber() == paragraph.getListFormat().getListLevelNumber())
									{
										//we have a list on current level already
										found = true;
										break;
									}
									n = n.getPreviousSibling();
								}
			
								if (found== false)
								{
									openLists.add(paragraph);
									lastNonDisqualified = paragraph;
									trace("open: "+  paragraph.getText());
								}
							}
							else if (delta == -1)
							{
								openLists.add(paragraph);
								lastNonDisqualified = paragraph;
								trace("open: "+  paragraph.getText());
							}
						}
					}
					else
					{
						// A run's first item fails if it sits at the same level as the last opener
						// and some item has already been disqualified.
						if (lastNonDisqualified != null && lastNonDisqualified.getListFormat().getListLevelNumber() == paragraph.getListFormat().getListLevelNumber() && disqualifiedTracker)
						{
							//Dont consider this cell as qualified, mark all items to be disqualified.
							disqualifiedTracker = true;
							good = false;
						}
						else
						{
							//no other paragraph on same level marked disqualified so far
							//open on new level not in list so far
							lastNonDisqualified = paragraph;
							good = true;
							activeList.add(paragraph);
							addLevelNumber(seenLists, paragraph);
							
							openLists.add(paragraph);
							trace("open: "+  paragraph.getText());
						}
					}
				}
			}
			
			// The failed paragraph is disqualified, and so is each active item deeper than it,
			// unless its outline level is 9. Shallower and equal items stay in the run, and the
			// caller flushes them because false is returned.
			if (good == false)
			{
				disqualified.add(paragraph);
				disqualifiedTracker = true;
				trace("new disqualified: " +paragraph.getListFormat().getList().getListId() + " " + paragraph.getText());
				//disqualify all active items deeper than the current level
				trace("list");
				Iterator<Paragraph> iterator = activeList.iterator();
				while (iterator.hasNext())
				{
					Paragraph dis = iterator.next();
					if (paragraph.getListFormat().getListLevelNumber() < dis.getListFormat().getListLevelNumber() && dis.getParagraphFormat().getOutlineLevel() != 9)
					{
						disqualified.add(dis);
						trace("disqualified: " +dis.getListFormat().getList().getListId() + " " + dis.getText());
						iterator.remove();
					}
				}
			}
		}
		return good;
	}

	/**
	 * Counts bookmark starts and ends at any depth, skipping names that begin with an underscore.
	 * Any other bookmark makes the item fail.
	 */
	private boolean noBookMarks(Paragraph paragraph)
	{
		//bookmark end and bookmark start nodes
		NodeCollection ends = paragraph.getChildNodes(10, true);
		NodeCollection starts = paragraph.getChildNodes(9, true);
		
		int count = 0;
		for (int i=0; i<ends.getCount(); i++) 
		{
			BookmarkEnd end = (BookmarkEnd) ends.get(i);
			if (end.getName().startsWith("_") == false)
			{
				count ++;
			}
		}
		
		for (int i=0; i<starts.getCount(); i++)
		{
			BookmarkStart end = (BookmarkStart) starts.get(i);
			if (end.getName().startsWith("_") == false)
			{
				count ++;
			}
		}
		
		if (count == 0)
		{
			//no bookMarks
			return true;
		}

		return false;
	}

	/**
	 * Creates a list's level set the first time that list is seen; a repeated level collapses in
	 * the set.
	 */
	private void addLevelNumber(Map<com.aspose.words.List, Set<Integer>> seenLists, Paragraph paragraph) throws Exception
	{
		Set<Integer> set = seenLists.get(paragraph.getListFormat().getList());
		if (set == null)
		{
			set = new HashSet<Integer>();
			seenLists.put(paragraph.getListFormat().getList(), set);
		}
		
		set.add(paragraph.getListFormat().getListLevelNumber());
	}

	/**
	 * Compares list objects by identity, the same way seenLists does.
	 */
	private boolean containsList(List<Paragraph> activeList, com.aspose.words.List list) throws Exception
	{
		for (Paragraph paragraph : activeList)
		{
			if (paragraph.getListFormat().getList() == list)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the count-th item from the end, or null when the list is shorter; count must be at
	 * least 1.
	 */
	private Paragraph getNthLast(List<Paragraph> activeList, int count)
	{
		if (activeList.size() < count)
		{
			return null;
		}
		
		return activeList.get(activeList.size() - count);
	}
	
	private Paragraph getLast(List<Paragraph> activeList)
	{
		return getNthLast(activeList, 1);
	}

	/**
	 * Accepts either a bullet style or one of the listed numbering styles. Any other style returns
	 * false, and so does any exception from the list API, which is printed and swallowed.
	 */
	private boolean hasSimpleFormat(Paragraph paragraph)
	{
		try
		{
			ListLevel listLevel = paragraph.getListFormat().getListLevel();
			boolean bullet = false;
			switch (listLevel.getNumberStyle())
			{
				//bullet style
				case 23:
					bullet = true;
					break;
				//accepted numbering styles
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
					break;
				default:
					return false;
			}
			
			if (bullet == true)
			{
				//test for bullet point char and ignore font altogether
				if (options.contains(AbstractWordConverter.ConvertOptions.LIMITED_STYLES))
				{
					return true;
				}
				
				String format = listLevel.getNumberFormat();
				format = format.trim();
				if (format.length() != 1)
				{
					//filters bullets that are more than one character
					return false;
				}
				if (format.charAt(0) == '\uF0B7')
				{
					//accepts only the symbol font bullet character
					return true;
				}
				
				return false;
			}
			else
			{
				int level = paragraph.getListFormat().getListLevelNumber();
				//explicit scan for all numeric list pieces
				String format = listLevel.getNumberFormat();
				// Characters 0 to 8 in the format string are the level placeholders that
				// Aspose.Words uses. Each one must equal the paragraph's level, so at level 1 a
				// format holding placeholders 0 and 1 fails because it also shows the parent
				// number.
				for (int i=0; i<format.length(); i++)
				{
					char c = format.charAt(i);
					if (c == 0)
					{
						if (level != 0)
						{
							return false;
						}
					}
					if (c == 1)
					{
						if (level != 1)
						{
							return false;
						}
					}
					if (c == 2)
					{
						if (level != 2)
						{
							return false;
						}
					}
					if (c == 3)
					{
						if (level != 3)
						{
							return false;
						}
					}
					if (c == 4)
					{
						if (level != 4)
						{
							return false;
						}
					}
					if (c == 5)
					{
						if (level != 5)
						{
							return false;
						}
					}
					if (c == 6)
					{
						if (level != 6)
						{
							return false;
						}
					}
					if (c == 7)
					{
						if (level != 7)
						{
							return false;
						}
					}
					if (c == 8)
					{
						if (level != 8)
						{
							return false;
						}
					}
				}
				
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * An empty run changes nothing. Otherwise the last item gets -1, and all items move to
	 * simpleLists.
	 */
	private void processActiveList(List<Paragraph> activeList) throws Exception
	{
		Paragraph p = getLast(activeList);
		if (p != null)
		{
			closeLists.put(p, -1);
			trace("Close: (all)" + p.getText());
		}
		simpleLists.addAll(activeList);
		activeList.clear();
	}

	private void trace(String string)
	{
		if (enabled)
		{
			System.out.println(string);
		}
	}
}
