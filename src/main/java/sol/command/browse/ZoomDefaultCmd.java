/*
 * Resets the zoom of the document view, reached through the controller, to its default level.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.Command;

public class ZoomDefaultCmd extends Command {

    public ZoomDefaultCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() {
        ctrl.docApp.view.zoomDefault();
        return true;
    }
}
