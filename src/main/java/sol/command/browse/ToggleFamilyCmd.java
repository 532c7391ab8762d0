/*
 * Opens or closes the target block together with its descendant blocks. If the block holds a
 * closed block, the whole family opens; otherwise every descendant closes. The target and each
 * touched block are added as actors before they change, and the dirty flag is left untouched.
 */
package sol.command.browse;

import java.util.List;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

public class ToggleFamilyCmd extends ToggleTopicCmd {

    public ToggleFamilyCmd(SolController ctrl) {
        super(ctrl);
        coexistWithFindDlg = true;
        noChangeDirty = true;
    }

    @Override
    protected boolean doAction() {
        setTargetBlock();

        addBlockAsActor(block, true);
        if (toBeClosedOnToggle(block)) {
            closeFamily();
        } else {
            openFamily();
        }
        return true;
    }

    private void openFamily() {
        // closeFamily leaves the target's own state alone; only this path changes the target
        // itself.
        if (block.isClosed()) {
            block.open();
        }
        List<ElementEx> elementExs = block.getElementExsWithClass("div", "solBlock");
        elementExs.forEach(elementEx -> {
            SolBlock childBlock = elementEx.toSolBlock();
            addBlockAsActor(childBlock, true);
            childBlock.open();
        });
    }

    private void closeFamily() {
        List<ElementEx> elementExs = block.getElementExsWithClass("div", "solBlock");
        elementExs.forEach(elementEx -> {
            SolBlock childBlock = elementEx.toSolBlock();
            addBlockAsActor(childBlock, true);
            childBlock.close("notUseMakingOneLine");
        });
    }
}
