/*
 * Exports an outline-style HTML file. It reuses every setting field inherited from
 * ExportWebHtmlCmd, including cssInfo, and replaces only the steps: analyze the range, build the
 * outline HTML, then export.
 */
package sol.command.export;

import sol.app.SolController;
import sol.model.output.OutlineHtmlCreator;
import sol.model.output.OutlineHtmlExporter;
import sol.model.output.TopicAnalyzer;

/**
 * アウトラインHTML出力コマンドクラス
 */
public class ExportOutlineHtmlCmd extends ExportWebHtmlCmd {
        
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportOutlineHtmlCmd(SolController ctrl) {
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
        OutlineHtmlCreator textCreator =
                new OutlineHtmlCreator(ctrl, outputRange, useItemNumber);
        textCreator.execute();
                
        // HTMLファイルをエクスポートする        
        OutlineHtmlExporter htmlExporter = new OutlineHtmlExporter(
                ctrl, dlgStage, outputTarget, cssInfo);
        htmlExporter.execute();
                        
        return true;
    }
}
