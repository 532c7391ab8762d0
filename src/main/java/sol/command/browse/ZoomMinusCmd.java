/*
 * Asks the document view held by the controller to zoom out, and always reports success.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.Command;

public class ZoomMinusCmd extends Command {

    public ZoomMinusCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        ctrl.docApp.view.zoomMinus();
        return true;
    }
}
