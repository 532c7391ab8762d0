/*
 * Runs the clipboard's paste preparation when pasting into the HTML editor. When the content is an
 * image, table or HTML and editing is active, it ends editing after a configured delay.
 */
package sol.command.internal;

import javafx.application.Platform;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.clipboard.SolClipboard;

/**
 * ＨＴＭＬエディタ上でペーストした時に呼び出されるコマンドです。<br>
 * SolClipboard.prePasteOnBody を呼び出します。<br>
 * ペースト内容が画像や表、またはＨＴＭＬの時に、編集状態を終了させます。<br>
 *
 */
public class PrePasteOnBodyCmd extends CommandForBlock {

  public PrePasteOnBodyCmd(SolController ctrl) {
    super(ctrl);
    coexistWithEditing = true;
  }

  @Override
  protected boolean doAction() {
    SolClipboard cb = new SolClipboard(ctrl);

    String clipType = cb.prePasteOnBody();

    //編集中なら、少し待ってから編集を終了させる。
    if ((clipType.equals("image") || clipType.equals("table") || clipType.equals("html"))
        && blockMgr().isEditing()) {

      // The sleep blocks the calling thread for the configured number of milliseconds. The stop is
      // then queued on the JavaFX application thread with Platform.runLater, and any exception
      // from stopEditing is dropped.
      try { Thread.sleep(ctrl.getConfig().getInt("delay-for-paste4")); } catch (InterruptedException e) {}
      Platform.runLater(() -> {
        try {
          blockMgr().stopEditing();
        } catch (Exception e1) {}
      });

    }

    return true;
  }
}
