/*
 * Replaces one occurrence of targetString with replaceString through findMgr in the given
 * direction, passing itself as the undoable command; findMgr's result becomes the command's
 * result.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.utility.FindManager;

public class ReplaceStringCmd extends UndoableCommand {
	public FindManager findMgr;
	public String targetString;
	public String replaceString;
	public int direction;

	public ReplaceStringCmd(SolController c) {
		super(c);
		// Marks the command as able to run while the find dialog is open.
		this.coexistWithFindDlg = true;
	}
	
	@Override
	protected boolean doAction() throws Exception {
		return findMgr.doReplace(this, targetString, replaceString, direction);
	}
}
