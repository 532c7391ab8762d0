/*
 * Moves the active block up to just before the previous visible block and gives it that block's
 * level. With Shift, its children stay behind under a dummy block placed where the block was.
 */
package sol.command.move;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

/**
 * アクティブなブロックをキー操作で一つ上に移動するためのクラスです。<br>
 *
 */
public class MoveUpCmd extends UndoableCommand {

  public boolean isShiftDown = false;

  public MoveUpCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    setTargetBlock();
    if (block == null) return false;
    //レベル1以上のブロックのみ移動可能
    if (block.level() < 1) {return false;}

    addBlockAsActor(block, true);

    //先行トピックを得る
    SolBlock prevBlock = block.findVisiblePrevBlock();
    if (prevBlock == null) {return false;}
    //レベル０の先行トピックには割り込めない
    if (prevBlock.level() == 0) {return false;}

    addBlockAsActor(prevBlock, true);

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
        // The dummy sits where the block was, so the children keep that place while the block
        // moves up.
        block.before(dummyBlock);
        dummyBlock.appendChildBlocks(childBlocks);
      }
    }

    //移動
    //先行トピックの直前に移動し、先行トピックと同じレベルにする
    prevBlock.before(block);
    block.resetLevel(prevBlock.level());

    return true;
  }
}
