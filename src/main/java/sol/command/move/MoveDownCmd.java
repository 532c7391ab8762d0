/*
 * Moves the active block down past the next visible block outside its own family. If that block
 * has open children, the moved block becomes its first child; otherwise it goes right after that
 * block at the same level. With Shift, the children stay behind under a dummy block placed before
 * the block.
 */
package sol.command.move;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

/**
 * アクティブなブロックをキー操作で一つ下に移動するためのクラスです。<br>
 *
 */
public class MoveDownCmd extends UndoableCommand {

  public boolean isShiftDown = false;

  public MoveDownCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    setTargetBlock();
    if (block == null) return false;
    //レベル1以上のブロックのみ移動可能
    if (block.level() < 1) {return false;}

    addBlockAsActor(block, true);

    //後続トピックを得る
    SolBlock nextBlock = block.findVisibleNextBlock("exclFamily");
    // With no visible block to move past, the command fails before anything is moved.
    if (nextBlock == null) {return false;}

    if (isShiftDown) {
      if (block.isClosed()) {
        ctrl.appDlg.showAlert("閉じたトピックの単独移動はできません。");
        return false;
      }
      if (block.hasChildBlock()) {
        //子ブロックを待避させる
        SolBlock dummyBlock = blockMgr().createDummyBlock(block.level());
        addBlockAsActor(dummyBlock, false);
        ArrayList<SolBlock> childBlocks = block.getChildBlocks();
        addBlocksAsActors(childBlocks, true);
        // The dummy holds the block's old place and level, so the children stay there once the
        // block moves down.
        block.before(dummyBlock);
        dummyBlock.appendChildBlocks(childBlocks);
      }
    }

    //後続トピックの下に移動する。
    if (nextBlock.hasChildBlock() && !nextBlock.isClosed()) {
      //後続トピックのfirst子ブロックにし、後続トピックの直下のレベルにする
      nextBlock.appendFirstChildBlock(block);
      // Example: if the next block is at level 2 and has open children, the moved block becomes
      // its first child at level 3; otherwise it follows at level 2.
      block.resetLevel(nextBlock.level() + 1);
    }
    else {
      //後続トピックのあとに移動し、後続トピックと同じレベルにする
      nextBlock.after(block);
      block.resetLevel(nextBlock.level());
    }

    return true;
  }
}
