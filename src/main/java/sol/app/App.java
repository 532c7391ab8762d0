/*
 * Starts the JavaFX runtime from a plain main class, then builds one DocApp per window: the first
 * from the command-line arguments and the primary stage, later ones from a parameter map and a new
 * Stage. The static config, appDlg and jarPath fields are shared by every window in the JVM. start
 * must run first, because it creates appDlg and initializes config before any DocApp exists.
 * getParams turns the arguments into the same -xy, -topic and -inFilePath keys that addNewDocApp
 * takes, so both paths reach createDocApp the same way. When a DocApp constructor throws
 * IOException, an alert is shown and null is returned.
 */
package sol.app;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import javafx.application.Application;
import javafx.stage.Stage;

import sol.config.SolConfig;
import sol.view.AppDlg;

// アプリケーション全体。起動引数： [-xy X,Y] [-topic トピック名] [ファイルパス]
public class App {
	// アプリ全体の設定
	public static SolConfig config;
	// ウィンドウを持たないダイアログ
	public static AppDlg appDlg;
	// このjarファイルの絶対パス（別プロセスのSolを起動するときに使う）
	public static String jarPath = findJarPath();

	// java -jar から起動できるように、Application を継承しないクラスから起動する
	public static void main(String[] args) {
		// launch returns only when the FX runtime exits, so System.exit runs after the windows
		// have closed.
		Application.launch(FxApp.class, args);
		// 閉じないタイマーが残っていても終了する
		System.exit(0);
	}

	public static class FxApp extends Application {
		@Override
		public void start(Stage primaryStage) {
			// getRaw passes the arguments unparsed and in order, which getParams relies on to pair
			// each flag with its value.
			App.start(primaryStage, getParameters().getRaw());
		}
	}

	// 設定を読み込んでから最初のウィンドウを開く
	static DocApp start(Stage stage, List<String> args) {
		// appDlg is created before the config and the window so that createDocApp can use it for
		// its failure alert.
		appDlg = new AppDlg(null);
		config = new SolConfig();
		config.initialize();
		DocApp docApp = createDocApp(getParams(args), stage);
		// A null DocApp means the window could not be opened. Only the window opened here gets the
		// version check; windows from addNewDocApp keep the flag false.
		if (docApp != null) {
			docApp.checkVersionOnStartup = true;
		}
		return docApp;
	}

	// 起動引数を addNewDocApp と同じ形にする。ファイルパスは最後に置かれる
	private static HashMap<String, String> getParams(List<String> args) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < args.size(); i++) {
			String arg = args.get(i);
			// A flag takes the next argument only when one exists, so a trailing -xy or -topic
			// falls to the else branch and is stored as the file path. Any other argument
			// overwrites -inFilePath, so the last one wins: [a.sl5, -topic, T, b.sl5] gives
			// -inFilePath=b.sl5 and -topic=T.
			if ((arg.equals("-xy") || arg.equals("-topic")) && i + 1 < args.size()) {
				i++;
				params.put(arg, args.get(i));
			} else {
				params.put("-inFilePath", arg);
			}
		}
		return params;
	}

	// 同じJVMで新しいウィンドウを開く（キー： -xy, -topic, -inFilePath）
	public static void addNewDocApp(HashMap<String, String> params) {
		createDocApp(params, new Stage());
	}

	private static DocApp createDocApp(HashMap<String, String> params, Stage stage) {
		try {
			return new DocApp(params, stage);
		} catch (IOException e) {
			appDlg.showAlert("ウィンドウを開けませんでした。");
			return null;
		}
	}

	public static void showAlert(String text) {
		appDlg.showAlert(text);
	}

	private static String findJarPath() {
		try {
			// Gives the location of the code source, which is the jar when started with java -jar.
			// An empty string is returned when the URL can't be turned into a URI.
			return new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (URISyntaxException e) {
			return "";
		}
	}

	// jarファイルのあるフォルダ（末尾に区切り文字なし）
	public static String getJarFolderPath() {
		// File.getParent returns null for a path with no parent, such as the empty string from
		// findJarPath.
		return new File(jarPath).getParent();
	}

	// ユーザーごとの設定フォルダ。最後の階層は SolConfig が作る
	public static String getAppDataFolderPath() {
		String appData = System.getenv("APPDATA");
		// APPDATA is normally set on Windows. Elsewhere a hidden .sol5 folder under the user's
		// home directory is used.
		File folder = (appData != null) ? new File(appData, "Sol5") : new File(System.getProperty("user.home"), ".sol5");
		// The result of mkdirs is ignored, so the path is returned even when the folder already
		// existed or could not be made.
		folder.getParentFile().mkdirs();
		return folder.getPath();
	}
}
