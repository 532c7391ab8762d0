/*
 * Sends a prepared string either to a file or to the clipboard and reports the outcome in an
 * alert. Callers set the text, and optionally a path and the chooser's title, type name and
 * extension, before calling execute. Without those settings the chooser offers an HTML file.
 */
package sol.model.output;

import java.io.IOException;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.model.clipboard.SolClipboard;
import sol.utility.Chooser;
import sol.utility.FileUtil;

public class TextExporter {

    protected final SolController ctrl;
    protected final String outputTarget;
    protected final Stage dlgStage;

    protected String targetText;
    protected String targetPath;
    protected String chooserTitle;
    protected String fileTypeName;
    protected String fileExtension;

    public TextExporter(SolController _ctrl, Stage _dlgStage, String _outputTarget){
        ctrl = _ctrl;
        dlgStage = _dlgStage;
        outputTarget = _outputTarget;

        targetText = "";
        targetPath = "";
        chooserTitle = "HTMLファイルの保存";
        fileTypeName = "ホームページ";
        fileExtension = ".html";
    }

    public void setTargetText(String text){
        targetText = text;
    }

    public void setTargetPath(String path){
        targetPath = path;
    }

    public void setChooserParam(String _chooserTitle, String _fileTypeName, String _fileExtension){
        chooserTitle = _chooserTitle;
        fileTypeName = _fileTypeName;
        fileExtension = _fileExtension;
    }

    /**
     * Subclasses can override this to supply the text at export time.
     */
    protected String getTargetText(){
        return targetText;
    }

    public void execute(){
        export();
    }

    protected void export(){
        try {
            // Any target other than "file" goes to the clipboard.
            if (outputTarget.equals("file")) {
                if (targetPath.isEmpty()) {
                    // The suggested name is the short file name from FileUtil followed by the
                    // configured extension.
                    String fileNameCandidate = FileUtil.getShortFileNameFromFileName(ctrl.solDoc.getFileName());
                    Chooser chooser = new Chooser(dlgStage, chooserTitle, fileNameCandidate + fileExtension);
                    chooser.addFileType(fileExtension, fileTypeName);
                    // The chosen path is kept, so calling execute again on the same object writes
                    // there without asking.
                    targetPath = chooser.getPath();
                    // An empty path ends the export with no write and no alert.
                    if (targetPath.isEmpty()) {
                        return;
                    }
                }

                FileUtil.writeAll(targetPath, getTargetText());
                ctrl.appDlg.showAlert("対象をファイルに保存しました。\n保存先：" + targetPath);

            } else {
                SolClipboard cb = new SolClipboard(ctrl);
                cb.copyTextAndHtml(getTargetText());
                ctrl.appDlg.showAlert("対象をクリップボードにコピーしました。");
            }
        } catch(IOException e){
            ctrl.appDlg.showAlert(e.getMessage());
        }
    }

}
