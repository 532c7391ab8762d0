/*
 * Adds an empty topic as the first child of the target block, opening the target first if it is
 * closed, then passes the new block to the shared undo-and-edit step.
 */
package sol.command.topic;

import sol.app.SolController;

//---------------------------------------------------------------------------
// 子トピック追加コマンドクラス
//---------------------------------------------------------------------------

public class AddChildTopicCmd extends AddTopicCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public AddChildTopicCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		setTargetBlock();
		// A closed target is toggled open before the insert, so the new first child is not hidden
		// under it.
		if (block.isClosed()) blockMgr().toggleBlock(block);
		// The child is one level deeper, except that a level-0 target also gives level 2: level 0
		// gives 2, level 1 gives 2, level 3 gives 4.
		int level = (block.level() == 0 ? 2 : block.level() + 1);
		newBlock = blockMgr().createSolBlock("", level, "", "");
		block.appendFirstChildBlock(newBlock);
		doAfterCreateBlock();
		return true;
	}
}
