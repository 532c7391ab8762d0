/*
 * Inserts a topic one level above the target, right after the target's parent, and moves every
 * later sibling of the target under it, so the new topic becomes the target's uncle and adopts its
 * younger siblings.
 */
package sol.command.topic;

import java.util.ArrayList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// 伯父トピック追加コマンドクラス
//---------------------------------------------------------------------------

public class AddUncleTopicCmd extends AddTopicCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public AddUncleTopicCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		setTargetBlock();
		// Levels 0 and 1 are refused with an alert, because the new topic would land below level
		// 1, e.g. level 1 would give 0.
		if (block.level() < 2) {
			ctrl.appDlg.showAlert("これより上位のトピックは作れません。");
			return false;
		}
		newBlock = blockMgr().createSolBlock("", block.level() - 1, "", "");
		addBlockAsActor(newBlock, false);
		// The younger siblings are registered as existing actors before they are moved, so they
		// are recorded while still in their old place.
		ArrayList<SolBlock> nextAllBlocks = block.nextAllBlocks();
		addBlocksAsActors(nextAllBlocks, true);
		ElementEx parentBlock = block.getParentEx();
		parentBlock.after(newBlock);
		// The siblings are moved only after the new topic is in the tree, and keep their order as
		// its children.
		newBlock.appendChildBlocks(nextAllBlocks);
		doAfterCreateBlock();
		return true;
	}
}
