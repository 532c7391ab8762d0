/*
 * Toggles one block between open and closed as an undoable command that leaves the dirty flag
 * untouched. It also provides toBeClosedOnToggle, the shared test that ToggleAllCmd and
 * ToggleFamilyCmd use to choose between opening and closing.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.ElementEx;
import sol.model.SolBlock;

/**
 * トピック開閉のトグル・アクション
 */
public class ToggleTopicCmd extends UndoableCommand {

    public ToggleTopicCmd(SolController ctrl) {
        super(ctrl);
        coexistWithFindDlg = true;
        noChangeDirty = true;
    }

    @Override
    protected boolean doAction() {
        setTargetBlock();

        addBlockAsActor(block, true);

        if (block.hasClass("closed")) {
            block.open();
            blockMgr().selectBlock(block);
            return true;
        }
        // Returns the result of close, whereas opening always reports true and also selects the
        // block.
        return block.close();
    }

    protected boolean toBeClosedOnToggle(SolBlock block) {
        ElementEx elementEx = block; // solBlock is subclass of ElementEx
        // blockが無指定の場合、すべてのサブheaderをtoggle対象にする
        if (block == null) {
            elementEx = blockMgr().getRootElementEx();
        }

        ElementEx closedEx = elementEx.getFirstElementExWithClass("div", "closed");
        return closedEx == null; // 1つでもサブheaderが閉じていれば、全headerを開く
    }
}
