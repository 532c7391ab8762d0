/*
 * Holds the state of one open Sol5 document shown in a WebView page and carries it through
 * loading, editing, saving, exporting and closing. initialize must run first: it wires a load
 * listener whose success handler captures the DOM, applies CSS and zoom, hides the splash, starts
 * auto-save once and sets isReady. Opening goes through openDocumentByPath, which either reuses
 * this window or launches another, then readDocumentByPath picks a file handler by extension and
 * copies options, user CSS and blocks into the page. Saving funnels through saveDocumentByPath,
 * and the fields filePath, helpFilePath, lastModifiedTime, dirty and topicsFileTextHandler are
 * shared by these paths until close clears them.
 */
package sol.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.web.WebEngine;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import sol.app.App;
import sol.app.SolController;
import sol.config.CssInfo;
import sol.config.CssProvider;
import sol.config.CssTask;
import sol.config.DocConfig;
import sol.model.output.MarkdownTextCreator;
import sol.model.output.TextExporter;
import sol.model.output.TopicAnalyzer;
import sol.model.text.MarkdownText;
import sol.model.text.SolHelpTextFileHandler;
import sol.model.text.SolText;
import sol.model.text.SolTextFileHandler;
import sol.model.text.TabText;
import sol.model.text.TopicsText;
import sol.model.text.TopicsTextFileHandler;
import sol.model.utility.JsoupHandler;
import sol.model.utility.LinkStringFinder;
import sol.model.utility.RecentDocsManager;
import sol.utility.FileUtil;
import sol.utility.TextUtil;
import sol.view.SelectMarkdownTypeDlg;
import sol.view.SelectMarkdownTypeForReadDlg;
import sol.view.TextEditDlg;

/**
 * Sol5の文書に対応する操作を提供するクラス。
 */
public class SolDocument {

    /**
     * Controller that owns this document; dialogs, title bar, status text, clipboard and new
     * windows are all reached through it.
     */
    private SolController ctrl;
        // SolControllerへの参照
    private WebEngine webEngine;
        // WebEngineへの参照
    private Document domDocument;
        // DOM Document
    public SolBlockManager blockMgr;
        // SolBlockManager
    public Element dummyDivForEscape;
        // 特殊文字のエスケープのためのダミーDIV要素
    public DocConfig docConfig;
        // 文書ごとの設定マネージャー
    private boolean dirty;
        // 文書の変更の有無
    private String fileName;
        // ファイル名（パスを除いたもの）
    private String filePath;
        // 文書の保存先のパス
    private String helpFilePath;
        // ヘルプファイルのパス
    private long lastModifiedTime;
        // Sol文書ファイルの最終更新日
    private String userCss;
        // ユーザーCSS
    private File ioBakFile;
        // バックアップファイル
    private boolean autoSaveStarted;
    /**
     * Created on the first startAutoSave call that passes its checks, and cancelled in close so a
     * closed document is never saved.
     */
    private ScheduledService<Boolean> autoSaveService;
        // 自動保存を開始したかどうかを示すフラグ
    public boolean isReady;
        // 文書が使用可能な状態かどうかを示すフラグ

    // 下記は各種ファイルを読み込むときに使用する
    private TopicsTextFileHandler topicsFileTextHandler = null;

    /**
     * 文書ファイルを生成して初期化する
     *
     * @param _ctrl SolController
     */
    public void initialize(SolController _ctrl)
    {
        // 初期化
        isReady = false;
        // An empty filePath marks a document with no save location; openDocumentByPath,
        // reloadDocument, getCandidateFolder and canAutoSaveDocument all test for it.
        ctrl = _ctrl;
        fileName = "noname.sl5";
        filePath = "";
        ioBakFile = null;
        helpFilePath = "";
        dirty = false;
        userCss = "";
        autoSaveStarted = false;
        ctrl.setTitle("Sol5");

        docConfig = new DocConfig(ctrl);
        // The block manager receives this instance, so docConfig must already exist before it is
        // built.
        blockMgr = new SolBlockManager(this);

        // WebEngineを設定する。
        webEngine = ctrl.docApp.view.webView.getEngine();
            // JavaScriptを使用無効にする
        webEngine.setJavaScriptEnabled(false);
            // LoadWorkerのstateProperty()にChangeListenerを追加する
        webEngine.getLoadWorker().stateProperty().addListener(
            (ov, oldState, newState) -> {
                // This handler runs on every successful load; startAutoSave guards itself with
                // autoSaveStarted, so only the first load starts the service, and isReady is set
                // last so callers see it only after the DOM, CSS and controller are prepared.
                if(newState == Worker.State.SUCCEEDED) {
                        // loadが完了したとき、DOM Documentを取得する
                    domDocument = webEngine.getDocument();
                        // 特殊文字エスケープのためのダミーDIV要素を選択する
                    dummyDivForEscape = domDocument.getElementById("dummyDivForEscape");
                        // SolControllerでのdocument-ready対応
                    _ctrl.onDocumentReady();
                        // SolDocumentでのdocument-ready対応
                    onDocumentReady();
                        // 自動保存を開始する
                    startAutoSave();
                        // SolDocumentの準備が完了した
                    isReady = true;
                }
            } 
        );
            // エラーイベントが発生したときにメッセージを出力する
        webEngine.setOnError(e -> System.out.println("Error: " + e.getMessage()));
            // ステータスが変更されたときの処理・メッセージ
        if(App.config.getBool("show-debug-info")) {
            webEngine.setOnStatusChanged(e -> System.out.println("Status: " + e.getData()));
        }
            // ユーザーエージェントを設定する
        webEngine.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome/120 Safari/537.36");
            // 初期Sol文書をロードする
        Platform.runLater(() -> webEngine.load(App.class.getResource("/htmls/initdocument.html").toString()));
    }
    /**
     * 文書のロードが完了したときに呼び出されるイベントハンドラ。
     */
    private void onDocumentReady() {
            // CSSを設定する（ユーザーCSS以外）
        setSolCss();
            // 拡大率を設定する
        if(docConfig.getBool("keep-zoom-level")) {
            // zoom-level is stored as a percentage string; for example "150" becomes 1.5 here, the
            // reverse of the getZoom()*100 conversion done when saving.
            String zoomLevelStr = docConfig.get("zoom-level");
            if(zoomLevelStr != null) {
                double zoomLevel = Double.parseDouble(zoomLevelStr) / 100;
                ctrl.docApp.view.setZoomLevel(zoomLevel, 0);
            }
        }
            // スプラッシュ表示を消す
        Element splashElm = domDocument.getElementById("splash");
        // Adding the hidden class lets the page stylesheet take the splash element off screen once
        // the document is usable.
        ElementEx splashEx = new ElementEx(ctrl, splashElm);
        splashEx.addClass("hidden");
    }

    /**
     * このクラスを管理する、SolController を取得します。
     * @return SolController
     */
    public SolController getController() {
        return ctrl;
    }

    /**
     * このクラスを管理する、SolBlockManager を取得します。
     * @return SolBlockManager
     */
    public SolBlockManager getBlockManager() {
        return blockMgr;
    }

    /**
     * フラグ dirty (保存要求の有無) をセットし、タイトルバー表示を変更します。
     * @param isDirty 保存要求の有無
     */
    public void setDirty(boolean isDirty) {
        // The title is built from the dirty mark, the file name and a read-only suffix; for
        // example a changed notes.sl5 shows "* notes.sl5".
        dirty = isDirty;
        String title = "";
        if(isDirty) {
            title += "* ";
        }
        title += fileName;
        
        if(ctrl.getConfig().getBool("read-only")) {
            title += "（読込専用）";
        }
        ctrl.setTitle(title);
    }

    /**
     * docment の title タグの内容を最上位ブロックの見出し文字列に更新する
     */
    public void setTitleTagText() {
        // Uses the non-alerting getter because this runs during HTML export and may run before a
        // page exists; in that case it quietly does nothing.
        Document domDoc = getDomDocumentWithoutAlert();
        if(domDoc == null) { return; }
        NodeList tagElms = domDoc.getElementsByTagName("title");
        if(tagElms.getLength() == 0) { return; }
        String titleText = blockMgr.getTitle();
        Text textNode = domDoc.createTextNode(titleText);
        // Only the first child of the first title element is replaced, so any other nodes inside
        // the title are left as they are.
        NodeList childNodes = tagElms.item(0).getChildNodes();
        if(childNodes.getLength() == 0) {
            tagElms.item(0).appendChild(textNode);
        } else {
            tagElms.item(0).replaceChild(textNode, childNodes.item(0));
        }
    }

    /**
     * フラグ dirty (保存要求の有無) を取得します。
     * @return 保存要求の有無
     */
    public boolean getDirty() {
        return dirty;
    }

    /**
     * 保存先のパスを取得します。存在しない場合は空文字列が返ります。
     * @return 文書の保存先パス
     */
    public String getDocumentPath() {
        return filePath;
    }
    
    /**
     * 文書のファイル名を取得します。
     * @return ファイル名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * この文書がヘルプファイルの場合、trueを返します。
     * @return 真ならヘルプファイル
     */
    public boolean isHelpFile() {
        // Only readDocumentByPath sets helpFilePath, when the .sl5 file is recognised as a help
        // file.
        return !helpFilePath.isBlank();
    }

    /**
     * WebEngineを取得します。
     * @return WebEngine
     */
    public WebEngine getEngine() {
        return webEngine;
    }

    /**
     * WebEngineのdocumentを取得します。nullの場合はエラーを表示してnullを返します。
     * @return Document
     */
    public Document getDomDocument() {
        // The field is null before the first load succeeds and again after close, which is when
        // the alert appears.
        Document doc = domDocument;
        if (doc == null) {
            ctrl.appDlg.showAlert("Error: webEngine.getDocument() is null.");
        }
        return doc;
    }

    /**
     * WebEngineのdocumentを取得します。nullの場合はnullを返します。
     * @return Document
     */
    public Document getDomDocumentWithoutAlert() {
        return domDocument;
    }

    /**
     * 文書の最上位要素(HTML)を取得します。
     * @return Element
     */
    public Element getStartElement() {
        // Goes through getDomDocument, so a missing page is reported to the user with an alert.
        return getDomDocument().getDocumentElement();
    }

    /**
     * 指定されたIDを持つエレメントを返します。
     * @param id ID
     * @return エレメント
     */
    public Element getElementById(String id) {
        return getDomDocument().getElementById(id);
    }

    /**
     * この文書のCSSを編集します。
     */
    public void editUserCss() {
        try {
            TextEditDlg dlg = TextEditDlg.instance(ctrl);
            dlg.setTitle("この書類のCSS編集");
            dlg.setText(userCss);
            String status = dlg.showAndWait();
            // The dialog reports "ok" only on confirmation; the document is marked dirty only when
            // the text actually changed, so reopening and confirming the same CSS keeps the
            // document clean.
            if(status.equals("ok")) {
                String css = dlg.getText();
                if(!css.equals(userCss)) {
                    setUserCss(css);
                    setDirty(true);
                }
            }
        } catch (IOException e) {
            ctrl.appDlg.showAlert(e.getMessage());
        }
    }

    /**
     * 書類の簡単な情報を表示します。
     */
    public void showAboutDocument()
    {
        String folderPath = "";
        if(!TextUtil.isBlank(filePath)) {
            // The folder path ends with the platform separator so the dialog shows it as a
            // directory, and stays empty for unsaved documents.
            folderPath = FileUtil.getFolderNameFromPath(filePath) + System.getProperty("file.separator");
        }
        String text = "ファイル名: " + fileName + "\n" +
                        "フォルダ・パス: " + folderPath;
        if(docConfig.getBool("read-only")) {
            text += "\nオプション：読み込み専用書類";
        }
        ctrl.appDlg.showInfoDlg("書類の情報", text);
    }

    /**
     * 書類を上書き保存し、再読み込みする。
     */
    public void saveAndReloadDocument() {
        // saveDocument leaves dirty true when it fails or is cancelled, so the second check
        // decides whether reloading would discard unsaved edits.
        if(dirty) { saveDocument(); }
        if(dirty) {
            ctrl.appDlg.showAlert("上書き保存ができませんでしたので、再読み込みを中止します。");
            return;
        }
        reloadDocument();
    }

    /**
     * 書類を再読み込みする。
     */
    public void reloadDocument() {
        // A document without a path, including a help file whose filePath is cleared, has nothing
        // on disk to reread.
        if(filePath.equals("")) {
            ctrl.appDlg.showAlert("保存先が決まっていない書類の再読み込みはできません。");
            return;
        }
        openDocumentInThisWindow(filePath);
    }

    /**
     * 新しい書類を開きます。
     */
    public void openNewDocument()
    {
        // Empty path arguments make the controller open a blank document in a new window.
        ctrl.launchSolWithPath("", "");
    }

    /**
     * 書類を開きます。
     */
    public void openDocumentWithChooser()
    {
        FileChooser fc = new FileChooser();
        fc.setTitle("書類の選択");
        File candidateFolder = getCandidateFolder();
        if(candidateFolder != null) {
            fc.setInitialDirectory(candidateFolder);
        }
        fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Sol5書類", "*.sl5"),
                    new FileChooser.ExtensionFilter("Solタブテキスト", "*.slt", "*.slt.bak"),
                    new FileChooser.ExtensionFilter("Markdown テキスト", "*.md"),
                    new FileChooser.ExtensionFilter("すべての書類", "*.*")
        );
        // showOpenDialog returns null when the user cancels, which ends the action.
        File file = fc.showOpenDialog(ctrl.docApp.view.stage);
        if(file == null) { return; }
        openDocumentByPath(file.getPath());
    }

    /**
     * 指定されたパスの書類を開きます。
     * @param _filePath 保存先パス
     */    
    public void openDocumentByPath(String _filePath) {
        // This window is reused only when it holds an untitled, unchanged, non-help document; any
        // other state sends the file to a new window so current work is kept.
        if(filePath.isEmpty() && helpFilePath.isEmpty() && !dirty) {
            openDocumentInThisWindow(_filePath);
        } else {
            ctrl.launchSolWithPath(_filePath, "");
        }
    }

    /**
     * 指定されたパスの書類をこのウィンドウで開きます。
     * @param _filePath 保存先パス
     */    
    public void openDocumentInThisWindow(String _filePath) {
        // A blank path is ignored before the busy cursor is set, so the cursor is never left busy.
        if(_filePath.isBlank()) { return; }
        ctrl.setCursorBusy(true);
        // Nesting runLater twice delays the read until the FX thread has handled events already
        // queued, including the cursor change, before the read blocks the thread; the cursor is
        // reset in the same inner task.
        Platform.runLater(() ->
            Platform.runLater(() -> {
                readDocumentByPath(_filePath);
                ctrl.setCursorBusy(false);
            })
        );
    }

    /**
     * 指定されたパスの書類を読み込みます。
     * @param _filePath 保存先パス
     */    
    private void readDocumentByPath(String _filePath) {
        // The handler chosen depends on the extension: .sl5 files are split into help and normal
        // documents, .md asks for the Markdown type first, and everything else, .slt and .bak
        // included, is read as tab text.
        String ext = FileUtil.getFileExt(_filePath);
        try {
            switch(ext) {
                case "sl5":
                    if(SolHelpTextFileHandler.isHelpFile(_filePath)) {
                        topicsFileTextHandler = new SolHelpTextFileHandler(new SolText(blockMgr));
                    } else {
                        topicsFileTextHandler = new SolTextFileHandler(new SolText(blockMgr));
                    }
                    break;
                case "md":
                    try {
                        SelectMarkdownTypeForReadDlg controller =
                                SelectMarkdownTypeForReadDlg.instance(ctrl);
                        // Anything other than "ok" from the dialog abandons the read, leaving the
                        // current document untouched.
                        if(!controller.showAndWait().equals("ok")) { return; }
                    } catch (IOException e) {
                        ctrl.appDlg.showAlert(e.getMessage());
                        return;
                    }
                    topicsFileTextHandler = new TopicsTextFileHandler(new MarkdownText(blockMgr));
                    break;
                default:
                    topicsFileTextHandler = new TopicsTextFileHandler(new TabText(blockMgr));
                    break;
            }
            if(topicsFileTextHandler == null) { return; }
            topicsFileTextHandler.init();
            topicsFileTextHandler.setFilePath(_filePath);
            topicsFileTextHandler.readText();
            // A .bak copy is made only for writable .sl5 files, taken from the file as read before
            // any editing.
            if(ext.equals("sl5") && !topicsFileTextHandler.isReadOnlyFile) {
                createBakFile(_filePath);  // バックアップファイル作成
            }
        } catch (SolCancelException e) {
            return;
        } catch (IOException | SolIOException e) {
            ctrl.appDlg.showAlert(e.getMessage());
            return;
        }

        // 設定を取り入れる
        docConfig.setHashMap(topicsFileTextHandler.getTopicsText().getOptions());
        if(topicsFileTextHandler.isReadOnlyFile) {
            docConfig.set("read-only", "true");  // 読み込み専用フラグ
        }
        String css = topicsFileTextHandler.getTopicsText().getUserCss();
        setUserCss(css);

        // 基本事項
        fileName = FileUtil.getFileNameFromPath(_filePath);
        filePath = _filePath;
        // Reset to 0, which disables the outside-change check in saveDocumentByPath; only a normal
        // .sl5 read below records a real timestamp.
        lastModifiedTime = 0;
        
        // ブロックを生成する
        ElementEx rootEx = blockMgr.getRootElementEx();
        ArrayList<SolBlock> blocks = topicsFileTextHandler.getTopicsText().getBlocks();
        // When the file yields blocks they replace all existing root children; otherwise the first
        // block of the current page is given the short file name as its body text.
        if((blocks != null) && (!blocks.isEmpty())) {
            rootEx.removeAllChildNodes();
            blocks.forEach((block) -> {
                rootEx.appendChild(block);
            });
        } else {
            String shortFileName = FileUtil.getShortFileNameFromFileName(fileName);
            ElementEx firstEx = rootEx.getFirstChildElementEx();
            if(firstEx.isSolBlock()) {
                firstEx.toSolBlock().setBodyText(shortFileName);
            }
        }

        // 付帯事項 (ext, lastModified, setDirty)
        switch(ext) {
            case "sl5":
                // For a help file the real path moves into helpFilePath and filePath is cleared,
                // so saving asks for a new location and the help file itself is not overwritten.
                if(SolHelpTextFileHandler.isHelpFile(_filePath)) {
                    filePath = "";
                    helpFilePath = _filePath;
                } else {
                    helpFilePath = "";
                    RecentDocsManager.addRecentFile(filePath);
                    File file = new File(filePath);
                    lastModifiedTime = file.lastModified();
                }
                setDirty(false);
                break;
            case "bak":
                // The last 8 characters are dropped and .sl5 appended, so notes.slt.bak or
                // notes.sl5.bak both become notes.sl5; the result has not been saved in that form
                // yet, hence dirty.
                fileName = fileName.substring(0, fileName.length() - 8) + ".sl5";
                filePath = filePath.substring(0, filePath.length() - 8) + ".sl5";
                setDirty(true);
                break;
            case "slt":
                // notes.slt becomes notes.sl5, so a later save writes a Sol5 document beside the
                // tab text rather than over it.
                fileName = fileName.substring(0, fileName.length() - 4) + ".sl5";
                filePath = filePath.substring(0, filePath.length() - 4) + ".sl5";
                setDirty(true);
                break;
        }

        // SolControllerでのdocument-ready対応
        ctrl.onDocumentReady();
    }

    /**
     * .bakファイルを作成する（use-bak-fileがfalseのときは終了時に削除される）
     * @param _filePath 保存先パス
     * @exception IOException I/Oエラー
     */
    private void createBakFile(String _filePath) throws IOException {
        // For notes.sl5 the copy is notes.sl5.bak; an older copy is deleted first because
        // Files.copy without options fails when the target exists.
        String bakFilePath = _filePath + ".bak";
        Path nioFilePath = new File(_filePath).toPath();
        ioBakFile = new File(bakFilePath);
        Path nioBakFilePath = ioBakFile.toPath();
        Files.deleteIfExists(nioBakFilePath);
        Files.copy(nioFilePath, nioBakFilePath);
        if(!App.config.getBool("use-bak-file")) {
            // The copy is deleted at exit when backups are not kept; close also deletes it earlier
            // under the same setting.
            ioBakFile.deleteOnExit();
        }
    }

    /**
     * .sltバックアップファイルを作成する（use-slt-bak-fileがtrueのとき）
     * @param _filePath 保存先パス
     * @exception SolIOException Sol関連のI/O例外
     * @exception IOException I/Oエラー
     */
    private void createSltBakFile(String _filePath) throws SolIOException, IOException {
        createSltFile(getSltBackFilePath(_filePath));
    }

    /**
     * .sltバックアップファイルを削除する（use-slt-bak-fileがfalseのとき）
     * @param _filePath 保存先パス
     * @exception SolIOException Sol関連のI/O例外
     * @exception IOException I/Oエラー
     */
    private void deleteSltBakFile(String _filePath) throws SolIOException, IOException {
        FileUtil.delete(getSltBackFilePath(_filePath));
    }

    /**
     * .sltバックアップファイルのパスを返す。
     * @param _filePath 保存先パス
     * @return .sltバックアップファイルパス
     */
    private String getSltBackFilePath(String _filePath) {
        // The last four characters are taken to be the extension, so notes.sl5 maps to
        // notes.slt.bak.
        String pathExclExt = _filePath.substring(0, _filePath.length() - 4);
        return pathExclExt + ".slt.bak";
    }

    /**
     * .sltファイルを作成する。
     * @param _filePath 保存先パス
     * @exception SolIOException Sol関連のI/O例外
     * @exception IOException I/Oエラー
     */
    private void createSltFile(String _filePath) throws SolIOException, IOException {
        File ioSltFile = new File(_filePath);
        Path nioSltFilePath = ioSltFile.toPath();
        // Any previous file is removed before all blocks are written out as tab-separated text by
        // a separate handler, so the document's own handler and lock are untouched.
        Files.deleteIfExists(nioSltFilePath);
        TopicsTextFileHandler tabTextHandler = new TopicsTextFileHandler(new TabText(blockMgr));
        tabTextHandler.init();
        tabTextHandler.setFilePath(_filePath);
        tabTextHandler.setTopicsData(null, "all");
        tabTextHandler.writeText();
    }

    /**
     * .mdファイルを作成する。
     * @param _filePath 保存先パス
     * @exception SolIOException Sol関連のI/O例外
     * @exception IOException I/Oエラー
     */
    private void createMarkdownFile(String _filePath) throws SolIOException, IOException {
            // 付帯情報の解析
        TopicAnalyzer analyzer = new TopicAnalyzer(ctrl, "all", false);
        // The analyzer runs before the creator over all blocks; the Markdown options come from the
        // application-wide configuration, not from this document's settings.
        analyzer.execute();
            // テキストの作成
        MarkdownTextCreator creator = new MarkdownTextCreator(ctrl, "all", false);
        boolean useParagraph =
                App.config.getBool("use-paragraph");
        int minHeaderLevel =
                App.config.getInt("min-level-for-markdown-header");
        int spaceCountForTab =
                App.config.getInt("space-count-for-tab");
        creator.setParameters(useParagraph, minHeaderLevel, spaceCountForTab);
        creator.execute();
        String targetText = creator.getText();
            // テキストの保存
        TextExporter exporter = new TextExporter(ctrl, ctrl.docApp.view.stage, "file");
        exporter.setTargetText(targetText);
        exporter.setTargetPath(_filePath);
        exporter.execute();
    }

    /**
     * DOM全体に基本のCSSを戻す。
     */
    private void setSolCss() {
        // Each of the three stylesheet kinds has its own style element in the page, identified by
        // these ids.
        setSolCssToStyleTag(CssProvider.getCssTask("common"), "solCommonStyle");
        setSolCssToStyleTag(CssProvider.getCssTask("view"), "solViewStyle");
        setSolCssToStyleTag(CssProvider.getCssTask("print"), "solPrintStyle");
    }

    /**
     * DOM全体に、指定されたCSSを設定する。
     * @param cssTask CssTaskインスタンス
     * @param styleTagId CssTaskが適用されるべきスタイルタグのID
     */
    private void setSolCssToStyleTag(CssTask cssTask, String styleTagId) {
        // The CSS text is wrapped in HTML comment markers inside the style element.
        String cssText = "\n<!--\n" + cssTask.getCurrentCssText(ctrl) + "\n-->\n";
        Element styleElm = getElementById(styleTagId);
        if(styleElm != null) {
            styleElm.setTextContent(cssText);
        } else {
            ctrl.appDlg.showAlert("id=" + styleTagId + " である要素が見つかりませんでした。");
        }
    }

    /**
     * DOM全体にユーザーCSSを設定する。
     * @param css CSS
     */
    private void setUserCss(String css) {
            // ユーザーCSS以外のCSSを設定する
        setSolCss();
            // ユーザーCSSを設定する
        userCss = removeLeftTagMarks(css);
        // Unlike setSolCssToStyleTag, there is no null check here, so the page must contain an element with
        // id "userStyle".
        Element styleElm = getElementById("userStyle");
        // Reading and saving both store the cleaned text in userCss, so what is saved matches what
        // is applied.
        String userStyleText = "<!--\n" + userCss + "\n-->\n";
        styleElm.setTextContent(userStyleText);
    }

    /**
     * 文字列に含まれる '<' 文字を削除したものを返す。
     * @param text 文字列
     * @return text 変換後の文字列
     */
    private String removeLeftTagMarks(String text) {
        // Removing every '<' keeps user CSS from closing the surrounding style element; for
        // example "</style>" becomes "/style>".
        return text.replaceAll("<", "");
    }

    /**
     * 保存時の既定ファイル名を取得する。
     * @return 既定ファイル名
     */
    public String getFileNameCandidate() {
        String title;
        if(!filePath.equals("")) {
            File file = new File(filePath);
            title = FileUtil.getShortFileNameFromFileName(file.getName());
        } else {
            title = blockMgr.getTitle();
            // An unsaved document proposes its title, cut to max-file-name-length characters; with
            // a limit of 20, a 30-character title keeps its first 20.
            if(title.length() > docConfig.getInt("max-file-name-length")) {
                title = title.substring(0, docConfig.getInt("max-file-name-length"));
            }
        }
        return title;
    }

    /**
     * 書類を保存します。
     */
    public void saveDocumentWithChooser() {
        FileChooser fc = new FileChooser();
        fc.setTitle("書類の保存");
        fc.setInitialFileName(getFileNameCandidate());
        // A saved document opens the chooser in its own folder; otherwise the folder comes from
        // getCandidateFolder, which may be null.
        if(!filePath.equals("")) {
            File file = new File(filePath);
            fc.setInitialDirectory(file.getParentFile());
        } else {
            File candidateFolder = getCandidateFolder();
            if(candidateFolder != null) {
                fc.setInitialDirectory(candidateFolder);
            }
        }
        fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Sol5書類", "*.sl5"),
                    new FileChooser.ExtensionFilter("Solタブテキスト", "*.slt"),
                    new FileChooser.ExtensionFilter("Markdownテキスト", "*.md"),
                    new FileChooser.ExtensionFilter("すべての書類", "*.*")
        );
        File file = fc.showSaveDialog(ctrl.docApp.view.stage);
        if(file == null) { return; }
        String _filePath = file.getPath();
        // The recent list is updated only when a .sl5 save succeeds; .slt and .md exports return
        // false and are not added.
        if(saveDocumentByPath(_filePath, "createNew")) {
            RecentDocsManager.addRecentFile(filePath);
        }
    }

    /**
     * 書類を保存します。
     */
    public void saveDocument() {
        // A read-only document may be overwritten only while to-be-read-only is set; otherwise the
        // user is sent to save under another name.
        if((docConfig.getBool("read-only"))
                && (!docConfig.getBool("to-be-read-only"))) {
            ctrl.appDlg.showAlert("この書類の上書き保存は認められていません。別名で保存してください。");
            saveDocumentWithChooser();
            return;
        }
       saveDocumentByPath(filePath, "overwrite");
    }

    /**
     * 書類を保存します。
     * @param _filePath 保存先パス
     * @param createNew 新規作成する場合、文字列"createNew"を設定する
     * @return  true : 成功  false : 失敗
     */
    private boolean saveDocumentByPath(String _filePath, String createNew) {
        // With no path the chooser opens and saves through its own call to this method, but this
        // call still returns false so the caller does not record anything twice.
        if(_filePath.isBlank()) {
            ctrl.appDlg.showAlert("この書類の保存場所が決まっていません。保存場所を指定してください。");
            saveDocumentWithChooser();
            return false;
        }
        // The outside-change check runs only when overwriting the file last read or saved, with a
        // recorded timestamp; a newer disk time means another program wrote it.
        if((filePath.equals(_filePath)) && (lastModifiedTime > 0)) {
            File file = new File(_filePath);
            long diskModifiedTime = file.lastModified();
            if(diskModifiedTime > lastModifiedTime) {
                ButtonType result = ctrl.appDlg.showConfirmWithCancel("この書類は他のアプリによって更新されています。\n" +
                    "このまま強制的に上書きするときは「はい」ボタンを\n" +
                    "別名を付けて保存するときは「いいえ」ボタンを\n" +
                    "保存を取りやめるときは「取り消し」ボタンを押してください。");
                if(result == ButtonType.CANCEL) { return false; }
                if(result == ButtonType.NO) {
                    saveDocumentWithChooser();
                    return false;
                }
            }
        }
        String ext = FileUtil.getFileExt(_filePath);
        if(ext.isBlank()) {
            // An extensionless path gets .sl5 appended, adding the dot only if it is missing: both
            // "notes" and "notes." become "notes.sl5".
            if(!(_filePath.substring(_filePath.length() - 1)).equals(".")) {
                _filePath += ".";
            }
            _filePath += "sl5";
        } else {
            // .slt is an export: the file is written but the method returns false, so filePath,
            // the lock and the dirty flag stay on the current document.
            if(ext.equals("slt")) {
                try {
                    createSltFile(_filePath);
                } catch (SolIOException | IOException e) {
                    ctrl.appDlg.showAlert(e.getMessage());
                }
                return false;
            }
            // .md is also an export after the type dialog; cancelling the dialog writes nothing.
            if(ext.equals("md")) {
                try {
                    SelectMarkdownTypeDlg controller =
                            SelectMarkdownTypeDlg.instance(ctrl);
                    if(!controller.showAndWait().equals("ok")) { return false; }
                    createMarkdownFile(_filePath);
                } catch (SolIOException | IOException e) {
                    ctrl.appDlg.showAlert(e.getMessage());
                }
                return false;
            } else if(!ext.equals("sl5")) {
                ctrl.appDlg.showAlert(".sl5または.slt以外の拡張子でファイルを保存することはできません。");
                return false;
            }
        }
        // The target path is stored in the options before they are copied into the saved text.
        docConfig.set("path", _filePath);
        // The lock held for the previous file is released before the handler is replaced; the new
        // handler locks the written file below.
        if((topicsFileTextHandler != null) && 
            (topicsFileTextHandler instanceof SolTextFileHandler)) {
            ((SolTextFileHandler)topicsFileTextHandler).unlockIfPossible();
        }
        topicsFileTextHandler = new SolTextFileHandler(new SolText(blockMgr));
        topicsFileTextHandler.init();
        TopicsText topicsText = topicsFileTextHandler.getTopicsText();
        try {
            topicsFileTextHandler.setFilePath(_filePath);
            // 表示拡大率を設定する
            if(docConfig.getBool("keep-zoom-level")) {
                // The current zoom is stored as a whole percentage, for example 1.25 becomes 125,
                // truncated by the int cast.
                double zoomLevel = ctrl.docApp.view.webView.getZoom() * 100;
                docConfig.setInt("zoom-level", (int)zoomLevel);
            }
            HashMap<String, String> map = docConfig.getHashMap();
                // 設定を設定する
            topicsText.setOptions(map);
                // ユーザーCSSを設定する
            topicsText.setUserCss(userCss);
                // トピックス・テキストにブロックのデータを入れ替える
            topicsText.setTopicsData(null, "all");
                // テキストを保存する。
            topicsFileTextHandler.writeText();
                // ファイルをロックする
            ((SolTextFileHandler)topicsFileTextHandler).lockFile();
                // バックアップファイルを作成する
            if(createNew.equals("createNew")) {
                createBakFile(_filePath);  // .bakファイル作成
            }
            // The .slt.bak copy follows the application setting on every save, created when
            // enabled and removed when disabled.
            if(App.config.getBool("use-slt-bak-file")) {
                createSltBakFile(_filePath);    //  .sltバックアップファイル作成
            } else {
                deleteSltBakFile(_filePath);    //  .sltバックアップファイル削除
            }
        } catch (SolCancelException e) {
            return false;
        } catch (SolIOException | IOException e) {
            ctrl.appDlg.showAlert(e.getMessage());
            return false;
        }
        // Path, name and timestamp are updated only after writing succeeded, so a failed save
        // leaves the old location in effect.
        filePath = _filePath;
        fileName = FileUtil.getFileNameFromPath(_filePath);
        File file = new File(_filePath);
            // 保存後の最終更新日を記録する
        lastModifiedTime = file.lastModified();
            // 読み込み専用書類ではなくなる
        if(docConfig.getBool("to-be-read-only")) {
            docConfig.set("to-be-read-only", "false");
        } else {
            docConfig.set("read-only", "false");
        }
        setDirty(false);
        ctrl.setStatusText("書類を保存しました。");
        return true;
    }

    /**
     * Sol5文書の自動保存を開始する。
     */
    public void startAutoSave() {
        // Called from the load handler on every successful page load, so this guard keeps a single
        // service running.
        if(autoSaveStarted) { return; }     // 二重起動を防止する
        if(!docConfig.getBool("use-auto-save")) { return; }
        // The interval setting is in seconds; 60 gives a 60000 ms sleep per cycle.
        int interval = docConfig.getInt("auto-save-interval") * 1000;

            // タスク完了後に繰り返し実行されるサービス
        autoSaveService = new ScheduledService<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                // The task sleeps on a background thread, then hands the save to the FX thread,
                // because DOM and dialog access must happen there; the conditions are checked at
                // that moment, not when the task was created.
                Task<Boolean> task = new Task<Boolean>() {
                    @Override
                    protected Boolean call() throws Exception {
                        Thread.sleep(interval);
                        Platform.runLater(
                           () -> {
                               if(canAutoSaveDocument()) {
                                   ctrl.setStatusText("自動保存を開始しました。");
                                   saveDocument();
                               }
                           }
                        );
                        return true;
                    }
                };
                return task;
            }
        };
        // The first cycle starts 10 seconds after start; later cycles start as each task finishes,
        // so saves are roughly one interval apart.
        autoSaveService.setDelay(Duration.seconds(10));
        autoSaveService.start();
        autoSaveStarted = true;
    }

    /**
     * Sol5文書の自動保存を実行できるかどうかを調べる。
     * @return true : 実行できる  false : 実行できない
     */
    private boolean canAutoSaveDocument() {
        // Auto-save needs the setting on, unsaved changes, a writable document and a save
        // location; an untitled document is never auto-saved.
        if(!docConfig.getBool("use-auto-save")) { return false; }
        if(!getDirty()) { return false; }
            // 読み込み専用
        if(docConfig.getBool("read-only")) { return false; }
        return !filePath.isBlank();
    }

    /**
     * 書類へのリンクを取得します。
     * @return リンクパス
     */
    public String getDocumentLink()
    {
        // The path is put in double quotes when LinkStringFinder reports characters not usable in
        // a bare file link.
        String linkText = getDocumentLinkBase();
        if(LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
            linkText = "\"" + linkText + "\"";
        }
        return linkText;
    }

    /**
     * 書類へのリンクパスを取得します。
     * @return リンクパス
     */
    public String getDocumentLinkBase() {
        // Help files have an empty filePath, so their link falls back to helpFilePath; an alert
        // and empty result appear only when neither exists.
        String linkText = getDocumentPath();
        if(linkText.isBlank()) {
            if(helpFilePath.isBlank()) {
                ctrl.appDlg.showAlert("この書類の保存場所は決まっていませんので、リンクは作成できません。");
                return "";
            } else {
                linkText = helpFilePath;
            }
        }
        return linkText;
    }

    /**
     * 外部のファイルへのリンクを取得します。
     * @return 外部ファイルへのリンク
     */
    public String getExternalFileLink() {

        FileChooser fc = new FileChooser();
        fc.setTitle("外部ファイルの選択");
        File candidateFolder = getCandidateFolder();
        if(candidateFolder != null) {
            fc.setInitialDirectory(candidateFolder);
        }
        fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("すべての書類", "*.*"),
                    new FileChooser.ExtensionFilter("Sol5書類", "*.sl5")
        );
        File file = fc.showOpenDialog(ctrl.docApp.view.stage);
        if(file == null) { return ""; }
        // The absolute path is used so the link does not depend on the current working directory.
        String linkText = file.getAbsolutePath();
        if(LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
                linkText = "\"" + linkText + "\"";
        }
        return linkText;
    }

    /**
     * 現在の書類の親フォルダへのリンクを取得します。
     * @return リンク文字列
     */
    public String getFolderLink()
    {
        String _filePath = getDocumentPath();
        if(!_filePath.isBlank()) {
            // The link points at the folder that contains the document, quoted under the same rule
            // as document links.
            String linkText = FileUtil.getFolderNameFromPath(_filePath);
            if(LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
                linkText = "\"" + linkText + "\"";
            }
            return linkText;
        }
        ctrl.appDlg.showAlert("この書類の保存場所は決まっていませんので、リンクは作成できません。");
        return "";
    }

    /**
     * 外部のフォルダへのリンクを取得します。
     * @return 外部フォルダへのリンク
     */
    public String getExternalFolderLink() {
        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("外部フォルダの選択");
        File candidateFolder = getCandidateFolder();
        if(candidateFolder != null) {
            dc.setInitialDirectory(candidateFolder);
        }
        File file = dc.showDialog(ctrl.docApp.view.stage);
        // An empty string tells the caller that the chooser was cancelled.
        if(file == null) { return ""; }
        String linkText = file.getAbsolutePath();
        if(LinkStringFinder.containsUnnormalCharForFilePath(linkText)) {
                linkText = "\"" + linkText + "\"";
        }
        return linkText;
    }

    /**
     * 書類のHTMLを保存します。
     * @throws java.io.IOException
     */
    public void saveDocumentHtml() throws IOException
    {
        // The proposed name is the document's short name plus .html, or sol5-sample.html for an
        // unsaved document.
        FileChooser fc = new FileChooser();
        fc.setTitle("書類HTMLの保存");
        String shortFileName = "sol5-sample";
        if(!filePath.equals("")) {
            File file = new File(filePath);
            shortFileName = FileUtil.getShortFileNameFromFileName(
                                            file.getName());
        }
        fc.setInitialFileName(shortFileName + ".html");
        fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("ホームページ", "*.html"),
                    new FileChooser.ExtensionFilter("すべての書類", "*.*")
        );
        File saveFile = fc.showSaveDialog(ctrl.docApp.view.stage);
        if(saveFile == null) return;
        String saveFilePath = saveFile.getPath();
        String html = getDocumentHtml();
        // The HTML goes out first; the three current CSS files are then written beside it under
        // the names referenced by the link tags that getDocumentHtml inserts.
        FileUtil.writeAll(saveFilePath, html);
        String saveFolderPath = FileUtil.getFolderNameFromPath(saveFilePath);
            // 基本スタイルを保存する
        CssTask commonCssTask = CssProvider.getCssTask("common");
        CssInfo commonCssInfo = commonCssTask.getCurrentCssInfo(ctrl);
        String commonCssFileName = commonCssInfo.getFileName();
        commonCssInfo.exportByPath(ctrl, saveFolderPath + System.getProperty("file.separator") +commonCssFileName);
        CssTask viewCssTask = CssProvider.getCssTask("view");
        CssInfo viewCssInfo = viewCssTask.getCurrentCssInfo(ctrl);
        String viewCssFileName = viewCssInfo.getFileName();
        viewCssInfo.exportByPath(ctrl, saveFolderPath + System.getProperty("file.separator") +viewCssFileName);
        CssTask printCssTask = CssProvider.getCssTask("print");
        CssInfo printCssInfo = printCssTask.getCurrentCssInfo(ctrl);
        String printCssFileName = printCssInfo.getFileName();
        printCssInfo.exportByPath(ctrl, saveFolderPath + System.getProperty("file.separator") +printCssFileName);
    }

    /**
     * 書類のHTMLをクリップボードにコピーします。
     */
    public void copyDocumentHtml()
    {
        String html = getDocumentHtml();
        ctrl.copyTextToClipboard(html);
    }

    /**
     * 書類のHTMLを取得します。
     * @return HTML
     */
    private String getDocumentHtml()
    {
        // The title tag is refreshed first so the exported page carries the current top-level
        // heading.
        setTitleTagText();
            // CSSの参照部分を書き換える
        String commonCssFileName = getCurrentCssFileName("common");
        String viewCssFileName = getCurrentCssFileName("view");
        String printCssFileName = getCurrentCssFileName("print");

        Element startElement = getStartElement();
        String html = JsoupHandler.getInnerHtml(startElement);

        String linkStr1 = "<link rel=\"stylesheet\" href=\"" + commonCssFileName + "\" />";
        // Each replaceFirst replaces the earliest remaining match of the pattern, so the style
        // elements are rewritten in page order: the first becomes the common link, then view, then
        // print, and the fourth is rebuilt with the user CSS.
        html = html.replaceFirst("<STYLE[^<]+</STYLE>", linkStr1);

        String linkStr2 = "<link rel=\"stylesheet\" href=\"" + viewCssFileName + "\" />";
        html = html.replaceFirst("<STYLE[^<]+</STYLE>", linkStr2);

        String linkStr3 = "<link rel=\"stylesheet\" href=\"" + printCssFileName + "\" />";
        html = html.replaceFirst("<STYLE[^<]+</STYLE>", linkStr3);

        String userCssStr = "<STYLE id=\"userStyle\"><!--\n" + userCss + "\n--></STYLE>";
        html = html.replaceFirst("<STYLE[^<]+</STYLE>", userCssStr);
        // The inner HTML of the root element is wrapped in a doctype and an HTML element with lang
        // ja.
        return "<!DOCTYPE html>\n<HTML lang=\"ja\">\n" + html + "\n</HTML>";
    }

    /**
     * ファイル選択ダイアログで使用すべきフォルダを取得します。
     * @return Folder
     */
    public File getCandidateFolder() {
        String candidateFilePath;
        // An unsaved document borrows the folder of the most recently used file; a blank result
        // gives null, which callers take as no initial folder.
        if(filePath.equals("")) {
            candidateFilePath = RecentDocsManager.getMostRecentFilePath();
        } else {
            candidateFilePath = filePath;
        }
        if(candidateFilePath.isBlank()) { return null; }
        File file = new File(candidateFilePath);
        return file.getParentFile();
    }

    /**
     * 書類を保存したフォルダを開きます。
     */
    public void openParentFolder() {
        // Nothing happens for an unsaved document; otherwise the folder is handed to the desktop's
        // default application.
        if(filePath.equals("")) { return; }
        File file = new File(filePath);
        String folderPath = file.getParentFile().toString();
        ctrl.openDesktopApp(folderPath);
    }

    /**
     * 書類を閉じる必要の処置をします。
     */
    public void close()
    {
        // isReady is cleared first and auto-save cancelled before anything is torn down, so no
        // pending save runs against a half-closed document.
        isReady = false;
            // 自動保存を止める（閉じた書類を保存しようとしない）
        if(autoSaveService != null) {
            autoSaveService.cancel();
        }
        if((topicsFileTextHandler != null) && 
                (topicsFileTextHandler instanceof SolTextFileHandler)) {
                ((SolTextFileHandler)topicsFileTextHandler).unlockIfPossible();
        }
        // The .bak copy is removed now when backups are not kept, and the reference cleared.
        if((!App.config.getBool("use-bak-file")) && (ioBakFile != null)) {
                ioBakFile.delete();
                ioBakFile = null;
        }
        blockMgr.close();
        // The root element is detached and the DOM reference dropped, after which getDomDocument
        // alerts and returns null.
        if(domDocument != null) {
            Element startElement = getStartElement();
            domDocument.removeChild(startElement);
            domDocument = null;
        }
        webEngine = null;
            // NodeListは削除に追随して縮むため、常に先頭を削除する
        NodeList nodeList = dummyDivForEscape.getChildNodes();
        while(nodeList.getLength() > 0) {
            dummyDivForEscape.removeChild(nodeList.item(0));
        }
        dummyDivForEscape = null;
        docConfig = null;
    }

    /**
     * 文書に記載されたHTMLを保存する。
     */
    public void saveCurrentDocumentHtml() {
        // Takes the page's outerHTML as it is, without the style rewriting done by
        // getDocumentHtml.
        String html = (String)webEngine.executeScript("document.documentElement.outerHTML");
        saveHtmlWithChooser(html);
    }
    
    /**
     * 指定されたHTMLを保存します。
     * @param html HTML
     */
    private void saveHtmlWithChooser(String html) {
        FileChooser fc = new FileChooser();
        fc.setTitle("書類HTMLの保存");
        String shortFileName = "sol5-sample";
        if(!filePath.equals("")) {
            File file = new File(filePath);
            shortFileName = FileUtil.getShortFileNameFromFileName(
                                            file.getName());
        }
        fc.setInitialFileName(shortFileName + ".html");
        fc.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("ホームページ", "*.html"),
                    new FileChooser.ExtensionFilter("すべての書類", "*.*")
        );
        File saveFile = fc.showSaveDialog(ctrl.docApp.view.stage);
        if(saveFile == null) return;
        String saveFilePath = saveFile.getPath();

        try {
            // A write failure is shown and stops before any CSS files are exported.
            FileUtil.writeAll(saveFilePath, html);
        } catch (IOException e) {
            ctrl.appDlg.showAlert(e.getMessage());
            return;
        }
        String saveFolderPath = FileUtil.getFolderNameFromPath(saveFilePath);

            // 基本スタイルを保存する
        exportCurrentCss("common", saveFolderPath);
        exportCurrentCss("view", saveFolderPath);
        exportCurrentCss("print", saveFolderPath);
    }

    /**
     * 指定されたオプションタスクに対応するCSSを保存します。
     * @param taskKey タスクキー
     * @param folderPath 保存先フォルダ
     */
    private void exportCurrentCss(String taskKey, String folderPath) {
        // The file name comes from the currently selected CSS for that kind, and the file is
        // written into the given folder.
        CssInfo cssInfo = CssProvider.getCssTask(taskKey).getCurrentCssInfo(ctrl);
        String path = folderPath + System.getProperty("file.separator") + cssInfo.getFileName();
        cssInfo.exportByPath(ctrl, path);
    }
    
    /**
     * 指定されたオプションタスクに対応するCSSファイル名を取得します。
     * @param taskKey タスクキー
     * @return CssFileName
     */
    private String getCurrentCssFileName(String taskKey) {
        // Returns the same name exportCurrentCss writes, which keeps exported link tags and CSS
        // files in step.
        return CssProvider.getCssTask(taskKey).getCurrentCssInfo(ctrl).getFileName();
    }
}
