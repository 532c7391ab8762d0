/*
 * An undoable command whose doAction throws an Exception unconditionally, so it has no action of
 * its own.
 */
package sol.command.internal;

import sol.app.SolController;
import sol.command.UndoableCommand;

/**
 * 通常は使われないUndoableCommandです。<br>
 *
 */
public class InitCmd extends UndoableCommand {

  public InitCmd(SolController ctrl) {
    super(ctrl);
  }

  @Override
  protected boolean doAction() throws Exception {
    throw new Exception("this is InitCmd that should not be used usually.");
  }
}
