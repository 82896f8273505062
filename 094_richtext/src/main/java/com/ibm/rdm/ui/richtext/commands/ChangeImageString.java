/*
 * Inserts typed text beside an image leaf, where offset 0 means before the image and 1 means after
 * it. apply types into a text run that already sits next to the image on that side, or else places
 * a text run there; rollback removes that added run or cuts the typed characters back out.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.List;

public class ChangeImageString extends MiniEdit
{
	private FlowLeaf image;
	private TextRun run;
	private String text;
	private int offset;
	private int insertOffset = 0;
	private boolean insertedRun; 
	
	public ChangeImageString(FlowLeaf img, String typedText, int offset, boolean overwrite)
	{
		this.image = img;
		this.text = typedText;
		this.offset = offset;
	}

	@Override
	public void apply()
	{
		List<FlowType> imageSiblings = image.getParent().getChildren();
		int index = imageSiblings.indexOf(image);
		// Text typed before the image goes at the end of the preceding run, so after a run of 4
		// characters insertOffset is 4; text typed after the image goes at offset 0 of the
		// following run.
		if(offset == 0 && index > 0 && imageSiblings.get(index-1) instanceof TextRun)
		{
			run = (TextRun)imageSiblings.get(index-1);
			insertOffset = run.size();
		}
		else if(offset == 1 && index < imageSiblings.size() - 1 && imageSiblings.get(index+1) instanceof TextRun)
		{
			run = (TextRun)imageSiblings.get(index+1);
		}
		else
		{
			insertedRun = true;
			if(run == null)
				run = RichtextFactory.eINSTANCE.createTextRun();
			int insertionIndex = (offset == 0) ? index : index+1;
			imageSiblings.add(insertionIndex, run);
		}
		run.insertText(text, insertOffset);
		resultingLocation = new ModelLocation(run, insertOffset + text.length());
	}

	public boolean canApply()
	{
		return true;
	}

	public void rollback()
	{
		if(insertedRun)
		{
			run.getParent().getChildren().remove(run);
			run.setText("");   //empties the run so a later apply starts from no text
		}
		else
			run.removeRange(insertOffset, text.length());
	}

}
