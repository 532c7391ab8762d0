/*
 * Copies the target block's topics to the OS clipboard in the format held by the public format
 * field, over the scope named by range. Markdown and OPML go through an analyze, create and export
 * pipeline that ends in a TextExporter aimed at "clipboard". Every other format is rendered by a
 * topics-text memory handler and handed to SolClipboard. For "sol5" the clipboard also gets a
 * plain-text flavour and an HTML flavour built from the block. Read or write failures show an
 * alert and make doAction return false.
 */
package sol.command.edit;

import java.io.IOException;

import sol.app.App;
import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.SolIOException;
import sol.model.clipboard.SolClipboard;
import sol.model.output.MarkdownTextCreator;
import sol.model.output.OpmlTextCreator;
import sol.model.output.TextExporter;
import sol.model.output.TopicAnalyzer;
import sol.model.text.SimpleTopicsText;
import sol.model.text.SolText;
import sol.model.text.SolTextMemoryHandler;
import sol.model.text.TopicsTextMemoryHandler;
import sol.model.utility.HtmlReplacer;
import sol.view.SelectMarkdownTypeDlg;

public class CopyCmd extends CommandForBlock {
	/**
	 * A blank value is overwritten with "sol5" inside doAction, so the field itself changes on the
	 * instance.
	 */
	public String format = "";
	/**
	 * Scope handed to every handler and creator; in the "sol5" branch it also decides where the
	 * plain-text flavour comes from.
	 */
	public String range = "family";
	
	public CopyCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean checkStdKeyEventOnEditingText() {
		// While a topic's text is being edited, copying goes to the editor through the Ctrl+C key
		// event instead of copying topics; true reports the key as handled.
		ctrl.fireCtrlCKeyEvent();
		return true;
	}

	@Override
	protected void setCommonPreCondition() {  // override
		// Clears the controller's direct-paste-on-Ctrl+V flag as this command's precondition.
		ctrl.doDirectPasteOnCtrlV = false;
	}

	@Override
	protected boolean doAction() throws Exception {
		setTargetBlock();
    	// A freshly built command, such as the one CutCmd creates, has an empty format and
    	// therefore copies as sol5.
    	if (format.isBlank()) format = "sol5";

		// export to MarkdownText
    	if (format.equals("markdown-text")) {
    		return copyMarkdownText();  // return true if copied, false for error or "cancel"
    	}
	
		// export to OPML Text
    	if (format.equals("opml-text")) {
    		return copyOpmlText();
    	}

		/**** copy topic-text to clipboard ****/
    	// create TopicTextHandler
    	TopicsTextMemoryHandler topicTextHandler;
    	switch (format) {
		// Both sol5 names render with SolText, but only "sol5" is later stored as a sol clip with
		// extra flavours; "sol5-text" ends up as plain text. Any other format string falls back to
		// simple topics text.
		case "sol5", "sol5-text" -> topicTextHandler = new SolTextMemoryHandler(new SolText(blockMgr()));
		default -> topicTextHandler = new TopicsTextMemoryHandler(new SimpleTopicsText(blockMgr()));
    	}
    	
    	// convert block-range data to topic-text
		topicTextHandler.init();
		// init must run before the data is set and the text written; getText then returns what
		// writeText produced.
		topicTextHandler.setTopicsData(block, range);
		try {
			topicTextHandler.writeText();
		} catch (SolIOException e) {
			ctrl.appDlg.showAlert("トピックデータの取得に失敗しました。");
			return false;
		}
		String topicTextString = topicTextHandler.getText();
		
		// copy topic-text to OS clipboard
		SolClipboard cb = new SolClipboard(ctrl);
		if (format.equals("sol5")) {
			String text = "";
			// Example: with range "family" the plain flavour is the simple topics text of the
			// whole subtree; with any other range it is only the block's body text.
			if (range.equals("all") || range.equals("family")) {
				// simple-topic-text の作成
				TopicsTextMemoryHandler simpleTopicsTextHandler = new TopicsTextMemoryHandler(new SimpleTopicsText(blockMgr()));
				simpleTopicsTextHandler.init();
				simpleTopicsTextHandler.setTopicsData(block, range);
				try {
					simpleTopicsTextHandler.writeText();
					text = simpleTopicsTextHandler.getText();
				} catch (SolIOException e) {
					// keep the plain text empty
				}
			} else {
				text = block.getBodyText();
			}
			
			// The HTML flavour always comes from the target block's own body, whatever range says.
			HtmlReplacer htmlRep = new HtmlReplacer(block.getSolBody());
			String html = htmlRep.getHtml();
			// One clip carries three flavours: the sol topic text, the plain text (empty if its
			// rendering failed) and the HTML.
			cb.copySolText(topicTextString, text, html);
		} else {
			cb.copyPlainText(topicTextString);
		}
		return true;
	}

	private boolean copyMarkdownText() {
		try {
			// show select markdown-type dialog
			SelectMarkdownTypeDlg controller = SelectMarkdownTypeDlg.instance(ctrl);
			// Any dialog result other than "ok" counts as cancel and returns false without
			// copying.
			if (!controller.showAndWait().equals("ok")) return false;
			
			// make & copy Markdown-text
			exportMarkdownCopy();
			return true;
		}
		catch (SolIOException | IOException e) {
			ctrl.appDlg.showAlert(e.getMessage());
			return false;
		}
	}
	
	private void exportMarkdownCopy() throws SolIOException, IOException
	{
		// analyze
		TopicAnalyzer analyzer = new TopicAnalyzer(ctrl, range, false);
		// The analyzer runs before the creator, and both get the same range.
		analyzer.execute();
		
		// create text
		MarkdownTextCreator creator = new MarkdownTextCreator(ctrl, range, false);
		boolean useParagraph = App.config.getBool("use-paragraph");
		int minHeaderLevel = App.config.getInt("min-level-for-markdown-header");
		int spaceCountForTab = App.config.getInt("space-count-for-tab");
		// The three config values shape the Markdown: paragraph use, the lowest level that becomes
		// a header, and the number of spaces per tab.
		creator.setParameters(useParagraph, minHeaderLevel, spaceCountForTab);
		creator.execute();
		String targetText = creator.getText();
		
		// copy to clipboard
		TextExporter exporter = new TextExporter(ctrl, ctrl.docApp.view.stage, "clipboard");
		exporter.setTargetText(targetText);
		exporter.execute();
	}

	private boolean copyOpmlText() {
		try {
			// make & copy OPML-text
			exportOpmlCopy();
			return true;
		}
		catch (SolIOException | IOException e) {
			ctrl.appDlg.showAlert(e.getMessage());
			return false;
		}
	}
	
	private void exportOpmlCopy() throws SolIOException, IOException
	{
		// analyze
		TopicAnalyzer analyzer = new TopicAnalyzer(ctrl, range, false);
		analyzer.execute();
		
		// create text
		OpmlTextCreator creator = new OpmlTextCreator(ctrl, range, false);
		// Unlike the Markdown path, no user choice or config parameters are applied before
		// creating OPML.
		creator.execute();
		String targetText = creator.getText();
		
		// copy to clipboard
		TextExporter exporter = new TextExporter(ctrl, ctrl.docApp.view.stage, "clipboard");
		exporter.setTargetText(targetText);
		exporter.execute();
	}
}
