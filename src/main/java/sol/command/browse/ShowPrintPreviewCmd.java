/*
 * Builds a print preview of the whole document: the topic analyzer and the HTML creator both run
 * with scope all, the creator writes into the element with id solDocumentForPrint, and then the
 * preview opens.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.output.HtmlCreator;
import sol.model.output.PrintPreviewer;
import sol.model.output.TopicAnalyzer;

/**
 * 全エリアのプリントプレビュー・アクション
 */
public class ShowPrintPreviewCmd extends CommandForBlock {

    public ShowPrintPreviewCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        TopicAnalyzer analyzer = new TopicAnalyzer(ctrl,"all", true);
        analyzer.execute();
        HtmlCreator creator = new HtmlCreator(ctrl,"all", true);
        creator.setRootElementIdForOutput("solDocumentForPrint");
        creator.execute();
        PrintPreviewer printPreviewer = new PrintPreviewer(ctrl);
        printPreviewer.showPreview();
        return true;
    }
}
