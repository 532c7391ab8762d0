/*
 * Closes the print preview through the controller's printPreviewer; like the other preview
 * actions, it sets maybePrintPreviewing in its constructor.
 */
package sol.command.browse.preview;

import sol.app.SolController;
import sol.command.CommandForBlock;

public class ClosePreviewCmd extends CommandForBlock {

    public ClosePreviewCmd(SolController ctrl) {
        super(ctrl);
        maybePrintPreviewing = true;
    }

    @Override
    protected boolean doAction() {
        ctrl.printPreviewer.closePreview();
        return true;
    }
}
