/*
 * Moves the text cursor into the neighbouring block: that block is selected, opened if closed and
 * put into editing, and a step queued on the JavaFX thread then places the caret with a synthetic
 * click or key event. The caller must set cursorLocation to the old caret position before running.
 */
package sol.command.browse;

import javafx.application.Platform;
import javafx.geometry.Point2D;

import sol.app.SolController;
import sol.command.CommandForBlock;
import sol.model.SolBlock;

/**
 * 上下矢印キーによるカーソル移動アクション
 */
public class MoveCursorCmd extends CommandForBlock {

    public String direction = "down"; // up/down/left/right
    /**
     * The deferred step reads this for every direction, so it must be non-null whenever a
     * neighbour block is found.
     */
    public Point2D cursorLocation;

    public MoveCursorCmd(SolController ctrl) {
        super(ctrl);
        coexistWithFindDlg = true;
    }

    @Override
    protected boolean doAction() {
        SolBlock blockToBeSelected = blockMgr().findNextSelectedBlock(direction);
        if (blockToBeSelected != null) {
            blockMgr().selectBlock(blockToBeSelected);
            if (blockToBeSelected.isClosed()) {
                blockMgr().toggleBlock(blockToBeSelected);
            }

            // カーソルを前トピックと同じX位置に移動
            blockMgr().startEditing(blockToBeSelected); // トピックの編集開始(=開く)

            Platform.runLater(() -> { // 描画後に実施
                Point2D newCursorLocation = ctrl.getCursorLocation();

                double x = cursorLocation.getX();
                // Keeping the larger X keeps the caret at least as far right as before; for
                // example, an old X of 120 and a new X of 80 give a click at 120.
                if (newCursorLocation.getX() > cursorLocation.getX()) { // 新しいカーソル位置の方が右にあればそちらを使う
                    x = newCursorLocation.getX();
                }
                double y;
                switch (direction) {
                    case "down":
                        y = newCursorLocation.getY() - 5; // 1行下にカーソル移動するため最初にマウスクリックする
                        break;
                    case "up":
                        // Worked example: an old Y of 200 gives a click at 200 - 19 - 5 = 176.
                        y = cursorLocation.getY() - 19 - 5; // 1行上に移動する
                        break;
                    case "left":
                        ctrl.fireEndKeyEvent(); // 末尾カーソルで左カーソルキー
                        return;
                    // Any other direction, such as right, leaves the caret where startEditing put
                    // it.
                    default:
                        return;
                }
                ctrl.fireClickEvent(x, y);
            });
        }
        return true;
    }
}
