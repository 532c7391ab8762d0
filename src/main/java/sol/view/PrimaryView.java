/*
 * Builds and drives the main document window: an FXML layout whose controller is this class, a web
 * view that shows the document, and menu, toolbar, context-menu and drag-and-drop handlers.
 * instance loads the layout, attaches it to a stage and finishes setup in three stages, the last
 * one deferred to a later FX pulse where the controller is obtained from DocApp. Nearly every
 * handler builds a fresh command bound to that controller and executes it, so each action starts
 * with its own command state. The view itself keeps only the zoom level, the toolbox shown during
 * print preview and the saved scene size in step with config.
 */
package sol.view;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.w3c.dom.Element;

import sol.app.App;
import sol.app.DocApp;
import sol.app.SolController;
import sol.command.Command;
import sol.command.browse.ShowFamilyPrintPreviewCmd;
import sol.command.browse.ShowPrintPreviewCmd;
import sol.command.browse.ToggleAllCmd;
import sol.command.browse.ToggleFamilyCmd;
import sol.command.browse.ToggleTopicCmd;
import sol.command.browse.preview.ClosePreviewCmd;
import sol.command.browse.preview.DoPrintCmd;
import sol.command.browse.preview.ShowExportPreviewContentsDlgCmd;
import sol.command.browse.preview.ShowPageSetupDlgCmd;
import sol.command.context.AlignElementCmd;
import sol.command.context.CopyElementCmd;
import sol.command.context.CutElementCmd;
import sol.command.context.DeleteElementCmd;
import sol.command.context.FormatTextCmd;
import sol.command.edit.CopyCmd;
import sol.command.edit.CutCmd;
import sol.command.edit.FindStringCmd;
import sol.command.edit.ImportImageDataCmd;
import sol.command.edit.PasteCmd;
import sol.command.edit.RedoCmd;
import sol.command.edit.SetImageWidthCmd;
import sol.command.edit.ShowReplaceDialogCmd;
import sol.command.edit.ShowSelectCopyFormatDlgCmd;
import sol.command.edit.ToSimpleTextCmd;
import sol.command.edit.UndoCmd;
import sol.command.etc.CheckVersionCmd;
import sol.command.etc.ShowAboutCmd;
import sol.command.etc.ShowAppPropertiesCmd;
import sol.command.etc.ShowHelpCmd;
import sol.command.file.EditUserCssCmd;
import sol.command.file.ExportFileCmd;
import sol.command.file.NewFileCmd;
import sol.command.file.OpenFileByPathCmd;
import sol.command.file.OpenFileCmd;
import sol.command.file.OpenParentFolderCmd;
import sol.command.file.QuitCmd;
import sol.command.file.SaveAsFileCmd;
import sol.command.file.SaveFileCmd;
import sol.command.file.ShowAboutFileCmd;
import sol.command.file.ShowDocPropertiesCmd;
import sol.command.file.ShowStylePropertiesCmd;
import sol.command.internal.CopyDocumentHtmlCmd;
import sol.command.internal.SaveDocumentHtmlCmd;
import sol.command.link.CopyDocumentLinkCmd;
import sol.command.link.CopyExternalFileLinkCmd;
import sol.command.link.CopyExternalFolderLinkCmd;
import sol.command.link.CopyFolderLinkCmd;
import sol.command.link.CopyTopicLinkCmd;
import sol.command.link.CopyTopicShortLinkCmd;
import sol.command.move.MoveDownCmd;
import sol.command.move.MoveLeftCmd;
import sol.command.move.MoveRightCmd;
import sol.command.move.MoveUpCmd;
import sol.command.topic.AddBrotherTopicCmd;
import sol.command.topic.AddChildTopicCmd;
import sol.command.topic.AddUncleTopicCmd;
import sol.command.topic.DeleteTopicCmd;
import sol.command.topic.DivideTopicCmd;
import sol.command.topic.EditTopicHtmlCmd;
import sol.command.topic.InsertDateCmd;
import sol.command.topic.JoinTopicsCmd;
import sol.command.topic.SelectAllTextCmd;
import sol.command.topic.StartEditingCmd;
import sol.command.topic.StopEditingCmd;
import sol.model.utility.RecentDocsManager;
import sol.utility.FileUtil;

/**
 * The instance that FXMLLoader creates as controller, not one built with new, is the one that
 * receives docApp, stage and parent.
 */
public class PrimaryView {

	/**
	 * Resolved through App.class.getResource, so the path is absolute on the classpath.
	 */
	private static final String FXML_PATH = "/sol/view/primaryView.fxml";
	public Stage stage;
	private DocApp docApp;
	private SolController ctrl;
	private Parent parent;

	
	/**
	 * Order matters: fields are assigned before initialize1, the stage is shown before
	 * initialize2, and initialize3 runs only after runLater. Until then ctrl is null, so a handler
	 * fired in that gap sees no controller. A null _stage gets a fresh Stage, and the stage is
	 * always shown before this returns.
	 */
	public static PrimaryView instance(DocApp _docApp, Stage _stage) throws IOException {
		FXMLLoader loader = new FXMLLoader(App.class.getResource(FXML_PATH));
		Parent parent = loader.load();
		// getController returns the instance FXMLLoader built and injected with the @FXML fields,
		// so the setup below must be done on this object.
		PrimaryView view = loader.getController();
        Scene scene = getScene(parent);
        if (_stage == null) {
        	_stage = new Stage();
		}
		view.parent = parent;
		view.stage = _stage;
		view.stage.setScene(scene);
		view.docApp = _docApp;
		view.initialize1();
		view.stage.show();
		view.initialize2();
		Platform.runLater(() -> view.initialize3());
		return view;
	}

	/**
	 * Reads "scene-size" as "width,height" and clamps only the height to the screen height minus
	 * 80. For example, "900,1200" on a 1080-pixel screen gives maxHeight 1000 and a 900 by 1000
	 * scene. A value without a comma, or with non-numeric parts, throws before any scene exists.
	 */
	private static Scene getScene(Parent parent) {
   		String[] wh = App.config.get("scene-size").split(",");
 		int width = Integer.parseInt(wh[0]);
 		int height = Integer.parseInt(wh[1]);
 		int maxHeight = getScreenHeight() - 80;
 		height = (height > maxHeight) ? maxHeight : height;
        return new Scene(parent, width, height);
	}
	
	/**
	 * Uses AWT Toolkit rather than JavaFX Screen; the value is the full height of the default
	 * screen.
	 */
	private static int getScreenHeight() {
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		return size.height;
	}
	
	private void initialize1() {
	}
	
	private void initialize2() {
	}

	/**
	 * The controller comes from docApp.onInitialized here, after the window is on screen, and
	 * every command built later uses it. Each hidden button gets setManaged(false) as well as
	 * setVisible(false), so the layout also gives up its space.
	 */
	private void initialize3() {
		ctrl = docApp.onInitialized();
		
		if (!ctrl.useTestBtn) {
			testBtn.setVisible(false);
			testBtn.setManaged(false);
		}
		// Each config flag hides a pair of buttons together; the two buttons of a pair are
		// presumably placed in different toolboxes, such as the normal and print ones.
		if (!ctrl.getConfig().getBool("use-save-document-html")) {
			saveHtmlBtn1.setVisible(false);
			saveHtmlBtn2.setVisible(false);
			saveHtmlBtn1.setManaged(false);
			saveHtmlBtn2.setManaged(false);
		}
		if (!ctrl.getConfig().getBool("use-copy-document-html")) {
			copyHtmlBtn1.setVisible(false);
			copyHtmlBtn2.setVisible(false);
			copyHtmlBtn1.setManaged(false);
			copyHtmlBtn2.setManaged(false);
		}

		// The zoom is applied before the resize listeners exist, so only later size changes are
		// saved.
		setDefaultZoomLevel();

		setResizeEvent();
	}

	
	/**
	 * The config string is used three times: as text in the menu item and label, and parsed as a
	 * percent. For example, "120" shows as "[120 %]" and sets a zoom of 1.2. A non-numeric value
	 * throws NumberFormatException from parseDouble after the labels are already set.
	 */
	private void setDefaultZoomLevel() {
		String defaultZoomLevelStr = ctrl.getConfig().get("default-zoom-level");
		defaultZoomMenuItem.setText("デフォルト サイズ （" + defaultZoomLevelStr + " %）");
		defaultZoomLevelLabel.setText("[" + defaultZoomLevelStr + " %]");
		setZoomLevel(Double.parseDouble(defaultZoomLevelStr) / 100, 0);
	}

	/**
	 * Turns a zoom factor plus a step in percent into a whole-percent zoom, applies it to the web
	 * view, and shows the bare number in zoomLevelLabel. Trace: factor 1.25 with diff +10 gives
	 * round(12.5) = 13, then 130 + 10 = 140, so zoom is 1.4 and the label reads "140". Factor 0.1
	 * with diff -10 gives 10 - 10 = 0, which Math.max lifts to 10.
	 */
	public void setZoomLevel(double zoomLevel, int diff) {
		// Math.round(zoomLevel * 10) keeps one decimal place of the factor, and times 10 turns it
		// into a whole percent. Repeated zoomMinus stops at 10 percent.
		int iZoomLevel = Math.max(10, (int) (Math.round(zoomLevel * 10) * 10) + diff);
		zoomLevel = iZoomLevel / 100.0;
		webView.setZoom(zoomLevel);
		String zoomLevelStr = String.valueOf(iZoomLevel);
		zoomLevelLabel.setText(zoomLevelStr);
	}
	
	/**
	 * Each width or height change saves the size, so a drag-resize writes config many times.
	 */
	private void setResizeEvent() {
		// シーンの大きさはウィンドウより後に変わるので、シーンの変化を見る
		stage.getScene().widthProperty().addListener((obs, oldVal, newVal) -> onResize());
		stage.getScene().heightProperty().addListener((obs, oldVal, newVal) -> onResize());
	}
	
	/**
	 * While the stage is full screen nothing is saved, so the saved size stays the last windowed
	 * size for the next start.
	 */
	private void onResize() {
		if (stage.isFullScreen()) {
			return;
		}
		String sceneSize = getSceneSize();
		App.config.saveSceneSize(sceneSize);
	}

	/**
	 * Builds the same "width,height" form that getScene parses, with the fractions cut off. For
	 * example, 1024.7 by 700.2 becomes "1024,700".
	 */
	private String getSceneSize() {
		Double width = stage.getScene().getWidth();
		String widthStr = Integer.toString(width.intValue());
		Double height = stage.getScene().getHeight();
		String heightStr = Integer.toString(height.intValue());
		return widthStr + "," + heightStr;
	}

	// カーソルを設定する
	public void setCursor(Cursor cursor) {
		// A cursor set on a node takes precedence over its parent's while the pointer is over that
		// node, so each listed node is set explicitly. Focus also moves to statusLabel, away from
		// the web view.
		stage.getScene().setCursor(cursor);
		webView.setCursor(cursor);
		parent.setCursor(cursor);
		statusLabel.setCursor(cursor);
		mainMenuBar.setCursor(cursor);
		statusLabel.requestFocus();
	}
	
	
	// 
	// コントローラー　部分。
	//
	
	// SceneBuilderで定義した画面定義に登場する名称はここでフィールドとして宣言しておく
	@FXML public MenuBar mainMenuBar;
	/**
	 * The names of these fields must match the fx:id values in primaryView.fxml, or FXMLLoader
	 * leaves them null.
	 */
	@FXML public Label statusLabel;
	@FXML public WebView webView;
	@FXML private Menu recentFilesList;
	@FXML private Button testBtn;
	/**
	 * mainToolBox and printToolBox are swapped by the print-preview handlers; only one is meant to
	 * be visible at a time.
	 */
	@FXML private VBox mainToolBox;
	@FXML private VBox printToolBox;
	@FXML private Button saveHtmlBtn1;
	@FXML private Button saveHtmlBtn2;
	@FXML private Button copyHtmlBtn1;
	@FXML private Button copyHtmlBtn2;
	@FXML private Label zoomLevelLabel;
	@FXML private Label defaultZoomLevelLabel;
	@FXML private MenuItem defaultZoomMenuItem;
	/**
	 * The four context menus are public, so code outside this class can reach them; the handlers
	 * here hide the relevant ones before running their commands.
	 */
	@FXML public ContextMenu contextMenuOnTag;
	@FXML public ContextMenu contextMenuOnText;
	@FXML public ContextMenu contextMenuOnImage;
	@FXML public ContextMenu contextMenuOnTable;
	
	/**
	 * FXMLLoader calls this after injecting the fields, before instance has set stage, docApp or
	 * ctrl, so none of them can be used here.
	 */
	@FXML
	private void initialize() {
	}
	
	/**
	 * Handlers of this shape run on the FX thread, create a new command around ctrl and execute it
	 * at once, keeping no reference to it.
	 */
	@FXML
	private void openNewFile() {
		NewFileCmd cmd = new NewFileCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void openFile() {
		OpenFileCmd cmd = new OpenFileCmd(ctrl);
		cmd.execute();
	}

	/**
	 * Opens the bundled template through the same help command used by the help menu, only with a
	 * different resource path.
	 */
	@FXML
	private void openTemplateFile() {
		invokeShowHelpCmd("/helps/template.sl5");
	}
	
	@FXML
	private void saveFile() {
		SaveFileCmd cmd = new SaveFileCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void saveAsFile() {
		SaveAsFileCmd cmd = new SaveAsFileCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void exportFile() {
		ExportFileCmd cmd = new ExportFileCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void quitApplication() {
		QuitCmd cmd = new QuitCmd(ctrl);
		cmd.execute();
	}
	
	/**
	 * The recent list is rebuilt each time the File menu shows, so a file removed after a failed
	 * open drops out the next time the menu opens.
	 */
	@FXML
	private void onShowingFileMenu() {
		setRecentFileListMenuItems();
	}
	
	@FXML
	private void editUserCss() {
		EditUserCssCmd cmd = new EditUserCssCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void aboutFile() {
		ShowAboutFileCmd cmd = new ShowAboutFileCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void openParentFolder() {
		OpenParentFolderCmd cmd = new OpenParentFolderCmd(ctrl);
		cmd.execute();
	}

	
	/**
	 * Walks the list from its end, so its last entry is shown at the top of the menu. The label is
	 * the text after the last platform separator: "C:\docs\a.sl5" on Windows shows "a.sl5", and a
	 * path with no separator gives lastIndexOf -1, so the whole path is shown. An empty list
	 * leaves the menu empty.
	 */
	private void setRecentFileListMenuItems() {
		ArrayList<String> list = RecentDocsManager.getRecentFileList();
    	recentFilesList.getItems().clear();
    	if (list.isEmpty()) {
			return;
		}
    	String spr = System.getProperty("file.separator");
		for (int i = list.size() -1;  i >= 0; i--) {
			// path is final so each item's action captures its own path rather than the loop
			// variable.
			final String path = list.get(i);
			int pos = path.lastIndexOf(spr);
			String name = path.substring(pos + 1);
			MenuItem item = new MenuItem(name);
			item.setOnAction(e -> {
				// Existence is checked when the item is clicked, not when it is built. A missing
				// file is reported and dropped from the recent list, and the open is skipped.
				if (!FileUtil.exists(path)) {
					ctrl.appDlg.showAlert("指定されたファイルは存在しません。\n" + path);
					RecentDocsManager.removeRecentFile(path);
					return;
				}
				OpenFileByPathCmd cmd = new OpenFileByPathCmd(ctrl);
				cmd.path = path;
				cmd.execute();
			});
			recentFilesList.getItems().add(item);
		}
	}
	
	@FXML
	private void undo() {
		Command cmd = new UndoCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void redo() {
		Command cmd = new RedoCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void cut() {
		Command cmd = new CutCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copy() {
		Command cmd = new CopyCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copyByFormat() {
		Command cmd = new ShowSelectCopyFormatDlgCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void paste() {
		Command cmd = new PasteCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void toSimpleText() {
		Command cmd = new ToSimpleTextCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void insertDate() {
		Command cmd = new InsertDateCmd(ctrl);
		cmd.execute();
	}
	
	
	@FXML
	private void selectAll() {
		Command cmd = new SelectAllTextCmd(ctrl);
		cmd.execute();
	}


	@FXML
	private void find() {
		Command cmd = new FindStringCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void replace() {
		Command cmd = new ShowReplaceDialogCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void importImageData() {
		Command cmd = new ImportImageDataCmd(ctrl);
		cmd.execute();
	}


	/**
	 * The menu version passes null as the target image element, while setImageWidthOnChartMenu
	 * passes the element selected in the web view.
	 */
	@FXML
	private void setImageWidth() {
		setImageWidth(null);
	}

	private void setImageWidth(Element targetElm) {
		SetImageWidthCmd cmd = new SetImageWidthCmd(ctrl);
		cmd.imgElm = targetElm;
		cmd.execute();
	}

	@FXML
	private void addLowerTopic() {
		Command cmd = new AddChildTopicCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void addTopic() {
		Command cmd = new AddBrotherTopicCmd(ctrl);
		cmd.execute();
	}


	@FXML
	private void addUpperTopic() {
		Command cmd = new AddUncleTopicCmd(ctrl);
		cmd.execute();
	}

	/**
	 * Only this command is given an init() call before execute(); the other handlers go straight
	 * to execute().
	 */
	@FXML
	private void startEditing() {
		StartEditingCmd cmd = new StartEditingCmd(ctrl);
		cmd.init();
		cmd.execute();
	}

	@FXML
	private void stopEditing() {
		Command cmd = new StopEditingCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void deleteTopic() {
		Command cmd = new DeleteTopicCmd(ctrl);
		cmd.execute();
	}

	/**
	 * Differs from deleteTopic only in setting isShiftDown to true on the same command class; the
	 * singleMove handlers below follow the same pattern with the move commands.
	 */
	@FXML
	private void deleteSingleTopic() {
		DeleteTopicCmd cmd = new DeleteTopicCmd(ctrl);
		cmd.isShiftDown = true;
		cmd.execute();
	}

	@FXML
	private void editTopicHtml() {
		Command cmd = new EditTopicHtmlCmd(ctrl);
		cmd.execute();
	}

	/**
	 * The context menu is hidden before the command runs, so it is gone before any dialog or
	 * change the command shows.
	 */
	@FXML
	private void divideTopic() {
		contextMenuOnText.hide();
		Command cmd = new DivideTopicCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void joinTopics() {
		contextMenuOnTag.hide();
		Command cmd = new JoinTopicsCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void moveUp() {
		Command cmd = new MoveUpCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void moveDown() {
		Command cmd = new MoveDownCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void moveLeft() {
		Command cmd = new MoveLeftCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void moveRight() {
		Command cmd = new MoveRightCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void singleMoveUp() {
		MoveUpCmd cmd = new MoveUpCmd(ctrl);
		cmd.isShiftDown = true;
		cmd.execute();
	}

	@FXML
	private void singleMoveDown() {
		MoveDownCmd cmd = new MoveDownCmd(ctrl);
		cmd.isShiftDown = true;
		cmd.execute();
	}

	@FXML
	private void singleMoveLeft() {
		MoveLeftCmd cmd = new MoveLeftCmd(ctrl);
		cmd.isShiftDown = true;
		cmd.execute();
	}

	@FXML
	private void singleMoveRight() {
		MoveRightCmd cmd = new MoveRightCmd(ctrl);
		cmd.isShiftDown = true;
		cmd.execute();
	}
	
	@FXML
	private void toggleTopic() {
		Command cmd = new ToggleTopicCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void toggleFamily() {
		Command cmd = new ToggleFamilyCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void toggleAll() {
		Command cmd = new ToggleAllCmd(ctrl);
		cmd.execute();
	}

	
	@FXML
	private void copyTopicShortLink() {
		contextMenuOnTag.hide();
		Command cmd = new CopyTopicShortLinkCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copyTopicLink() {
		contextMenuOnTag.hide();
		Command cmd = new CopyTopicLinkCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copyDocumentLink() {
		Command cmd = new CopyDocumentLinkCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void copyExternalFileLink() {
		Command cmd = new CopyExternalFileLinkCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copyFolderLink() {
		Command cmd = new CopyFolderLinkCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void copyExternalFolderLink() {
		Command cmd = new CopyExternalFolderLinkCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void showHelp() {
		invokeShowHelpCmd("/helps/Sol5Manual.sl5");
	}

	@FXML
	private void showHelp2() {
		invokeShowHelpCmd("/helps/Sol5FromSol4.sl5");
	}

	@FXML
	private void showHelp3() {
		invokeShowHelpCmd("/helps/Sol5Css.sl5");
	}

	@FXML
	private void showHelp4() {
		invokeShowHelpCmd("/helps/Sol5Css2.sl5");
	}


	@FXML
	private void showHelp5() {
		invokeShowHelpCmd("/helps/Sol5Link.sl5");
	}

	@FXML
	private void showHelp6() {
		invokeShowHelpCmd("/helps/Sol5Options.sl5");
	}

	private void invokeShowHelpCmd(String path) {
		ShowHelpCmd cmd = new ShowHelpCmd(ctrl);
		cmd.path = path;
		cmd.execute();
	}
	
	@FXML
	private void showAbout() {
		Command cmd = new ShowAboutCmd(ctrl);
		cmd.execute();
	}

	@FXML
	private void checkVersion() {
		Command cmd = new CheckVersionCmd(ctrl);
		cmd.execute();
	}


	@FXML
	private void showAppProperties() {
		Command cmd = new ShowAppPropertiesCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void showDocProperties() {
		Command cmd = new ShowDocPropertiesCmd(ctrl);
		cmd.execute();
	}
	
	@FXML
	private void showStyleProperties() {
		Command cmd = new ShowStylePropertiesCmd(ctrl);
		cmd.execute();
	}
	
	/**
	 * The toolboxes are swapped after the command has run, whatever its outcome; returnFromPreview
	 * reverses the swap.
	 */
	@FXML
	private void showPrintPreview() {
		Command cmd = new ShowPrintPreviewCmd(ctrl);
		cmd.execute();
		// ツールボックスもプレビュー用に変更
		mainToolBox.setVisible(false);
		printToolBox.setVisible(true);
	}
	@FXML
	private void showFamilyPrintPreview() {
		contextMenuOnTag.hide();
		Command cmd = new ShowFamilyPrintPreviewCmd(ctrl);
		cmd.execute();
		// ツールボックスもプレビュー用に変更
		mainToolBox.setVisible(false);
		printToolBox.setVisible(true);
	}

	/**
	 * maybePrintPreviewing is set before execute on these preview-toolbox commands and on the HTML
	 * save and copy commands.
	 */
	@FXML
	private void showPageSetupDlg() {
		Command cmd = new ShowPageSetupDlgCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
	}

	@FXML
	private void doPrint() {
		Command cmd = new DoPrintCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
	}

	@FXML
	private void returnFromPreview() {
		Command cmd = new ClosePreviewCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
		// ツールボックスを通常用に戻す
		mainToolBox.setVisible(true);
		printToolBox.setVisible(false);
	}

	@FXML
	private void exportPreviewContents() {
		Command cmd = new ShowExportPreviewContentsDlgCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
	}
	
	/**
	 * The step starts from the web view's current zoom, not from the label. For example, a zoom of
	 * 1.3 becomes 1.4.
	 */
	@FXML
	public void zoomPlus() {
		double zoomLevel = webView.getZoom();
		setZoomLevel(zoomLevel, +10);
	}

	@FXML
	public void zoomMinus() {
		double zoomLevel = webView.getZoom();
		setZoomLevel(zoomLevel, -10);
	}

	/**
	 * The default is read from config again on each call, and the menu text and label are
	 * refreshed with it.
	 */
	@FXML
	public void zoomDefault() {
		setDefaultZoomLevel();
	}
	
	/**
	 * Each text-format variant hides both the text and tag context menus, then passes
	 * FormatTextCmd a space-separated class list and a prefix string. The default variant is the
	 * only one that uses an empty class list with the prefix "*".
	 */
	@FXML
	private void formatTextAsDefault() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "";
		cmd.cssClassPrefixToRemove = "*";
		cmd.execute();
	}

	@FXML
	private void formatTextAsComment() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "textComment";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextBlackBold() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "fontBold fontGothic textBlack";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextRedBold() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "fontBold fontGothic textRed";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextBlueBold() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "fontBold fontGothic textBlue";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextBrown() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "fontBold fontGothic textBrown";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}
	
	
	@FXML
	private void formatTextLineThrough() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "textLineThrough";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextUnderline() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "textUnderline";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextAsTitle() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "textTitle";
		cmd.cssClassPrefixToRemove = "font text";
		cmd.execute();
	}

	@FXML
	private void formatTextLeft() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "alignLeft";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML
	private void formatTextCenter() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "alignCenter";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML
	private void formatTextRight() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "alignRight";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	/**
	 * Combines the alignment and title cases, so its removal string joins "align" with "font
	 * text".
	 */
	@FXML
	private void formatTextAsCenterTitle() {
		contextMenuOnText.hide();
		contextMenuOnTag.hide();
		FormatTextCmd cmd = new FormatTextCmd(ctrl);
		cmd.cssClass = "alignCenter textTitle";
		cmd.cssClassPrefixToRemove = "align font text";
		cmd.execute();
	}
	
	
	/**
	 * Each OnChartMenu handler works on ctrl.selectedElement as it is when the item is chosen. The
	 * image and table menus are hidden first, and this one hides only the image menu.
	 */
	@FXML
	private void setImageWidthOnChartMenu() {
		contextMenuOnImage.hide();
		Element targetElm = ctrl.selectedElement;
		setImageWidth(targetElm);
	}

	@FXML
	private void alignAsDefaultOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		AlignElementCmd cmd = new AlignElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.cssClass = "";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML
	private void alignToLeftOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		AlignElementCmd cmd = new AlignElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.cssClass = "alignLeft";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML 
	private void alignToCenterOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		AlignElementCmd cmd = new AlignElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.cssClass = "alignCenter";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML
	private void alignToRightOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		AlignElementCmd cmd = new AlignElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.cssClass = "alignRight";
		cmd.cssClassPrefixToRemove = "align";
		cmd.execute();
	}

	@FXML
	private void cutOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		CutElementCmd cmd = new CutElementCmd(ctrl);
		cmd.imgElm = ctrl.selectedElement;
		cmd.execute();
	}
	
	@FXML
	private void copyOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		CopyElementCmd cmd = new CopyElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.execute();
	}

	@FXML
	private void deleteOnChartMenu() {
		contextMenuOnImage.hide();
		contextMenuOnTable.hide();
		DeleteElementCmd cmd = new DeleteElementCmd(ctrl);
		cmd.targetElm = ctrl.selectedElement;
		cmd.execute();
	}

	@FXML
	private void cancelDrag() {
	}	

	
	/**
	 * Only drags that carry files are accepted, and only in LINK mode. Any other drag is consumed
	 * without being accepted, so no drop is offered.
	 */
	@FXML
	private void handleDragOver(DragEvent event) {
		Dragboard dbd = event.getDragboard();
		if (dbd.hasFiles()) {
			event.acceptTransferModes(TransferMode.LINK);
		}
		event.consume();
	}

	/**
	 * Only the first dropped file is used, and only when its extension is "sl5". For example,
	 * dropping [a.sl5, b.sl5] opens a.sl5 alone, while [notes.txt, a.sl5] opens nothing and
	 * reports the drop as not completed. The file list is printed only when "show-debug-info" is
	 * on.
	 */
	@FXML
	private void handleDragDropped(DragEvent event) {
		boolean success = false;
		Dragboard db = event.getDragboard();
		if (db.hasFiles()) {
			List<File> list = db.getFiles();
			if (App.config.getBool("show-debug-info")) {
				System.out.println(list);
			}
			if (!list.isEmpty()) {
				String path = list.get(0).getPath();
				if (FileUtil.getFileExt(path).equals("sl5")) {
					OpenFileByPathCmd cmd = new OpenFileByPathCmd(ctrl);
					cmd.path = path;
					cmd.execute();
					success = true;
				}
			}
		}
		event.setDropCompleted(success);
		event.consume();
	}
	
	/**
	 * Mouse moves can arrive after the stage is shown and before initialize3 has set ctrl; this
	 * guard drops them until then, and again after close.
	 */
	@FXML
	private void onMouseMoveOnWebView(MouseEvent evt) {
		if (ctrl == null) {
			return;
		}
		ctrl.onMouseMoveOnWebView(evt);
	}


	/**
	 * The test button is reached only when ctrl.useTestBtn is true; otherwise initialize3 hides it
	 * and removes it from layout.
	 */
	@FXML
	private void doTest() {
		ctrl.doTest();
	}

	@FXML
	private void saveDocumentHtml() {
		Command cmd = new SaveDocumentHtmlCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
	}

	@FXML
	private void copyDocumentHtml() {
		Command cmd = new CopyDocumentHtmlCmd(ctrl);
		cmd.maybePrintPreviewing = true;
		cmd.execute();
	}
	
	/**
	 * Clears the view's references to the web view, stage, app and controller. After this,
	 * handlers that build commands get a null controller, and onMouseMoveOnWebView returns early.
	 */
	public void close() {
		// 保持している参照を解放する
		webView = null;
		stage = null;
		docApp = null;
		ctrl = null;
	}
	
}
