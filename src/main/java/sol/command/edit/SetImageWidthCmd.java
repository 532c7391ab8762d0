/*
 * Prompts for an image width and applies it either to the single imgElm, whose enclosing topic
 * becomes the target and is selected, or, when imgElm is null, to every img in the target block.
 * The prompt is prefilled with the first image's width attribute. Cancelling, or entering the same
 * text, returns false before any undo snapshot is taken.
 */
package sol.command.edit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.ElementEx;
import sol.utility.TextUtil;

public class SetImageWidthCmd extends UndoableCommand {
    public Element imgElm;
    /**
     * Filled by doAction and read by setImageWidth, so the list is always built before widths are
     * applied.
     */
    private List<ElementEx> imgElmExs;
	
    public SetImageWidthCmd(SolController c) {
		super(c);
	}

	@Override
	protected boolean doAction() {
		setTargetBlock();
		
		if (imgElm == null) {
            this.imgElmExs = block.getElementExs("img");  // for all images in the topic
		} else {
			// Replaces the block chosen by setTargetBlock with the topic that contains the image.
			block = findSolBlock(imgElm);  // overwrite for the topic that is included the imgElm.
			if (block == null) {
				ctrl.appDlg.showAlert("親トピックを検出できませんでした。");
				return false;
			}
    		blockMgr().selectBlock(block);
    		ElementEx imgElmEx = new ElementEx(ctrl, imgElm);
			this.imgElmExs = new ArrayList<>();
    		imgElmExs.add(imgElmEx);
		}
    	if (imgElmExs.isEmpty()) {
    		ctrl.appDlg.showAlert("このトピックに画像はありません。");
    		return false;
    	}
		String oldWidthText = imgElmExs.get(0).element.getAttribute("width");
	
		// show input dialog
		String message = 
			"このトピックの画像の横幅を指定して下さい。\n　500px のようなピクセル値、または、\n　80% のようなトピック横幅に対する比率";
		String newWidthText = ctrl.appDlg.showPrompt(message, oldWidthText);
		if (newWidthText == null) {
			return false;
		}
		if (newWidthText.equals(oldWidthText)) {  // 変更なし
			return false;
		}
		
		// set new imageWidth to images in the topic.
		//   copy topic-elements for undo
		addBlockAsActor(block, true /* need document state */);
		setImageWidth(newWidthText);
	
		return true;
	}

	private void setImageWidth(String widthText)
	{
  		imgElmExs.forEach(imgElmEx -> {
			// Example: entering "80%" sets width="80%"; a blank entry removes width. Height is
			// removed in both cases, so width alone, or the natural size, governs the image.
			if (TextUtil.isBlank(widthText)) {
				imgElmEx.element.removeAttribute("width");
			} else {
				imgElmEx.element.setAttribute("width", widthText);
			}
  			imgElmEx.element.removeAttribute("height");
  		});
	}
}
