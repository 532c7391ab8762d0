/*
 * Merges the next visible topic into the selected one. If that topic is at the same or a deeper
 * level, HtmlReplacer merges its body into the selected body. It is then deleted by DeleteTopicCmd
 * in keep-children mode, so its own children are kept under a dummy block, and the selection
 * returns to the merged topic.
 */
package sol.command.topic;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;
import sol.model.utility.HtmlReplacer;

//---------------------------------------------------------------------------
// トピック連結コマンドクラス
//---------------------------------------------------------------------------

public class JoinTopicsCmd extends UndoableCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public JoinTopicsCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() throws Exception {
		// Takes the current selection directly instead of calling setTargetBlock.
		block = blockMgr().selectedBlock;

		// アクターブロックを登録・蓄積する
		addBlockAsActor(block, true);

		// 閉じている場合は開く
		if (block.isClosed()) blockMgr().toggleBlock(block);

		// 次の可視ブロックを得て同じか下位のレベルかどうか調べる
		SolBlock nextBlock = block.findVisibleNextBlock("inclFamily");
		// After the block is opened, its first child counts as next, e.g. selected level 2 with
		// next level 3 or 2 merges, while next level 1 gives the alert.
		if ((nextBlock != null) && (nextBlock.level() >= block.level())) {

			// 本文をマージする
			HtmlReplacer htmlRep = new HtmlReplacer(block.getSolBody(), nextBlock.getSolBody());
			htmlRep.setHtml();

			// 次のブロックを削除する
			DeleteTopicCmd cmd = new DeleteTopicCmd(ctrl);
			// The delete runs in keep-children mode without confirmation, on the block just
			// merged.
			cmd.isShiftDown = true;
			cmd.block = nextBlock;
			cmd.noAlert = true;
			cmd.execute();
 			// The delete selects a block of its own choosing, so the merged block is selected
 			// again.
 			blockMgr().selectBlock(block);

			return true;
		} else {
			ctrl.appDlg.showAlert("併合対象となるトピックがありません。");
			return false;
		}
	}
}
