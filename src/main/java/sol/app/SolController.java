/*
 * Per-window controller for a WebView-based document editor. initialize builds the dialog helper,
 * the document model, the first command and the mouse and key handlers. onDocumentReady then does
 * one of two things: it hands off to loading a file given at start, or it attaches the input
 * handlers once, activates topics, resets block state, opens an initial topic and restores the
 * zoom level. Commands join a doubly linked undo chain through setLastCommand, and onClose unlinks
 * that chain. Link targets go to the desktop, to a new in-process window or JVM process, or to a
 * browser. Many key actions are sent as synthetic key events fired into the WebView.
 */
package sol.app;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.input.InputMethodRequests;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLInputElement;

import sol.command.UndoableCommand;
import sol.command.edit.CopyCmd;
import sol.command.file.SaveFileCmd;
import sol.command.internal.InitCmd;
import sol.command.internal.LinkClickedCmd;
import sol.config.DocConfig;
import sol.event.EventSetter;
import sol.event.KeyEventHandler;
import sol.event.MouseEventHandler;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolDocument;
import sol.model.clipboard.SolClipboard;
import sol.model.output.PrintPreviewer;
import sol.model.utility.LinkStringFinder;
import sol.model.utility.SelectionManager;
import sol.view.AboutDlg;
import sol.view.AppDlg;
import sol.view.AppPropertiesDlg;
import sol.view.DocPropertiesDlg;
import sol.view.ErrorInfoDlg;
import sol.view.ExportPreviewContentsDlg;
import sol.view.SelectCopyFormatDlg;
import sol.view.SelectExportFormatDlg;
import sol.view.StylePropertiesDlg;

public class SolController {
	public DocApp docApp;
	public SolDocument solDoc;
	public AppDlg appDlg;

	public MouseEventHandler mouseEventHandler;
	private KeyEventHandler keyEventHandler;
	/**
	 * Newest command in the undo chain. It starts as an InitCmd so setLastCommand always has a
	 * predecessor to link to, and onClose sets it to null.
	 */
	public UndoableCommand lastCommand;
	/**
	 * Makes sure the key and mouse handlers are attached at most once, however many times
	 * onDocumentReady's normal path runs.
	 */
	private boolean inputEventsInitialized = false;

	/**
	 * Never null after initialize, because null is turned into "". An empty or blank value means
	 * there is no file to open, and onDocumentReady clears it after one use.
	 */
	private String inFilePath;
	private String initOpenTopicTitle;
	
	public Element selectedElement = null;

	//マウスポインタを「砂時計」にするかどうか
	public boolean cursorBusy = false;

	public SolBlock selectedBlock = null;

	public PrintPreviewer printPreviewer = null;
	
	/**
	 * When set, doAfterCopyOnTextBody hands the copy follow-up to this manager and clears the
	 * field, so it serves a single copy.
	 */
	public SelectionManager selectionManager = null;
	
	/**
	 * Records whether the latest fireCtrlVKeyEvent call asked for a direct paste; it is reset to
	 * false on each initialize.
	 */
	public boolean doDirectPasteOnCtrlV = false;
	
	public void initialize(DocApp _docApp, String _inFilePath, String _initOpenTopicTitle) {
		docApp = _docApp;
		appDlg = new AppDlg(this);
		docApp.view.webView.setContextMenuEnabled(false);
				
		solDoc = new SolDocument();
		solDoc.initialize(this);
		// Seeds the undo chain so the first setLastCommand call has a prev to link to.
		lastCommand = new InitCmd(this);

		inFilePath = (_inFilePath == null) ? "" : _inFilePath;
		initOpenTopicTitle = _initOpenTopicTitle;  //nullであることもある
		doDirectPasteOnCtrlV = false;

		EventSetter eventSetter = new EventSetter(solDoc);
		mouseEventHandler = new MouseEventHandler(this, eventSetter);
		keyEventHandler = new KeyEventHandler();

		docApp.setOnCloseRequest();
		setStatusText(getVersion());
	}
	
	
	public void onDocumentReady() {
		
		// 引数でHTMLファイルが指定されていた場合はそれを読み込む
		if (!inFilePath.isBlank()) {
			String path = inFilePath;
			inFilePath = "";
			Platform.runLater(() -> solDoc.openDocumentInThisWindow(path));
			return;
		}

		// Runs on the FX thread after the current event, and any exception inside is shown as an
		// alert rather than thrown.
		Platform.runLater(() -> {

			try {
				if (!inputEventsInitialized) {
					keyEventHandler.initialize(this);
					mouseEventHandler.initialize();
					inputEventsInitialized = true;
				}
				
				// A null start element with "all" asks the mouse handler to activate topics
				// starting from the whole document rather than one block.
				activateTopics(null, "all");

				getBlockManager().setInitialState();

				if (initOpenTopicTitle != null) {
					LinkClickedCmd cmd = new LinkClickedCmd(this);
					// Builds the href the link command expects: a title "Intro" becomes
					// "..#Intro".
					cmd.href = "..#" + initOpenTopicTitle;
					cmd.linkType = "topic-title";
					cmd.execute();
				}
				
				if (getConfig().getBool("keep-zoom-level")) {
					String zoomLevelStr = getConfig().get("zoom-level");
					if (zoomLevelStr != null) {
						// The zoom is stored as a percentage, so "125" becomes 1.25 before it is
						// applied.
						double zoomLevel = Double.parseDouble(zoomLevelStr) / 100.00;
						docApp.view.setZoomLevel(zoomLevel, 0);
					}
				}
				
			} catch (Exception e) {
				appDlg.showAlert(e.getMessage());
			}
			
		});
	}
	

	public void setTitle(String text) {
		// This and the other view helpers silently do nothing while the view is null.
		if (docApp.view == null) {return;}
		docApp.view.stage.setTitle(text);
	}
	
	
	public void setStatusText(String text) {
		if (docApp.view == null) {return;}
		docApp.view.statusLabel.setText(text);
	}

	public void focusStatusText() {
		if (docApp.view == null) {return;}
		docApp.view.statusLabel.requestFocus(); // フォーカスを移す
	}
	
	
	/**
	 * cursorBusy records the state; showCursorBusy changes only the cursor and leaves the flag
	 * alone.
	 */
	public void setCursorBusy(boolean busy) {
		cursorBusy = busy;
		showCursorBusy(busy);
	}

	public void showCursorBusy(boolean busy) {
		if (docApp.view == null) {return;}
		
		if (busy) {
			docApp.view.setCursor(Cursor.WAIT);
		} else {
			docApp.view.setCursor(Cursor.DEFAULT);
		}
	}
	
	
	public DocConfig getConfig() {
		return solDoc.docConfig;
	}
	
	
	/**
	 * Appends cmd after the current last command. With A as the last command, setting B gives
	 * B.prev = A, A.next = B and lastCommand = B, and any command previously in A.next is cut off.
	 * lastCommand must not be null, so this cannot run after onClose.
	 */
	public void setLastCommand(UndoableCommand cmd) {
		cmd.prev = lastCommand;
		cmd.prev.next = cmd;
		lastCommand = cmd;
		if (getConfig().getBool("show-debug-info")) {
			System.out.println("set lastcmd name=" + cmd.getClass().getName());
		}
	}
	
	
	/**
	 * Returns false only for a null block. Otherwise it activates topics for that block's element
	 * alone and starts editing on the next UI cycle.
	 */
	public boolean startInitialEditing(SolBlock block) {
		if (block == null) {return false;}
		
		activateTopics(block.element, "single");
		
		// インライン編集は次のUIサイクルで開始する
		Platform.runLater(() -> getBlockManager().startEditing(block));
		
		return true;
	}
	

	/**
	 * Clears contenteditable from all blocks before setting it on this body, so at most one body
	 * is editable. When editing starts other than by a click, focus goes to the dummy field and a
	 * Tab key is fired on the next cycle.
	 */
	public void onStartEditing(SolBlock block, boolean byClick) {
		if (block == null) {return;}
		
		block.getSolBody().addClass("editing");
		getBlockManager().removeAllContentEditables();
		block.getSolBody().element.setAttribute("contenteditable","true");
				
		if (!byClick) {
			// クリック以外で開始した場合はダミーフィールドにフォーカスしてからTabキーイベントを送る
			focusDummyField();
			Platform.runLater(() -> fireTabKeyEvent());
		}
	}

	
	public void activateTopics(Element startElement, String single) {
		mouseEventHandler.activateTopics(startElement, single);
	}

	public void setEventsOnSolBody(Element startElement, String single) {
		mouseEventHandler.setEventsOnSolBody(startElement, single);
	}
	
	
	
	
	//** リンクをクリックしたときの「いろいろ」 --- ここから -----------
	
	public void openDesktopApp(String path) {
		// Sol5の場合はトピックリンクを分けて渡す
		int pos = LinkStringFinder.findSol5TopicLinkPos(path);
		
		// A positive pos splits the path, and the character at pos is dropped. In a 12-character
		// path with pos 5, filePart is characters 0–4 and topicTitle is characters 6–11.
		if (pos > 0) {  //topicTitleはある
			String filePart = path.substring(0, pos);
			String topicTitle = path.substring(pos + 1);
			launchSolWithPath(filePart, topicTitle);
			return;
		}
		
		// pos 0 launches with the whole path and no topic. A negative pos falls through to an
		// ordinary desktop open.
		if (pos == 0)  {
			launchSolWithPath(path, "");
			return;
		}
			
		openFile(path);
	}
		
	/**
	 * The existence check runs on the calling thread. A failure during the actual open is reported
	 * later from the background thread through callDesktop.
	 */
	private void openFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			callDesktop(desktop -> desktop.open(file), "指定されたパスを開けませんでした。");
		} else {
			appDlg.showAlert("指定されたパスのファイルはありません。");
		}
	}
	
	
	/**
	 * A malformed URI is reported at once. A failure inside browse is reported later through
	 * callDesktop.
	 */
	public void launchBrowser(String uriString) {
		try {
			URI uri = new URI(uriString);
			callDesktop(desktop -> desktop.browse(uri), "ブラウザを立ち上げられませんでした。");
		} catch (URISyntaxException e) {
			appDlg.showAlert("指定されたURL先が見つかりませんでした。");
		}
	}
	
	/**
	 * Lets the lambdas throw IOException, which Runnable would not allow.
	 */
	private interface DesktopAction { void run(Desktop desktop) throws IOException; }
	
	// Desktop は FX スレッドの外で呼ぶ。GTK の Linux では FX スレッドから呼ぶと GTK のロックで止まる。
	// 失敗のアラートは FX スレッドで出す
	private void callDesktop(DesktopAction action, String errorText) {
		// A new thread is used for each call. Only IOException and UnsupportedOperationException
		// turn into an alert, and the alert is posted back to the FX thread.
		new Thread(() -> {
			try {
				action.run(Desktop.getDesktop());
			} catch (IOException | UnsupportedOperationException e) {
				Platform.runLater(() -> appDlg.showAlert(errorText));
			}
		}).start();
	}
	
	
	/**
	 * The status from checkFilePath picks the action. Blank paths, help paths and existing files
	 * all launch another instance.
	 */
	public void launchSolWithPath(String filePath, String topicTitle) {
		String status = checkFilePath(filePath);
		switch(status) {
		case "helpFile":
		case "fileExists":
		case "newFile":
			launchNewSol(filePath, topicTitle);
			break;
			
		case "folderExists":
			appDlg.showAlert("指定されたSolファイルが見つかりません。代わりにフォルダを開きます。");
			// The parent folder is known to exist here, because checkFilePath returns
			// "folderExists" only in that case.
			File file = new File(filePath);
			File folder = file.getParentFile();
			openFile(folder.getAbsolutePath());
			break;

		default:
			appDlg.showAlert("指定されたSolファイルが見つかりませんでした。");
			break;
		}
		
		return;
	}
	/**
	 * A config flag chooses between adding another window inside this application and starting a
	 * new JVM with the same java command and jar. In the first case, only non-blank topic and file
	 * values go into the params map.
	 */
	private void launchNewSol(String filePath, String topicTitle) {
		//TODO: filePathが相対パスだった場合、今開いているファイルが指すフォルダを補完して絶対パスにすること。

		String stageXY = docApp.getStageXY();
		if (getConfig().getBool("use-multi-doc-app-a")) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("-xy", stageXY);
			if (!topicTitle.isBlank()) {
				params.put("-topic", topicTitle);
			}
			if (!filePath.isBlank()) {
				params.put("-inFilePath", filePath);
			}
			App.addNewDocApp(params);	
		} else {
			ProcessHandle handle = ProcessHandle.current();
			ProcessHandle.Info info = handle.info();
			String command = info.command().get();  //"java"とか"C:\\Program Files\\Zulu\\zulu-17\\bin\\java.exe"とかが入る
			ProcessBuilder ps = new ProcessBuilder();
			// The argument order is "-xy", then an optional "-topic" pair, then the file path
			// last; a blank filePath also drops the topic.
			if (filePath.isBlank()) {
				ps.command(command, "-jar", App.jarPath, "-xy", stageXY);
			} else {
				if (topicTitle.isBlank()) {
					ps.command(command, "-jar", App.jarPath, "-xy", stageXY, filePath);
				} else {
					ps.command(command, "-jar", App.jarPath, "-xy", stageXY, "-topic",  topicTitle,  filePath);
				}
			}
			
			try {
				ps.start();
			} catch (IOException e) {
				appDlg.showAlert("別のSolを立ち上げられませんでした。");
			}
		}
	}


	/**
	 * The checks run in order: blank, then the help prefix, then the disk. A missing "/tmp/x.html"
	 * gives "folderExists" when /tmp exists, while a bare "x.html" has a null parent and gives
	 * "notExist".
	 */
	private String checkFilePath(String path) {
		if (path.isBlank()) {return "newFile";}  //ファイルを新規作成しよう
		// Paths starting with "/helps/" count as help files without checking the disk, so they
		// reach launchNewSol even though no such file exists.
		if (path.length() >= 7 && path.substring(0,7).equals("/helps/")) {return "helpFile";}
		File file = new File(path);
		if (file.exists()) {return "fileExists";}
		File folder = file.getParentFile();
		if (folder != null && folder.exists()) {return "folderExists";}
		return "notExist";
	}
	
	/**
	 * The dialog is modal. CopyCmd runs only when the status is "ok" and the chosen format is not
	 * blank.
	 */
	public void showSelectCopyFormatDlg() {
		try {
			var controller = SelectCopyFormatDlg.instance(this);
			String status = controller.showAndWait();
			if (!status.equals("ok")) {return;}  //"cancel"
			
			String format = controller.getSelectedFormat();
			if (format.isBlank()) {return;}
			
			String range = controller.getSelectedRange();
			CopyCmd cmd = new CopyCmd(this);
			cmd.format = format;
			cmd.range = range;
			cmd.execute();

		} catch(IOException e) {
			appDlg.showAlert("SelectCopyFormatDlgの表示に失敗しました。");
		}
	}

	//** リンクをクリックしたときのいろいろ --- ここまで --------
	//---------------------------------------------------------------------

	
	public boolean onClose() throws Exception {
		// Ends any inline edit before the dirty check. The method returns false when the window
		// must stay open: after Cancel, or after a save that will quit by itself. A "No" answer
		// falls through to cleanup.
		if (getBlockManager().isEditing()) {getBlockManager().stopEditing();}
		if (solDoc.getDirty()) {
			ButtonType rtn = appDlg.showConfirmWithCancel("書類は変更されています。保存しますか？");
			if (rtn == ButtonType.YES) {
				SaveFileCmd cmd = new SaveFileCmd(this);
				cmd.quitAfterSave = true;
				cmd.execute();
				return false;  //ここでは閉じない
			}
			else if (rtn == ButtonType.CANCEL) {
				return false;  //閉じる処理を中断する
			}
		}
		
		// Unlinks the whole history in both directions and drops the reference.
		removePrevCommandHistory(lastCommand);
		removeNextCommandHistory(lastCommand);
		lastCommand = null;

		solDoc.close();
		docApp.close();
		
		return true;
	}
	
	
	// 閉じるボタンと同じく閉じる要求を送る。onClose が保存の確認と後始末をし、取り消されなければ閉じる
	public void close() {
		// Fires the same close request as the window's close button, so onClose handles saving and
		// cleanup.
		Stage stage = docApp.view.stage;
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	}
	
	
	/**
	 * Recurses to the oldest command first and clears each prev link on the way back. The
	 * recursion is as deep as the chain is long.
	 */
	private void removePrevCommandHistory(UndoableCommand cmd) {
		if (cmd == null) {return;}
		removePrevCommandHistory(cmd.prev);
		cmd.prev = null;
	}
	
	/**
	 * Mirrors removePrevCommandHistory in the next direction.
	 */
	private void removeNextCommandHistory(UndoableCommand cmd) {
		if (cmd == null) {return;}
		removeNextCommandHistory(cmd.next);
		cmd.next = null;
	}
	
	
	public String getVersion() {
		return "Sol5 (v1.3.0)";
	}
	

	public String getCopyRight() {
		return "Copyright(C) 2026";
	}
	
	
	public SolBlockManager getBlockManager() {
		return solDoc.getBlockManager();
	}
	
	
	/**
	 * Any exception thrown during dispatch is shown as an alert instead of being thrown.
	 */
	public void fireEvent(Event evt) {
		try {
			Event.fireEvent(docApp.view.webView, evt);
		} catch (Exception e) {
			appDlg.showAlert("Error on firing an event : " + e.getMessage());
		}
	}
	
	public void fireKeyEvent(KeyCode code, boolean shiftDown, boolean ctrlDown) {
		// Builds a KEY_PRESSED event with empty character and text; alt and meta are always false.
		KeyEvent evt = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shiftDown, ctrlDown, false, false);
		fireEvent(evt);
	}

	public void fireEndKeyEvent() {
		fireKeyEvent(KeyCode.END, false, true);
	}

	public void fireTabKeyEvent() {
		fireKeyEvent(KeyCode.TAB, false, false);
	}
	
	public void fireCtrlXKeyEvent() {
		fireKeyEvent(KeyCode.X, false, true);
	}
	
	public void fireCtrlCKeyEvent() {
		fireKeyEvent(KeyCode.C, false, true);
	}

	public void fireCtrlVKeyEvent(String directPaste) {
		// Any argument other than "directPaste", including "", sets the flag to false, and a null
		// argument throws.
		doDirectPasteOnCtrlV = directPaste.equals("directPaste");
		fireKeyEvent(KeyCode.V, false, true);
	}

	public void fireCtrlZKeyEvent() {
		fireKeyEvent(KeyCode.Z, false, true);
	}

	public void fireCtrlYKeyEvent() {
		fireKeyEvent(KeyCode.Y, false, true);
	}

	public void fireCtrlAKeyEvent() {
		fireKeyEvent(KeyCode.A, false, true);
	}
	
	//========================================
	// MouseEventsHandler
	//========================================
	public void fireMouseDownEvent(Element targetElm, int x, int y) {
		mouseEventHandler.fireMouseDownEvent(targetElm, x, y);
	}

	public void fireClickEvent(double x, double y) {
		mouseEventHandler.fireClickEvent(x, y);
	}
	
	
	//========================================
	// ダミーフィールド
	//========================================
	public void focusDummyFieldLater() {
		Platform.runLater(() -> focusDummyField());
	}
	
	public void focusDummyField() {
		// Expects the page to hold an input element with id "dummyForFocus".
		var element = (HTMLInputElement) solDoc.getDomDocument().getElementById("dummyForFocus");
		element.focus();
	}

	public void setDummyFieldY(int y) {
		var element = (HTMLInputElement) solDoc.getDomDocument().getElementById("dummyForFocus");
		// A y of zero or less leaves the element's style as it was.
		if (y > 0) {
			element.setAttribute("style", "top:" + y + "px");
		}
	}

	
	public void onMouseMoveOnWebView(MouseEvent evt) {
		mouseEventHandler.onMouseMoveOnWebView(evt);
	}

	public void onShiftKeyChanged(boolean isShiftDown) {
		getBlockManager().onShiftKeyChanged(isShiftDown);
	}
	
	public void onCtrlKeyChanged(boolean isCtrlDown) {
		getBlockManager().onCtrlKeyChanged(isCtrlDown);
	}

	
	public void showAbout() {
		try {
			var dlg = AboutDlg.instance(this);
			dlg.show();
			dlg.setInfo(getVersion(), getCopyRight());
		} catch(IOException e) {
			appDlg.showAlert("AboutDialogの表示に失敗しました。");
		}
	}

	
	public void showAppProperties() {
		try {
			var dlg = AppPropertiesDlg.instance(this);
			dlg.show();
		} catch(IOException e) {
			appDlg.showAlert("Sol5設定ダイアログの表示に失敗しました。");
		}
	}
	
	
	public void showDocProperties() {
		try {
			var dlg = DocPropertiesDlg.instance(this);
			dlg.show();
		} catch(IOException e) {
			appDlg.showAlert("この書類の設定ダイアログ表示に失敗しました。");
		}
	}
	
	
	public void showStyleProperties() {
		try {
			var dlg = StylePropertiesDlg.instance(this);
			dlg.show();
		} catch(IOException e) {
			appDlg.showAlert("スタイル設定ダイアログの表示に失敗しました。");
		}
	}
	
	
	public void showSelectExportFormatDlg() {
		try {
			var dlg = SelectExportFormatDlg.instance(this);
			dlg.show();
		} catch(IOException e) {
			appDlg.showAlert("エキスポート形式選択ダイアログの表示に失敗しました。");
		}
	}
	

	public void showExportPreviewContentsDlg() {
		try {
			var dlg = ExportPreviewContentsDlg.instance(this);
			dlg.show();
		} catch(IOException e) {
			appDlg.showAlert("エキスポート形式選択ダイアログの表示に失敗しました。");
		}
	}
	
	
	public void showHelp(String filePath) {
		solDoc.openDocumentByPath(filePath);
	}
	
	
	//========================================
	// コピー
	//========================================
	public void doAfterCopyOnTextBody() {
		// クリップボード処理の前後で設定値の時間だけ待機する
		try {
			// Blocks the calling thread for the configured number of milliseconds, both before and
			// after the clipboard object is created.
			Thread.sleep(getConfig().getInt("delay-for-copy-a"));
		} catch (InterruptedException e) {
		}
		
		SolClipboard cb = new SolClipboard(this);
		
		try {
			Thread.sleep(getConfig().getInt("delay-for-copy-a"));
		} catch (InterruptedException e) {
		}
		
		// With no pending selection manager, the extended HTML copy runs on a later FX cycle.
		// Otherwise the field is cleared before doAfterCopy, so the same manager is not reused.
		if (selectionManager == null) {
			Platform.runLater(() -> cb.extendHtmlCopy());
			
		} else {
			if (App.config.getBool("show-debug-info")) {
				System.out.println("**** handle-context-menu-2");
			}

			SelectionManager mgr = selectionManager;
			selectionManager = null;
			mgr.doAfterCopy();
		} 
	}
	
	
	public void copyTextToClipboard(String text) {
		SolClipboard cb = new SolClipboard(this);
		cb.copyPlainText(text);
	}

	public void copyTextAndHtmlToClipboard(String html) {
		SolClipboard cb = new SolClipboard(this);
		cb.copyTextAndHtml(html);
	}
	
	
	//========================================
	// IME状態
	//========================================
	public Point2D getCursorLocation() {
		WebView view = docApp.view.webView;
		InputMethodRequests requests = view.getInputMethodRequests();
		// Asks the WebView's input-method support for the screen position at text offset 0.
		return requests.getTextLocation(0); 
	}
	

	public void printTextLocation(String type) {
		WebView view = docApp.view.webView;
		InputMethodRequests requests = view.getInputMethodRequests();
		Point2D point = requests.getTextLocation(0);
		if (App.config.getBool("show-debug-info")) {
			System.out.println("text location (" + type + ") = " + point.toString());
		}
	}
	
	
	/**
	 * The error text is the exception message followed by one line per stack frame. After the
	 * modal dialog closes, the follow-up alerts are shown.
	 */
	public void doAfterCommandError(String cmdName, Exception e) {
		e.printStackTrace();

		StackTraceElement[] stackTraceElems = e.getStackTrace();
		String errorText = e.getMessage() + "\n";
		for (StackTraceElement stackTraceElem : stackTraceElems) {
			errorText += stackTraceElem.toString() + "\n";
		}
		
		try {
			var dlg = ErrorInfoDlg.instance(this, cmdName, errorText);
			dlg.showAndWait();  //モーダル
			doAfterErrorInfoDlg();
		} catch(IOException ex) {
			appDlg.showAlert("ErrorInfoDialogの表示に失敗しました。");
		}
	}
	
	
	private void doAfterErrorInfoDlg() {
		// The second alert appears only when the document has unsaved changes.
		appDlg.showAlert("エラーが起こった処理はキャンセルしました。他の処理は可能である可能性が高いです。気をつけてお使いください。");
		
		if (solDoc.getDirty()) {
			appDlg.showAlert("この書類は変更されています。保存することをお勧めします。");
		}
		
	}
	

	public WebView getWebView() {
		return docApp.view.webView;
	}

	
	public boolean useTestBtn = false;
	
	public void doTest() {
		// Re-enables the WebView so it accepts input again.
		WebView webView = docApp.view.webView;
		webView.setDisable(false);
	}
}
