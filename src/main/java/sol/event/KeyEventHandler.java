/*
 * Turns JavaFX key events from the web view and the window's scene into editor commands. Every
 * event passes through onKeyEvent, which reports Shift and Ctrl changes, gives bare arrow keys a
 * special check, and on a press picks a command by whether Ctrl is held and whether a topic is
 * being edited. A press that yields a command is consumed and executed, and the released and typed
 * events that follow it are consumed too; keys without a command are left to the web view.
 * initialize must run first, since it sets the controller that every method uses.
 */
package sol.event;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import sol.app.App;
import sol.app.SolController;
import sol.command.Command;
import sol.command.browse.ChangeSelectedTopicCmd;
import sol.command.browse.MoveCursorCmd;
import sol.command.browse.ToggleAllCmd;
import sol.command.browse.ToggleFamilyCmd;
import sol.command.browse.ToggleTopicCmd;
import sol.command.browse.ZoomDefaultCmd;
import sol.command.browse.ZoomMinusCmd;
import sol.command.browse.ZoomPlusCmd;
import sol.command.edit.CopyCmd;
import sol.command.edit.CutCmd;
import sol.command.edit.ImportImageDataCmd;
import sol.command.edit.PasteCmd;
import sol.command.edit.RedoCmd;
import sol.command.edit.ShowSelectCopyFormatDlgCmd;
import sol.command.edit.UndoCmd;
import sol.command.internal.PrePasteOnBodyCmd;
import sol.command.move.MoveLeftCmd;
import sol.command.move.MoveRightCmd;
import sol.command.topic.AddBrotherTopicCmd;
import sol.command.topic.DeleteTopicCmd;
import sol.command.topic.DivideTopicCmd;
import sol.command.topic.JoinTopicsCmd;
import sol.command.topic.SelectTopicCmd;
import sol.command.topic.StartEditingCmd;
import sol.command.topic.StopEditingCmd;
import sol.model.SolBlockManager;

public class KeyEventHandler {

	/**
	 * Last seen modifier states, so the controller is told only when one changes.
	 */
	private boolean isShiftDown;
	private boolean isCtrlDown;
	/**
	 * Set when a press produced a command, so the released and typed events of that key are
	 * swallowed as well; each new press resets it.
	 */
	private boolean toBeConsumed;
	private SolController ctrl;
	/**
	 * Caret position recorded on an arrow press while editing, compared on release to see whether
	 * the caret moved.
	 */
	private Point2D lastCursorLocation;

	public void initialize(SolController _ctrl) {
		ctrl = _ctrl;
		isShiftDown = false;
		isCtrlDown = false;
		toBeConsumed = false;
		lastCursorLocation = null;
		ctrl.docApp.view.webView.setOnKeyPressed(e -> onKeyEvent(e, "pressed"));
		ctrl.docApp.view.webView.setOnKeyReleased(e -> onKeyEvent(e, "released"));
		ctrl.docApp.view.webView.setOnKeyTyped(e -> onKeyEvent(e, "typed"));
		ctrl.docApp.view.stage.getScene().setOnKeyPressed(e -> onKeyEvent(e, "pressed"));
		ctrl.docApp.view.stage.getScene().setOnKeyReleased(e -> onKeyEvent(e, "released"));
		ctrl.docApp.view.stage.getScene().setOnKeyTyped(e -> onKeyEvent(e, "typed"));
	}

	private void onKeyEvent(KeyEvent event, String eventType) {
		// Modifier tracking runs before the print-preview check, so key state stays current even
		// while all other handling is skipped.
		setKeyStateCssClass(event);

		if (blockMgr().printPreviewing()) {
			return;
		}

		// On release, a bare arrow key may yield a command here, which takes precedence over the
		// press handling below.
		Command arrowCmd = checkArrowKeyEventSp(event, eventType);
		if (arrowCmd != null) {
			event.consume();
			arrowCmd.execute();
			return;
		}

		if (eventType.equals("pressed")) {
			toBeConsumed = false;
			Command cmd;
			if (event.isControlDown()) {
				cmd = keyPressedWithCtrl(event, eventType);
			} else {
				cmd = keyPressedWithoutCtrl(event);
			}
			// Without a command the event is not consumed, and the web view handles it normally.
			if (cmd == null)
				return;

			event.consume();
			toBeConsumed = true;

			if (eventType.equals("pressed")) {
				cmd.execute();
			}
		} else {
			// "released" and "typed" are handled here
			if (toBeConsumed) {
				event.consume();
				return;
			}
		}
	}

	/**
	 * Ctrl shortcuts; several of them act differently while a topic is being edited and then leave
	 * text-level work to the web view.
	 */
	private Command keyPressedWithCtrl(KeyEvent event, String eventType) {
		Command cmd = null;

		switch (event.getCode()) {
		case Z:
			// Undo and redo apply only outside editing; while editing no command is returned, so
			// the web view keeps the key.
			if (!blockMgr().isEditing()) {
				cmd = new UndoCmd(ctrl);
			}
			break;
		case Y:
			if (!blockMgr().isEditing()) {
				cmd = new RedoCmd(ctrl);
			}
			break;
		case X:
			if (blockMgr().isEditing()) {
				// while editing, the cut itself is left to the web view;
				// post-processing runs afterwards
				if(eventType.equals("pressed")) {
					// runLater defers the follow-up until the current event dispatch has finished.
					Platform.runLater(() -> ctrl.doAfterCopyOnTextBody());
				}
			} else {
				if (App.config.getBool("show-debug-info")) {
					System.out.println("**** Ctrl+X is caught when no editing.");
				}
				cmd = new CutCmd(ctrl);
			}
			break;
		case C:
			if (blockMgr().isEditing()) {
				// while editing, the copy itself is left to the web view;
				// post-processing runs afterwards
				if(eventType.equals("pressed")) {
					Platform.runLater(() -> ctrl.doAfterCopyOnTextBody());
				}
			} else {
				if (App.config.getBool("show-debug-info")) {
					System.out.println("**** Ctrl+C is caught when no editing.");
				}
				// Ctrl+Shift+C opens the copy-format dialog; plain Ctrl+C copies directly.
				if (event.isShiftDown() && eventType.equals("pressed")) {
					cmd = new ShowSelectCopyFormatDlgCmd(ctrl);
				} else {
					cmd = new CopyCmd(ctrl);
				}
			}
			break;
		case V:
			if (blockMgr().isEditing()) {
				// When this flag is set, this one Ctrl+V gets no command and goes to the web view,
				// and the flag is cleared, so the next Ctrl+V gets PrePasteOnBodyCmd again.
				if (ctrl.doDirectPasteOnCtrlV) {
					// enable ctrl-v paste on 'pressed' event.
					if (eventType.equals("pressed")) {
						ctrl.doDirectPasteOnCtrlV = false;
					}
				} else {
					cmd = new PrePasteOnBodyCmd(ctrl);
				}
			} else {
				if (App.config.getBool("show-debug-info")) {
					System.out.println("**** Ctrl+V is caught when no editing.");
				}
				cmd = new PasteCmd(ctrl);
			}
			break;
		case I:
			cmd = new ImportImageDataCmd(ctrl);
			break;

		case J:
			if (event.isShiftDown()) {
				cmd = new DivideTopicCmd(ctrl);
			} else {
				cmd = new AddBrotherTopicCmd(ctrl);
			}
			break;

		case DIGIT1:
		case SOFTKEY_1:
		case NUMPAD1:
			cmd = new StopEditingCmd(ctrl);
			break;

		case G:
			if (event.isShiftDown()) {
				cmd = new JoinTopicsCmd(ctrl);
			} else {
				cmd = new DivideTopicCmd(ctrl);
			}
			break;
		case DELETE:
			if (!blockMgr().isEditing()) {
				// With Ctrl held, Delete works only outside editing, and the Shift state is passed
				// to the command.
				cmd = new DeleteTopicCmd(ctrl);
				((DeleteTopicCmd) cmd).isShiftDown = event.isShiftDown();
			}
			break;

		case RIGHT:
			cmd = new MoveRightCmd(ctrl);
			// While editing, Ctrl+Left or Ctrl+Right yields a command only when use-ctrl-arrow is
			// on; otherwise the key stays with the web view.
			if (blockMgr().isEditing() && !App.config.getBool("use-ctrl-arrow")) {
				cmd = null;
			} else {
				((MoveRightCmd) cmd).isShiftDown = event.isShiftDown();
			}
			break;

		case LEFT:
			cmd = new MoveLeftCmd(ctrl);
			if (blockMgr().isEditing() && !App.config.getBool("use-ctrl-arrow")) {
				cmd = null;
			} else {
				((MoveLeftCmd) cmd).isShiftDown = event.isShiftDown();
			}
			break;

		case DIGIT7:
		case SOFTKEY_7:
		case NUMPAD7:
		case U:
			cmd = new ToggleTopicCmd(ctrl);
			break;

		case DIGIT8:
		case SOFTKEY_8:
		case NUMPAD8:
			cmd = new ToggleFamilyCmd(ctrl);
			break;

		case DIGIT9:
		case SOFTKEY_9:
		case NUMPAD9:
			cmd = new ToggleAllCmd(ctrl);
			break;

		case PLUS:
		case SEMICOLON:
			cmd = new ZoomPlusCmd(ctrl);
			break;

		case DIGIT0:
		case SOFTKEY_0:
		case NUMPAD0:
			cmd = new ZoomDefaultCmd(ctrl);
			break;

		case MINUS:
			cmd = new ZoomMinusCmd(ctrl);
			break;
		}
		return cmd;
	}

	private Command keyPressedWithoutCtrl(KeyEvent event) {
		Command cmd = null;
		// While editing, only Escape maps to a command here, and only when
		// not-use-esc-for-stop-editing is off.
		if (blockMgr().isEditing()) {
			switch (event.getCode()) {
			case ESCAPE:
				if (!ctrl.getConfig().getBool("not-use-esc-for-stop-editing")) {
					cmd = new StopEditingCmd(ctrl);
				}
				break;
			}
		} else {
			switch (event.getCode()) {
			case DELETE:
				if (!event.isShiftDown()) {
					cmd = new DeleteTopicCmd(ctrl);
				}
				break;

			case RIGHT:
				// Right starts editing the selected topic, Left selects its parent, and Up and
				// Down pick the visiblePrev and visibleNext topics.
				cmd = new StartEditingCmd(ctrl);
				((StartEditingCmd) cmd).init();
				break;

			case LEFT:
				cmd = new SelectTopicCmd(ctrl);
				((SelectTopicCmd) cmd).block = blockMgr().selectedBlock;
				((SelectTopicCmd) cmd).which = "parent";
				break;

			case UP:
				cmd = new SelectTopicCmd(ctrl);
				((SelectTopicCmd) cmd).which = "visiblePrev";
				break;

			case DOWN:
				cmd = new SelectTopicCmd(ctrl);
				((SelectTopicCmd) cmd).which = "visibleNext";
				break;

			default:
				break;
			}
		}
		return cmd;
	}

	/**
	 * Bare arrows only: any Ctrl or Shift combination returns null and falls through to the press
	 * handling.
	 */
	private Command checkArrowKeyEventSp(KeyEvent event, String eventType) {
		switch (event.getCode()) {
		case RIGHT:
		case LEFT:
		case UP:
		case DOWN:
			if (event.isControlDown() || event.isShiftDown()) {
				return null;
			}
			if (!blockMgr().isEditing()) {
				// Outside editing this acts only on release, and only for Up and Down; Left, Right
				// and every press return null here.
				if (!eventType.equals("released")) {
					return null;
				}
				Command cmd = new ChangeSelectedTopicCmd(ctrl);
				switch (event.getCode()) {
				case UP:
					((ChangeSelectedTopicCmd) cmd).direction = "up";
					break;
				case DOWN:
					((ChangeSelectedTopicCmd) cmd).direction = "down";
					break;

				default:
					return null;
				}
				return cmd;

			} else {
				// While editing, the press only records the caret position and returns null, so
				// the web view moves the caret itself.
				if (eventType.equals("pressed")) {
					lastCursorLocation = ctrl.getCursorLocation();
					return null;
				}
				if (!eventType.equals("released")) {
					return null;
				}
				if (lastCursorLocation == null)
					return null;

				Point2D cursorLocation = ctrl.getCursorLocation();
				Command cmd = new MoveCursorCmd(ctrl);
				((MoveCursorCmd) cmd).cursorLocation = lastCursorLocation;

				switch (event.getCode()) {
				case RIGHT:
					((MoveCursorCmd) cmd).direction = "right";
					// Left and Right keep the command only if the caret did not move: a press at
					// (120, 40) that still finds it at (120, 40) hands over to MoveCursorCmd.
					if (!lastCursorLocation.equals(cursorLocation)) {
						cmd = null;
					}
					break;
				case LEFT:
					((MoveCursorCmd) cmd).direction = "left";
					if (!lastCursorLocation.equals(cursorLocation)) {
						cmd = null;
					}
					break;
				case UP:
					((MoveCursorCmd) cmd).direction = "up";
					// Up and Down compare only y: the command is kept when y stays at 40 and
					// dropped when it changes to 60.
					if (lastCursorLocation.getY() != cursorLocation.getY()) {
						cmd = null;
					}
					break;
				case DOWN:
					((MoveCursorCmd) cmd).direction = "down";
					if (lastCursorLocation.getY() != cursorLocation.getY()) {
						cmd = null;
					}
					break;
				default:
					cmd = null;
					break;
				}
				return cmd;
			}

		default:
			return null;
		}
	}

	private void setKeyStateCssClass(KeyEvent event) {
		// The controller is told only on a change, so holding Shift across many events calls
		// onShiftKeyChanged once.
		if (event.isShiftDown() != isShiftDown) {
			ctrl.onShiftKeyChanged(event.isShiftDown());
			isShiftDown = event.isShiftDown();
		}
		if (event.isControlDown() != isCtrlDown) {
			ctrl.onCtrlKeyChanged(event.isControlDown());
			isCtrlDown = event.isControlDown();
		}
	}

	public void selectAllChars() {
		// Builds a Ctrl+A press (shift false, control true, alt and meta false) and passes it to
		// the controller's fireEvent.
		KeyEvent evt = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false);
		ctrl.fireEvent(evt);
	}

	private SolBlockManager blockMgr() {
		return ctrl.getBlockManager();
	}
}
