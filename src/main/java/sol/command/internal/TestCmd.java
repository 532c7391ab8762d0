/*
 * A command whose doAction throws an Exception unconditionally, so executing it always takes the
 * failure path.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.Command;

/**
 * テスト用のコマンドです。<br>
 *
 */
public class TestCmd extends Command {

  public TestCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() throws Exception {
    throw new Exception("this is a test exception.");
  }

}
