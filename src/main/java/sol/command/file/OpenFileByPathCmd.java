/*
 * Opens the document at the public path field, which callers set before the command runs; an unset
 * path stays an empty string and is passed on as is, and doAction returns true.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * パス指定ファイルオープンコマンド
 */
public class OpenFileByPathCmd extends Command {
    
    /**
     * パス
     */
    public String path = "";
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public OpenFileByPathCmd(SolController ctrl) {
        super(ctrl);
    }

    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        
        ctrl.solDoc.openDocumentByPath(path);
                        
        return true;
    }
}
