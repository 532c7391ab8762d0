/*
 * Indents the active block by making it the last child of its previous sibling, or of a new dummy
 * block when it has none, and raises its level by one. With Shift, its children are re-appended to
 * that new parent instead of moving with it. Afterwards the block is made visible and selected,
 * and focus moves to the dummy field.
 */
package sol.command.move;

import java.util.ArrayList;

import sol.app.SolController;
import sol.command.UndoableCommand;
import sol.model.SolBlock;

/**
 * アクティブなブロックをキー操作で右に移動するためのクラスです。<br>
 *
 */
public class MoveRightCmd extends UndoableCommand {

  public boolean isShiftDown = false;

  public MoveRightCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() {
    setTargetBlock();
    if (block == null) return false;
    //レベル1以上のブロックのみ右に移動可能
    if (block.level() < 1) {return false;}

    // This check comes before any actor is registered, so a refusal leaves no actor recorded by
    // this command.
    if (isShiftDown && block.isClosed()) {
      ctrl.appDlg.showAlert("閉じたトピックの単独移動はできません。");
      return false;
    }

    addBlockAsActor(block, true);

    SolBlock prevBlock = block.prevBlock();
    if (prevBlock != null) {
      addBlockAsActor(prevBlock, true);
    } else {  //先行兄弟（前ブロック＝新しい親）がいない場合
      prevBlock = blockMgr().createDummyBlock(block.level());
      addBlockAsActor(prevBlock, true);
    }

    //子ブロックを集める
    ArrayList<SolBlock> childBlocks = null;
    if (isShiftDown && block.hasChildBlock()) {
      childBlocks = block.getChildBlocks();

      //ＤＯＭからの移動
      addBlocksAsActors(childBlocks, true);
    }

    //prevBlockがダミーの場合、これを先にＤＯＭ上配置しないとダミーがＤＯＭ上の１番後ろに来てしまう
    if (prevBlock.isDummy()) {
      // Placing the dummy right after the block first gives it a place in the DOM; appendChild
      // then moves the block into it.
      block.after(prevBlock);
    }

    //移動
    //先行兄弟（新しい親）のLastChildブロック（直下子）にする（append）
    prevBlock.appendChild(block);

    //子ブロックを元に戻す
    if (childBlocks != null) {
      // Appended after the block, the former children become its following siblings under
      // prevBlock instead of its children.
      prevBlock.appendChildBlocks(childBlocks);
    }

    //移動後（レベル変更後）処理
    if (isShiftDown) {
      block.setLevel(block.level() + 1);
    } else {
      block.resetLevel(block.level() + 1);
    }
    block.makeVisible("oneLineOK");

    blockMgr().selectBlock(block);
    ctrl.focusDummyFieldLater();

    return true;
  }
}
