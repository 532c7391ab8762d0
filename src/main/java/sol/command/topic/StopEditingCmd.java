/*
 * Ends the current edit. It takes the StartEditingCmd held in blockMgr().editingCommand and clears
 * that field, registers the block's pre-edit copy as its undo actor, and removes the edit markers
 * from the body. It then reads the text, rebuilds the block from it, and sets the dirty flag only
 * when the text differs from the start of editing. Focus then moves to a dummy field.
 */
package sol.command.topic;

import sol.app.App;
import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.command.edit.ShowResizeImageIconCmd;
import sol.model.text.SolText;
import sol.utility.TextUtil;

//---------------------------------------------------------------------------
// 編集終了コマンドクラス
//---------------------------------------------------------------------------

public class StopEditingCmd extends UndoableCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public StopEditingCmd(SolController ctrl) {
		super(ctrl);
		// Must run while a block is being edited and with the find dialog open.
		coexistWithFindDlg = true;
		coexistWithEditing = true;
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() throws Exception {

		// 編集中ブロックが無い場合は処理を抜ける
		if (blockMgr().editingCommand == null) return false;

		// 画像サイズ変更アイコンを削除する
		ShowResizeImageIconCmd.removeResizeImageIcons(ctrl);

		// 編集コマンドを得る
		StartEditingCmd cmd = blockMgr().editingCommand;

		// 編集コマンドをnullに戻す
		blockMgr().editingCommand = null;

		// 編集ブロックを保存する
		block = cmd.block;
		// The actor is the copy saved when editing began, so undo holds the block as it was before
		// the edit.
		this.addBlockAsActor(cmd.editingBlockA);

		// 選択ブロック、ダーティフラグ情報をコピーする
		preSelectedBlock = cmd.preSelectedBlock;
		// The start-of-edit selection and dirty flag replace this command's own values.
		preDirty = cmd.preDirty;

		// 編集ブロックから編集モード情報を除した上でテキストを取得する
		block.getSolBody().element.removeAttribute("contenteditable");
		// The editing attribute and class are removed before the text is read, so they do not end
		// up in postText.
		block.getSolBody().removeClass("editing");
		String postText = blockMgr().getSolTextString(block, "single");
		// Null characters are stripped before the block is rebuilt and before the text is compared
		// with preText.
		postText = TextUtil.removeNullChar(postText);

		// ブロックを復元して再結合する
		blockMgr().resumeBlockBySolTextString(block, postText);

		// 編集開始時と編集終了時のテキストが異なる場合
		if (!SolText.isSameBody(cmd.preText, postText)) {
			// デバグモードの場合
			if (App.config.getBool("show-debug-info")) {
				String text = block.getBodyText();
				if (text.length() > 30) text = text.substring(0, 30);
				// The text is compared with SolText.isSameBody, not with plain equals, and only a
				// difference marks the document dirty.
				System.out.println("stop edit=" + text);
			}

			// ダーティフラグをon
			ctrl.solDoc.setDirty(true);
		} else {
			// デバグモードの場合
			if (App.config.getBool("show-debug-info")) {
				String text = block.getBodyText();
				if (text.length() > 30) text = text.substring(0, 30);
				System.out.println("cancel edit=" + text);
			}
		}

		// ダミーテキストエリアをフォーカスする
		ctrl.focusDummyField();

		// Returns true whether or not the text changed.
		return true;
	}
}
