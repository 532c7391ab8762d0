/*
 * Keeps a list of recent documents in a newline-separated text file whose path comes from the app
 * config, oldest first and newest last. Each add or remove reads the whole file, edits the list in
 * memory and writes it all back. Read and write failures show an alert instead of throwing.
 */
package sol.model.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import sol.app.App;
import sol.utility.FileUtil;

public class RecentDocsManager {
	public static ArrayList<String> getRecentFileList() {
		String listPathStr = App.config.getRecentFilePath();
		ArrayList<String> list = new ArrayList<>();
		if (!FileUtil.exists(listPathStr))
			return list;
		String text;
		try {
			text = FileUtil.readAll(listPathStr);
		} catch (IOException e) {
			App.appDlg.showAlert("最近使用書類リストの読み込みに失敗しました。");
			return list;
		}
		if (text.trim().isBlank())
			return list;
		// split drops trailing empty strings, so a final newline adds no entry.
		list.addAll(Arrays.asList(text.split("\n")));
		return list;
	}

	public static void addRecentFile(String path) {
		removeAndAddRecentFile(path, false);
	}

	public static void removeRecentFile(String path) {
		removeAndAddRecentFile(path, true);
	}

	private static void removeAndAddRecentFile(String path, boolean removeOnly) {
		ArrayList<String> list = getRecentFileList();
		int pos = list.indexOf(path);
		if (pos >= 0) {
			// A path that is already the newest entry leaves the file unwritten.
			if (!removeOnly && pos == list.size() - 1) {
				return;
			}
			list.remove(pos);
		}
		if (!removeOnly) {
			list.add(path);
			// The oldest entries are cut from the front. For example, with a maximum of 10 and 12
			// entries, n is 2, and indices 1 and then 0 are removed.
			int n = list.size() - App.config.getInt("max-recent-file-count");
			if (n > 0) {
				for (int i = n - 1; i >= 0; i--) {
					list.remove(i);
				}
			}
		}
		String listPathStr = App.config.getRecentFilePath();
		String text = String.join("\n", list);
		try {
			FileUtil.writeAll(listPathStr, text);
		} catch (IOException e) {
			App.appDlg.showAlert("最近書類リストの書き込みに失敗しました。");
		}
	}

	public static String getMostRecentFilePath() {
		ArrayList<String> list = getRecentFileList();
		if (list.isEmpty())
			return "";
		String path = list.get(list.size() - 1);
		if (path.isBlank())
			return "";
		// A path that no longer exists is removed and the next newest is tried, until one exists
		// or the list is empty.
		if (!FileUtil.exists(path)) {
			removeRecentFile(path);
			return getMostRecentFilePath();
		}
		return path;
	}
}
