/*
 * Turns the target topic's body into plain text: the body's content text is passed to a
 * single-topic SolText handler, and the block is rebuilt from it in "replace" mode. The undo
 * snapshot is taken before the body is read or replaced.
 */
package sol.command.edit;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.text.SolTextMemoryHandler;

public class ToSimpleTextCmd extends UndoableCommand {
    public ToSimpleTextCmd(SolController c) {
        super(c);
    }

    @Override
    protected boolean doAction() throws Exception {
        setTargetBlock();

        // copy topic-elements for undo
        addBlockAsActor(block, true /* need document state */);

        // gather text-nodes in solBody
        String text = block.getSolBody().getContentText();

        // use SolTextMemoryHandler
        SolTextMemoryHandler solTextHandler = blockMgr().getSolTextMemoryHandler(block, "single");
		solTextHandler.setSolBodyText(text);
		blockMgr().insertBlockByTopicsText(block, solTextHandler, "replace");
		return true;
    }
}
