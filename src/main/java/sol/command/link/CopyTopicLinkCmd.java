/*
 * Builds a link to the active block's topic text and hands it to CopyLinkCommand for copying.
 * getLinkText first resolves the target block, then getTopicTextForLink accepts only a topic body
 * without child elements. The overridable getLinkText(String) then joins the document link base
 * and that text with '#'. If the body has child elements, the user may convert it to plain text,
 * and the command then queues itself to run again.
 */
package sol.command.link;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import sol.app.SolController;
import sol.command.edit.ToSimpleTextCmd;
import sol.model.utility.JsoupHandler;
import sol.model.utility.LinkStringFinder;
import sol.model.utility.WebTextUtil;

/**
 * ブロックのための相対URLをクリップボードにコピーします。<br>
 *
 */
public class CopyTopicLinkCmd extends CopyLinkCommand {

  public CopyTopicLinkCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected String getLinkText() {
    setTargetBlock();

    String targetText = getTopicTextForLink();
    // Blank text means the topic could not be used, so the empty result makes doAction stop
    // without copying.
    if (targetText.isBlank()) {
      return "";
    }

    return getLinkText(targetText);
  }

  /**
   * アクティブブロックの単純文字列（htmlの改行を含んでもいい）を得ます。<br>
   *
   * @return 処理に失敗時はブランク
   */
  protected String getTopicTextForLink () {
    if (block.getSolBody().hasChildElements()) {
      ButtonType answer = ctrl.appDlg.showConfirm("単純文字列でないトピックのリンクは作成できません。"
                      + "\n" + "トピック文字列を単純文字列に変換しますか？");

      if (answer == ButtonType.YES) {
        ToSimpleTextCmd cmd = new ToSimpleTextCmd(ctrl);
        cmd.block = block;
        cmd.execute();
        // The re-run is queued rather than called directly, so this execution first returns empty
        // and ends before the command runs again on the converted block.
        Platform.runLater(() -> {
          this.execute();
        });
      }
      return "";
    }

    String targetText = JsoupHandler.getInnerHtml(block.getSolBody().element).trim();
    if (targetText.isBlank()) {
      ctrl.appDlg.showAlert("空トピックのリンクは作成できません。");
      return "";
    }

    return WebTextUtil.resumeHtmlSpecialChars(targetText);
  }

  /**
   * アクティブブロックのリンクを得ます。<br>
   *
   * @param targetText トピックの文字列
   * @return リンクの文字列
   */
  protected String getLinkText(String targetText) {
    String link = ctrl.solDoc.getDocumentLinkBase();
    String linkText = "";
    if (!link.isBlank()) {
      linkText = link + "#" + targetText;
      // A link such as base#topic is wrapped in double quotes when LinkStringFinder reports a
      // character unusual for a file path. A blank base leaves the link empty, so nothing is
      // copied.
      if (LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
        linkText = "\"" +  linkText + "\"";
      }
    }

    return linkText;
  }
}
