/*
 * Writes topics as plain text, one line per topic, taken from each topic's simpleText field. An
 * absent or empty topic list writes nothing.
 */
package sol.model.text;

import sol.model.SolBlockManager;
import sol.model.SolIOException;

//
// TopicsTextクラスのサブクラス。
// TopicsDataを書き出すだけの簡単テキストファイルクラス。
//
public class SimpleTopicsText extends TopicsText {

  //---------------------------------------------------------
  // 基本メソッド
  //---------------------------------------------------------

  public SimpleTopicsText(SolBlockManager _blockMgr) {
    super(_blockMgr);
    return;
  }

  //---------------------------------------------------------
  // オーバーライドメソッド
  //---------------------------------------------------------

  @Override
  public void writeText() throws SolIOException {
    // topicsDataの内容（simpleTextフィールド）をテキストファイルに１行ずつ書き込む。
    //
    if(topicsData == null || topicsData.isEmpty()) {
      return;
    }
    for(TopicData topicData: topicsData) {
      // Only leading and trailing whitespace is trimmed, so a simpleText with inner newlines still
      // spans several lines.
      writeLine(topicData.simpleText.trim() + "\n");
    }
    return;
  }

}
