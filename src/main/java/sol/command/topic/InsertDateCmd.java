/*
 * Inserts today's date at the caret of the topic being edited by putting it on the clipboard as
 * plain text and firing a simulated V key event to paste it.
 */
package sol.command.topic;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.input.KeyCode;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.clipboard.SolClipboard;

//---------------------------------------------------------------------------
// 日付挿入コマンドクラス
//---------------------------------------------------------------------------

public class InsertDateCmd extends CommandForBlock {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public InsertDateCmd(SolController ctrl) {
		super(ctrl);
		coexistWithEditing = true;
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		// With no block being edited there is no caret to paste at, so the command only shows an
		// alert.
		if (!blockMgr().isEditing()) {
			ctrl.appDlg.showAlert("日付挿入は挿入先にキャレットを表示させてから使用して下さい。");
			return false;
		}
		SolClipboard cb = new SolClipboard(ctrl);
		// The pattern gives a four-digit year, then month and day without leading zeros, joined by
		// dots.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d");
		String dateText = sdf.format(new Date());
		cb.copyPlainText(dateText);
		// The key event is fired only after the date is on the clipboard, so it is the date that
		// gets pasted.
		ctrl.fireKeyEvent(KeyCode.V, false, true);
		return true;
	}
}
