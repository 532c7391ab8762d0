/*
 * Runs a version check on demand by building a VersionChecker around the controller and passing it
 * the "notOnStartup" mode string; doAction returns true whatever the check finds.
 */
package sol.command.etc;

import sol.app.SolController;
import sol.command.Command;
import sol.utility.VersionChecker;

public class CheckVersionCmd extends Command {

    /**
     * コンストラクタ
     * @param ctrl コントローラ
     */
    public CheckVersionCmd(SolController ctrl) {
        super(ctrl);
    }
    
    /**
     * アクションを実行する
     */
    @Override
    protected boolean doAction() {
        VersionChecker checker = new VersionChecker(ctrl);
        
        // 起動時以外起動
        checker.checkVersion("notOnStartup");
        
        return true;
    }

}
