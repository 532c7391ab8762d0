/*
 * Hands openParentFolder to the controller's document object; the command keeps no state, and
 * every doAction call returns true whatever that call does.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * 親フォルダを開くコマンド
 */
public class OpenParentFolderCmd extends Command {

    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public OpenParentFolderCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        ctrl.solDoc.openParentFolder();        
        return true;
    }
}
