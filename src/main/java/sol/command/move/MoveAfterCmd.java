/*
 * Moves the active block, or with Control a deep clone of it, to targetBlock. With targetClass
 * "solTag" the block goes right after the target; otherwise it becomes the target's first child.
 * With Shift, the block's children are first moved under a dummy block placed right after it, so
 * the block moves alone. Finally the block's level is reset and it is selected.
 */
package sol.command.move;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;
import sol.model.SolBlockA;

/**
 * アクティブなブロックをshift+Ｄｒ＆Ｄｒｏｐと同じ効果で移動するためのクラスです。<br>
 *
 */
public class MoveAfterCmd extends UndoableCommand {

  public boolean isShiftDown = false;

  public boolean isControlDown = false;

  /**
   * 移動先の種類。<br>
   * "solTag" の時は対象ブロックの直後に、それ以外は対象ブロックの最初の子ブロックとして置く。<br>
   */
  public String targetClass = "";

  /**
   * 実際に移動先ブロックとして使われる対象ブロック。<br>
   *
   */
  public SolBlock targetBlock = null;


  public MoveAfterCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    // targetBlock must be set by the caller, since it is used below without a null check.
    setTargetBlock();
    if (block == null) return false;
    if (block.level() < 1) {return false;}

    SolBlockA.doDebugOnSetState0 = false;

    addBlockAsActor(block, true);

    //子ブロックを集める
    if (isShiftDown) {
      if (block.isClosed()) {
        ctrl.appDlg.showAlert("閉じたトピックの単独移動はできません。");
        return false;
      }
      if (block.hasChildBlock()) {
        ArrayList<SolBlock> childBlocks = block.getChildBlocks();
        addBlocksAsActors(childBlocks, true);
        //子ブロックを待避させる
        SolBlock dummyBlock = blockMgr().createDummyBlock(block.level());
        addBlockAsActor(dummyBlock, false);
        // The dummy takes the block's level and the place right after it, so the children stay
        // where they were when the block leaves.
        block.after(dummyBlock);
        dummyBlock.appendChildBlocks(childBlocks);
      }
    }
    SolBlockA.doDebugOnSetState0 = false;

    if (isControlDown) {
      SolBlock clonedBlock = new SolBlock(ctrl, block.element.cloneNode(true));
      clonedBlock.init();
      // The clone is a new actor, so the copy is one undo step and marks the document changed.
      addBlockAsActor(clonedBlock, false);
      clonedBlock.removeAttrAll("data-events");
      //element全体にイベントをつける
      ctrl.activateTopics(clonedBlock.element, "all");
      // From here on block is the clone, so the original stays in place while the clone is moved
      // and selected.
      block = clonedBlock; //クローンを移動・選択する。
    }

    //移動後のactiveブロックのレベルを求める。
    //移動先のレベルが0の場合は 1。
    int level = targetBlock.level();
    // Example: with a level-0 target, level becomes 1, so the block ends at level 1 after it with
    // "solTag", or at level 2 as its first child.
    if (level == 0) {
      level = 1;
    }

    //移動する
    if ("solTag".equals(targetClass)) {
      targetBlock.after(block);
      block.resetLevel(level);
    }
    else {
      // A closed target is toggled before the block is put inside it.
      if (targetBlock.isClosed()) {
        blockMgr().toggleBlock(targetBlock);
      }
      targetBlock.appendFirstChildBlock(block);
      //targetElementのレベル＋１
      block.resetLevel(level + 1);
    }
    blockMgr().selectBlock(block);

    return true;
  }

}
