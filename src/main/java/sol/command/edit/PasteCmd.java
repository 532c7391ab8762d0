/*
 * Pastes clipboard content under the target block. The clip type picks a topics-text parser, the
 * clip text for that type is parsed and inserted as new blocks with mode "add", and those blocks
 * become undo actors with the first one selected. Sol, HTML and HTML-text clips share the SolText
 * parser, and Markdown first asks for a Markdown type. Unknown types and a parse that yields no
 * blocks show an alert and return false.
 */
package sol.command.edit;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;
import sol.model.clipboard.SolClipboard;
import sol.model.text.MarkdownText;
import sol.model.text.OpmlText;
import sol.model.text.SimpleHtmlText;
import sol.model.text.SolText;
import sol.model.text.SolTextMemoryHandler;
import sol.model.text.TabText;
import sol.model.text.TopicsTextMemoryHandler;
import sol.view.SelectMarkdownTypeForReadDlg;

public class PasteCmd extends UndoableCommand {
	public PasteCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean checkStdKeyEventOnEditingText() {
		// While text is being edited, pasting goes to the editor through the Ctrl+V key event with
		// "useRewrite" instead of inserting topics.
		ctrl.fireCtrlVKeyEvent("useRewrite");
		return true;
	}

	@Override
	protected boolean doAction() throws Exception {
		setTargetBlock();
	
		SolClipboard cb = new SolClipboard(ctrl);

		// get clipType
		String clipType = cb.getClipType(true);
		
		// create TopicTextHandler
		TopicsTextMemoryHandler topicTextHandler;
		switch (clipType) {
		case "text/x-sol5", "html", "html-text" -> {
			topicTextHandler = new SolTextMemoryHandler(new SolText(blockMgr()));
		}
		case "text/opml" -> {
			topicTextHandler = new TopicsTextMemoryHandler(new OpmlText(blockMgr()));
		}
		case "text/markdown" -> {  // show select markdown-type dialog
			SelectMarkdownTypeForReadDlg controller = SelectMarkdownTypeForReadDlg.instance(ctrl);
			// Any dialog result other than "ok" cancels the paste before anything is read or
			// inserted.
			if (!controller.showAndWait().equals("ok")) {
				return false;
			}
			topicTextHandler = new TopicsTextMemoryHandler(new MarkdownText(blockMgr()));
		}
		case "text/plain" -> {
			// Plain text is parsed as tab-indented topics.
			topicTextHandler = new TopicsTextMemoryHandler(new TabText(blockMgr()));
		}
		case "image", "table" -> {
			// Images and tables are both parsed as simple HTML text.
			topicTextHandler = new TopicsTextMemoryHandler(new SimpleHtmlText(blockMgr()));
		}
		default -> {
			ctrl.appDlg.showAlert("貼り付けられるデータがありません。");
			return false;
		}
		}
		if (topicTextHandler == null) {
			return false;
		}

		// set clipText to topicTextHandler and insert clip-blocks to model
		topicTextHandler.init();
		// The text is fetched for the same clipType that chose the parser, so each parser gets the
		// flavour it expects.
		topicTextHandler.setText(cb.getText(clipType));
		ArrayList<SolBlock> copiedBlocks = blockMgr().insertBlockByTopicsText(block, topicTextHandler, "add");
		if (copiedBlocks == null || copiedBlocks.isEmpty()) {
			ctrl.appDlg.showAlert("貼り付けられるデータがありません。");
			return false;
		}
		// The inserted blocks, not the target, become the actors, and only after insertion
		// produced at least one block.
		addBlocksAsActors(copiedBlocks, false);
		blockMgr().selectBlock(copiedBlocks.get(0));
		
		return true;
	}
}
