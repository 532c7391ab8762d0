/*
 * Selects all text of a topic. When text is already being edited a Ctrl+A event fires at once.
 * Otherwise editing starts and the Ctrl+A is queued with Platform.runLater to run after it.
 */
package sol.command.topic;

import javafx.application.Platform;

import sol.app.SolController;
import sol.command.CommandForBlock;

//---------------------------------------------------------------------------
// 全テキスト選択コマンドクラス
//---------------------------------------------------------------------------

public class SelectAllTextCmd extends CommandForBlock {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public SelectAllTextCmd(SolController ctrl) {
		super(ctrl);
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean checkStdKeyEventOnEditingText() {
		// Fires Ctrl+A straight into the text being edited and reports it as handled.
		ctrl.fireCtrlAKeyEvent();
		return true;
	}

	protected boolean doAction() {
		blockMgr().startEditing(null);
		// Queued so that the Ctrl+A arrives after editing has started.
		Platform.runLater(() -> ctrl.fireCtrlAKeyEvent());
		return true;
	}
}
