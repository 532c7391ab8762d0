/*
 * Copies targetElm onto the clipboard through a new SolClipboard built from the controller;
 * CutElementCmd reuses this command for the copy half of a cut.
 */
package sol.command.context;

import org.w3c.dom.Element;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.clipboard.SolClipboard;

/**
 * 図表のコピーアクション
 */
public class CopyElementCmd extends CommandForBlock {
    public Element targetElm = null;

    public CopyElementCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() throws Exception {

        SolClipboard cb = new SolClipboard(ctrl);
        cb.copyTargetElementFromDom(targetElm);

        return true;
    }
}
