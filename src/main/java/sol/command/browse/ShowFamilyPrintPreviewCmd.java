/*
 * Builds a print preview limited to the family scope. The topic analyzer runs first, then the HTML
 * creator writes into the element with id solDocumentForPrint, and then the preview window opens.
 * ShowPrintPreviewCmd follows the same sequence with scope all.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.output.HtmlCreator;
import sol.model.output.PrintPreviewer;
import sol.model.output.TopicAnalyzer;

/**
 * "家族"エリアのみのプリントプレビュー・アクション
 */
public class ShowFamilyPrintPreviewCmd extends CommandForBlock {

    public ShowFamilyPrintPreviewCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        TopicAnalyzer analyzer = new TopicAnalyzer(ctrl,"family", true);
        analyzer.execute();
        HtmlCreator creator = new HtmlCreator(ctrl,"family", true);
        creator.setRootElementIdForOutput("solDocumentForPrint");
        creator.execute();
        PrintPreviewer printPreviewer = new PrintPreviewer(ctrl);
        printPreviewer.showPreview();
        return true;
    }
}
