/*
 * Opens the dialog for exporting the preview contents; unlike the other preview actions, it leaves
 * maybePrintPreviewing unset.
 */
package sol.command.browse.preview;

import sol.app.SolController;
import sol.command.CommandForBlock;

public class ShowExportPreviewContentsDlgCmd extends CommandForBlock {

    public ShowExportPreviewContentsDlgCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        ctrl.showExportPreviewContentsDlg();
        return true;
    }
}
