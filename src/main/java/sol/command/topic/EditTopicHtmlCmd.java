/*
 * Lets the user edit the target topic's HTML in a text dialog. The body text is read through a
 * memory text handler, the edited text is sanitized, and if it differs it is written back and
 * reinserted in replace mode, so the block is rebuilt from it.
 */
package sol.command.topic;

import java.io.IOException;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.text.SolTextMemoryHandler;
import sol.model.utility.WebTextUtil;
import sol.view.TextEditDlg;

//---------------------------------------------------------------------------
// トピックHTML編集コマンドクラス
//---------------------------------------------------------------------------

public class EditTopicHtmlCmd extends UndoableCommand {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public EditTopicHtmlCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() throws Exception {
		setTargetBlock();

		// アクターブロックを登録・蓄積する
		addBlockAsActor(block, true);

		// ブロックを対象にテキストハンドラを作る
		SolTextMemoryHandler solTextHandler = blockMgr().getSolTextMemoryHandler(block, "single");

		// 変更処理を行う
		String preSanitizedTopicHtml = solTextHandler.getSolBodyText();
		// Assigned only inside the try, and every path that leaves the try without assigning it
		// returns false.
		String postSanitizedTopicHtml;
		try {
			 // テキスト編集ダイアログを呼んで変更を受け取る
			TextEditDlg dlg = TextEditDlg.instance(ctrl);
			dlg.setTitle("選択トピックのHTML編集");
			dlg.setText(preSanitizedTopicHtml);
			String status = dlg.showAndWait();
			// Any dialog status other than "ok" cancels, although the block has already been
			// registered as an actor.
			if (!status.equals("ok")) return false;
			// The edited text is sanitized with the inclImgSrc option and compared with the text
			// read before the dialog, and identical text ends the command with false.
			String postTopicHtml = dlg.getText();

			// サニタイズ処理を行う
			postSanitizedTopicHtml = WebTextUtil.sanitize(postTopicHtml, "inclImgSrc");

			// 変更前テキストと変更後テキストが同じなら終了する
			if (preSanitizedTopicHtml.equals(postSanitizedTopicHtml)) return false;
		} catch (IOException e) {
			// An IOException raised inside the try is shown as an alert and cancels the command.
			ctrl.appDlg.showAlert(e.getMessage());
			return false;
		}

		// 変更後テキストをブロック本文テキストにセットする
		solTextHandler.setSolBodyText(postSanitizedTopicHtml);

		// 変更後テキストを元にテキスト変換とブロック挿入処理をする
		blockMgr().insertBlockByTopicsText(block, solTextHandler, "replace");
		// Returns true after the block has been rebuilt from the new text.
		return true;
	}
}
