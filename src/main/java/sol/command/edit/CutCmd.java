/*
 * Cuts a topic by executing a CopyCmd and then a DeleteTopicCmd on the same block; a block with
 * level below 1, the title topic, is refused with an alert.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.command.topic.DeleteTopicCmd;

public class CutCmd extends CommandForBlock {
	public CutCmd(SolController c) {
		super(c);
	}
	
	@Override
	protected boolean checkStdKeyEventOnEditingText() {
		ctrl.fireCtrlXKeyEvent();
		return true;
	}

	@Override
	protected boolean doAction() {
		setTargetBlock();
		if (block.level() < 1) {
			ctrl.appDlg.showAlert("タイトルトピックの切り取りはできません。");
			return false;
		}
		
		CopyCmd copyCmd = new CopyCmd(ctrl);
		copyCmd.block = block;
		copyCmd.execute();
		
		DeleteTopicCmd deleteCmd = new DeleteTopicCmd(ctrl);
		deleteCmd.block = block;
		deleteCmd.execute();
		return true;
	}
}
