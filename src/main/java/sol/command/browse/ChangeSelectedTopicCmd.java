/*
 * Moves the selection to the block that the block manager finds next in the chosen direction, and
 * it may run while the find dialog is open.
 */
package sol.command.browse;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.SolBlock;

/**
 * 上下矢印キーによるトピック選択アクション
 */
public class ChangeSelectedTopicCmd extends CommandForBlock {

    public String direction = "down"; // up/down/left/right

    public ChangeSelectedTopicCmd(SolController ctrl) {
        super(ctrl);
        coexistWithFindDlg = true;
    }

    @Override
    protected boolean doAction() {
        SolBlock blockToBeSelected = blockMgr().findNextSelectedBlock(direction);
        // With no neighbour in that direction the selection stays as it was, yet the action still
        // reports success.
        if (blockToBeSelected != null) {
            blockMgr().selectBlock(blockToBeSelected);
        }
        return true;
    }
}
