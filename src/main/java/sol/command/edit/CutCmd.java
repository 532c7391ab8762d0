package sol.command.edit;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.command.topic.DeleteTopicCmd;

/**
 * Copies the block and then deletes it. Each step runs as its own command.
 */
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
		// Level 0 is the title topic. It is refused so the document keeps its root.
		if (block.level() < 1) {
			ctrl.appDlg.showAlert("タイトルトピックの切り取りはできません。");
			return false;
		}
		
		CopyCmd cmd1 = new CopyCmd(ctrl);
		cmd1.block = block;
		// The copy's result is ignored, so the delete runs even if the copy failed or was
		// cancelled.
		cmd1.execute();
		
		DeleteTopicCmd cmd2 = new DeleteTopicCmd(ctrl);
		cmd2.block = block;
		cmd2.execute();
		return true;
	}
}
