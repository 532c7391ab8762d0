/*
 * Opens the about dialog by handing the work to the controller's showAbout method; the command
 * keeps no state of its own, and doAction returns true on every call.
 */
package sol.command.etc;

import sol.app.SolController;
import sol.command.Command;

/**
 * solpadプロパティ表示コマンド
 */
public class ShowAboutCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowAboutCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する(override)
     * @return trueが返る
     */
    @Override
    protected boolean doAction() {
        
        // AboutDlgを開く
        ctrl.showAbout();
                
        return true;
    }
}
