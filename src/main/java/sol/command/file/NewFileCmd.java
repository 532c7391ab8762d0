/*
 * Opens a new document by handing the work to the controller's document object; the command keeps
 * no state and returns true from every doAction call.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * ファイル新規作成コマンド
 */
public class NewFileCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public NewFileCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {

        ctrl.solDoc.openNewDocument();
                
        return true;
    }
}
