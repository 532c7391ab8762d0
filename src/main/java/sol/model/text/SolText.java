/*
 * Reads and writes the sol5 text format: marker lines {%tag%} and {%/tag%} wrap an options block
 * of key=value lines, a style block of user CSS, a topics block of topics (each with options and a
 * body) and an images block. writeText emits these in that order and skips empty ones. readText
 * accepts them in any order but rejects any other line and any missing closing marker. Image
 * strings are split into 80-character lines on write and rejoined on read, and topic bodies are
 * sanitized on read.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sol.model.SolBlockManager;
import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;
import sol.utility.TextUtil;

//
// TopicsTextクラスのサブクラス。
// sol5形式のテキストファイルの読み込み、書き出しを行う。
//
public class SolText extends TopicsText {

  //---------------------------------------------------------
  // 静的メソッド
  //---------------------------------------------------------

  public static boolean isSolText(String text) {
    // The marker must begin at index 0, so leading whitespace or a byte-order mark makes this
    // false.
    return text.indexOf("{%sol5-text%}") == 0;
  }

  //---------------------------------------------------------
  // 基本メソッド
  //---------------------------------------------------------

  public SolText(SolBlockManager _blockMgr) {
    super(_blockMgr);
    return;
  }

  //---------------------------------------------------------
  // オーバーライドメソッド
  //---------------------------------------------------------

  @Override
  protected void clear() {
    //SolText独自領域のクリア
    this.userCss = "";
    if(options != null) {
      options.clear();
    }

    //super.clear()で main領域をクリア
    super.clear();
    return;
  }

  @Override
  public void writeText() throws SolIOException {
    String tag = "sol5-text";
    writeLine("{%" + tag + "%}");
    writeOptions("options", options);
    this.writeTextBlock("style", this.userCss);
    this.writeTopicsData();
    this.writeImages();
    writeLine("{%/" + tag + "%}");

    return;
  }

  protected void writeTextBlock(String tag, String text) throws SolIOException {
    // Splits on "\n" only; String.split drops trailing empty strings, so trailing blank lines of
    // the CSS are not written.
    if(TextUtil.isEmpty(text)) {
      return;
    }

    String[] lines = text.split("\n");
    this.writeLines(tag, lines);
    return;
  }

  protected void writeOptions(String tag,
               HashMap<String, String> map) throws SolIOException {
    // An empty map writes nothing, not even the markers. Entries come out in HashMap iteration
    // order, which is not fixed.
    if(map == null || map.isEmpty()) {
      return;
    }
    writeLine("{%" + tag + "%}");
      for(Map.Entry<String, String> entry: map.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      writeOption(key, value);
    }
    writeLine("{%/" + tag + "%}");

    return;
  }

  /**
   * When isForFile is true, read-only is never written and to-be-read-only is written under the
   * key read-only, which a later read loads as read-only. The rename happens before the blank
   * check, so a blank value is still dropped.
   */
  protected void writeOption(String key, String value) throws SolIOException {
    // オプションの「値」が空の場合は書き出さない。
    if(isForFile()) {
      switch(key) {
        case "read-only":
          return;  //「ファイルを読み取り専用として開く」をオプション値に記入して保存しない。
        case "to-be-read-only":
          key = "read-only"; // to-beを外して保存
          break;
        default:
          //do nothing
      }
    } else {
    }
    if(value == null || value.isBlank()) {
      return;
    } else {
      //do continue
    }
    writeLine(key + "=" + value);
    return;
  }

  @Override
  protected void writeTopicsData() throws SolIOException {
    // An empty list writes no topics block at all.
    if(topicsData == null || topicsData.isEmpty()) {
      return;
    }
    String tag = "topics";
    writeLine("{%" + tag + "%}");
    for(TopicData topicData: topicsData) {
      this.writeTopic(topicData);
    }
    writeLine("{%/" + tag + "%}");
    return;
  }

  protected void writeTopic(TopicData topicData) throws SolIOException {
    String tag = "topic";
    writeLine("{%" + tag + "%}");
    writeOptions("topicOptions", topicData.options);

    String[] lines = getBodyTextLinesForSave(topicData);
    this.writeLines("topicBody", lines);

    writeLine("{%/" + tag + "%}");
    return;
  }

  protected String[] getBodyTextLinesForSave(TopicData topicData)
    throws SolIOException {
    // topicDataのsanitizedBodyHtmlテキストをsplit()して行の文字列を取り出し、リターンする。

    String[] lines = topicData.sanitizedBodyHtml.split("\n");
    for(int i=0; i < lines.length; i++) {
      if(lines[i].isBlank()) {
        continue; // 空行はそのままとする
      } else {
        // 閉じタグと同じ行が本文にある場合、閉じタグと誤認されないよう空白を付ける
        if(lines[i].equals("{%/topicBody%}")) {
          // readLines ends a body at a line exactly equal to the closing marker. A body line with
          // that text therefore gets a trailing space so it is read back as content; the space is
          // not removed on read.
          lines[i] = lines[i] + " ";
        }
      }
    }
    return lines;
  }

  /**
   * Writes the markers even for an empty array.
   */
  protected void writeLines(String tag, String[] lines) throws SolIOException {
    writeLine("{%" + tag + "%}");
    for(String line: lines) {
      this.writeLine(tag, line);
    }
    writeLine("{%/" + tag + "%}");
    return;
  }

  @Override
  protected void writeImages() throws SolIOException {
    if(imageSrcs == null || imageSrcs.isEmpty()) {
      return;
    }
    String tag = "images";
    writeLine("{%" + tag + "%}");
    for(String imageSrc : imageSrcs) {
      // Uses 80 characters per line, so a 200-character source becomes lines of 80, 80 and 40.
      this.writeDividedLines("image", imageSrc, 80);
    }
    writeLine("{%/" + tag + "%}");
    return;
  }

  protected void writeDividedLines(String tag, String text,
           int lineSize) throws SolIOException {
    // 引数のlineSizeで指定された文字数で１行として
    // 複数行に分割して書き出される。
    // textがnullの場合は空文字列として扱う。
    writeLine("{%" + tag + "%}");
    if(text == null) {
      text = "";
    } else {
    }
    // The length check breaks out before substring(lineSize) could run on a shorter remainder.
    // Example: 160 characters gives two 80-character lines, stopping when the remainder equals
    // lineSize. Null or empty text writes only the markers.
    for(;text.length() > 0; text = text.substring(lineSize)) {
      if(text.length() <= lineSize) {
        this.writeLine(tag, text);
        break;
      } else {
      }
      String line = text.substring(0, lineSize);
      this.writeLine(tag, line);
    }
    writeLine("{%/" + tag + "%}");
    return;
  }

  @Override
  public void readText() throws SolIOException {
    // sol5形式のテキストを１行ずつ読み込み、
    // オプション、スタイル、トピック、画像の各ブロックを取り込む。

    String line;

    // Empty input returns without touching the current state; otherwise the first line must be
    // exactly the opening marker.
    line = readLine();
    if(line == null) {
      return;
    } else {
    }

    String tag = "sol5-text";
    if(!line.equals("{%" + tag + "%}")) {
      throw new SolIOException("sol5ファイルではありません。");
    }
    // Blocks may repeat, and a later one replaces the earlier one because each reader assigns a
    // fresh value. End of input before the closing marker is an error.
    while((line = readLine()) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return;
      }
      switch(line) {
        case "{%options%}":
          this.options = readOptions("options");
          break;
        case "{%style%}":
          userCss = this.readLines("style", "withCR");
          break;
        case "{%topics%}":
          this.readTopics();
          break;
        case "{%images%}":
          this.readImages();
          break;
        default:
          throw new SolIOException("sol-textデータが不正です。");
      }
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  @Override
  public HashMap<String, String> getOptions() {
    // Returns a new map with the same entries, so callers cannot change the stored options through
    // it.
    HashMap<String, String> optionsClone = new HashMap<>();
    this.options.forEach((key, value) -> {
        optionsClone.put(key, value);
    });
    return optionsClone;
  }

  @Override
  public String getUserCss() {
    return this.userCss;
  }

  protected HashMap<String, String> readOptions(String tag) throws SolIOException {
    HashMap<String, String> map = this.readOptionLines(tag);
    // Only when isForFile is true, options with aes=true are rejected. readTopic also goes through
    // this method, so the check covers each topic's options as well.
    if(isForFile() && TextUtil.equals(map.get("aes"), "true")) {
      throw new SolIOException("この版のSol5では暗号化文書を読み込むことはできません。");
    }
    return map;
  }

  private HashMap<String, String> readOptionLines(String tag) throws SolIOException {
    HashMap<String, String> map = new HashMap<>();
    String line;
    while((line = this.readLine()) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return map;
      }
      // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a line with no '=' is a
      // syntax error.
      int pos = line.indexOf("=");
      if(pos < 0) {
        throw new SolIOException(tag + " の構文に誤りがあります。");
      }
      String key = line.substring(0, pos);
      String value = line.substring(pos + 1);
      map.put(key, value);
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  protected void readTopics() throws SolIOException {
    String tag = "topics";
    String memberTag = "topic";
    // topicsData is replaced before parsing, so after an error it holds only the topics read so
    // far.
    topicsData = new ArrayList<TopicData>();

    String line;
    while((line = this.readLine()) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return;
      }
      if(!line.equals("{%" + memberTag + "%}")) {
        throw new SolIOException(tag + " タグの構成に誤りがあります。");
      }
      this.readTopic();
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  protected void readTopic() throws SolIOException {
    String line;
    TopicData topicData = new TopicData(this.blockMgr);
    // The topic is added before its content is parsed, so a topic that fails partway stays in the
    // list.
    topicsData.add(topicData);
    String tag = "topic";
    while((line = this.readLine()) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return;
      }
      switch(line) {
        case "{%topicOptions%}":
          topicData.options = readOptions("topicOptions");
          break;
        case "{%topicBody%}":
          topicData.sanitizedBodyHtml = WebTextUtil.sanitize(readLines("topicBody", "withCR"), "inclImgSrc");
          break;
        default:
          throw new SolIOException(tag + " タグの構成に誤りがあります。");
      }
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  protected String readLines(String tag, String withCR) throws SolIOException {
    //tagは "style", "topicBody", "image" など
    String text = "";
    String line;
    while((line = this.readLine(tag)) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return text;
      }
      // With withCR, a newline is inserted only once the text so far is non-blank, so leading
      // blank lines vanish: "", "a", "b" gives "a\nb". Without it, lines are concatenated
      // directly, which rejoins image data split by writeDividedLines.
      if(withCR.equals("withCR") && !text.isBlank()) {
        text += "\n";
      }
      text += line;
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  /**
   * imageSrcs is replaced, and each {%image%} block becomes one string.
   */
  protected void readImages() throws SolIOException {
    String tag = "images";
    String memberTag = "image";
    imageSrcs = new ArrayList<String>();
    String line;
    while((line = this.readLine(tag)) != null) {
      if(line.equals("{%/" + tag + "%}")) {
        return;
      }
      if(!line.equals("{%" + memberTag + "%}")) {
        throw new SolIOException(tag + " タグの構成に誤りがあります。");
      }
      String imageData = this.readLines(memberTag, "withoutCR");
      imageSrcs.add(imageData);
    }
    throw new SolIOException(tag + " タグが閉じていません。");
  }

  /**
   * Only the text of the first topicBody block and of the images block is compared; options, style
   * and later topics do not affect the result. A null string counts as having both parts empty.
   */
  public static boolean isSameBody(String solTextStr1, String solTextStr2) {
    // 渡された2つのsol5形式テキストの本文と画像の部分が同一か否かを返す。

    if(! getBodyString(solTextStr1).equals(getBodyString(solTextStr2))) {
      return false;
    }
    return getImagesString(solTextStr1).equals(getImagesString(solTextStr2));
  }

  /**
   * Returns the raw text between the first pair of body markers, or "" when the input is null or
   * has no body block.
   */
  public static String getBodyString(String solTextStr) {
    if(solTextStr == null) {
      return "";
    }
    String ptn = "\\{%topicBody%\\}([\\s\\S]*?)\\{%\\/topicBody%\\}";
    Pattern pattern = Pattern.compile(ptn);
    Matcher matcher = pattern.matcher(solTextStr);
    if(matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }

  public static String getImagesString(String solTextStr) {
    if(solTextStr == null) {
      return "";
    }
    String ptn = "\\{%images%\\}([\\s\\S]*?)\\{%\\/images%\\}";
    Pattern pattern = Pattern.compile(ptn);
    Matcher matcher = pattern.matcher(solTextStr);
    if(matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }

}
