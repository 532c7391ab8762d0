/*
 * Exports the document as plain, OPML or Markdown text, chosen by exportType. A TopicAnalyzer runs
 * first over the output range. A switch then picks the text creator and the three save-dialog
 * strings, and a TextExporter writes the built text to the chosen target. Callers set every public
 * field before running the command.
 */
package sol.command.export;

import java.util.Arrays;
import java.util.List;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.command.Command;
import sol.model.output.OpmlTextCreator;
import sol.model.output.OutputTextCreator;
import sol.model.output.SimpleTextCreator;
import sol.model.output.TextExporter;
import sol.model.output.TopicAnalyzer;

/**
 * (単純)テキストファイル書き出しコマンドクラス
 */
public class ExportTextCmd extends Command {

    /**
     * ステージ
     */
    public Stage dlgStage;
    
    /**
     * アウトライン項目番号を付加する場合true
     */
    public boolean useItemNumber;
    
    /**
     * 出力範囲
     */
    public String outputRange;
    
    /**
     * 出力先
     */
    public String outputTarget;
    
    /**
     * エクスポートタイプ
     * "simple-text"または"opml-text"または"markdown-text"
     */
    public String exportType;
        
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportTextCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        // 解析処理
        TopicAnalyzer textAnalyzer = new TopicAnalyzer(ctrl, outputRange,
                useItemNumber);
        textAnalyzer.execute();
        
        // exportTypeによってクリエータクラスと
        // エクスポータに渡すパラメータを切り替える
        OutputTextCreator textCreator = null;
        // Holds the chooser title, the file-type label and the extension, read back below by index
        // 0, 1 and 2 and passed to setChooserParam.
        List<String> chooserParam = null;
        
        // A switch on a null exportType throws NullPointerException. An unknown value matches no
        // case and leaves textCreator null, which the check below turns into a RuntimeException
        // with the message "illegal exportType".
        switch(exportType) {
            case "simple-text":
                textCreator = new SimpleTextCreator(ctrl, outputRange,
                        useItemNumber);
                chooserParam = Arrays.asList(
                        "単純テキスト ファイルの保存",
                        "テキスト",
                        ".txt");
                break;
            case "opml-text":
                textCreator = new OpmlTextCreator(ctrl, outputRange,
                        useItemNumber);
                chooserParam = Arrays.asList(
                        "OPMLテキスト ファイルの保存",
                        "OPMLテキスト",
                        ".opml");
                break;
            // "markdown-text" builds its text with SimpleTextCreator, like "simple-text"; the two
            // differ only in the chooser title, the label and the ".md" extension.
            case "markdown-text":
                textCreator = new SimpleTextCreator(ctrl, outputRange,
                        useItemNumber);
                chooserParam = Arrays.asList(
                        "Markdownテキスト ファイルの保存",
                        "Markdownテキスト",
                        ".md");
        }
        
        if (textCreator == null) {
            throw new RuntimeException("illegal exportType");
        }
        
        // solファイルのテキスト文字列を作成する
        textCreator.execute();
        String text = textCreator.getText();
        
        // ファイルのエクスポートまたはエディタの書き換え
        TextExporter textExporter =
                new TextExporter(ctrl, dlgStage, outputTarget);

        textExporter.setTargetText(text);
        // For "opml-text", for example, this passes the OPML save title, the OPML label and
        // ".opml"; doAction returns true after execute.
        textExporter.setChooserParam(
                chooserParam.get(0),
                chooserParam.get(1),
                chooserParam.get(2));
        
        textExporter.execute();
        
        return true;
    }
}
