package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * 終了コマンド
 */
public class QuitCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public QuitCmd(SolController ctrl) {
        super(ctrl);
    }
    
    /**
     * アクションを実行する
     * @return 常にtrue
     */
    @Override
    protected boolean doAction() {
        
        //アプリを終了
        ctrl.close();
        
        // Returns true after asking the controller to close.
        return true;
    }
}
