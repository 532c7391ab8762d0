/*
 * Lets the user pick an image file and appends it to the end of the target topic's body as an IMG
 * element whose src holds the loaded source text, placed between two BR elements. The block is
 * registered as an undo actor before its DOM is changed.
 */
package sol.command.edit;

import org.w3c.dom.Document;

import sol.app.App;
import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.ElementEx;
import sol.model.utility.ImageLoader;

public class ImportImageDataCmd extends UndoableCommand {
	public ImportImageDataCmd(SolController c) {
		super(c);
	}

	@Override
	protected boolean doAction() throws Exception {
		setTargetBlock();

		ImageLoader il = new ImageLoader(ctrl.solDoc);
		// A false result from the chooser ends the command with nothing changed.
		if (!il.openImageFileWithChooser()) {
			return false;
		}

		String sourceData = il.getSourceText();
		// Blank source text means the file could not be read; the block stays untouched, and a
		// console message appears only when show-debug-info is set.
		if (sourceData.isBlank()) {  // bad format
			if (App.config.getBool("show-debug-info")) {
				System.out.println("画像データを読み取れませんでした。");
			}
			return false;
		}
	
		// Registered before the appends, with document state, so the undo snapshot holds the body
		// as it was.
		addBlockAsActor(block, true);
		
		// create element-ex and set image data
		Document document = ctrl.solDoc.getDomDocument();
		ElementEx solBody = block.getSolBody();
		ElementEx brBeforeEx = new ElementEx(ctrl, document.createElement("BR"));
		solBody.appendChild(brBeforeEx);
		ElementEx imageEx = new ElementEx(ctrl, document.createElement("IMG"));
		imageEx.element.setAttribute("src", sourceData);
		solBody.appendChild(imageEx);
		ElementEx brAfterEx = new ElementEx(ctrl, document.createElement("BR"));
		solBody.appendChild(brAfterEx);
		return true;
	}
}
