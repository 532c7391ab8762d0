/*
 * Exports the document as Markdown text in three steps: a TopicAnalyzer runs over the output
 * range, a MarkdownTextCreator builds the text, and a TextExporter writes it. Callers fill the
 * public fields before running the command; dlgStage and outputTarget go only to the exporter.
 */
package sol.command.export;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.command.Command;
import sol.model.output.MarkdownTextCreator;
import sol.model.output.TextExporter;
import sol.model.output.TopicAnalyzer;

/**
 * Markdown テキスト出力コマンドクラス
 */
public class ExportMarkdownTextCmd extends Command {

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
     * 段落あり
     */
    public boolean useParagraph;
    
    /**
     * 最小見出しレベル
     */
    public int minHeaderLevel;
    
    /**
     * タブをスペース表現にするインデント数
     */
    public int spaceCountForTab;
        
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportMarkdownTextCmd(SolController ctrl) {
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

        // solファイルのMarkdown文字列を作成する
        MarkdownTextCreator textCreator =
                new MarkdownTextCreator(ctrl, outputRange, useItemNumber);
        
        // setParameters is called before execute, so the paragraph, minimum heading level and
        // tab-width settings are in place when the Markdown text is built.
        textCreator.setParameters(useParagraph, minHeaderLevel,
                spaceCountForTab);
        textCreator.execute();
        String text = textCreator.getText();
        
        // ファイルのエクスポートまたはエディタの書き換え
        TextExporter textExporter =
                new TextExporter(ctrl, dlgStage, outputTarget);

        textExporter.setTargetText(text);
        // The chooser gets a save title, a file-type label and the ".md" extension, in that order;
        // doAction returns true once the exporter's execute returns.
        textExporter.setChooserParam(
                "Markdown テキスト ファイルの保存",
                "Markdown テキスト",
                ".md");
        
        textExporter.execute();
        
        return true;
    }
}
