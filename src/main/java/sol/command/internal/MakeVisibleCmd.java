/*
 * Makes the target block visible by passing textType to block.makeVisible, which decides how much
 * of the block must show. The command may run while the find dialog is open.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.CommandForBlock;

/**
 * アクティブなブロックを可視化します。<br>
 *
 */
public class MakeVisibleCmd extends CommandForBlock {

  /**
   * このブロックのどこまでを見えるようにするか。<br>
   * デフォルト値は "oneLineOK"。
   */
  public String textType = "oneLineOK";

  public MakeVisibleCmd(SolController ctrl) {
    super(ctrl);
    coexistWithFindDlg = true;
  }

  @Override
  protected boolean doAction() {
    block.makeVisible(textType);
    return true;
  }

}
