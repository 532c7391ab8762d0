/*
 * Base for the link-copy commands. A subclass supplies the text through getLinkText, and doAction
 * copies it to the clipboard and then shows a short alert for a configured time.
 */
package sol.command.link;

import sol.app.SolController;
import sol.command.CommandForBlock;

/**
 * リンク文字列をクリップボードにコピーするコマンドです。<br>
 *
 */
public abstract class CopyLinkCommand extends CommandForBlock {

  public CopyLinkCommand(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    String linkText = getLinkText();

    // A blank link fails the command with no copy and no alert; a null from getLinkText would
    // throw here.
    if (linkText.isBlank()) {
       return false;
     }

    ctrl.copyTextToClipboard(linkText);

    int displayTime = ctrl.getConfig().getInt("display-time-of-copy-link-alert");
    ctrl.appDlg.showShortAlert("リンクをコピーしました。" , displayTime);

    return true;
  }

  protected abstract String getLinkText();
}
