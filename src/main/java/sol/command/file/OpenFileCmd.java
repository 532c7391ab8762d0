/*
 * Opens a document picked through a file chooser by handing the whole step to the controller's
 * document object, and returns true on every call.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * ファイルオープンコマンド
 */
public class OpenFileCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public OpenFileCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        
        ctrl.solDoc.openDocumentWithChooser();
                        
        return true;
    }
}
