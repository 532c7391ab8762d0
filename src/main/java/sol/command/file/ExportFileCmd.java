/*
 * Opens the export-format selection dialog through the controller. It extends CommandForBlock
 * rather than Command, and its doAction returns true on every call.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.CommandForBlock;

/**
 * ファイルエクスポートコマンド
 */
public class ExportFileCmd extends CommandForBlock {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ExportFileCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     * @return trueが返る
     */
    @Override
    protected boolean doAction() {
        
        // エクスポートダイアログを開く
        ctrl.showSelectExportFormatDlg();

        return true;
    }
}
