/*
 * Copies a short topic link made of "..", '#' and the topic text. It reuses CopyTopicLinkCmd's
 * checks on the active block but not its document link base.
 */
package sol.command.link;

import sol.app.SolController;
import sol.model.utility.LinkStringFinder;

/**
 * ブロックのための短いリンクをクリップボードにコピーします。<br>
 *
 */
public class CopyTopicShortLinkCmd extends CopyTopicLinkCmd {

  public CopyTopicShortLinkCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected String getLinkText(String targetText) {
    // Example: topic text Notes gives ..#Notes, which stays unquoted unless LinkStringFinder flags
    // a character.
    String linkText = ".." + "#" + targetText;
    if (LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
      linkText = "\"" +  linkText + "\"";
    }

    return linkText;
  }

}
