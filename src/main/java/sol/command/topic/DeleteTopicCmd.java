/*
 * Deletes the target topic. Normally the block and its whole subtree go. With isShiftDown set,
 * only the block goes and its children move under a dummy block inserted where it stood. A level-0
 * target runs DeleteAllTopicsCmd instead. Confirmation depends on the alert-on-delete-topics
 * setting and on noAlert, and the next selection is worked out before the block is removed.
 */
package sol.command.topic;

import java.util.ArrayList;

import javafx.scene.control.ButtonType;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// トピック削除コマンドクラス
//---------------------------------------------------------------------------

public class DeleteTopicCmd extends UndoableCommand {

	//-----------------------------------------------------------------------
	// フィールド
	//-----------------------------------------------------------------------

	public boolean isShiftDown = false;
	/**
	 * When set, noAlert skips every confirmation. JoinTopicsCmd sets it, together with isShiftDown
	 * and block, before it calls execute.
	 */
	public boolean noAlert = false;

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public DeleteTopicCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		setTargetBlock();
		SolBlock nextBlock;

		// アクターブロックを登録する
		addBlockAsActor(block, true);

		// ブロック本文を得る
		String bodyText = block.getBodyText().trim();

		// レベル０のブロックの場合は全削除コマンドを実行する
		if (block.level() == 0) {
			// The delete-all command runs on its own with its own confirmation, and this command
			// then returns false.
			DeleteAllTopicsCmd cmd = new DeleteAllTopicsCmd(ctrl);
			cmd.execute();
			return false;
		}

		// 閉じているか子ブロックが無い場合は子ブロックを残さない
		if (block.isClosed() || !block.hasChildBlock()) isShiftDown = false;

		// 削除する
		if (!isShiftDown) {
			// 削除確認を受る
			if (ctrl.getConfig().getBool("alert-on-delete-topics") && !noAlert
					&& (block.hasChildBlock() || !bodyText.isBlank())) {
				// The dialog appears only when the setting is on, noAlert is off and the topic has
				// children or non-blank text. An empty childless topic is deleted without asking.
				ButtonType rtn = ctrl.appDlg.showConfirm
					("選択中のトピックはすべて削除されます。\n" + "よろしいですか？");
				if (rtn != ButtonType.YES) return false;
			}

			// The next block to select is found while the target is still in the tree.
			nextBlock = block.findNextBlockAfterDelete();
		} else {
			// 削除確認を受る
			if (ctrl.getConfig().getBool("alert-on-delete-topics") && !noAlert && !bodyText.isBlank()) {
				// In keep-children mode the children survive, so only non-blank text of the target
				// itself asks for confirmation.
				ButtonType rtn = ctrl.appDlg.showConfirm
					("選択中のトピックは削除されます。\n" + "よろしいですか？");
				if (rtn != ButtonType.YES) return false;
			}

			// 最初の子ブロックを次の選択先にする
			nextBlock = block.getFirstChildWithClass("div", "solBlock").toSolBlock();

			// ダミーブロックを挿入する
			SolBlock dummyBlock = blockMgr().createDummyBlock(block.level());
			// The dummy takes the target's level, so the kept children sit under it at the same
			// depth as before.
			addBlockAsActor(dummyBlock, false);
			ArrayList<SolBlock> childBlocks = block.getChildBlocks();
			addBlocksAsActors(childBlocks, true);
			block.before(dummyBlock);
			// The children are registered as existing actors before they move, and the dummy is
			// inserted before the target and then takes them.
			dummyBlock.appendChildBlocks(childBlocks);
		}
		// The target is detached only after nextBlock is found and any children have moved to the
		// dummy.
		block.escape();

		// 次のブロックを選択状態にする
		blockMgr().selectBlock(nextBlock);

		return true;
	}
}
