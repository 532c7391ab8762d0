/*
 * Opens the block manager's replace dialog; no undo actor is created, and the command always
 * returns true.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.Command;

public class ShowReplaceDialogCmd extends Command {
	public ShowReplaceDialogCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean doAction() {
		blockMgr().findMgr.showReplaceDialog();  // not create actor for replace
		return true;
	}
}
