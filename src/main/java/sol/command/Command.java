/*
 * Runs a user command through a fixed sequence. First, while text is being edited, a subclass may
 * take the key event in checkStdKeyEventOnEditingText. Next come the common and subclass
 * preconditions, then doAction, and only on success the post conditions. Any exception raised
 * along the way goes to the controller's error handler along with the command's class name.
 * Subclasses set flags to say whether they may run during print preview, while the find dialog is
 * open, or while text is being edited.
 */
package sol.command;

import javafx.scene.control.ButtonType;

import sol.app.App;
import sol.app.SolController;
import sol.command.topic.StopEditingCmd;
import sol.model.SolBlockManager;

abstract public class Command {
  /**
   * When false, checkCommonPreCondition rejects the command during print preview without showing
   * an alert.
   */
  public boolean maybePrintPreviewing = false; 
  protected SolController ctrl;
  protected boolean coexistWithFindDlg = false;
  protected boolean coexistWithEditing = false;

  public Command(SolController _ctrl) {
    ctrl = _ctrl;
  }

  public void execute() {
    try {
      // If a subclass takes the key event while editing, the command ends here, and neither
      // preconditions nor the action run.
      if (blockMgr().isEditing() && checkStdKeyEventOnEditingText()) {
        return;
      }
      // Post conditions run only when both the checks and doAction return true, so an action that
      // returns false leaves focus and state handling untouched.
      if (checkPreCondition() && doAction()) {
        setPostCondition();
        setCommonPostCondition();
      }
    } catch (Exception ex) {
      // This also catches the exception that checkProgramCondition throws right after showing its
      // own alert.
      ctrl.doAfterCommandError(getClass().getName(), ex);
    }
  }

  protected boolean checkStdKeyEventOnEditingText() {
    return false;
  }

  protected boolean checkPreCondition() throws Exception {
    // The common checks run before setCommonPreCondition, so a rejected command leaves
    // doDirectPasteOnCtrlV unchanged.
    if (!checkCommonPreCondition()) return false;
    setCommonPreCondition();
    return true;
  }

  protected abstract boolean doAction() throws Exception;

  protected void setPostCondition() {}

  protected boolean checkCommonPreCondition() throws Exception {
    if (! ctrl.solDoc.isReady) {
      ctrl.appDlg.showAlert("画面の初期設定がまだ終わっていません。\n" +
        "もう少し待つか、あるいは、Sol5をいったん終了してください。");
      return false;
    }
    if (! checkProgramCondition()) return false;
    if (blockMgr().printPreviewing() && !maybePrintPreviewing) return false;
    if (! checkFindAction()) return false;
    // Any text edit is ended before the status text is cleared, unless the command may coexist
    // with editing.
    checkEditingCondition();
    ctrl.setStatusText("");
    return true;
  }

  /**
   * The only failure condition is a missing DOM document, which is both shown and thrown. A null
   * selected block is filled in as a side effect rather than treated as an error.
   */
  private boolean checkProgramCondition() throws Exception {
    var msg = "";
    if (ctrl.solDoc.getDomDocumentWithoutAlert() == null) {
      msg += "(err-A) solDoc.getDomDocumentWithoutAlert() == null\n";
    }
    if (blockMgr().selectedBlock == null) {
      blockMgr().selectedBlock = blockMgr().findBlockToSelect();
    }
    if (msg.isBlank()) return true;
    var appType = "SDA";
    if (App.config.getBool("use-multi-doc-app-a")) {
      appType = "MDA";
    }
    msg = "予期できないエラーです。\n" +
      "このエラーの発生前に行ったことやデータサイズなど" +
      "詳しい情報をお知らせいただけるとありがたいです。" +
      "\n\n" + "App-type: " + appType + "\n" + msg;
    ctrl.appDlg.showAlert(msg);
    throw new Exception(msg);
  }

  /**
   * If the find dialog is open and the command may not coexist with it, the user is asked whether
   * to stop finding. On YES, execute runs this same command again with the dialog gone, and this
   * call still returns false so the outer run stops. Otherwise, found marks are cleared when
   * searching is possible.
   */
  private boolean checkFindAction() {
    if (blockMgr().findMgr.hasDialog()) {
      if (coexistWithFindDlg) {
        return true;
      } else {
        ctrl.appDlg.showAlert("検索ダイアログの表示中は、" +
          "トピックの選択、トピックの開閉、トピックの編集以外の指示を行うことはできません。");
        ButtonType reply = ctrl.appDlg.showConfirm("検索処理を終了しますか？");
        if (reply == ButtonType.YES) {
          blockMgr().findMgr.forceToStopFindings();
          execute();
        }
        return false;
      }
    }
    if (blockMgr().findMgr.showingFoundMarks
    && blockMgr().findMgr.canSearch()) {
      blockMgr().findMgr.forceToStopFindings();
    }
    return true;
  }

  private void checkEditingCondition() {
    if (! coexistWithEditing) {
      var cmd = new StopEditingCmd(ctrl);
      cmd.execute();
    }
  }

  protected void setCommonPreCondition() {
    ctrl.doDirectPasteOnCtrlV = false;
  }

  protected void setCommonPostCondition() {
    if (! coexistWithEditing) {
      // Only commands that end editing move focus to the status text, so commands that may coexist
      // with editing keep the caret where it is.
      ctrl.focusStatusText();
    }
  }

  protected SolBlockManager blockMgr() {
    return ctrl.solDoc.blockMgr;
  }

}
