/*
 * Base for FXML dialogs. A subclass's static instance calls the protected instance, which loads
 * the FXML, takes the controller object the loader created and builds a Stage with the shared
 * style, owner, modality and resizability. It routes window close requests through onClose and
 * finally runs initialize2. show and showAndWait run initialize3 at once, queue initialize4 and
 * centring on the FX thread, and then open the stage; status carries the result that showAndWait
 * returns.
 */
package sol.view;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import sol.app.SolController;

// ダイアログ用コントローラー
public abstract class DialogController implements Initializable {

    /**
     * Created in instance, so it is null on any controller not made through that method.
     */
    protected Stage stage;
    // ダイアログの結果
    protected String status = "cancel";
    // Stageのスタイルを指定出来るようにする
    protected static StageStyle stageStyle = StageStyle.UTILITY;
    // Stageのリサイズ可
    protected static boolean resizable = false;
	// this program
	protected SolController ctrl;

    // 各ダイアログの instance() から呼び出して使う
    protected static DialogController instance(SolController _ctrl, String fxmlPath) throws IOException {
    	// _ctrl が null の場合は親ウィンドウなし
    	Window owner = null;
    	// Without a controller the dialog has no owner, and setLocation then leaves its place as is.
    	if (null != _ctrl) { owner = _ctrl.docApp.view.stage; }
        // A leading "/" makes fxmlPath an absolute classpath resource path.
        FXMLLoader loader = new FXMLLoader(DialogController.class.getResource(fxmlPath));
        loader.load();
        // This is the object FXMLLoader built from the FXML's controller class, and its @FXML
        // fields and initialize have already run during load.
        DialogController controller = loader.getController();
        // 自分のコントローラーを登録しておく
        controller.ctrl = _ctrl;
        Parent root = loader.getRoot();
        Scene scene = new Scene(root);
        controller.stage = new Stage(stageStyle);
        controller.stage.setScene(scene);
        // 親ウィンドウ
        controller.stage.initOwner(owner);
        // モーダル指定
        controller.stage.initModality(controller.getInitModality());
        //リサイズ可否を指定
        controller.stage.setResizable(resizable);
        // Stageのクローズ要求を処理
        controller.stage.setOnCloseRequest(event -> {
            // Returning false from onClose consumes the event, which keeps the window open.
            if(!controller.onClose()) {
                // Stageのクローズを中止
                event.consume();
            }
        });
        // Runs after ctrl and stage are assigned, unlike initialize, which runs inside load before
        // either is set.
        controller.initialize2();
        return controller;
    }
    
    protected void setSolCtrl(SolController _ctrl) {
    	this.ctrl = _ctrl;
    	Window owner = _ctrl.docApp.view.stage;
    	// initOwner must be called before the stage is first shown.
    	stage.initOwner(owner);
    }

    private void setLocation() {
        // Deferred so the dialog's width and height are known after layout.
        Platform.runLater(() -> {
            // 親ステージの中心にくる
            Window owner = stage.getOwner();
            if (owner == null) { return; }
            Stage dialogStage = stage;
            // With the owner at x=100 and width 800, the centre is 500, so a dialog 300 wide is
            // placed at x=350.
            double x = owner.getX() + (owner.getWidth() / 2.0);
            double y = owner.getY() + (owner.getHeight() / 2.0);
            dialogStage.setX(x - (dialogStage.getWidth() / 2.0));
            dialogStage.setY(y - (dialogStage.getHeight() / 2.0));
        });
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    // Initializerのおかわり
    protected void initialize2() { }
    protected void initialize3() { }
    protected void initialize4() { }

    /**
     * Read in instance before the stage is shown; subclasses override it to pick another modality.
     */
    protected Modality getInitModality() {
        return Modality.WINDOW_MODAL;
    }

    public void setTitle(String text) {
        this.stage.setTitle(text);
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Returns status after the window closes, which stays "cancel" unless a subclass changes it.
     */
    public String showAndWait() {
        initialize3();
        // initialize4 is queued, so it runs on a later FX pass after the show call below has
        // begun.
        Platform.runLater(() -> {
        	initialize4();
        });
        setLocation();
        stage.showAndWait();
        return this.status;
    }

    public void show() {
        initialize3();
        Platform.runLater(() -> {
        	initialize4();
        });
        setLocation();
        stage.show();
    }

    public void close() {
        // The result of onClose is ignored here, so close always closes, whereas a window close
        // request can be refused.
        this.onClose();
        stage.close();
    }

    protected boolean onClose() {
        return true;
    }
    
    // 通知を受け取る。既定では何もしない
    public void notice(String message) { }
}
