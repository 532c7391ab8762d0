/*
 * Builds topics from OPML text. readText parses the handler's loaded text as XML, takes the first
 * body element and walks its descendants depth first, so each element becomes a TopicData that is
 * directly followed by its own children. The nesting depth, starting at 1 for body's direct
 * children, is stored as the "level" option. isOpmlText is a plain substring check for an opml
 * version attribute.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import sol.model.SolBlockManager;
import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;

//
// TopicsTextクラスのサブクラス。
// OPML形式のテキストファイルの読み込みを行う。
//
public class OpmlText extends TopicsText {

  //---------------------------------------------------------
  // 基本メソッド
  //---------------------------------------------------------

  public OpmlText(SolBlockManager _blockMgr) {
    super(_blockMgr);
    return;
  }

  //---------------------------------------------------------
  // 静的メソッド
  //---------------------------------------------------------

  public static boolean isOpmlText(String text) {
    // 渡されたテキストファイルがOPML形式であるかどうかを返す
    int pos = text.indexOf("<opml version=");
    return (pos >= 0);
  }

  //---------------------------------------------------------
  // オーバーライドメソッド
  //---------------------------------------------------------

  @Override
  public void readText() throws SolIOException {
    // 読み取り済みのOPMLテキストの<body>要素以下をtopicsDataに取り込む。
    String opmlText = topicsTextHandler.getText();
    // The list is replaced rather than appended to, so each read starts from an empty outline.
    topicsData = new ArrayList<TopicData>();

    Document doc = Jsoup.parse(opmlText, "", Parser.xmlParser());
    Element body = doc.selectFirst("body");
    findChildOutlines(body, 1);
    return;
  }

  private void findChildOutlines(Element element, int level) {
    // 渡された要素の子要素を取り込み、さらにその子要素を再帰的に取り込む。

    List<Element> childOutlines = element.children();
    if(childOutlines.isEmpty()) {
      return;
    }

    for(Element outline: childOutlines) {
      // Every child element is taken whatever its tag, and one without a text attribute still
      // yields a topic with a blank body. A non-blank _note is added on its own line, and after
      // escaping each newline gets a <br> so the break survives as HTML.
      String text = outline.attr("text");
      String note = outline.attr("_note");
      if(!note.isBlank()) {
        text += "\n" + note;
      } else {
      }

      if(text.isBlank()) {
        //本文はブランクのまま続ける
      } else {
        text = WebTextUtil.escapeHtmlSpecialChars(text, "\"'");
        text = text.replaceAll("\n", "<br>\n");
      }

      TopicData topicData = new TopicData(blockMgr);
      topicData.sanitizedBodyHtml = text;
      topicData.options.put("level", String.valueOf(level));
      topicsData.add(topicData);

      findChildOutlines(outline, level + 1);  //子要素

    }
    return;
  }

}
