/*
 * Base for the add-topic commands: each subclass's doAction creates newBlock, places it in the
 * tree and then calls doAfterCreateBlock, which records the block for undo and opens it for
 * initial editing.
 */
package sol.command.topic;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// トピック追加の基底コマンドクラス
//---------------------------------------------------------------------------

public abstract class AddTopicCommand extends UndoableCommand {

	//-----------------------------------------------------------------------
	// フィールド
	//-----------------------------------------------------------------------

	protected SolBlock newBlock;

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public AddTopicCommand(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 実処理メソッド
	//-----------------------------------------------------------------------

	protected void doAfterCreateBlock() {
		// newBlock must already be created and placed. It is registered with false, the flag these
		// commands give blocks they create, while existing blocks that are moved or removed get
		// true.
		addBlockAsActor(newBlock, false);
		// Editing starts only after the block is registered, so the new topic opens ready for
		// typing.
		ctrl.startInitialEditing(newBlock);
	}
}
