/*
 * Shows the style properties by handing the work to the controller's showStyleProperties method;
 * the command keeps no state, and every doAction call returns true.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * スタイルプロパティ表示コマンド
 */
public class ShowStylePropertiesCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowStylePropertiesCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {

        ctrl.showStyleProperties();
                
        return true;
    }
}
