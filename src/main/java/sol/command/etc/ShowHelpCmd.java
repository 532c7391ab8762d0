/*
 * Shows help for the value in the public path field, which callers set before the command runs; if
 * nobody sets it, an empty string goes to showHelp, and doAction returns true.
 */
package sol.command.etc;

import sol.app.SolController;
import sol.command.Command;

/**
 * ヘルプ表示コマンド
 */
public class ShowHelpCmd extends Command {
    
    /**
     * ヘルプのパス
     */
    public String path = "";

    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public ShowHelpCmd(SolController ctrl) {
        super(ctrl);
    }
    
    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        
        //ヘルプを表示
        ctrl.showHelp(path);
        
        return true;
    }
}
