/*
 * Asks solDoc to copy the topic file's HTML to the clipboard; the command may run while the find
 * dialog, editing or print preview is active.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.Command;

/**
 * トピックファイルのhtmlをクリップボードにコピーするコマンドです。<br>
 *
 */
public class CopyDocumentHtmlCmd extends Command {

  public CopyDocumentHtmlCmd(SolController ctrl) {
    super(ctrl);
    coexistWithFindDlg = true;
    coexistWithEditing = true;
    maybePrintPreviewing = true;
  }

  @Override
  protected boolean doAction() {
    ctrl.solDoc.copyDocumentHtml();
    // Reports success once copyDocumentHtml returns.
    return true;
  }
}
