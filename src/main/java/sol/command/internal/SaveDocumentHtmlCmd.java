/*
 * Saves the topic file's HTML through solDoc; the command may run during find, editing and print
 * preview, and an exception from the save propagates out of doAction.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.Command;

/**
 * トピックファイルのhtmlを保存するコマンドです。<br>
 *
 */
public class SaveDocumentHtmlCmd extends Command {

  public SaveDocumentHtmlCmd(SolController ctrl) {
    super(ctrl);
    coexistWithFindDlg = true;
    coexistWithEditing = true;
    maybePrintPreviewing = true;
  }

  @Override
  protected boolean doAction() throws Exception {
    ctrl.solDoc.saveDocumentHtml();
    return true;
  }
}
