/*
 * Builds and shows a JavaFX save dialog. The constructor fixes the owner stage, title and
 * suggested file name, and addFileType collects extension filters. Each getPath call then
 * assembles a fresh FileChooser from these and returns the chosen path.
 */
package sol.utility;

import java.io.File;
import java.util.HashMap;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

// ファイル保存ダイアログ
public class Chooser {
	private Stage stage;
	private String title;
	private String initialFileName;
	/**
	 * Keyed by extension, so adding the same extension twice replaces its description, and filter
	 * order follows the HashMap rather than insertion order.
	 */
	private HashMap<String, String> fileTypeMap = new HashMap<String, String>();
	
	public Chooser(Stage _stage, String _title, String _initialFileName) {
		this.stage = _stage;
		this.title = _title;
		this.initialFileName = _initialFileName;
	}
	
	// 書類タイプを追加する
	public void addFileType(String ext, String fileTypeName) {
		this.fileTypeMap.put(ext, fileTypeName);
	}
	
	public String getPath() {
		FileChooser fc = new FileChooser();
		fc.setTitle(this.title);
		fc.setInitialFileName(this.initialFileName);
		this.fileTypeMap.forEach( (ext, fileTypeName) -> {
			// The pattern is "*" plus ext as given, so ".txt" becomes "*.txt".
			fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileTypeName, "*" + ext));
		});
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("すべての書類", "*.*"));
		File file = fc.showSaveDialog(stage);
		// A cancelled dialog gives null, which is returned as an empty string, so callers test for
		// "".
		if (file == null) { return ""; }
		return file.getPath();
	}

}
