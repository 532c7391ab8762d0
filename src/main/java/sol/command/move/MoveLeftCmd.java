/*
 * Outdents the active block. It is placed right after its parent, and its following siblings
 * become its last children, so their order in the document is kept. With Shift, its own children
 * go under a dummy block that becomes the block's first child. The level then drops by one,
 * through setLevel with Shift and resetLevel otherwise.
 */
package sol.command.move;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.ElementEx;
import sol.model.SolBlock;

/**
 * アクティブなブロックをキー操作で左に移動するためのクラスです。<br>
 *
 */
public class MoveLeftCmd extends UndoableCommand {

  public boolean isShiftDown = false;

  public MoveLeftCmd(SolController ctrl) {
    super(ctrl);
  }


  @Override
  protected boolean doAction() {
    setTargetBlock();
    if (block == null) return false;
    //レベル2以上のブロックのみ左に移動可能
    if (block.level() < 2) {return false;}

    addBlockAsActor(block, true);

    ArrayList<SolBlock> childBlocks = null;
    SolBlock dummyBlock = null;
    if (isShiftDown) {
      if (block.isClosed()) {
        ctrl.appDlg.showAlert("閉じたトピックの単独移動はできません。");
        return false;
      }
      if (block.hasChildBlock()) {
        //子ブロックを待避させる
        dummyBlock = blockMgr().createDummyBlock(block.level());
        addBlockAsActor(dummyBlock, false);
        childBlocks = block.getChildBlocks();
        addBlocksAsActors(childBlocks, true);
      }
    }

    //後続兄弟を集める
    ArrayList<SolBlock> nextAllBlocks = block.nextAllBlocks();
    if (!nextAllBlocks.isEmpty()) {
      addBlocksAsActors(nextAllBlocks, true);
    }

    //移動
    //親の直後に置く
    ElementEx parentEx = block.getParentEx();
    // getParentEx gives the parent's element, and the block is placed directly after it, as the
    // parent's next sibling.
    parentEx.after(block);

    //子ブロックを元に戻す
    //子ブロック：移動トピックのfirstChildに置く　
    if (dummyBlock != null && childBlocks != null) {
      //dummyが先にくるように
      block.appendFirstChildBlock(dummyBlock);
      dummyBlock.appendChildBlocks(childBlocks);
    }
    //後続ブロック：移動トピックのlastChildとして置く
    if (!nextAllBlocks.isEmpty()) {
      block.appendChildBlocks(nextAllBlocks);
    }

    //移動後処理
    if (isShiftDown) {
      // Example: a level-3 block ends at level 2.
      block.setLevel(block.level() - 1);
    } else {
      block.resetLevel(block.level() - 1);
      //移動したブロックが閉じている場合、子に入った後続ブロックを１つだけ可視化させてみる
      if (block.isClosed() && !nextAllBlocks.isEmpty()) {
        nextAllBlocks.get(0).makeVisible("oneLineOK");
      }
    }

    return true;
  }

}
