/*
 * Holds the state of one window: it reads the -inFilePath, -topic and -xy entries, places the
 * stage, and gets the view from PrimaryView. Setup has two steps. The constructor builds only the
 * view, and onInitialized, called once the view is ready, creates the SolController and
 * initializes it with the stored path and topic. Only when App has set checkVersionOnStartup does
 * onInitialized register a one-shot listener that runs the version check after the page first
 * finishes loading. close releases the view and the controller and leaves both fields null.
 */
package sol.app;

import java.io.IOException;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.stage.Stage;

import sol.utility.VersionChecker;
import sol.view.PrimaryView;

// ウィンドウひとつ分のアプリ
public class DocApp {
	public PrimaryView view;
	public SolController ctrl;
	private String inFilePath;
	private String topicTitle;
	// 起動して最初のウィンドウだけ true（App が設定する）
	boolean checkVersionOnStartup = false;

	public DocApp(HashMap<String, String> params, Stage stage) throws IOException {
		inFilePath = params.get("-inFilePath");
		topicTitle = params.get("-topic");  // 指定がなければ null
		String xy = params.get("-xy");
		if (xy != null) {
			// -xy must be "x,y" with two numbers: "130,110" gives X=130 and Y=110. Any other text
			// makes parseDouble throw NumberFormatException, and a value with no comma fails at
			// xyArray[1].
			String[] xyArray = xy.split(",");
			stage.setX(Double.parseDouble(xyArray[0]));
			stage.setY(Double.parseDouble(xyArray[1]));
		}
		view = PrimaryView.instance(this, stage);
	}

	// PrimaryView の準備ができたら呼ばれる
	public SolController onInitialized() {
		// ctrl is null from the constructor until this call.
		ctrl = new SolController();
		ctrl.initialize(this, inFilePath, topicTitle);
		if (checkVersionOnStartup) {
			checkVersionWhenReady();
		}
		return ctrl;
	}

	// 書類の準備ができたら一度だけ、新しいバージョンがあるかを確認する
	private void checkVersionWhenReady() {
		// Watches the WebEngine's load worker, so the check waits until a load reaches SUCCEEDED.
		Worker<Void> loadWorker = view.webView.getEngine().getLoadWorker();
		loadWorker.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> obs, Worker.State oldState, Worker.State newState) {
				if (newState == Worker.State.SUCCEEDED) {
					// The listener removes itself, so only the first successful load triggers the
					// check and later reloads don't.
					loadWorker.stateProperty().removeListener(this);
					// runLater puts the check off until the current state-change notification has
					// finished.
					Platform.runLater(() -> new VersionChecker(ctrl).checkVersion("onStartup"));
				}
			}
		});
	}

	public void setOnCloseRequest() {
		view.stage.setOnCloseRequest(e -> {
			try {
				// 保存の確認などで閉じない場合は閉じる要求を取り消す
				if (!ctrl.onClose()) {
					e.consume();
				}
			} catch (Exception ex) {
				// Any exception also consumes the event, so the window stays open and the error
				// text is shown.
				e.consume();
				ctrl.appDlg.showAlert("ウィンドウを閉じる処理でエラーが起こりました。\n" + ex.getMessage());
			}
		});
	}

	// 新しいウィンドウの位置 "x,y"（少しずらす）
	public String getStageXY() {
		// The casts truncate the coordinates: a stage at (100.7, 80) gives "130,110".
		int x = (int) view.stage.getX() + 30;
		int y = (int) view.stage.getY() + 30;
		return x + "," + y;
	}

	public void close() {
		view.close();
		// Nulled fields mark the window as closed; TestApp.close checks view == null to skip a
		// window that is already closed.
		view = null;
		ctrl = null;
	}
}
