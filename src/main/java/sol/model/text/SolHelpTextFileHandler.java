/*
 * Opens help documents as read-only class-path resources. isHelpFile selects them by path prefix,
 * and the constructor marks both the topics text and the handler read-only. Locking is skipped,
 * and getReader reads the resource as UTF-8 instead of a file on disk.
 */
package sol.model.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import sol.app.App;
import sol.model.SolIOException;

//
// SolTextFileHandlerのサブクラス。
// JAR内リソースのヘルプファイルを読み取り専用で読み込む。
// 
public class SolHelpTextFileHandler extends SolTextFileHandler {
  //-------------------------------------------------------

  public static boolean isHelpFile(String _filePath) {
    // 渡された引数がsol5テキストのヘルプファイルのパスか否かを返す。
    if(_filePath.startsWith("/helps/")) {
      return true;
    }
    return false;
  }

  public SolHelpTextFileHandler(TopicsText _topicsText) {
    super(_topicsText);
    _topicsText.options.put("read-only", "true");
    isReadOnlyFile = true;
    return;
  }

  @Override
  protected boolean tryLockFileIfPossible() {
    // ヘルプファイルは常に読み取り専用のため、ファイルロックは行わない。
    return true;
  }

  //-------------------------------------------------------
  // オーバーライドメソッド
  //-------------------------------------------------------

  @Override
  public BufferedReader getReader() throws SolIOException {
    // テキストファイルを１行ずつ読むためのリーダーを
    // 取り出して返す。
    // ここではJAR内リソースのヘルプファイルを読むために
    // オーバーライドされた処理を行う。
    try {
      // The path is an absolute resource name resolved through App's class. The caught IOException
      // covers the UnsupportedEncodingException that the charset-name constructor declares.
      InputStream inputStream = App.class.getResourceAsStream(filePath);
      return new BufferedReader( new InputStreamReader(inputStream, "UTF-8"));
    } catch(IOException e) {
      throw new SolIOException(e);
    }
  }

}
