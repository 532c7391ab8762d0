/*
 * Supplies solDoc's external folder link to CopyLinkCommand, which copies it and shows a short
 * alert unless it is blank.
 */
package sol.command.link;

import sol.app.SolController;

/**
 * 外部フォルダへ向かうリンクをクリップボードにコピーします。<br>
 *
 */
public class CopyExternalFolderLinkCmd extends CopyLinkCommand {

  public CopyExternalFolderLinkCmd(SolController ctrl) {
    super(ctrl);

  }

  @Override
  protected String getLinkText() {

    return ctrl.solDoc.getExternalFolderLink();
  }
}
