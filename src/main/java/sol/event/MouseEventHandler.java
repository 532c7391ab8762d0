/*
 * Attaches DOM mouse listeners to the outline document shown in the WebView and turns presses,
 * moves and releases into editor commands: select, edit, toggle, link, context menu, and moving
 * blocks. Dragging is a small state machine in dragStatus, which goes from "none" to "checking" on
 * a tag press, then to "dragging" once the drag area sees enough movement, and back to "none"
 * through cancelDrag, endDrag or a plain release. draggedBlockElm and initMouseX/initMouseY are
 * shared between the press handler and endDrag. initialize must run before any topic handler
 * fires, because cancelDrag uses dragHelperEx, which is set in setupDragAndDrop. Image and table
 * presses made while a topic is being edited first stop editing, then replay a copy of the event
 * on the next FX pulse.
 */
package sol.event;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;

import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.views.AbstractView;

import sol.app.SolController;
import sol.command.Command;
import sol.command.browse.ToggleTopicCmd;
import sol.command.edit.ShowResizeImageIconCmd;
import sol.command.internal.LinkClickedCmd;
import sol.command.move.MoveAfterCmd;
import sol.command.move.MoveLeftCmd;
import sol.command.move.MoveRightCmd;
import sol.command.topic.SelectTopicCmd;
import sol.command.topic.StartEditingCmd;
import sol.command.topic.StopEditingCmd;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolBody;
import sol.utility.TextUtil;

public class MouseEventHandler {

	private final SolController ctrl;
	private final EventSetter eventSetter;
	
	/**
	 * Block element of the tag last pressed, which is the tag's grandparent. It stays set after
	 * the drag ends and is read by endDrag as the block to move.
	 */
	private Element draggedBlockElm;
	private Element dragHelper;
	private Element dragArea;
	private ElementEx dragHelperEx;
	
	/**
	 * One of "none", "checking" or "dragging". Every handler compares it by string equality.
	 */
	private String dragStatus = "none";
	/**
	 * Client coordinates of the tag press. Both the drag threshold and the drop direction in
	 * endDrag are measured from them.
	 */
	private int initMouseX;
	private int initMouseY;
	private final String dragAreaId = "solDragArea";
	private final String viewBodyId = "solViewBody";
	/**
	 * Compared with the larger of |dx| and |dy|. A move of (3,4) gives 4, so the state stays
	 * checking. A move of (6,1) gives 6, so the drag starts.
	 */
	private final int dragThreshold = 5;
	/**
	 * Offsets the helper from the cursor. A mouse at (100,200) gives "top:193px; left:113px;".
	 */
	private final int dragAdjustX = 13;
	private final int dragAdjustY = -7;
	/**
	 * In endDrag, a drop under 20px vertically from the press counts as horizontal. dx > 10
	 * indents; dx strictly between -50 and -10 outdents.
	 */
	private final int allowanceX = 10;
	private final int maxAllowanceX = 50;
	private final int allowanceY = 20;
	
	/**
	 * Captured from the first mouseup that carries a view. fireMouseDownEvent does nothing until
	 * it is set.
	 */
	private AbstractView view = null;
	
	public MouseEventHandler(SolController _ctrl, EventSetter _eventSetter) {
		ctrl = _ctrl;
		eventSetter = _eventSetter;
	}
	
	public void initialize() {
		setupDragAndDrop();
	}
	
	public void activateTopics(Element startElement, String single) {
		
		// A double-click first drops any pending drag check left by the two presses, then toggles
		// the topic.
		eventSetter.setByClass(startElement, "div", "solTag", single, "dblclick", evt -> {
			cancelDrag();
			Command cmd = new ToggleTopicCmd(ctrl);
			cmd.execute();
			evt.preventDefault();
			evt.stopPropagation();
		});
		
		// Selects the tag's block on every button, then either opens the tag menu on right-click
		// or arms the drag check.
		eventSetter.setByClass(startElement, "div", "solTag", single, "mousedown", evt -> {
			Element target = (Element)evt.getCurrentTarget();
			draggedBlockElm = (Element)target.getParentNode().getParentNode();
			SelectTopicCmd cmd = new SelectTopicCmd(ctrl);
			cmd.block = new SolBlock(ctrl, draggedBlockElm);
			cmd.block.init();
			cmd.execute();
			
			MouseEvent evtM = (MouseEvent)evt;
			// DOM button numbering: 0 is left, 1 is middle, 2 is right.
			if(evtM.getButton() == 2) { // right-click
				if(!dragStatus.equals("none")) {
					cancelDrag();
				}
				ctrl.docApp.view.contextMenuOnTag.show(ctrl.docApp.view.stage, evtM.getScreenX(), evtM.getScreenY());
				evt.stopPropagation();
				return;
			}
			
			dragStatus = "checking";
			initMouseX = evtM.getClientX();
			initMouseY = evtM.getClientY();
			evt.preventDefault();
			// Stopping propagation keeps ancestor listeners, such as the drag area's mousedown
			// that ends editing, from seeing the tag press.
			evt.stopPropagation();
		});
		
		setEventsOnSolBody(startElement, single);
	}
	
	public void setEventsOnSolBody(Element startElement, String single) {
		// クリックでトピック編集モードに変更
		eventSetter.setByClass(startElement, "div", "solBody", single, "mousedown", evt -> {
			Element solBodyElm = (Element)evt.getCurrentTarget();
			
			MouseEvent evtM = (MouseEvent)evt;
			try {
				// Any resize frame is removed on each body press, whatever the button. Failures
				// are ignored so the press is still handled.
				ShowResizeImageIconCmd.removeResizeImageIcons(ctrl);			
			} catch(Exception ign) {}
			
			if(evtM.getButton() == 2) {
				if(!dragStatus.equals("none")) {
					cancelDrag();
				}
				
				SolBody solBody = new SolBody(ctrl, solBodyElm);
				// Right-click on a body not being edited returns without stopping propagation, so
				// outer handlers still see the event.
				if(!solBody.isEditing()) {
					return;
				}
				ctrl.docApp.view.contextMenuOnText.show(ctrl.docApp.view.stage, evtM.getScreenX(), evtM.getScreenY());
				evt.stopPropagation();
				return;
			}
				
				// Presses while a check or drag is active do not start editing. A press on a block
				// already in edit mode hands over to ctrl.fireTabKeyEvent and lets the event
				// propagate.
				if(dragStatus.equals("none")) {
					SolBlock block = new SolBlock(ctrl, solBodyElm.getParentNode().getParentNode());
					block.init();
					if( block.isEditing() ) {
						ctrl.fireTabKeyEvent();
						return;
					}
					StartEditingCmd cmd = new StartEditingCmd(ctrl);
					cmd.init();
					cmd.block = block;
					cmd.byClick = true;
					cmd.execute();
					evt.stopPropagation();
				}
			});
	}
	
	public void setEventsOnATag(Element startElement) {
		
		// The link type comes from the anchor's class, with "file-path" checked before
		// "topic-title" and "url" as the default. A blank href leaves the event untouched.
		eventSetter.setByTag(startElement, "a", "mousedown", evt -> {
			Element aElement = (Element)evt.getCurrentTarget();
			String href = aElement.getAttribute("href");
			if(TextUtil.isBlank(href)) {
				return;
			}
			
			LinkClickedCmd cmd = new LinkClickedCmd(ctrl);
			cmd.href = href;
			cmd.linkType = "url";
			
			ElementEx aElementEx = new ElementEx(ctrl, aElement);
			if(aElementEx.hasClass("file-path")) {
				cmd.linkType = "file-path";
			} else if(aElementEx.hasClass("topic-title")) {
				cmd.linkType = "topic-title";
			}
			
			cmd.execute();
			
			evt.preventDefault();
			evt.stopPropagation();
		});
		
		// Cancelling the click stops the WebView's default navigation for the anchor, since the
		// mousedown handler has already dispatched the link command.
		eventSetter.setByTag(startElement, "a", "click", evt -> {
			evt.preventDefault();
			evt.stopPropagation();
		});
	}
	
	public void setEventsOnImg(Element startElement) {
		// クリック＝＞画像の外枠表示 (for Resize)
		eventSetter.setByTag(startElement, "img", "mousedown", evt -> {
			doMouseDownOnImg(evt);
		});
	}

	/**
	 * Only left and right buttons are handled. While editing, the press becomes a stop-and-retry
	 * unless it starts a resize. Otherwise left shows the resize frame and right shows the image
	 * menu.
	 */
	private void doMouseDownOnImg(Event evt) {
		MouseEvent evtM = (MouseEvent)evt;
		if(evtM.getButton() != 0 && evtM.getButton() != 2) {
			return;
		}

		if(blockMgr().isEditing()) {
			// 外枠の中の画像を左ボタンで押すとサイズ変更が始まる。本文の mousedown に外枠を外させない
			if(evtM.getButton() == 0 && new ElementEx(ctrl, (Element)evt.getCurrentTarget()).getParentEx().hasClass("resizeCover")) {
				evt.stopPropagation();
				return;
			}
			stopEditingAndRetry(evtM);
			return;
		}
		
		if(evtM.getButton() == 0) {
			// click
			
			HTMLImageElement imgElm = (HTMLImageElement)evt.getCurrentTarget();
			ShowResizeImageIconCmd showCmd = new ShowResizeImageIconCmd(ctrl);
			showCmd.imageElm = imgElm;
			showCmd.execute();
			
			evt.preventDefault();
			evt.stopPropagation();

			return;
		}

		// right-click
		showContextMenuOnElement(evtM, ctrl.docApp.view.contextMenuOnImage); 
		return;
	}

	/**
	 * Stops editing and replays the press after the current event finishes. The element is marked
	 * with a temporary id and found again by that id from the root, then the id attribute is
	 * removed. Because editing has stopped, the replayed copy takes the handler's non-editing
	 * branch. A failure in stopEditing is only printed, and the retry is still scheduled.
	 */
	private void stopEditingAndRetry(MouseEvent evtM) {
		evtM.preventDefault();
		evtM.stopPropagation();

		Element targetElm = (Element)evtM.getCurrentTarget();
		targetElm.setAttribute("id", "targetElm");
		try {
			blockMgr().stopEditing();
		} catch(Exception e) {
			System.out.println("Error in stopEditing(): " + e.getMessage());
		}

		Platform.runLater(() -> {
			ElementEx rootElmEx = blockMgr().getRootElementEx();
			ElementEx foundTargetEx = rootElmEx.getElementExById("targetElm");
			foundTargetEx.removeAttrAll("id");
			fireMouseEvent(evtM, foundTargetEx.element);
		});
	}

	/**
	 * findSolBlock serves as a check: if it throws, no menu is shown. ctrl.selectedElement records
	 * the pressed element before the menu opens.
	 */
	private void showContextMenuOnElement(MouseEvent evtM, ContextMenu contextMenu) {
		Element targetElm = (Element)evtM.getCurrentTarget();
		try {
			new ElementEx(ctrl, targetElm).findSolBlock();
		} catch(Exception e) {
			System.out.println("*** error on MouseEvent: " + e.getMessage());
			return;
		}

		ctrl.selectedElement = targetElm;
		if(!dragStatus.equals("none")) {
			cancelDrag();
		}

		contextMenu.show(ctrl.docApp.view.stage, evtM.getScreenX(), evtM.getScreenY());
		evtM.preventDefault();
		evtM.stopPropagation();
	}
	
	// 表を右クリック＝＞コンテキストメニュー表示
	public void setEventsOnTable(Element startElement) {
		eventSetter.setByTag(startElement, "table", "mousedown", evt -> {
			doMouseDownOnTable(evt);
		});
	}

	/**
	 * Tables react only to right-click; a left press inside a table goes on to the body handlers.
	 */
	private void doMouseDownOnTable(Event evt) {
		MouseEvent evtM = (MouseEvent)evt;
		if(evtM.getButton() != 2) {
			return;
		}

		if(blockMgr().isEditing()) {
			stopEditingAndRetry(evtM);
			return;
		}
		
		showContextMenuOnElement(evtM, ctrl.docApp.view.contextMenuOnTable);
	}
	
	private void setupDragAndDrop() {
		dragHelper = ctrl.solDoc.getElementById("dragHelper");
		dragHelperEx = new ElementEx(ctrl, dragHelper);
		// The helper starts hidden and is shown only by startDrag.
		dragHelperEx.addClass("hidden");
		dragArea = ctrl.solDoc.getElementById(dragAreaId);
		
		// Moves that land on the helper itself also reposition it.
		eventSetter.setByElement(dragHelper, "mousemove", evt -> {
			MouseEvent mEvt = (MouseEvent)evt;
			int mouseX = mEvt.getClientX();
			int mouseY = mEvt.getClientY();
			moveDrag(mouseX, mouseY);
		});
		
		eventSetter.setById(viewBodyId, "mousemove", evt -> {
			if(ctrl.cursorBusy) {
				ctrl.showCursorBusy(true);
			}
		});
		
		eventSetter.setById(dragAreaId, "mousemove", evt -> {
			if(ctrl.cursorBusy) {
				ctrl.showCursorBusy(true);
				return;
			}
			MouseEvent mEvt = (MouseEvent)evt;
			int mouseX = mEvt.getClientX();
			int mouseY = mEvt.getClientY();
			// The dummy field follows the pointer's Y on every move, except while busy.
			ctrl.setDummyFieldY(mouseY);
			if(dragStatus.equals("none")) {
				return;
			}
			
			switch(dragStatus) {
			case "checking":
				int dif = Math.max(Math.abs(mouseX - initMouseX), Math.abs(mouseY - initMouseY));
				if(dif < dragThreshold) {
					return;
				}
				startDrag(mouseX, mouseY);
				break;
			case "dragging":
				moveDrag(mouseX, mouseY);
				break;
			}
		});

		// トピック外をクリックしたら編集を終了する。
		eventSetter.setById(dragAreaId, "mousedown", evt -> {
			// Presses with no target are ignored.
			if(evt.getTarget() == null) { 
				return; 
			}
			// A press inside any topic is left to the topic's own handlers.
			ElementEx topicEx = (new ElementEx(ctrl, (Element)evt.getTarget())).getParentWithClass("div", "solTopic");
			if (topicEx == null) {
				// トピック外を押してもキャレットを置かず、フォーカスはダミー欄に移す。ページにキャレットが
				// 残ると、Ctrl+C で WebView がその空の選択をコピーしてトピックのコピーを上書きする
				evt.preventDefault();
				ctrl.focusDummyField();
				if (blockMgr().isEditing()) {
					StopEditingCmd cmd = new StopEditingCmd(ctrl);
					cmd.execute();
				}
			}
		});

		eventSetter.setById(dragAreaId, "mouseup", evt -> {
			if(evt.getTarget() == null) { 
				return; 
			}
			
			MouseEvent evtM = (MouseEvent)evt;
			// The first mouseup that carries a view supplies the view later used by
			// fireMouseDownEvent.
			if(view == null && evtM.getView() != null) {
				view = evtM.getView();
			}
			
			ElementEx topicEx = (new ElementEx(ctrl, (Element)evt.getTarget())).getParentWithClass("div", "solTopic");
			// While editing, releases are ignored entirely, and dragStatus is left unchanged.
			if( blockMgr().isEditing()) {
				return;
			}
			
			// A tag released without moving ends the check and selects its topic. With no check in
			// progress ("none"), endDrag leaves the selection as it is.
			if(dragStatus.equals("checking")) {
				dragStatus = "none";
				
				if(topicEx != null) {
					SelectTopicCmd cmd = new SelectTopicCmd(ctrl);
					cmd.block = topicEx.getParentEx().toSolBlock();
					cmd.execute();
				}
				return;
			}
			
			// Type 1 is a release inside the drag area, where dropping onto another block is
			// allowed.
			endDrag(evt, 1);
		});
	}

	/**
	 * Marks the area "dragging", shows the helper and places it at once, so it does not appear at
	 * a stale position.
	 */
	private void startDrag(int mouseX, int mouseY) {
		dragStatus = "dragging";
		(new ElementEx(ctrl, dragArea)).addClass("dragging");
		dragHelperEx.removeClass("hidden");
		moveDrag(mouseX, mouseY);
		ctrl.docApp.view.stage.getScene().setCursor(Cursor.HAND);
		ctrl.setStatusText("ドラッグを開始しました。x=" + mouseX + " y=" + mouseY);
	}
	
	private void moveDrag(int mouseX, int mouseY) {
			String values= "top:"  + (mouseY + dragAdjustY) + "px; " +
						   "left:" + (mouseX + dragAdjustX) + "px;";
			dragHelper.setAttribute("style", values);
	}

	/**
	 * The helper and "dragging" class are always cleared. The cursor and focus are reset only when
	 * a check or drag was active.
	 */
	private void cancelDrag() {
		ctrl.setStatusText("");
		dragHelperEx.addClass("hidden");
		(new ElementEx(ctrl, dragArea)).removeClass("dragging");
		if(dragStatus.equals("none")) {
			return;
		}
		dragStatus = "none";
		ctrl.docApp.view.stage.getScene().setCursor(Cursor.DEFAULT);
		ctrl.focusStatusText();
	}

	/**
	 * Traced from a press at (100,200). A release at (115,205) moves right; (70,205) moves left;
	 * (40,205) is cancelled because dx = -60 is not above -50. A release at (100,260) resolves a
	 * drop block, but only when type is 1; a larger type cancels every vertical drop.
	 */
	public void endDrag(Event evt, int type) {
		if(dragStatus.equals("none")) {
			return;
		}
		if(dragStatus.equals("checking")) {
			cancelDrag();
			return;
		}

		// exist drop area
		MouseEvent evtM = (MouseEvent)evt;
		int mouseX = evtM.getClientX();
		int mouseY = evtM.getClientY();

		if((Math.abs(mouseY - initMouseY) < allowanceY)) {
			if((mouseX - initMouseX) > allowanceX) {
				moveRight(draggedBlockElm, evtM);
				return;
			}
			if((mouseX - initMouseX) < -allowanceX && (mouseX - initMouseX) > -maxAllowanceX) {
				moveLeft(draggedBlockElm, evtM);
				return;				
			}
			cancelDrag();
			return;
		}
		if(type > 1) {
			cancelDrag();
			return;
		}

		ElementEx droppedElmEx = new ElementEx(ctrl, (Element)evt.getTarget());
		String targetClass;
		// The body is checked before the tag. The class found tells MoveAfterCmd whether the drop
		// hit the target's body or its tag.
		if(droppedElmEx.hasClass("solBody") || (droppedElmEx.getParentWithClass("div", "solBody")) != null) {
			targetClass = "solBody";
		} else if(droppedElmEx.hasClass("solTag") || droppedElmEx.getParentWithClass("div", "solTag") != null) {
			targetClass = "solTag";
		} else {
			cancelDrag();
			return;
		}
		ElementEx droppedBlockEx = droppedElmEx.getParentWithClass("div", "solBlock");
		// Dropping outside any block, or on the dragged block itself, cancels.
		if(droppedBlockEx == null || droppedBlockEx.element == draggedBlockElm) {
			cancelDrag();
			return;
		}

		moveAfter(draggedBlockElm, droppedBlockEx.element, evtM, targetClass);
		return;
	}
	
	private void moveAfter(Element selfBlockElm, Element targetBlockElm, MouseEvent evtM, String targetClass) {
		// The drag state is reset before the command runs, so the command sees no active drag.
		cancelDrag();
		SolBlock block = new SolBlock(ctrl, targetBlockElm);
		block.init();
		String txt = block.getBodyText();
		ctrl.setStatusText("ドロップ先=" + txt);
		MoveAfterCmd cmd = new MoveAfterCmd(ctrl);
		cmd.block = new SolBlock(ctrl, selfBlockElm);
		cmd.block.init();
		cmd.targetBlock = new SolBlock(ctrl, targetBlockElm);
		cmd.targetBlock.init();
		cmd.isControlDown = evtM.getCtrlKey();
		cmd.isShiftDown = evtM.getShiftKey();
		cmd.targetClass = targetClass;
		cmd.execute();
	}
	
	/**
	 * Both directions reset the drag first and pass only Shift to the command.
	 */
	private void moveRight(Element selfBlockElm, MouseEvent evtM) {
		cancelDrag();
		ctrl.setStatusText("右に移動");
		MoveRightCmd cmd = new MoveRightCmd(ctrl);
		cmd.block = new SolBlock(ctrl, selfBlockElm);
		cmd.block.init();
		cmd.isShiftDown = evtM.getShiftKey();
		cmd.execute();
	}
	
	private void moveLeft(Element selfBlockElm, MouseEvent evtM) {
		cancelDrag();
		ctrl.setStatusText("左に移動");
		MoveLeftCmd cmd = new MoveLeftCmd(ctrl);
		cmd.block = new SolBlock(ctrl, selfBlockElm);
		cmd.block.init();
		cmd.isShiftDown = evtM.getShiftKey();
		cmd.execute();
	}
	
	/**
	 * Moves seen by JavaFX catch releases the DOM never reported. If a check or drag is active and
	 * the primary button is up, the drag is cancelled.
	 */
	public void onMouseMoveOnWebView(javafx.scene.input.MouseEvent evt) {
		if(ctrl.cursorBusy) {
			ctrl.showCursorBusy(true);
			return;
		}
		if(dragStatus.equals("none")) {
			return;
		}
		if(!evt.isPrimaryButtonDown()) {
			cancelDrag();
		}
	}
	
	/**
	 * Builds a new DOM mouse event copying type, flags, view, coordinates, modifier keys and
	 * button from evtM, drops relatedTarget, and dispatches it at targetElm.
	 */
	public void fireMouseEvent(MouseEvent evtM, Element targetElm) {
		DocumentEvent domDocumentEvent = (DocumentEvent)ctrl.solDoc.getDomDocument();
		MouseEvent copiedEvtM = (MouseEvent)domDocumentEvent.createEvent("MouseEvents");

		copiedEvtM.initMouseEvent(
			evtM.getType(), // typeArg
			evtM.getBubbles(), // canBubbleArg
			evtM.getCancelable(), // cancelableArg
			evtM.getView(), // viewArg
			evtM.getDetail(), // detailArg
			evtM.getScreenX(), // screenXArg
			evtM.getScreenY(), // screenYArg
			evtM.getClientX(), // clientXArg
			evtM.getClientY(), // clientYArg
			evtM.getCtrlKey(), // ctrlKeyArg
			evtM.getAltKey(), // altKeyArg
			evtM.getShiftKey(), // shiftKeyArg
			evtM.getMetaKey(), // metaKeyArg
			evtM.getButton(), // buttonArg
			null // relatedTargetArg
		);

		EventTarget evtTarget = (EventTarget)targetElm;
		evtTarget.dispatchEvent(copiedEvtM);
	}
	
	/**
	 * Synthesizes a bubbling, cancelable left-button mousedown with click count 1. x and y go into
	 * the screen coordinates and the client coordinates stay 0.
	 */
	public void fireMouseDownEvent(Element targetElm, int x, int y) {
		if(view == null) {
			return;
		}

		DocumentEvent domDocumentEvent = (DocumentEvent)ctrl.solDoc.getDomDocument();
		MouseEvent evtM = (MouseEvent)domDocumentEvent.createEvent("MouseEvents");

			evtM.initMouseEvent(
				"mousedown",	// typeArg
				true, 			// canBubbleArg
				true,			// cancelableArg	
				view,			// viewArg
				1,				// detailArg (clickCount)
				x,				// screenXArg
				y,				// screenYArg
				0,				// clientXArg
				0,				// clientYArg
				false, 			// ctrlKeyArg
				false, 			// altKeyArg
				false, 			// shiftKeyArg
				false, 			// metaKeyArg
				(short)0,		// buttonArg (short int)
				null 			// relatedTargetArg
			);
	
			EventTarget evtTarget = (EventTarget)targetElm;
			evtTarget.dispatchEvent(evtM);
		}
	
	/**
	 * Performs an OS-level left click through AWT Robot at the screen position, truncated to int,
	 * holding the button for 10ms. Failure to create the Robot is only printed.
	 */
	public void fireClickEvent(double x, double y) {
		try {
			Robot rb = new Robot();
			rb.mouseMove((int)x, (int)y);
			rb.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			rb.delay(10);
			rb.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		} catch (AWTException e) {
		   System.out.println("Error while creating object" + e);
		}
	}
	
	/**
	 * Fetched from the controller on each call rather than cached.
	 */
	private SolBlockManager blockMgr() {
		return ctrl.getBlockManager();
	}

}
