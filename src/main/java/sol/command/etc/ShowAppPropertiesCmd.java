/*
 * Shows the application properties by handing the work to the controller's showAppProperties
 * method; the command keeps no state, and every doAction call returns true.
 */
package sol.command.etc;

import sol.app.SolController;
import sol.command.Command;

/**
 * プロパティ表示コマンド
 */
public class ShowAppPropertiesCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowAppPropertiesCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {

        ctrl.showAppProperties();
                
        return true;
    }
}
