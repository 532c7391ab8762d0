/*
 * Wraps the given image in a div with class "resizeCover", sized in pixels to the image's current
 * height and width, and stretches the image to 100% of it; the containing topic enters editing
 * first. The static removeResizeImageIcons reverses this in the selected block: it writes each
 * image's rendered size back as attributes, moves the image out before its cover and deletes the
 * cover.
 */
package sol.command.edit;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLImageElement;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.ElementEx;
import sol.model.SolBlock;

public class ShowResizeImageIconCmd extends CommandForBlock {
	public HTMLImageElement imageElm;
	
	public ShowResizeImageIconCmd(SolController c) {
		super(c);
	}

	@Override
	protected boolean doAction() {
		// get topic-element include click point
		block = findSolBlock(imageElm);
		
		// check if already editing image-size
		ElementEx imageEx = new ElementEx(ctrl, imageElm);
		ElementEx parentEx = imageEx.getParentEx();
		// A parent with class resizeCover means this image is already wrapped; returning here
		// keeps covers from nesting.
		if (parentEx.hasClass("resizeCover")) {
			return false;
		}

		blockMgr().startEditing(block);

		// insert a cover-element
		Document domDoc = ctrl.solDoc.getDomDocument();
		Element coverElm = domDoc.createElement("div");
		coverElm.setAttribute("class", "resizeCover");
		// Example: a 200 by 120 image gives "height:120px; width:200px;", so the cover starts at
		// the image's displayed size.
		String sizeInfo = "height:" + imageElm.getHeight() + "px; "
					    + "width:" + imageElm.getWidth() + "px;";
		coverElm.setAttribute("style",  sizeInfo);
		imageElm.setAttribute("height", "100%");
		imageElm.setAttribute("width",  "100%");
		// The cover is placed at the image's position first; appendChild then moves the image out
		// of its parent into the cover.
		parentEx.element.insertBefore(coverElm, imageElm);
		coverElm.appendChild(imageElm);
		imageEx.addClass("resizing");

		return true;
	}
	
	public static void removeResizeImageIcons(SolController ctrl) throws Exception {
		// get selected-block
		SolBlock block = ctrl.getBlockManager().selectedBlock;
		ElementEx solBody = block.getSolBody();
		// A block with no body has no covers to remove.
		if (solBody == null) return;

		// remove all cover-elements in the block
		List<ElementEx> coverExs = solBody.getElementExsWithClass("div", "resizeCover");
		for (ElementEx coverEx: coverExs) {
			ElementEx parentEx = coverEx.getParentEx();
			ElementEx imageEx = null;
			if (coverEx.getElementExs("img") != null && !coverEx.getElementExs("img").isEmpty()) {
				imageEx = coverEx.getElementExs("img").get(0);
			}
			if (imageEx != null) {  // coverEx have a child img-element
				HTMLImageElement imageElm = (HTMLImageElement) imageEx.element;
				// The image's rendered size, now set by its cover, becomes fixed height and width
				// attributes in place of the 100% values.
				imageEx.setAttrValue("height",  imageElm.getHeight());
				imageEx.setAttrValue("width", imageElm.getWidth());
				parentEx.element.insertBefore(imageEx.element, coverEx.element);
				imageEx.removeClass("resizing");
			}
			// The cover is deleted even when it holds no img.
			coverEx.delete();
		}
	}
}
