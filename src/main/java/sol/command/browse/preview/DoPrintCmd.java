/*
 * Prints the previewed content through the controller's printPreviewer, and sets
 * maybePrintPreviewing like the other preview actions.
 */
package sol.command.browse.preview;

import sol.app.SolController;
import sol.command.CommandForBlock;

public class DoPrintCmd extends CommandForBlock {

    public DoPrintCmd(SolController ctrl) {
        super(ctrl);
        maybePrintPreviewing = true;
    }

    @Override
    protected boolean doAction() {
        ctrl.printPreviewer.doPrint();
        return true;
    }
}
