/*
 * Base for commands that act on a single block. setTargetBlock settles the target from an
 * explicitly set block or else the current selection, and findSolBlock maps a DOM element back to
 * its block.
 */
package sol.command;

import org.w3c.dom.Element;

import sol.app.App;
import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

public abstract class CommandForBlock extends Command {
  /**
   * 処理の対象となるSolBlockが直接設定されている場合は、
   * このフィールドに、そのSolBlockが設定されます。
   */
  public SolBlock block = null;
  
  public CommandForBlock(SolController ctrl) {
    super(ctrl);
  }

  /**
   * Either block or the manager's selectedBlock must be non-null. A fresh SolBlock is rebuilt from
   * the target's element, selected, and stored in block, replacing any block set earlier.
   */
  protected void setTargetBlock() {
    var target = this.block;
    if (target == null) {
      target = blockMgr().selectedBlock;
    }
    //
    // 対象のエレメントから新しくSolBlockを作り直し、
    // それを選択したうえで、このコマンドの対象とする。
    //
    var newBlock = new SolBlock(ctrl, target.element);
    newBlock.init();
    if (newBlock.element != blockMgr().selectedBlock) {
      blockMgr().selectBlock(newBlock);
    }
    this.block = newBlock;
  }

  /**
   * Any failure returns null; the message is printed only when the show-debug-info setting is on.
   */
  protected SolBlock findSolBlock(Element elm) {
    try {
      var elx = new ElementEx(ctrl, elm);
      return elx.findSolBlock();
    } catch (Exception ex) {
      if (App.config.getBool("show-debug-info")) {
        System.out.println("*** error on findSolBlock() " + ex.getMessage());
      }
      return null;
    }
  }

}
