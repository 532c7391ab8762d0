/*
 * Saves the current document through the controller's document object, then closes the application
 * if quitAfterSave was set to true before the command ran.
 */
package sol.command.file;

import sol.app.SolController;
import sol.command.Command;

/**
 * 上書き保存コマンド
 */
public class SaveFileCmd extends Command {
    
    /**
     * 保存後にアプリを終了する場合true
     */
    public boolean quitAfterSave = false;
    
    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public SaveFileCmd(SolController ctrl) {
        super(ctrl);
        
        // Every save command sets the maybePrintPreviewing flag inherited from Command to true
        // when it is built.
        maybePrintPreviewing = true;
    }
    
    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {        
        ctrl.solDoc.saveDocument();

        //アプリを終了
        if (quitAfterSave) {
            ctrl.close();
        }
        
        return true;
    }
}
