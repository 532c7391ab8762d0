/*
 * Opens the block manager's find dialog; no undo actor is created, and the command always returns
 * true.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.CommandForBlock;

public class FindStringCmd extends CommandForBlock {
	public FindStringCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean doAction() {
		blockMgr().findMgr.showFindDialog();  // not create actor for find
		return true;
	}
}
