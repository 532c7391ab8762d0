/*
 * Adds an empty topic right after the target block as its sibling, then hands it to the shared
 * AddTopicCommand step that records it for undo and starts editing it.
 */
package sol.command.topic;

import sol.app.SolController;

//---------------------------------------------------------------------------
// 兄弟トピック追加コマンドクラス
//---------------------------------------------------------------------------

public class AddBrotherTopicCmd extends AddTopicCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public AddBrotherTopicCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		setTargetBlock();
		// A level-0 target gives a level-1 sibling and any other level is kept, e.g. level 0 gives
		// 1 and level 3 gives 3.
		int level = (block.level() == 0 ? 1 : block.level());
		newBlock = blockMgr().createSolBlock("", level, "", "");
		block.after(newBlock);
		doAfterCreateBlock();
		return true;
	}
}
