package sol.app;

import java.io.IOException;
import java.util.HashMap;

import javafx.stage.Stage;

import sol.view.PrimaryView;

// ウィンドウひとつ分のアプリ
public class DocApp {
	public PrimaryView view;
	public SolController ctrl;
	private String inFilePath;
	private String topicTitle;

	public DocApp(HashMap<String, String> params, Stage stage) throws IOException {
		inFilePath = params.get("-inFilePath");
		topicTitle = params.get("-topic");  // 指定がなければ null
		String xy = params.get("-xy");
		if (xy != null) {
			String[] xyArray = xy.split(",");
			stage.setX(Double.parseDouble(xyArray[0]));
			stage.setY(Double.parseDouble(xyArray[1]));
		}
		view = PrimaryView.instance(this, stage);
	}

	// PrimaryView の準備ができたら呼ばれる
	public SolController onInitialized() {
		ctrl = new SolController();
		ctrl.initialize(this, inFilePath, topicTitle);
		return ctrl;
	}

	public void setOnCloseRequest() {
		view.stage.setOnCloseRequest(e -> {
			try {
				// 保存の確認などで閉じない場合は閉じる要求を取り消す
				if (!ctrl.onClose()) {
					e.consume();
				}
			} catch (Exception ex) {
				e.consume();
				ctrl.appDlg.showAlert("ウィンドウを閉じる処理でエラーが起こりました。\n" + ex.getMessage());
			}
		});
	}

	// 新しいウィンドウの位置 "x,y"（少しずらす）
	public String getStageXY() {
		int x = (int) view.stage.getX() + 30;
		int y = (int) view.stage.getY() + 30;
		return x + "," + y;
	}

	public void close() {
		view.close();
		view = null;
		ctrl = null;
	}
}
