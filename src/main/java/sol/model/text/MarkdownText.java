/*
 * Builds an outline of topics from Markdown text. parseLine sorts each line it is given into a
 * heading, a list item or plain text and stores it in mdLines. After the inherited read, readText
 * calls createTopicsData, which turns those lines into TopicData entries with a zero-based "level"
 * option. Headings take their depth directly, list items nest below the last heading, and runs of
 * plain lines merge into one paragraph topic one level below the item before them. The static
 * calcMarkdownScore and isMarkdownText detect Markdown by counting common syntax.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sol.app.App;
import sol.model.SolBlockManager;
import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;

//
// TopicsTextクラスのサブクラス。
// Markdown形式のテキストファイルの読み込みを行う。
//
public class MarkdownText extends TopicsText {

  //---------------------------------------------------------
  // メンバ
  //---------------------------------------------------------

  // 行ごとのMarkdownのハッシュタグ解析情報
  private final ArrayList<MdLine> mdLines = new ArrayList<MdLine>();

  // Markdown階層の最小レベル
  private int minMdLevel = 0;

  //---------------------------------------------------------
  // 基本メソッド
  //---------------------------------------------------------

  public MarkdownText(SolBlockManager _blockMgr) {
    super(_blockMgr);
    return;
  }

  @Override
  public void readText() throws SolIOException {
    super.readText();
    // The inherited read must finish first, because createTopicsData derives every level from the
    // complete mdLines list.
    createTopicsData();
    return;
  }

  //---------------------------------------------------------
  // 他クラスに対し非公開としたいメソッド
  //---------------------------------------------------------

  @Override
  protected void parseLine(String line) {
    // 入力された行の文字列のMarkdownのハッシュタグ解析を行い、
    // 解析情報をMdLineオブジェクトにまとめてmdLine変数に追加する。
    line = line.replaceAll("\r", "");
    // Carriage returns are removed above so CRLF input is classified like LF input. Every line,
    // blank ones included, gets its own MdLine, and blank lines later act as paragraph breaks.
    MdLine mdLine = new MdLine();
    mdLine.setLineText(line);
    mdLines.add(mdLine);
    return;
  }

  /**
   * Example: the lines "# A", "text", "## B" give A at index 0. "text" is emitted at index 1 when
   * "## B" arrives, and B is also at index 1.
   */
  protected void createTopicsData() {
    // mdLineから、topicsDataを作成していく。

    int lastMdLevel;
    // With no headings, the smallest list depth becomes both the base level and the list minimum
    // used by the placeholder test.
    int minHeaderLevel = getMinHeaderLevel();
    int minListLevel = 1;
    minMdLevel = minHeaderLevel;
    if(minMdLevel == 0) {
      minMdLevel = minListLevel = getMinListLevel();
    } else {
      //handle nothing
    }
    // lastMdLevel is the base minus one in both branches, so an unindented list item (depth 1)
    // before any heading lands on the base level. With a placeholder, the base drops by one and
    // the placeholder takes index 0. Example: plain text only gives base 0, then the placeholder
    // at -1 (index 0) and the text at level 0 (index 1).
    if(isNeededDummyTopTopic(minHeaderLevel, minListLevel)) {
      lastMdLevel = minMdLevel - 1;
      minMdLevel--;
      addTopicData("標題", minMdLevel);
    } else {
      lastMdLevel = minMdLevel - 1;
    }

    // 最初にFLPレベルとして出力すべきレベル
    int flpLevel = findTopParagraphLevel();
    String flpText = "";

    for(MdLine mdLine: mdLines) {
      // A heading, a list item or a blank line closes the paragraph being gathered and emits it at
      // the current flpLevel.
      if(mdLine.headerLevel > 0 || mdLine.listLevel > 0 || mdLine.bodyText.isEmpty()) {
        if(!flpText.isEmpty()) {
          addTopicData(flpText, flpLevel);
          flpText = "";
        } else {
          //handle nothing
        }
      } else {
        //handle nothing
      }
      if(mdLine.headerLevel > 0) {
        lastMdLevel = mdLine.headerLevel;
        flpLevel = lastMdLevel + 1;
        addTopicData(mdLine.bodyText, lastMdLevel);
      } else if(mdLine.listLevel > 0) {
        // リストは直前の見出しレベルを基準にした深さとする。
        int lastListLevel = lastMdLevel + mdLine.listLevel;
        // Example: after "## B" (lastMdLevel 2), an item indented one step (depth 2) goes to level
        // 4, and text under it goes to level 5.
        flpLevel = lastListLevel + 1;
        addTopicData(mdLine.bodyText, lastListLevel);
      } else {
        // Consecutive plain lines are joined with no separator, so "ab" followed by "cd" forms one
        // topic "abcd".
        flpText += mdLine.bodyText;
      }
    }
    // Emits paragraph text left over when the input ends without a blank line.
    if(!flpText.isEmpty()) {
      addTopicData(flpText, flpLevel);
    } else {
      //handle nothing
    }
    return;
  }

  /**
   * Returns one below the first heading depth, or one below the raw depth of the first list item,
   * whichever comes first. With neither, it returns one below the base level.
   */
  private int findTopParagraphLevel() {
    // 最初の見出し行またはリスト行のレベルに1を加えた値を返す。
    for(MdLine mdLine: mdLines) {
      if(mdLine.headerLevel > 0) {
        return mdLine.headerLevel + 1;
      }
      if(mdLine.listLevel > 0) {
        return mdLine.listLevel + 1;
      }
    }
    return minMdLevel + 1;
  }

  /**
   * 100 is a sentinel above any heading depth (1 to 6); if it survives the scan, no heading exists
   * and 0 is returned.
   */
  private int getMinHeaderLevel() {
    // mdLines内の見出しレベル最小値を返す。見出し行がなければゼロを返す。
    int minLevel = 100;
    for(MdLine mdLine: mdLines) {
      if(mdLine.headerLevel == 0 || mdLine.headerLevel >= minLevel) {
        continue;
      }
      minLevel = mdLine.headerLevel;
    }
    if(minLevel == 100) {
      minLevel = 0;
    } else {
      //handle nothing
    }
    return minLevel;
  }

  /**
   * Uses the same sentinel scan as getMinHeaderLevel, applied to list depths.
   */
  private int getMinListLevel() {
    // mdLines内のリストレベル最小値を返す。リスト行がなければゼロを返す。
    int minLevel = 100;
    for(MdLine mdLine: mdLines) {
      if(mdLine.listLevel == 0 || mdLine.listLevel >= minLevel) {
        continue;
      }
      minLevel = mdLine.listLevel;
    }
    if(minLevel == 100) {
      minLevel = 0;
    } else {
      //handle nothing
    }
    return minLevel;
  }

  /**
   * mdLines.get(0) is reached only when a heading or list line exists, so the list is never empty
   * there. Example: a single "# A" on the first line needs no placeholder. Two level-1 headings,
   * or one preceded by text, do need one.
   */
  private boolean isNeededDummyTopTopic(int minHeadderLevel, int minListLevel) {
    // 最小レベルの見出し行（見出しがなければ最小ネストのリスト行）が
    // 1個だけで、かつ先頭行にある場合のみfalseを返す。
    if(minHeadderLevel > 0) {
      int cnt = getMdLineCountHavingSameHeaderLevel(minHeadderLevel);
      if(cnt != 1) {
        return true;
      }
      // 1個しかなくても、先頭にあるかどうかで判断
      MdLine mdLine = mdLines.get(0);
      return mdLine.headerLevel != minHeadderLevel;
    } else if(minListLevel > 0) {
      int cnt = getMdLineCountHavingSameListLevel(minListLevel);
      if(cnt != 1) {
        return true;
      }
      MdLine mdLine = mdLines.get(0);
      return mdLine.listLevel != minListLevel;
    } else {
      //(ifEnd)
    }
    return true;
  }

  private int getMdLineCountHavingSameHeaderLevel(int mdLevel) {
    int cnt = 0;
    for(MdLine mdLine: mdLines) {
      if(mdLine.headerLevel == mdLevel) {
        cnt++;
      }
    }
    return cnt;
  }

  private int getMdLineCountHavingSameListLevel(int mdListLevel) {
    int cnt = 0;
    for(MdLine mdLine: mdLines) {
      if(mdLine.listLevel == mdListLevel) {
        cnt++;
      }
    }
    return cnt;
  }

  /**
   * Empty titles are skipped, which drops headings and items that have no text. The stored level
   * is relative to minMdLevel: heading depth 2 with base 1 is stored as "1".
   */
  private void addTopicData(String title, int mdLevel) {
    // mdLinesから抽出された情報からtopicsData行データを生成して追加する。
    if(title.isEmpty()) {
      return;
    }
    TopicData topicData =  new TopicData(blockMgr);
    topicData.sanitizedBodyHtml = WebTextUtil.escapeHtmlSpecialChars(title, "\"'&");
    int topicIdx = mdLevel - minMdLevel;  //最小レベルをゼロに合わせる
    topicData.options.put("level", String.valueOf(topicIdx));
    topicsData.add(topicData);
    return;
  }

  //---------------------------------------------------------
  // 静的メソッド
  //---------------------------------------------------------

  public static boolean isMarkdownText(String text) {
    // 渡されたテキストファイルがMarkdown形式かどうかを返す
    double mdScore = calcMarkdownScore(text);
    // Example: two headings (3.0) qualify. One heading plus one list item (2.5) needs some inline
    // markup to reach 3.
    return mdScore >= 3;
  }

  public static double calcMarkdownScore(String text) {
    // 渡されたテキストファイルがMarkdown形式である
    // 度合いをカウントして返す。
    double score = 0.0;
    String[] lines = text.split("\\R");  // \R = \r\n, \r, \n のいずれ

    // 見出し
    Pattern heading = Pattern.compile("^#{1,6}\\s+.+");
    // 箇条書き（順不同）
    Pattern ul      = Pattern.compile("^\\s*([*+-])\\s+.+");
    // 番号付きリスト
    Pattern ol      = Pattern.compile("^\\s*\\d+\\.\\s+.+");
    // コードブロック開始/終了
    Pattern codeFen = Pattern.compile("^\\s*```.*");
    // 引用
    Pattern bq      = Pattern.compile("^\\s*>\\s+.+");

    int headingHits = 0;
    int listHits    = 0;
    int codeFenHits = 0;
    int bqHits      = 0;

    for (String line : lines) {
      if (heading.matcher(line).matches()) headingHits++;
      if (ul.matcher(line).matches())      listHits++;
      if (ol.matcher(line).matches())      listHits++;
      if (codeFen.matcher(line).matches()) codeFenHits++;
      if (bq.matcher(line).matches())      bqHits++;
    }

    // 重み付け
    score += headingHits * 1.5;
    score += listHits    * 1.0;
    score += codeFenHits * 1.5;
    score += bqHits      * 1.0;

    // インライン判定（補助的）
    Pattern inlineCode = Pattern.compile("`[^`]+`");
    Pattern bold       = Pattern.compile("(\\*\\*[^*]+\\*\\*|__[^_]+__)");
    Pattern italic     = Pattern.compile("(?<!\\*)\\*[^*]+\\*(?!\\*)|(?<!_)_[^_]+_(?!_)");

    // Line patterns add per match, but each inline pattern adds its bonus at most once for the
    // whole text, so inline markup contributes at most 2.5.
    if (inlineCode.matcher(text).find()) score += 1.0;
    if (bold.matcher(text).find())       score += 1.0;
    if (italic.matcher(text).find())     score += 0.5;

    return score;
  }

  //---------------------------------------------------------
  private class MdLine {
    //-------------------------------------------------------
    // 行ごとのMarkdownのハッシュタグ解析情報
    //-------------------------------------------------------

    String bodyText = "";
    int headerLevel = 0;
    int listLevel = 0;

    /**
     * A heading needs one to six '#' followed by whitespace, so "#x" and seven '#' stay plain
     * text.
     */
    void setLineText(String lineText) {
      Pattern pattern = Pattern.compile("^(#{1,6})\\s(.*)");
      Matcher m = pattern.matcher(lineText);
      if(m.find()) {
        String tag = m.group(1);
        headerLevel = tag.length();
        bodyText = m.group(2);
      } else {
        // Numbered items need the dot, so "1. thing" counts as a list and "2024 was a year" stays
        // plain text.
        pattern = Pattern.compile("^(\\s*)([*+-]|\\d+\\.)\\s(.*)");
        m = pattern.matcher(lineText);
        if(m.find()) {
          String tag = m.group(1);
          int spaceCount = App.config.getInt("space-count-for-tab");
          String levelText = " ".repeat(spaceCount);
          tag = tag.replaceAll("\t", levelText); // tab -> spaceCount個のSPACE
          // Tabs in the indent are expanded to the configured space count first. With 4, "    - x"
          // has depth 4/4+1 = 2, and an unindented item has depth 1.
          listLevel = tag.length() / spaceCount + 1;
          bodyText = m.group(3);
        } else {
          bodyText = lineText;
        }
      }
      return;
    }

  }

}
