/*
 * Exports HTML meant for a word processor. When the MS Word option is on, the output tree is
 * reshaped before the inherited export runs, and images are written to files while the target text
 * is built. Reshaping splits multi-class elements into nested wrappers holding one class each,
 * turns a lone align class onto a div, and can add clear-all breaks after floated images and
 * tables. CSS is passed through without a prefix.
 */
package sol.model.output;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import org.w3c.dom.NodeList;

import sol.app.SolController;
import sol.config.CssInfo;
import sol.model.ElementEx;
import sol.utility.FileUtil;

public class WordProHtmlExporter extends HtmlExporter {

    /**
     * Stays false unless setOption is called. It must be set before export, since both the tree
     * rewrite and the image saving read it.
     */
    private boolean modifyForMsWord;
    
    public WordProHtmlExporter(SolController _ctrl, Stage _dlgStage, String _outputTarget, CssInfo _cssInfo) {
        super(_ctrl, _dlgStage, _outputTarget, _cssInfo);
    }

    public void setOption(boolean _modifyForMsWord) {
        modifyForMsWord= _modifyForMsWord;
    }
    
    /**
     * Reshapes the tree first, so the inherited export works on the already nested elements.
     */
    @Override
    public void export() {
        if (modifyForMsWord) modifyTreeForMsWord();
        
        super.export();
    }

    /**
     * Nesting runs before the clear-all pass, so the br elements land in the final textTopic
     * ancestors.
     */
    private void modifyTreeForMsWord() {
        convertToNestingClasses(targetRootEx);
        addClearAll(targetRootEx);
    }
    
    /**
     * Images are saved here, so the rewritten relative src values are part of the returned text.
     */
    @Override
    protected String getTargetText() {
        if (modifyForMsWord) saveImagesForMsWord();
        
        return super.getTargetText();
    }

    private void saveImagesForMsWord() {
        // Only file output has a path to place the image folder next to; any other target keeps
        // the src data unchanged.
        if (outputTarget.equals("file")) saveImgDataToFiles(targetRootEx, targetPath);
    }

    /**
     * Walks the subtree and peels classes off one per pass. An align class is moved to a div
     * wrapper first. Otherwise the first prefixed non-align class is moved to a wrapper with the
     * same tag. The same element is then reprocessed until at most one class is left, and only
     * then are its children visited. The resulting nesting order is align outermost, then each
     * peeled class in turn.
     */
    private void convertToNestingClasses(ElementEx elementEx) {
        String rawClassNames= elementEx.getAttrValue("class");
        String classNames= rawClassNames;
        
        // Trimmed class text is written back so the classifier and later class removals see the
        // same value.
        if (rawClassNames != null && !rawClassNames.isEmpty()) {
            classNames= rawClassNames.trim();
            if (!classNames.equals(rawClassNames)) elementEx.setAttrValue("class", classNames);
        }
            
        CssClassClassifier classifier= new CssClassClassifier(classNames);
        
        String tag= elementEx.element.getTagName();
        
        if (!classifier.hasMultipleClasses()) {
            if (!classifier.alignClassName.isEmpty() && !tag.equalsIgnoreCase("div")) {
                // The replacement holds deep clones of the children, and elementEx now points to
                // it, so the child scan below walks the new element.
                elementEx= changeTagName(elementEx, "div");
            }
            
        } else {
            if (!classifier.alignClassName.isEmpty()) {
                List<String> classNamesArray= new ArrayList<>();
                classNamesArray.add(classifier.alignClassName);
                
                createWrapper(elementEx, "div", classNamesArray);
                convertToNestingClasses(elementEx);    // recursion
                return;
            }
            if (!classifier.nonAlignPrefixedClassNames.isEmpty()) {
                List<String> classNamesArray= new ArrayList<>();
                classNamesArray.add(classifier.nonAlignPrefixedClassNames.get(0));

                createWrapper(elementEx, tag, classNamesArray);
                convertToNestingClasses(elementEx);    // recursion
                return;
            }
        }
        
        // scan children by recursion
        ArrayList<ElementEx> childExs= elementEx.getChildElementExs();
        for (ElementEx childEx: childExs) {
            convertToNestingClasses(childEx);
        }
    }

    /**
     * The wrapper is inserted before the element while the element is still in place, and only
     * then is the element moved inside it. Each listed class leaves the element as it is added to
     * the wrapper.
     */
    private void createWrapper(ElementEx elementEx, String wrapperTag, List<String> classNames) {
        ElementEx wrapperEx= createElementEx(wrapperTag);
        for (String className: classNames) {
            wrapperEx.addClass(className);
            elementEx.removeClass(className);
        }
        elementEx.before(wrapperEx);
        wrapperEx.appendChild(elementEx);
    }
    
    /**
     * Only the class and style attributes carry over to the new element; other attributes are
     * dropped along with the old element.
     */
    private ElementEx changeTagName(ElementEx elementEx, String tag) {
        ElementEx newEx= createElementEx(tag);  // .element is newly made

        String classNames= elementEx.getAttrValue("class");
        if (classNames != null && !classNames.isEmpty()) newEx.setAttrValue("class", classNames);

        String styleText= elementEx.getAttrValue("style");
        if (styleText != null && !styleText.isEmpty()) newEx.setAttrValue("style", styleText);

        // append children of elementEx to newEx                                                                        
        NodeList children= elementEx.element.getChildNodes();
        // getChildNodes is a live list. Appending clones leaves it unchanged while it is indexed,
        // whereas moving the originals would shift the items and skip some.
        for (int i= 0; i < children.getLength(); i++) {
            newEx.element.appendChild(children.item(i).cloneNode(true));
        }

        elementEx.before(newEx);
        elementEx.delete();

        return newEx;
    }

    /**
     * Saves each img src as a file in a folder named after the output file plus ".image", e.g.
     * out.html gives out.image/image1.png on Linux, and points src at that relative path.
     */
    private void saveImgDataToFiles(ElementEx rootEx, String filePath) {
        List<ElementEx> imgExs= rootEx.getElementExs("img");
        // With no images, no folder is created.
        if (imgExs.isEmpty()) return;
        
        String parentPath= FileUtil.getFolderNameFromPath(filePath);
        String fileName= FileUtil.getFileNameFromPath(filePath);
        String shortFileName= FileUtil.getShortFileNameFromFileName(fileName);

        String spr= System.getProperty("file.separator");
        String imageFolderName= shortFileName + ".image";
        String imageFolderPath= parentPath + spr + imageFolderName;
        
        try {
            FileUtil.createFolderByPath(imageFolderPath);
        } catch (IOException e) {
            ctrl.appDlg.showAlert("画像を保存するフォルダの作成に失敗しました。");
            // If the folder cannot be made, the loop never runs and every src keeps its data.
            return;
        }
        
        int i= 0;
        for (ElementEx imgEx: imgExs) {
            // The counter advances before the extension check, so file names follow each image's
            // position among all img elements. E.g. if the second image has no extension, the
            // third is still saved as image3.
            i++;
            String srcData= imgEx.getAttrValue("src");
            
            String extStr= FileUtil.getImgFileExtension(srcData);
            if (extStr.isEmpty()) continue;

            String imgFileName= "image" + i + "." + extStr;
            String imgPath= imageFolderPath + spr + imgFileName;
            try {
                FileUtil.saveImgData(imgPath, srcData);

            } catch (IOException e) {
                ctrl.appDlg.showAlert("画像の保存に失敗しました：" + imgFileName);
            }
            
            // The path is relative to the HTML file and uses the platform separator, e.g.
            // out.image/image1.png.
            imgEx.setAttrValue("src", imageFolderName + spr + imgFileName);
        }
    }

    private void addClearAll(ElementEx rootEx) {
        // The whole clear-all pass depends on the use-clear-all config switch.
        if (!ctrl.getConfig().getBool("use-clear-all")) return;
        
        List<ElementEx> imgExs= rootEx.getElementExs("img");
        addClearAll(imgExs);
        
        List<ElementEx> tableExs= rootEx.getElementExs("table");
        addClearAll(tableExs);
    }
        
    private void addClearAll(List<ElementEx> elementExs) {
        for (ElementEx elemEx: elementExs) {
            // Only img or table elements with align="left" or align="right" float, so only those
            // get a break.
            if (elemEx.hasAttrValue("align", "left") || elemEx.hasAttrValue("align", "right")) {
                addClearAllToWrapper(elemEx);
            }
        }
    }

    /**
     * Appends br clear="all" at the end of the nearest textTopic ancestor, so content after that
     * topic starts below the float. Nothing is added when no such ancestor exists.
     */
    private void addClearAllToWrapper(ElementEx elemEx) {
        ElementEx wrapperEx= findWrapper(elemEx);
        if (wrapperEx == null) return;
        
        ElementEx brEx= createElementEx("br");
        brEx.setAttrValue("clear", "all");
        
        wrapperEx.appendChild(brEx);
    }

    /**
     * Climbs parent by parent and returns null once the root is passed without finding a
     * textTopic.
     */
    private ElementEx findWrapper(ElementEx elemEx) {
        ElementEx parentEx= elemEx.getParentEx();
        if (parentEx == null) return null;
        
        if (parentEx.hasClass("textTopic")) return parentEx;
        
        return findWrapper(parentEx);   // recursion
    }    

    @Override
    protected String addPrefixToCss(String cssText) {
        // WordPro用にCSSプレフィックスは不要
        return cssText;
    }

}
