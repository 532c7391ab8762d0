/*
 * One style-sheet role, its built-in sheets, and the logic that reads and writes the role's choice
 * in configuration. Three keys built from the task key, such as "view-use-built-in-style-sheet",
 * record whether a built-in is used, which one, and the external path. getCurrentCssInfo combines
 * them into the sheet in effect. getCurrentCssText loads that sheet and falls back to the first
 * built-in on failure, while resetAppConfig copies the controller's values into the
 * application-wide config and saves it.
 */
package sol.config;

import java.util.ArrayList;

import javafx.stage.Stage;

import sol.app.App;
import sol.app.SolController;
import sol.model.SolIOException;

public class CssTask {

	public String key = "";
	public String title = "";
	
	/**
	 * Index 0 is the task's default sheet, and several methods read it without checking that the
	 * list is non-empty.
	 */
	private final ArrayList<CssInfo> builtInCssInfoArray = new ArrayList<>();
	
	public CssTask (String _key, String _title) {
		key = _key;
		title = _title;
	}
	
	public void addBuiltInCssInfo(String cssKey, String cssTitle, String path) {
		CssInfo info = new CssInfo(this, cssKey, cssTitle, path);
		builtInCssInfoArray.add(info);
	}
	
	public void setDefaultCssInfoToSolConfig(SolConfig config) {
		// CSSが存在しないことはない。
		// もしそのようなことがあれば、バグ。
		if (builtInCssInfoArray.isEmpty()) { return; }
		
		CssInfo info = builtInCssInfoArray.get(0);
		// The defaults select built-in mode with the first sheet and an empty external path,
		// written directly into properties.
		String useBuiltInKey = this.key + "-use-built-in-style-sheet";
		config.properties.setProperty(useBuiltInKey, "true");
		String selectedBuiltInKey = this.key + "-selected-built-in-style-sheet";
		config.properties.setProperty(selectedBuiltInKey, info.key);
		String externalPathKey = this.key + "-external-style-sheet-path";
		config.properties.setProperty(externalPathKey, "");
		
	}
	
	///// 組み込みCSSの取得
	
	public CssInfo getBuiltInCssInfo(String cssInfoKey) {
		for (CssInfo cssInfo : builtInCssInfoArray) {
			if (cssInfo.key.equals(cssInfoKey)) {
				return cssInfo;
			}
		}
		return null;
	}
	
	public CssInfo getBuiltInCssInfoByTitle(String _title) {
		for (CssInfo cssInfo : builtInCssInfoArray) {
			if (cssInfo.title.equals(_title)) {
				return cssInfo;
			}
		}
		return null;
	}
	
	///// Configによる CSS表示の指定
	
	public boolean isUseBuiltIn(SolController ctrl) {
		String configKey = this.key + "-use-built-in-style-sheet";
		// A missing key reads as false, which selects the external sheet.
		return ctrl.getConfig().getBool(configKey);
	}
	
	public void setUseBuiltIn(SolController ctrl, boolean isUse) {
		String configKey = this.key + "-use-built-in-style-sheet";
		ctrl.getConfig().setBool(configKey, isUse);
	}
	
	public CssInfo getSelectedBuiltInCssInfo(SolController ctrl) {
		String configKey = this.key + "-selected-built-in-style-sheet";
		String cssInfoKey = ctrl.getConfig().get(configKey);
		// Throws if the key is absent from config; an empty or unknown key selects the first
		// built-in sheet.
		if (!cssInfoKey.isEmpty() && this.getBuiltInCssInfo(cssInfoKey) != null) {
			return this.getBuiltInCssInfo(cssInfoKey);
		} else {
			return this.builtInCssInfoArray.get(0);
		}
	}
	
	public void setSelectedBuiltInCssByKey(SolController ctrl, String _key) {
		String configKey = this.key + "-selected-built-in-style-sheet";
		ctrl.getConfig().set(configKey, _key);
	}
	
	public CssInfo getExternalCssInfo(SolController ctrl) {
		String configKey = this.key + "-external-style-sheet-path";
		String path = ctrl.getConfig().get(configKey);
		// Nothing checks the path here; a missing or empty path only shows up when
		// getStyleSheetText runs.
		return new CssInfo(this, path);
	}
	
	public void setExternalCssPath(SolController ctrl, String path) {
		String configKey = this.key + "-external-style-sheet-path";
		ctrl.getConfig().set(configKey, path);
	}
	
	///// 現時点での CSS表示
	
	public CssInfo getCurrentCssInfo(SolController ctrl) {
		if (this.isUseBuiltIn(ctrl)) {
			return this.getSelectedBuiltInCssInfo(ctrl);			
		} else {
			return this.getExternalCssInfo(ctrl);
		}
	}
	
	public String getCurrentCssText(SolController ctrl) {
		CssInfo cssInfo = this.getCurrentCssInfo(ctrl);
		try {
			return cssInfo.getStyleSheetText(ctrl);
		} catch (SolIOException e)  {
			// 表示を維持できない場合は、表示スタイルはデフォルトへ切り換える。
			// デフォルトでも読み込めない場合はアプリを終了する。
			if (cssInfo == this.builtInCssInfoArray.get(0)) {
				// Reached when the failing sheet is the default built-in object itself (an
				// identity check), so there is nothing left to fall back to.
				ctrl.appDlg.showAlert("組み込みのCSS " + cssInfo.path
						+ " のテキストを読み込めませんでした。\nアプリを終了します。");
				System.exit(1);
			}
			ctrl.appDlg.showAlert(cssInfo.path + " のCSSテキストを読み込めませんでした。"
					+ "\n組み込みのCSSに切り替えます。");
			// デフォルトに切り替える。
			String cssInfoKey = this.builtInCssInfoArray.get(0).key;
			// Switching the config to the default built-in makes the recursive call take the
			// built-in branch, and if that read also fails it hits the exit case above, so
			// recursion goes at most one level deep.
			this.setUseBuiltIn(ctrl, true);
			this.setSelectedBuiltInCssByKey(ctrl, cssInfoKey);
			// 再帰。
			return this.getCurrentCssText(ctrl);
		}
	}
	
	public ArrayList<String> getBuiltInCssTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		for (CssInfo cssInfo : builtInCssInfoArray) {
			titles.add(cssInfo.title);
		}
		return titles;
	}
	
	public String exportCurrentCss(SolController ctrl, Stage stage) {
		// A cancelled dialog returns an empty string from exportViaChooser.
		return this.getCurrentCssInfo(ctrl).exportViaChooser(ctrl, stage);
	}
	
	public void resetAppConfig(SolController ctrl) {
		this.resetAppConfigValue(ctrl, this.key + "-use-built-in-style-sheet");
		this.resetAppConfigValue(ctrl, this.key + "-selected-built-in-style-sheet");
		this.resetAppConfigValue(ctrl, this.key + "-external-style-sheet-path");
		App.config.save();
	}
	
	private void resetAppConfigValue(SolController ctrl, String key) {
		// Only non-null values that differ from the application config are copied; resetAppConfig
		// saves the file afterwards whether or not anything changed.
		if (ctrl.getConfig().get(key) != null &&
				!ctrl.getConfig().get(key).equals(App.config.get(key))) {
			App.config.set(key, ctrl.getConfig().get(key));
		}
	}
	
} // end of class CssTask
