/*
 * Supplies solDoc's external file link to CopyLinkCommand, which copies it unless it is blank.
 */
package sol.command.link;

import sol.app.SolController;

/**
 * 外部ファイルへ向かうリンクをクリップボードにコピーします。<br>
 *
 */
public class CopyExternalFileLinkCmd extends CopyLinkCommand {

  public CopyExternalFileLinkCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected String getLinkText() {
    return ctrl.solDoc.getExternalFileLink();
  }
}
