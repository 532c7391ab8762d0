/*
 * Supplies solDoc's document link as the text that CopyLinkCommand copies to the clipboard and
 * announces.
 */
package sol.command.link;

import sol.app.SolController;

/**
 * トピックファイルの相対URLをクリップボードにコピーするクラスです。<br>
 *
 */
public class CopyDocumentLinkCmd extends CopyLinkCommand {

  public CopyDocumentLinkCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected String getLinkText() {
    return ctrl.solDoc.getDocumentLink();
  }
}
