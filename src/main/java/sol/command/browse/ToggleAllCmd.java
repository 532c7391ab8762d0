/*
 * Opens or closes every block of the document in one action, reusing the closed-state test from
 * ToggleTopicCmd. If no block is closed, all blocks close; otherwise all of them open. Each block
 * is added as an actor before its state changes, and the dirty flag is left untouched.
 */
package sol.command.browse;

import java.util.List;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

public class ToggleAllCmd extends ToggleTopicCmd {

    public ToggleAllCmd(SolController ctrl) {
        super(ctrl);
        coexistWithFindDlg = true;
        noChangeDirty = true;
    }

    @Override
    protected boolean doAction() {

        // ヘッダーブロックを選択しておく
        blockMgr().selectBlock(blockMgr().getHeaderBlock());
        // Passing null makes the test scan from the root element instead of one block.
        if (toBeClosedOnToggle(null)) {
            closeAllBlocks();
        } else {
            openAllBlocks();
        }

        return true;
    }

    private void openAllBlocks() {
        ElementEx rootElementEx = blockMgr().getRootElementEx();
        List<ElementEx> elementExs = rootElementEx.getElementExsWithClass("div", "solBlock");
        elementExs.forEach(elementEx -> {
            SolBlock childBlock = elementEx.toSolBlock();
            addBlockAsActor(childBlock, true);
            childBlock.open();
        });
    }

    private void closeAllBlocks() {
        ElementEx rootElementEx = blockMgr().getRootElementEx();
        List<ElementEx> elementExs = rootElementEx.getElementExsWithClass("div", "solBlock");
        elementExs.forEach(elementEx -> {
            SolBlock childBlock = elementEx.toSolBlock();
            addBlockAsActor(childBlock, true);
            // Closing passes notUseMakingOneLine, the same mode that ToggleFamilyCmd uses.
            childBlock.close("notUseMakingOneLine");
        });
    }
}
