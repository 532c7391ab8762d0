/*
 * Redoes the command after ctrl.lastCommand in the undo chain and moves lastCommand forward to it;
 * while text is being edited it sends Ctrl+Y to the editor instead.
 */
package sol.command.edit;

import javafx.application.Platform;

import sol.app.SolController;
import sol.command.Command;
import sol.command.UndoableCommand;

public class RedoCmd extends Command {
	public RedoCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean checkStdKeyEventOnEditingText() {
		try {
			ctrl.fireCtrlYKeyEvent();
		} catch (RuntimeException e) {
			// A RuntimeException whose message mentions InvocationTarget is taken to mean the
			// editor has nothing to redo; the alert waits two turns of the FX queue, and any other
			// exception is rethrown.
			if (!e.getMessage().contains("InvocationTarget")) throw e;
			Platform.runLater(() -> Platform.runLater(() -> {
				ctrl.appDlg.showAlert("これ以上「やり直す」ことはできません。");
			}));
		}
		return true;
	}

	@Override
	protected boolean doAction() throws Exception {
		if (ctrl.lastCommand.next == null) {
			ctrl.appDlg.showAlert("これ以上「やり直す」ことはできません。");
			return false;
		}

		UndoableCommand cmd = ctrl.lastCommand.next;
		cmd.redo();
		if (ctrl.getConfig().getBool("show-debug-info")) {
			System.out.println("redo cmd name=" + cmd.getClass().getName());
		}
		
		// Advancing lastCommand lets the next redo reach cmd.next and the next undo reverse cmd.
		ctrl.lastCommand = cmd;
		return true;
	}
}
