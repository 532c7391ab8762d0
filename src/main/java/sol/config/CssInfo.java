/*
 * Describes one style sheet, either a built-in classpath resource or an external file, and loads
 * or exports its text. getStyleSheetText picks the reader from isBuiltIn and wraps any IOException
 * in SolIOException. exportByPath writes that text to a path and reports failures through the
 * controller's alert dialog, and exportViaChooser asks the user for that path first. Each instance
 * keeps a reference to the CssTask it belongs to.
 */
package sol.config;

import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import sol.app.SolController;
import sol.model.SolIOException;
import sol.utility.FileUtil;

public class CssInfo {
	
	public CssTask cssTask = null;
	public boolean isBuiltIn = true;
	public String key = "";
	public String title = "";
	public String path = "";
	
	/**
	 * The four-argument form always marks the sheet as built-in.
	 */
	public CssInfo(CssTask _cssTask, String _key, String _title, String _path) {
		this(_cssTask, _key, _title, _path, true);
	}

	public CssInfo(CssTask _cssTask, String _key, String _title, String _path, boolean _isBuiltIn) {
		cssTask = _cssTask;
		key = _key;
		title = _title;
		path = _path;
		isBuiltIn = _isBuiltIn;
	}
	
	/**
	 * External sheets share a fixed key and title, so only the path tells them apart.
	 */
	public CssInfo(CssTask _cssTask, String _path) {
		this(_cssTask, "external-css", "外部ファイル", _path, false);
	}
	
	public String getFileName() {
		return FileUtil.getFileNameFromPath(path);
	}
	
	public String exportViaChooser(SolController ctrl, Stage stage) {
		String cssFileName = this.getFileName();
		FileChooser fc = new FileChooser();
	    fc.setTitle("CSSの保存");
	    fc.setInitialFileName(cssFileName);
	    fc.getExtensionFilters().addAll(
	            new FileChooser.ExtensionFilter("CSSファイル", "*.css"),
	            new FileChooser.ExtensionFilter("すべての書類", "*.*")
	    );
	    // 親ステージの指定
	    if (stage == null) {
	    	// When no owner is given, the dialog is parented to the controller's document window
	    	// stage.
	    	stage = ctrl.docApp.view.stage;
	    }
	    File file = fc.showSaveDialog(stage);
	    if (file == null) {
	    	// An empty string signals that the dialog was cancelled, and nothing is written.
	    	return "";
	    }
	    String cssFilePath = file.getPath();

	    // Write errors are shown as an alert inside exportByPath, so the chosen path is returned
	    // even when writing failed.
	    this.exportByPath(ctrl, cssFilePath);
	    
		return cssFilePath;
	}
	
	public void exportByPath(SolController ctrl, String cssFilePath) {
	    try {
			String cssText = this.getStyleSheetText(ctrl);
			FileUtil.writeAll(cssFilePath, cssText);
		} catch (IOException | SolIOException e) {
			ctrl.appDlg.showAlert(e.getMessage());
		}
	}
	
	public String getStyleSheetText(SolController ctrl) throws SolIOException {
		String cssText = "";
		if (this.isBuiltIn) {
			try {
				cssText = FileUtil.readResourceText(path);
			} catch (IOException e) {
				throw new SolIOException("組込スタイルシート読込エラー：" + e.getMessage());
			}
		} else {
			try {
				// The explicit check makes a missing file produce a message naming the path, which
				// is then converted to SolIOException like any other read error.
				if (!FileUtil.exists(path)) {
					throw new IOException("file is not found: " + path);
				}
				cssText = FileUtil.readAll(path);
			} catch (IOException e)  {
				throw new SolIOException("外部スタイルシート読込エラー：" + e.getMessage());
			}
		}
		return cssText;
	}
	
	public String getDetailedTitle() {
		if (this.isBuiltIn) {
			return "内蔵：" + title + " (" + this.getFileName() + ")";
		} else {
			// External sheets are shown by full path, and built-ins by title plus file name.
			return "外付：" + path;
		}
		
	}
	
} // end of class CssInfo
