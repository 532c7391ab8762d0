/*
 * Asks the document view held by the controller to zoom in, and always reports success.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.Command;

public class ZoomPlusCmd extends Command {

    public ZoomPlusCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        ctrl.docApp.view.zoomPlus();
        return true;
    }
}
