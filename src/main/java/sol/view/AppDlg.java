/*
 * Central place for modal message boxes owned by the main window: info dialogs, plain alerts,
 * timed alerts, yes/no confirmations and text prompts. Every Alert goes through alertBase, which
 * sets the owner when a controller exists, clears the title and header and blocks until the user
 * answers. fatalErrorAlert also prints a stack trace and ends the JavaFX application.
 */
package sol.view;

import java.io.IOException;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;

import sol.app.SolController;
import sol.config.SolConfig;

// アラート、ダイアログを開く
public class AppDlg {
	public SolConfig config;
	
	// this program
	public SolController ctrl;

	public AppDlg(SolController _ctrl) {
		this.ctrl = _ctrl;
	}
	
	// 情報ダイアログを表示する
	public void showInfoDlg(String title, String infoText) {
		try {
			// Loading InfoDlg can throw IOException, and in that case the title and text are shown
			// together in a plain alert instead.
			InfoDlg dlg = InfoDlg.instance(this.ctrl);
			dlg.setTitle(title);
			dlg.setText(infoText);
			dlg.show();
		} catch (IOException e) {
			this.showAlert(title + "\n\n" + infoText);		// 上のメソッドが失敗した場合
		}
	}
	
	public void showAlert(String text) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, text);
		alertBase(alert);
	}
	
	// displayTime時間だけアラートを表示する（ミリ秒単位の時間）
	public void showShortAlert(String text ,int displayTime) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, text);
		// アラートを閉じるタイマー
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The timer fires on its own thread, so closing is handed to the FX thread, and
				// isShowing skips an alert the user has already dismissed.
				Platform.runLater(() -> {
					if (alert.isShowing()) {
						alert.close();
					}
				});
			}
		};
		// A new Timer is made per call and cancelled once the alert has closed.
		Timer timer = new Timer();
		// Scheduled before showing because alertBase blocks until the alert closes; with
		// displayTime 2000 the alert closes after two seconds unless the user acts first.
		timer.schedule(task, displayTime);		
		alertBase(alert);
		// Stops the timer's thread whether or not the task has run.
		timer.cancel();
	}

	public ButtonType showConfirm(String text) {
		// Returns ButtonType.YES or ButtonType.NO, or null when no button result comes back.
		Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.YES, ButtonType.NO);
		return alertBase(alert);
	}

	public ButtonType showConfirmWithCancel(String text) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
		return alertBase(alert);
	}

	private ButtonType alertBase(Alert alert) {
		// ctrl が null の場合は親ウィンドウを設定しない
		if (null != this.ctrl) {
			alert.initOwner(this.ctrl.docApp.view.stage);
		}
		alert.setTitle("");
		alert.setHeaderText(null);
		Optional<ButtonType> opt = alert.showAndWait();
		// Both a null Optional and an empty one give null, so callers test the result against a
		// ButtonType rather than assuming one.
		if (opt == null) {
			return null;
		}
		if (!opt.isPresent()) {
			return null;
		}
		return opt.get();
	}
	
	public String showPrompt(String text, String initValue) {
		TextInputDialog dlg = new TextInputDialog(initValue);
		if (null != ctrl) { dlg.initOwner(this.ctrl.docApp.view.stage); }
		// Application-modal blocks every window of the program, not only the owner.
		dlg.initModality(Modality.APPLICATION_MODAL);
		dlg.setTitle("");
		dlg.setHeaderText(null);
		dlg.setContentText(text);
		Optional<String> opt = dlg.showAndWait();
		if (opt == null) {
			return null;
		}
		if (!opt.isPresent()) {
			return null;
		}
		return opt.get();
	}

	public void fatalErrorAlert(String message) {
		try {
			// Thrown and caught here only so that a stack trace is printed from this point.
			throw new Exception(message);
		} catch (Exception e) {
			e.printStackTrace();
			this.showAlert(message);
			this.showAlert("予期しないエラーがありましたので実行を停止します。");
			// Runs only after both alerts are dismissed, because showAlert blocks.
			Platform.exit(); 
		}
	}
}
