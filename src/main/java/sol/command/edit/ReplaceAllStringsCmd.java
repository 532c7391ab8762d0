/*
 * Replaces every occurrence of targetString with replaceString through findMgr, passing itself as
 * the undoable command; all three fields must be set before execute.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.utility.FindManager;

public class ReplaceAllStringsCmd extends UndoableCommand {
	public FindManager findMgr;
	public String targetString;
	public String replaceString;

	public ReplaceAllStringsCmd(SolController c) {
		super(c);
		// Marks the command as able to run while the find dialog is open.
		this.coexistWithFindDlg = true;
	}
	
	@Override
	public boolean doAction() {
		return findMgr.replaceAll(this, targetString, replaceString);
	}
}
