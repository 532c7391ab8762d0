/*
 * Opens the controller's copy-format selection dialog; it records nothing for undo and always
 * returns true.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.Command;

public class ShowSelectCopyFormatDlgCmd extends Command {
	public ShowSelectCopyFormatDlgCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean doAction() {
		ctrl.showSelectCopyFormatDlg();
		return true;
	}
}
