/*
 * Opens the user CSS for editing by handing the work to the document object held by the
 * controller; the command keeps no state, and doAction returns true on every call.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * 利用者指定CSS編集コマンド
 */
public class EditUserCssCmd extends Command {

    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public EditUserCssCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        ctrl.solDoc.editUserCss();
        return true;
    }
}
