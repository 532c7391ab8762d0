/*
 * Cuts a figure by running two sub-commands in order: first imgElm is copied to the clipboard,
 * then it is deleted from its owning block. Copying first means the element is still in place when
 * it is read.
 */
package sol.command.context;

import org.w3c.dom.Element;

import sol.app.SolController;
import sol.command.CommandForBlock;

/**
 * 図表のカットアクション
 */
public class CutElementCmd extends CommandForBlock {
    public Element imgElm = null;

    public CutElementCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() throws Exception {
        CopyElementCmd copyCmd = new CopyElementCmd(ctrl);
        copyCmd.targetElm = imgElm;
        copyCmd.execute();

        DeleteElementCmd deleteCmd = new DeleteElementCmd(ctrl);
        deleteCmd.targetElm = imgElm;
        deleteCmd.execute();

        return true;
    }
}
