/*
 * Deletes targetElm from its block: the owning block is found, editing starts without key input,
 * the node is detached and editing stops. If no owning block is found, nothing changes and the
 * action reports failure.
 */
package sol.command.context;

import sol.app.SolController;
import sol.model.SolBlock;

/**
 * 図表の削除アクション
 */
public class DeleteElementCmd extends ContextMenuCommand {

    public DeleteElementCmd(SolController ctrl) {
        super(ctrl);
    }

    @Override
    protected boolean doAction() throws Exception {
        SolBlock solBlock = findSolBlock(targetElm);
        if (solBlock == null) {
            return false;
        }

        // startEditingWithoutKeyIn is used here, not startEditing.
        blockMgr().startEditingWithoutKeyIn(solBlock);

        removeNode(targetElm);
        blockMgr().stopEditing();

        return true;
    }
}
