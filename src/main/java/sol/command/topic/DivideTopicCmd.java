/*
 * Splits the topic being edited at the caret. It selects from the caret to the end and cuts it,
 * strips a trailing br div, stops editing, adds a sibling topic, then pastes the cut text into it
 * and stops editing again. Each step is queued with Platform.runLater so that it runs after the
 * previous simulated key event on the UI thread.
 */
package sol.command.topic;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.SolBlock;

//---------------------------------------------------------------------------
// トピック分割コマンドクラス
//---------------------------------------------------------------------------

public class DivideTopicCmd extends CommandForBlock {

	//-----------------------------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------------------------

	public DivideTopicCmd(SolController ctrl) {
		super(ctrl);
		// Allows the command to run while a block is being edited, which it requires.
		coexistWithEditing = true;
	}

	//-----------------------------------------------------------------------
	// 抽象メソッド
	//-----------------------------------------------------------------------

	protected boolean doAction() {
		// Does nothing and returns false when no block is being edited.
		if (!blockMgr().isEditing()) return false;
		// The selected block is captured now, because the sibling added later changes the
		// selection.
		SolBlock selectedBlock = blockMgr().selectedBlock;
		// キャレット位置から末尾までを選択して切り取り、新しい兄弟トピックに貼り付ける
		ctrl.fireKeyEvent(KeyCode.END, true, true);
		Platform.runLater(() -> {
			ctrl.fireKeyEvent(KeyCode.X, false, true);
			Platform.runLater(() -> {
				selectedBlock.getSolBody().removeBrDiv();
				StopEditingCmd stopCmd = new StopEditingCmd(ctrl);
				stopCmd.execute();
				AddBrotherTopicCmd addCmd = new AddBrotherTopicCmd(ctrl);
				addCmd.execute();
				Platform.runLater(() -> {
					try {
						// The sleep runs on the UI thread and waits for the delay-for-paste2
						// setting in milliseconds before the paste. An interrupt only cuts the
						// wait short.
						Thread.sleep(ctrl.getConfig().getInt("delay-for-paste2"));
					} catch(InterruptedException e) {}
					Platform.runLater(() -> {
						ctrl.fireCtrlVKeyEvent("directPaste");
						Platform.runLater(() -> {
							StopEditingCmd stopAfterPasteCmd = new StopEditingCmd(ctrl);
							stopAfterPasteCmd.execute();
						});
					});
				});
			});
		});
		// Returns true at once, before any of the queued steps have run.
		return true;
	}
}
