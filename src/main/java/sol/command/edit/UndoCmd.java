/*
 * Undoes ctrl.lastCommand and steps lastCommand back to its prev, stopping at the InitCmd that
 * starts the chain; while text is being edited it sends Ctrl+Z to the editor instead.
 */
package sol.command.edit;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import sol.app.SolController;
import sol.command.Command;
import sol.command.UndoableCommand;
import sol.command.internal.InitCmd;

public class UndoCmd extends Command {
	public UndoCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean checkStdKeyEventOnEditingText() {
		try {
			ctrl.fireCtrlZKeyEvent();
		} catch (RuntimeException e) {
			// A RuntimeException mentioning InvocationTarget is taken to mean the editor has
			// nothing left to undo. A confirm dialog, two FX queue turns later, offers to stop
			// editing and run this command again so the undo continues at topic level; other
			// exceptions are rethrown.
			if (!e.getMessage().contains("InvocationTarget")) throw e;
			Platform.runLater(() -> Platform.runLater(() -> {
				try {
					ButtonType bType = ctrl.appDlg.showConfirm(
							"元に戻せる文字列編集はもうありません。"
							+ "文字列編集を終了して更に「元に戻す」を継続しますか？"
							+ "ただし、このときはやりかけの文字列編集を「やり直す」ことはできません。"
		        	);
					if (bType == ButtonType.YES) {
						blockMgr().stopEditing();
						this.execute();
					}
				} catch (Exception e1) {
					System.out.println("stopEditing error (on undo): " + e1.getMessage());
				}
			}));
		}
		return true;
	}

	@Override
	protected boolean doAction() throws Exception {
		// lastCommand being the InitCmd means the chain has nothing left to undo.
		if (ctrl.lastCommand instanceof InitCmd) {
			ctrl.appDlg.showAlert("これ以上「元に戻す」ことはできません。");
			return false;
		}

		UndoableCommand cmd = ctrl.lastCommand;
		cmd.undo();
		if (ctrl.getConfig().getBool("show-debug-info")) {
			System.out.println("undo cmd name=" + cmd.getClass().getName());
		}
		// Stepping back lets the next undo reverse cmd.prev.
		ctrl.lastCommand = cmd.prev;
		return true;
	}
}
