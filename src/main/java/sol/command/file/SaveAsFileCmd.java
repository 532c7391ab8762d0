/*
 * Saves the document under a name picked in a file chooser by handing the work to the controller's
 * document object, and returns true on every call.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * 名前を付けて保存コマンド
 */
public class SaveAsFileCmd extends Command {
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public SaveAsFileCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        
        ctrl.solDoc.saveDocumentWithChooser();

        return true;
    }
}
