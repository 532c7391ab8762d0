/*
 * Shows the document properties by handing the work to the controller's showDocProperties method;
 * the command keeps no state, and every doAction call returns true.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * ドキュメントプロパティ表示コマンド
 */
public class ShowDocPropertiesCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowDocPropertiesCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {

        ctrl.showDocProperties();
                
        return true;
    }
}
