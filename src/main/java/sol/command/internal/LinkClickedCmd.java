/*
 * Acts on a clicked link in a block. linkType decides whether href is opened in a desktop app,
 * searched for as topic text, or handed to the browser.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.CommandForBlock;

/**
 * ブロックに置かれたリンク要素などがクリックされた時に（ＯＫされた時に）呼び出されるコマンドです。<br>
 *
 */
public class LinkClickedCmd extends CommandForBlock {

  /**
   * リンクのhref文字列。<br>
   */
  public String href = "";

  /**
   * リンクの種類。
   * “topic-title” または “file-path” でなければ、ブラウザで開きます。<br>
   */
  public String linkType = "url";

  public LinkClickedCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    // Any linkType other than the two named cases, including the default "url", goes to the
    // browser. A null linkType makes this string switch throw NullPointerException.
    switch (linkType) {
      case "file-path":
        ctrl.openDesktopApp(href);
        break;
      case "topic-title":
          blockMgr().findMgr.showBlockWithText(href);
        break;
      default:
        ctrl.launchBrowser(href);
        break;
    }
    return true;
  }

}
