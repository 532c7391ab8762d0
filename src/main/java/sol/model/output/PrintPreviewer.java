/*
 * Switches the document view into a print preview and prints the document through the JavaFX
 * printing API. showPreview registers this object on the controller, hides the drag area and shows
 * the element with id solDocumentForPrint. closePreview undoes those steps and empties that
 * element. One PrinterJob is created lazily and shared by page setup and printing. A layout
 * accepted in the setup dialog is kept in pageLayout and applied to each newly created job.
 */
package sol.model.output;

import javafx.application.Platform;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.web.WebEngine;
import javafx.stage.Window;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlockManager;

public class PrintPreviewer {

    private final SolController ctrl;
    private final SolBlockManager blockMgr;
    private PrinterJob printerJob;
    private PageLayout pageLayout;
    private final ElementEx targetRootEx;

    public PrintPreviewer(SolController _ctrl){
        ctrl = _ctrl;
        blockMgr = _ctrl.solDoc.blockMgr;
        printerJob = null;
        pageLayout = null;

        // The print container is wrapped once; closePreview removes its children again.
        targetRootEx = new ElementEx(ctrl, ctrl.solDoc.getElementById("solDocumentForPrint"));
    }

    public void showPreview(){
        ctrl.printPreviewer = this;

        ElementEx dragAreaEx = blockMgr.getDragAreaDiv();
        dragAreaEx.addClass("hidden");
        targetRootEx.removeClass("hidden");
    }

    public void closePreview(){
        ElementEx dragAreaEx = blockMgr.getDragAreaDiv();
        dragAreaEx.removeClass("hidden");
        targetRootEx.addClass("hidden");
        targetRootEx.removeAllChildNodes();
        ctrl.printPreviewer = null;
    }

    public void showPageSetupDlg(){
        try {
            setPrinterJob();
            Window owner = ctrl.docApp.view.stage;
            boolean accepted = printerJob.showPageSetupDialog(owner);
            if(accepted) {
                // Storing the layout lets it outlive the job, which is discarded after each print;
                // the current job's settings already hold it after the dialog.
                pageLayout = printerJob.getJobSettings().getPageLayout();
            }
        } catch (Exception e){
            ctrl.appDlg.showAlert("正常にページ設定ができませんでした。 " +
                    "message=" + e.getMessage());
        }
    }

    public void doPrint(){
        try {
            setPrinterJob();
        } catch (Exception e){
            ctrl.appDlg.showAlert("正常にページ設定ができませんでした。 " +
                    "message=" + e.getMessage());
            return;
        }

        Window owner = ctrl.docApp.view.stage;
        boolean accepted = printerJob.showPrintDialog(owner);
        // On cancel the job is kept and reused by the next page setup or print.
        if(!accepted){return;}

        ctrl.setCursorBusy(true);
        // The print runs on the FX application thread after two passes through the runnable queue,
        // after the busy cursor has been set. The cursor is cleared whether printing succeeds or
        // fails.
        Platform.runLater(() ->
            Platform.runLater(() -> {
                try {
                    WebEngine engine = blockMgr.solDoc.getEngine();
                    engine.print(printerJob);
                    boolean ended = printerJob.endJob();
                    // Clearing the job makes the next call create a fresh one, which then receives
                    // the saved layout.
                    printerJob = null;
                    if(!ended){throw new Exception("rendering was not successful.");}
                } catch(Exception e){
                    ctrl.appDlg.showAlert("正常にページ設定ができませんでした。 " +
                            "message=" + e.getMessage());
                }
                ctrl.setCursorBusy(false);
            }) // Platform.runLater
        );
    }

    private void setPrinterJob() throws Exception {
        if(printerJob == null){
            printerJob = PrinterJob.createPrinterJob();
            if(printerJob == null){throw new Exception("printerJob is null.");}
            if(pageLayout != null){
                printerJob.getJobSettings().setPageLayout(this.pageLayout);
            }
            // The job name is set only when a job is created.
            String name = blockMgr.solDoc.getFileNameCandidate();
            printerJob.getJobSettings().setJobName(name);
        }
    }

}
