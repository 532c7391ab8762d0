/*
 * Shows information about the current document by handing the work to the controller's document
 * object; the command keeps no state, and every call returns true.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * ファイルのプロパティ表示コマンド
 */
public class ShowAboutFileCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowAboutFileCmd(SolController ctrl) {
        super(ctrl);
    }
    
    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {

        ctrl.solDoc.showAboutDocument();
                
        return true;
    }
}
