/*
 * Puts a block into edit mode and registers itself as blockMgr().editingCommand. StopEditingCmd
 * later reads its saved start state (preText, preSelectedBlock, preDirty, editingBlockA) to record
 * undo and to decide whether the text changed. If a different block is already being edited, that
 * edit is stopped first and this command is executed again.
 */
package sol.command.topic;

import sol.app.App;
import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.SolBlock;
import sol.model.SolBlockA;

//---------------------------------------------------------------------------
// 編集開始コマンドクラス
//---------------------------------------------------------------------------

public class StartEditingCmd extends CommandForBlock {

	//-----------------------------------------------------------------------
	// フィールド
	//-----------------------------------------------------------------------

	public String preText = "";
		// 編集開始時点のテキスト

	public boolean byClick = false;
		// クリックによる編集開始かどうかを示す

	public boolean useKeyIn = true;
		// キー入力処理を行うかどうかを示す

	public SolBlock preSelectedBlock = null;
		// 編集開始時点の選択ブロック

	public boolean preDirty;
		// 編集開始時点のダーティフラグ

	public SolBlockA editingBlockA = null;
		// 編集状態にしたブロックのA版

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public StartEditingCmd(SolController _ctrl) {
		super(_ctrl);
	}

	/**
	 * Captures the selection and dirty flag as they are when it runs, and lets the command run
	 * during editing and with the find dialog open.
	 */
	public void init() {
		preSelectedBlock = blockMgr().selectedBlock;
		preDirty = ctrl.solDoc.getDirty();
		coexistWithFindDlg = true;
		coexistWithEditing = true;
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() throws Exception {
		setTargetBlock();

		// 他のブロック編集中の場合
		if (blockMgr().editingCommand != null) {

			// 編集ブロックが同じ場合
			SolBlock editingBlock = blockMgr().editingCommand.block;
			// Blocks are compared by their elements, and a request for the block already being
			// edited does nothing.
			if (editingBlock.element.equals(block.element)) return false;

			// 既存の編集終了後、再度編集開始処理を行う
			StopEditingCmd stopCmd = new StopEditingCmd(ctrl);
			stopCmd.execute();
			execute();
			// The stop clears editingCommand, so the nested execute goes on to start editing, and
			// this outer run returns false.
			return false;
		}

		// 編集ブロックのA版を保存しておく
		editingBlockA = new SolBlockA(block);
		// The A copy keeps the block's state from before editing, for StopEditingCmd to register
		// as its undo actor.
		editingBlockA.setPreState();

		// 選択されていない場合
		if (!block.element.equals(blockMgr().selectedBlock.element)) {
			// A block that is not selected is selected first, matched by element.
			blockMgr().selectBlock(block);
		}

		// 編集開始時点のテキストを記憶する
		preText = blockMgr().getSolTextString(block, "single");

		// 編集コマンドを記録する
		blockMgr().editingCommand = this;

		// キー入力がない場合を除く
		if (useKeyIn) {
			// 閉じたブロックを編集した時の処理を行う
			if (!App.config.getBool("allow-edit-closed-topic")) {
				// Unless allow-edit-closed-topic is on, a closed block is opened before it is
				// edited. With useKeyIn false this step, the anchor removal and the start event
				// are all skipped.
				if (block.isClosed()) blockMgr().toggleBlock(block);
			}

			// 不要アンカーを削除する
			block.getSolBody().removeATag();

			// 編集開始のイベントを発生させてキャレット移動等を行う
			ctrl.onStartEditing(block, byClick);
		}

		// デバグモードの場合
		if (App.config.getBool("show-debug-info")) {
			String text = block.getBodyText();
			// The debug line shows at most the first 30 characters of the body.
			if (text.length() > 30) text = text.substring(0, 30);
			System.out.println("start edit=" + text);
		}

		return true;
	}
}
