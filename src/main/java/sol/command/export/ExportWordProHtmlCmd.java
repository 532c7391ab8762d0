/*
 * Exports HTML meant for word processors. It builds the HTML with the same HtmlCreator as the web
 * export but writes it through a WordProHtmlExporter. The steps run in order: analyze the output
 * range, create the HTML, then export; callers set every public field beforehand.
 */
package sol.command.export;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.command.Command;
import sol.config.CssInfo;
import sol.model.output.HtmlCreator;
import sol.model.output.TopicAnalyzer;
import sol.model.output.WordProHtmlExporter;

/**
 * HTMLエクスポートコマンドクラス(ワープロ用)
 */
public class ExportWordProHtmlCmd extends Command {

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
     * MS Word用の変換を行う
     */
    public boolean modifyForMsWord;
        
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportWordProHtmlCmd(SolController ctrl) {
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
        WordProHtmlExporter wordProHtmlExporter = new WordProHtmlExporter(
                ctrl, dlgStage, outputTarget, cssInfo);
        // modifyForMsWord is passed through setOption before execute, so the exporter has it when
        // it writes; if callers leave the field unset, it is false.
        wordProHtmlExporter.setOption(modifyForMsWord);
        wordProHtmlExporter.execute();
        
        return true;
    }
}
