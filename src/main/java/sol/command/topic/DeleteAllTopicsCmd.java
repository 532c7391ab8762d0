/*
 * Clears a document down to its header block after the user confirms: each sibling after the
 * header and each child of the header is recorded for undo and then removed, and the header's body
 * is reset to a default title.
 */
package sol.command.topic;

import java.util.ArrayList;

import javafx.scene.control.ButtonType;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// 全トピック削除コマンドクラス
//---------------------------------------------------------------------------

public class DeleteAllTopicsCmd extends UndoableCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public DeleteAllTopicsCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {

		// ヘッダブロックを得る
		SolBlock headerBlock = blockMgr().getHeaderBlock();

		// 削除確認を受ける
		ButtonType rtn = ctrl.appDlg.showConfirm
			("この書類の全データはすべて削除されます。\n" + "よろしいですか？");
		// Any answer other than YES cancels before anything is registered or removed.
		if (rtn != ButtonType.YES) return false;

		// ヘッダブロックを復元用に追加する
		addBlockAsActor(headerBlock, true);

		// ヘッダブロック以外のすべてのブロックを削除する
		ArrayList<SolBlock> youngerBlocks = headerBlock.nextAllBlocks();
		// Both lists are taken and registered before any block is removed, so the actors record
		// the tree as it stood.
		addBlocksAsActors(youngerBlocks, true);
		ArrayList<SolBlock> childBlocks = headerBlock.getChildBlocks();
		addBlocksAsActors(childBlocks, true);
		// A closed header is toggled open, so it is left open once its children are gone.
		if (headerBlock.isClosed()) blockMgr().toggleBlock(headerBlock);
		youngerBlocks.forEach(block -> block.escape());
		childBlocks.forEach(block -> block.escape());

		// ヘッダブロック本文を初期化する
		headerBlock.setBodyText("タイトル");
		// Returns true once the header holds only the default title.
		return true;
	}
}
