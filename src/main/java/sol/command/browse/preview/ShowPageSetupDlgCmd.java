/*
 * Opens the page setup dialog of the controller's printPreviewer, and sets maybePrintPreviewing
 * like the other preview actions.
 */
package sol.command.browse.preview;

import sol.app.SolController;
import sol.command.CommandForBlock;

public class ShowPageSetupDlgCmd extends CommandForBlock {

    public ShowPageSetupDlgCmd(SolController ctrl) {
        super(ctrl);
        maybePrintPreviewing = true;
    }

    @Override
    protected boolean doAction() {
        ctrl.printPreviewer.showPageSetupDlg();
        return true;
    }
}
