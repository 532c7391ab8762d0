/*
 * Exports the document as an HTML file for web browsers. A TopicAnalyzer runs over the output
 * range, an HtmlCreator builds the HTML, and an HtmlExporter writes it using the CSS settings.
 * Callers set the public fields before running the command, and ExportOutlineHtmlCmd inherits
 * them.
 */
package sol.command.export;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.command.Command;
import sol.config.CssInfo;
import sol.model.output.HtmlCreator;
import sol.model.output.HtmlExporter;
import sol.model.output.TopicAnalyzer;

/**
 * HTMLエクスポートコマンドクラス(Webブラウザ用)
 */
public class ExportWebHtmlCmd extends Command {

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
     * CssInfo
     */
    public CssInfo cssInfo;
        
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportWebHtmlCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する(overide)
     */
    @Override
    protected boolean doAction() {
        
        // 解析処理
        TopicAnalyzer textAnalyzer = new TopicAnalyzer(ctrl, outputRange,
                useItemNumber);
        textAnalyzer.execute();

        // solファイルのHTML文字列を作成する
        HtmlCreator textCreator = new HtmlCreator(ctrl, outputRange,
                useItemNumber);
        textCreator.execute();
                
        // HTMLファイルをエクスポートする
        HtmlExporter htmlExporter = new HtmlExporter(ctrl, dlgStage,
                outputTarget, cssInfo);
        htmlExporter.execute();
                        
        return true;
    }
}
