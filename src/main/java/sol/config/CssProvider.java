/*
 * Static registry of style-sheet tasks (common, view, print and three HTML kinds), each holding
 * its built-in sheets. initCssInfo must run before any other method, because cssTasks stays null
 * until then, and it rebuilds the list from scratch on every call. The first sheet added to each
 * task is that task's default, which setDefaultCssInfoToSolConfig writes into the configuration.
 * The lookup methods resolve which sheet is current for a controller.
 */
package sol.config;

import java.util.ArrayList;

import sol.app.SolController;

public class CssProvider {

	/**
	 * Insertion order fixes the order of getCurrentCssInfoArray's result.
	 */
	private static ArrayList<CssTask> cssTasks;
	
	public static void initCssInfo() {
		cssTasks = new ArrayList<CssTask>();
		
		// The first built-in registered for each task becomes its default, so reordering these
		// calls changes the defaults.
		CssTask commonTask = addCssTask("common", "共通スタイル");
		commonTask.addBuiltInCssInfo("common-default", "デフォルト共通",
				"/styles/common-default.css");
		
		CssTask viewTask = addCssTask("view", "表示スタイル");		
		viewTask.addBuiltInCssInfo("view-default", "デフォルト表示",
				"/styles/view-default.css");
		viewTask.addBuiltInCssInfo("view-no-level-color", "表示レベルカラーなし",
				"/styles/view-no-level-color.css");
		
		CssTask printTask = addCssTask("print", "印刷スタイル");
		printTask.addBuiltInCssInfo("print-default", "デフォルト印刷",
				"/styles/print-default.css");
		printTask.addBuiltInCssInfo("print-simple", "単純印刷",
				"/styles/print-simple.css");
		
		CssTask wordProHtmlTask = addCssTask("word-pro-html", "ワープロ向けHTML");
		wordProHtmlTask.addBuiltInCssInfo("word-pro-html-default", "デフォルトワープロ向",
				"/styles/word-pro-html-default.css");
		wordProHtmlTask.addBuiltInCssInfo("word-pro-html-small-chars", "文字フォントやや小文字",
				"/styles/word-pro-html-small-chars.css");
		wordProHtmlTask.addBuiltInCssInfo("simple-html", "書式なしHTML",
				"/styles/simple-html.css");
		
		CssTask webHtmlTask = addCssTask("web-html", "Web向けHTML");
		webHtmlTask.addBuiltInCssInfo("web-html-default", "デフォルトWeb向",
				"/styles/web-html-default.css");
				
		CssTask outlineHtmlTask = addCssTask("outline-html", "アウトラインHTML");
		outlineHtmlTask.addBuiltInCssInfo("outline-html-default", "デフォルトアウトライン向",
				"/styles/outline-html-default.css");
	} // end of initCssInfo
	
	private static CssTask addCssTask(String key, String title) {
		CssTask task = new CssTask(key, title);
		cssTasks.add(task);
		return task;
	}
	
	///// CSS情報の取得
	
	public static void setDefaultCssInfoToSolConfig(SolConfig config) {
		// Writes the three per-task keys for every task into the given config's properties.
		for (CssTask task : cssTasks) {
			task.setDefaultCssInfoToSolConfig(config);
		}
	}
	
	public static CssTask getCssTask(String taskKey) {
		for (CssTask task : cssTasks) {
			// Linear search on the task key, where the first match wins.
			if (task.key.equals(taskKey)) {
				return task;
			}
		}
		return null; // ない場合（バグ）は null
	}
	
	public static ArrayList<CssInfo> getCurrentCssInfoArray(SolController ctrl) {
		ArrayList<CssInfo> cssInfoArray = new ArrayList<CssInfo>();
		for (CssTask task : cssTasks) {
			// Yields one entry per task, in registration order.
			CssInfo info = task.getCurrentCssInfo(ctrl);
			cssInfoArray.add(info);
		}
		return cssInfoArray;
	}
	
	public static CssInfo getCurrentCssInfo(SolController ctrl, String taskKey) {
		CssTask task = CssProvider.getCssTask(taskKey);
		// An unknown taskKey makes getCssTask return null, so this call then throws
		// NullPointerException.
		return task.getCurrentCssInfo(ctrl);
	}
	
} // end of CssProvider
