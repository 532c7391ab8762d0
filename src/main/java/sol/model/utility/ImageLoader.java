/*
 * Lets the user pick an image file and turns its bytes into an image src string through
 * ImageUtil.getImgSrc, kept for getSourceText. The chooser opens in the last folder used, shared
 * by all instances through a static field, or in the document's candidate folder the first time.
 */
package sol.model.utility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.stage.FileChooser;

import sol.app.App;
import sol.model.SolDocument;
import sol.utility.FileUtil;

public class ImageLoader {
  private final SolDocument doc;
  private String sourceText;
  private static File lastFolder = null;
  
  //--------------------------------------constructor
  public ImageLoader(SolDocument _doc){ doc = _doc; }

  //--------------------------------------
  public boolean openImageFileWithChooser(){
    // Cleared first so that a cancelled or failed pick leaves an empty source.
    sourceText = "";
    //OPEN FILE CHOOSER
    FileChooser fc = new FileChooser();
    fc.setTitle("画像の選択");
    // The candidate folder is consulted only while no folder is remembered; after a successful
    // read the chooser opens in the parent folder of that file.
    if(lastFolder == null) lastFolder = doc.getCandidateFolder();
    if(lastFolder != null) fc.setInitialDirectory(lastFolder);
    fc.getExtensionFilters().addAll(
      new FileChooser.ExtensionFilter("画像ファイル", "*.svg", "*.png", "*.gif", "*.jpg", "*.jpeg"),
      new FileChooser.ExtensionFilter("SVGファイル", "*.svg"),
      new FileChooser.ExtensionFilter("PNGファイル", "*.png"),
      new FileChooser.ExtensionFilter("GIFファイル", "*.gif"),
      new FileChooser.ExtensionFilter("JPEGファイル", "*.jpg", "*.jpeg"),
      new FileChooser.ExtensionFilter("すべての書類", "*.*")
      );
    File file = fc.showOpenDialog(doc.getController().docApp.view.stage);
    if(file == null) return false;
    try{
      //READ LOCAL FILE
      String mimeType = FileUtil.getFileExt(file.getName());
      // A file with no extension throws here; the catch below shows the alert and returns false
      // without updating the remembered folder.
      if(mimeType.isBlank()) throw new Exception("拡張子がありません");
      if(mimeType.equals("jpg")) mimeType = "jpeg";
      if(mimeType.equals("svg")) mimeType = "svg+xml";
      byte[] fileContentBytes = Files.readAllBytes(Paths.get(file.getPath()));
      
      //READ IMAGE SRC SOURCE
      sourceText = ImageUtil.getImgSrc(fileContentBytes, mimeType, doc.getController());
      //REMEMBER LAST OPENED FOLDER
      lastFolder = file.getParentFile();
    } catch (Exception ex){
      App.showAlert("画像ファイルの読み込みエラー：" + ex.getMessage());
      return false;
    }
    return true;
  }
  public String getSourceText(){ return sourceText; }
}
