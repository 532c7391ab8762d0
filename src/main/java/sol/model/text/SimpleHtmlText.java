/*
 * Wraps a whole HTML text in one topic: readText sanitizes the handler's text with the inclImgSrc
 * option and adds it to topicsData, with setOmitPutATag set on that topic.
 */
package sol.model.text;

import sol.model.SolBlockManager;
import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;

//
// TopicsTextクラスのサブクラス。
// HTMLテキストファイルの読み込みを行い、
// １つのTopicData要素をもつ構成とする。
//
public class SimpleHtmlText extends TopicsText {

  //---------------------------------------------------------
  // 基本メソッド
  //---------------------------------------------------------

  public SimpleHtmlText(SolBlockManager blockMgr) {
    super(blockMgr);
    return;
  }

  //---------------------------------------------------------
  // オーバーライドメソッド
  //---------------------------------------------------------

  @Override
  public void readText() throws SolIOException {
    TopicData topicData = new TopicData(blockMgr);
    topicData.setOmitPutATag(true);

    String text = topicsTextHandler.getText();
    // Topics already in topicsData are kept; this read only appends.
    topicData.sanitizedBodyHtml = WebTextUtil.sanitize(text, "inclImgSrc");
    topicsData.add(topicData);
    return;
  }

}
