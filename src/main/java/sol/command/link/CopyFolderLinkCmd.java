/*
 * Supplies solDoc's folder link as the text that CopyLinkCommand copies to the clipboard when it
 * is not blank.
 */
package sol.command.link;

import sol.app.SolController;

/**
 * トピックファイルの相対フォルダをクリップボードにコピーするクラスです。<br>
 *
 */
public class CopyFolderLinkCmd extends CopyLinkCommand {

  public CopyFolderLinkCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected String getLinkText() {
    return ctrl.solDoc.getFolderLink();
  }
}
