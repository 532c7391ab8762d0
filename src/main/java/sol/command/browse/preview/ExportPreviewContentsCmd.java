/*
 * Exports the print-preview content through a WordProHtmlExporter. The caller fills in the dialog
 * stage, the output target, the CSS info and the Word option before running. The exporter reads
 * from the element with id solDocumentForPrint, which the preview builders fill, and removal of
 * that content at the end is switched off.
 */
package sol.command.browse.preview;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.config.CssInfo;
import sol.model.output.WordProHtmlExporter;

public class ExportPreviewContentsCmd extends CommandForBlock {

    public Stage dlgStage;
    public String outputTarget;
    public CssInfo cssInfo;
    public boolean modifyForMsWord;

    public ExportPreviewContentsCmd(SolController ctrl) {
        super(ctrl);
        maybePrintPreviewing = true;
    }

    @Override
    protected boolean doAction() {
        WordProHtmlExporter exporter = new WordProHtmlExporter(ctrl, dlgStage, outputTarget, cssInfo);
        exporter.setOption(modifyForMsWord);
        exporter.setRootElementIdForOutput("solDocumentForPrint");
        exporter.setRemoveAllFinally(false);
        exporter.execute();
        return true;
    }
}
