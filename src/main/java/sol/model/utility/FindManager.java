/*
 * Finds a target string in every block of the document by rewriting each block body's HTML so that
 * matches are wrapped in <a class="found"> tags, then steps through those tags forward or backward
 * and focuses one at a time. doSearch rebuilds the per-block mark lists only when the target or
 * the search method changes; otherwise it keeps the marks and moves on from the selected block. A
 * flat list of all marks in block order backs the count and current index that the dialogs read,
 * while the per-block lists drive the stepping. Replace and replace-all write straight into the
 * marked tags, and the link helpers reuse doSearch with full, prefix and partial matching in turn.
 */
package sol.model.utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.w3c.dom.Element;

import sol.app.SolController;
import sol.command.Command;
import sol.command.edit.ReplaceAllStringsCmd;
import sol.command.edit.ReplaceStringCmd;
import sol.command.internal.MakeVisibleCmd;
import sol.command.topic.SelectTopicCmd;
import sol.command.topic.StopEditingCmd;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.utility.TextFinder;
import sol.view.FindDlg;
import sol.view.ReplaceDlg;

public class FindManager {
  private final SolBlockManager blockMgr;
  private final SolController ctrl;
  private FindDlg findDlg;
  private String targetString;
  /**
   * Sign of each step, +1 forward and -1 backward; it is added both to block indexes and to mark
   * indexes while stepping.
   */
  private int direction;
  /**
   * Wrappers for all blocks in document order, rebuilt by each full search; blockElmToBlockF finds
   * the wrapper for the selected block's element.
   */
  private ArrayList<BlockForFinding> blockFs;
  private HashMap<Element, BlockForFinding> blockElmToBlockF;
  /**
   * Flat list of every mark across all blocks, rebuilt by resetFoundExs on each doSearch.
   */
  private ArrayList<FoundEx> foundExs;
  private BlockForFinding currentBlockF;
  /**
   * Index into foundExs of the focused mark, or -1 for none; prevIndex keeps the former value so
   * focusCurrentAtag can clear its focus.
   */
  private int currentIndex;
  private int prevIndex;
  private String searchMethod;
  /**
   * Set for the length of doSearch so that a second call made meanwhile returns at once.
   */
  private boolean isOnSearching;
  /**
   * Becomes true once any block gets marks and false again after removeAllFoundMarks.
   */
  public boolean showingFoundMarks;

  //--------------------------------------constructor
  public FindManager(SolBlockManager _blockMgr){
    blockMgr = _blockMgr;
    ctrl = blockMgr.ctrl;
    targetString = "";
    blockFs = new ArrayList<BlockForFinding>();
    blockElmToBlockF = new HashMap<Element, BlockForFinding>();
    foundExs = new ArrayList<FoundEx>();
    direction = 1; //forward=1, backward=-1
    currentBlockF = null;
    currentIndex = -1; //current focused index
    prevIndex = -1;
    findDlg = null;
    searchMethod = "partial"; //full, prefix, partial
    isOnSearching = false;
    showingFoundMarks = false;
  }
  //--------------------------------------find
  public void showFindDialog(){
    try {
      findDlg = FindDlg.instance(ctrl);
      findDlg.setManager(this);
      findDlg.show();
    } catch (IOException e) {
      ctrl.appDlg.showAlert("検索ダイアログを表示できませんでした。");
    }
  }
  /**
   * Used after a search has run, so the dialog opens already showing the searched text and the
   * match count.
   */
  public void showFindDialogAfterSearch(){
    showFindDialog();
    findDlg.setText();
    findDlg.setCount();
  }

  //--------------------------------------replace
  public void showReplaceDialog(){
    try {
      findDlg = ReplaceDlg.instance(ctrl);
      findDlg.setManager(this);
      findDlg.show();
    } catch (IOException e) {
      ctrl.appDlg.showAlert("検索ダイアログを表示できませんでした。");
    }
  }

  //--------------------------------------search
  public boolean canSearch(){ return !isOnSearching; }
  public void doSearch(String _targetString, int _direction, String _searchMethod){
    // A blank target returns before any state changes, so the previous marks and current position
    // stay as they are.
    if(_targetString.isBlank()) return;
    _targetString = toHtmlForm(_targetString);

    //BLOCKING MULTIPLE EXECUTION
    if(isOnSearching) return;
    
    if(blockMgr.isEditing()){
      Command cmd = new StopEditingCmd(ctrl);
      cmd.execute();
    }
    isOnSearching = true;

    direction = _direction;

    // The document is searched again only when the target or method differs, so a repeated call
    // with the same values keeps the marks and just advances, e.g. searching "abc" forward twice
    // moves from its first mark to its second.
    if(!_targetString.equals(targetString) || !_searchMethod.equals(searchMethod)) {
      targetString = _targetString;
      searchMethod = _searchMethod;
      searchOnDocument(); //this sets blockFs.foundExs
    }
    // Rebuilt on every call because searchAgainOnBlock or a replacement may have changed a block's
    // own list since the last run.
    resetFoundExs();
    // Only partial searches alert on no match; full and prefix searches return quietly, which lets
    // showBlockWithTitleOfLink fall through to the next method.
    if(foundExs.isEmpty()) {
      if(searchMethod.equals("partial"))
        ctrl.appDlg.showAlert("「" + _targetString + "」は見つかりませんでした。");  
      
      isOnSearching = false;
      return;
    }
    // False when no further mark exists in the current direction; the alert for that is raised
    // inside the stepping methods.
    if(!setCurrentFound()) {
      isOnSearching = false;
      return; //no next found to find
    }
    focusCurrentFound();

    isOnSearching = false;
  }
  /**
   * The block HTML keeps quotes raw but holds "<", ">", "&" and runs of spaces as entities, so
   * the target is escaped to that form before it is searched or compared.
   */
  private String toHtmlForm(String text){
    text = WebTextUtil.escapeHtmlSpecialChars(text, "\"'");
    // An escaped CDATA section holding one no-break space becomes the &nbsp; entity, matching how
    // the block HTML holds spaces.
    return text.replaceAll("&lt;!\\[CDATA\\[\\u00A0\\]\\]&gt;", "\\&nbsp;");
  }
  private void searchOnDocument(){
    // Old marks are removed first so that stale found tags are neither wrapped again nor collected
    // into the new lists.
    removeAllFoundMarks(); //this removes old found marks
    List<SolBlock> blocks = blockMgr.getAllSolBlocks();
    blockFs = new ArrayList<BlockForFinding>();
    blockElmToBlockF = new HashMap<Element, BlockForFinding>();
    foundExs = new ArrayList<FoundEx>(); //to remove all previous found
    for(int i=0; i<blocks.size(); i++){
      BlockForFinding blockF = new BlockForFinding(ctrl, blocks.get(i).element, i);
      blockFs.add(blockF);
      blockElmToBlockF.put(blocks.get(i).element, blockF);
      blockF.index = i;
      blockF.foundExs = searchOnBlock(blockF); //sub-method (finds inside a block)
    }
  }
  /**
   * Reads the body HTML with image sources held aside, wraps matches, writes the result back, and
   * then collects every a.found element of the block as a FoundEx in document order. An empty list
   * is returned for a missing body, blank HTML or unchanged HTML.
   */
  private ArrayList<FoundEx> searchOnBlock(BlockForFinding blockF){
    //UPDATE blockF.solBody and add new <a class="found"> tags
    ArrayList<FoundEx> result = new ArrayList<FoundEx>();
    if(blockF.getSolBody() == null) return result;
    HtmlReplacer htmlRep = new HtmlReplacer(blockF.getSolBody());
    String bodyHtml = htmlRep.getHtml();
    if(bodyHtml.isBlank()) return result;
    String markedHtml = getHtmlWithFoundMarks(bodyHtml);
    if(bodyHtml.equals(markedHtml)) return result; //no found
    try { 
      htmlRep.setHtml(markedHtml);
      showingFoundMarks = true;
      List<ElementEx> atagExs = blockF.getElementExsWithClass("a", "found");  
      for(ElementEx atagEx : atagExs){
        FoundEx foundEx = new FoundEx(ctrl, atagEx.element, blockF);
        result.add(foundEx);
      } 
    } catch (Exception e){
      ctrl.appDlg.showAlert("Error in FindManager.searchOnBlock(): " + e.getMessage());
    }
    return result;
  }
  /**
   * Numbers the marks in block order: blocks holding 2, 0 and 1 marks give flat indexes 0 and 1
   * for the first block and 2 for the third.
   */
  private void resetFoundExs(){
    foundExs = new ArrayList<FoundEx>();
    for(int blockIndex=0; blockIndex<blockFs.size(); blockIndex++){
      BlockForFinding blockF = blockFs.get(blockIndex);
      blockF.index = blockIndex;
      for(int foundIndex=0; foundIndex<blockF.foundExs.size(); foundIndex++){
        FoundEx foundEx = blockF.foundExs.get(foundIndex);
        foundEx.index = foundExs.size();
        foundExs.add(foundEx);
      }
    }
  }

  /**
   * Starts from the selected block; if that is not the block of the last result, its position is
   * reset to -1 so that stepping enters it at its first mark going forward or its last mark going
   * backward. prevIndex is saved before currentIndex is overwritten.
   */
  private boolean setCurrentFound(){
    //返り値の意味：現前後に見つかる得る限りの場所にもfoundが見つからなかった場合はfalse、
    //見つかった場合はtrueを返す（currentIndexもセットされている）
    BlockForFinding blockF = blockElmToBlockF.get(blockMgr.selectedBlock.element);
    // Null when the selected block's element was not among the blocks of the last full search.
    if(blockF == null){
      ctrl.appDlg.showAlert("検索結果の取得に失敗しました。いったん検索ダイアログを閉じて、やり直して下さい。");
      return false;
    }
    if(currentBlockF == null || blockF.element != currentBlockF.element)
      blockF.currentFoundExIndex = -1;
    blockF = findCurrentBlockForFinding(blockF); //this method is sub-method using recursion
    if(blockF == null) return false;
    FoundEx foundEx = blockF.getCurrentFoundEx();
    if(foundEx == null){
      ctrl.doAfterCommandError("onFinding", new Exception("検索時エラーB")); return false;
    }
    currentBlockF = blockF;
    prevIndex = currentIndex;
    currentIndex = foundEx.index;
    return true;
  }
  /**
   * Steps from the block's current position by direction, skipping marks that no longer have class
   * "found" (replaced ones become "not-found"), and recurses into the neighbouring block when this
   * one runs out. For example, going forward over [found, not-found, found] from position 0 skips
   * position 1 and picks 2. Returns null once the document edge is reached.
   */
  private BlockForFinding findCurrentBlockForFinding(BlockForFinding blockF){
    if(blockF == null) return null;
    if(blockF.foundExs.isEmpty()){
      blockF = findNextBlockForFinding(blockF);
      return findCurrentBlockForFinding(blockF);
    }
    int newIndex = blockF.currentFoundExIndex;
    // Starting from -1 forward or from size backward means the first increment lands on position 0
    // or on size-1.
    if(blockF.currentFoundExIndex < 0){ 
      if(direction > 0) newIndex = -1;
      else newIndex = blockF.foundExs.size();
    }
    while(true){
      newIndex += direction;
      if(newIndex < 0 || newIndex >= blockF.foundExs.size()) break;
      FoundEx foundEx = blockF.foundExs.get(newIndex);
      if(foundEx.hasClass("found")){
        blockF.currentFoundExIndex = newIndex; //found
        return blockF;
      }
    }
    blockF = findNextBlockForFinding(blockF);
    return findCurrentBlockForFinding(blockF);
  }
  /**
   * At either end of the document this alerts and returns null, which ends the recursion;
   * otherwise the new block's position is reset so that it is entered from its near end.
   */
  private BlockForFinding findNextBlockForFinding(BlockForFinding blockF){
    int blockIndex = blockF.index + direction;
    if(blockIndex < 0){
      ctrl.appDlg.showAlert("これより前には見つかりません。");
      return null;
    }
    if(blockIndex >= blockFs.size()){
      ctrl.appDlg.showAlert("これより後には見つかりません。");
      return null;
    }
    blockF = blockFs.get(blockIndex);
    blockF.currentFoundExIndex = -1;
    return blockF;
  }

  /**
   * Shows the block's full text and selects the block before the tag is focused; currentIndex must
   * already point into foundExs.
   */
  public void focusCurrentFound(){
    FoundEx foundEx = foundExs.get(currentIndex);
    MakeVisibleCmd makeVisibleCmd = new MakeVisibleCmd(ctrl);
    makeVisibleCmd.textType = "fullText";
    makeVisibleCmd.block = foundEx.blockF;
    makeVisibleCmd.execute();
    SelectTopicCmd selectCmd = new SelectTopicCmd(ctrl);
    selectCmd.block = foundEx.blockF;
    selectCmd.execute();
    focusCurrentAtag();
  }
  /**
   * Moves the "focused" class from the previous mark to the current one. The current tag is made
   * contenteditable only briefly, so that the tab key event can put focus inside it.
   */
  private void focusCurrentAtag(){
    if(prevIndex >= 0){
      FoundEx prevFoundEx = foundExs.get(prevIndex);
      prevFoundEx.removeClass("focused");
      prevFoundEx.element.removeAttribute("contenteditable");
    }
    FoundEx currentFoundEx = foundExs.get(currentIndex);
    currentFoundEx.addClass("focused");
    currentFoundEx.element.setAttribute("contenteditable", "true");
    ctrl.focusDummyField(); //to avoid content editable
    
    // The nested runLater calls order the steps: the tab event fires after the dummy field has
    // focus, and editability is removed only after the tab has been handled.
    Platform.runLater(()->{
      ctrl.fireTabKeyEvent(); //to focus inside contenteditble mode
      Platform.runLater(()->{
        currentFoundEx.element.removeAttribute("contenteditable");
        ctrl.focusDummyField(); //to avoid content editable
      });
    });
  }

  public String getTargetString(){ return targetString; }
  public int getTotalCount(){ return foundExs.size(); }
  public int getCurrentIndex(){ return currentIndex; }
  /**
   * The indexes are reset because, once the marks are unwrapped, the old entries no longer refer
   * to tags in the document.
   */
  public void removeAllFoundMarks(){
    if(blockFs.isEmpty()) {
      showingFoundMarks = false; return;
    }
    for(BlockForFinding blockF : blockFs){
      if(blockF.foundExs.isEmpty()) continue;
      removeBlockFoundMarks(blockF);
    }
    prevIndex = -1;
    currentIndex = -1;
    showingFoundMarks = false;
  }
  /**
   * Unwraps every found or not-found tag in the block; the block's list is cleared only when the
   * rewrite succeeds.
   */
  private void removeBlockFoundMarks(BlockForFinding blockF){
    HtmlReplacer htmlRep = new HtmlReplacer(blockF.getSolBody());
    String bodyHtml = htmlRep.getHtml();
    String unmarkedHtml = removeFoundMarks(bodyHtml);
    if(bodyHtml.equals(unmarkedHtml)) return; //no mark
    try { 
      htmlRep.setHtml(unmarkedHtml);
      blockF.foundExs = new ArrayList<FoundEx>();
    } catch (Exception e){
      ctrl.appDlg.showAlert("Error in FindManager.removeBlockFoundMarks(): " + e.getMessage());
    }
  }
  public boolean hasDialog(){ return !(findDlg == null); }
  /**
   * With a dialog open this only closes it; without one, the find state is cleared here.
   */
  public void forceToStopFindings(){
    if(findDlg != null) findDlg.close();
    else stopFindings();
  }
  public void stopFindings(){
    findDlg = null;
    removeAllFoundMarks();
    targetString = "";
  }
  /**
   * Keeps the marks in the document, e.g. the focused mark left after following a link.
   */
  public void stopFindingsWithLeavingFoundMarks(){findDlg = null; targetString = ""; }
  /**
   * Picks the marking by method. For target "ab" and html "abc", full leaves the html unchanged
   * because endPos 2 is not 3, prefix gives <a class="found">ab</a>c, and partial marks every
   * match outside existing links. Full and prefix accept only a first match that starts at
   * position 0.
   */
  private String getHtmlWithFoundMarks(String html){
    // Trimming matters for full matching, which compares endPos with the trimmed length.
    html = html.trim(); //to cut off blanks around in block
    TextFinder finder = new TextFinder();
    finder.source = html;
    finder.target = targetString;
    if(!finder.find()) return html; //no found
    if(finder.startPos > 0 && !searchMethod.equals("partial"))
      return html; //no found
    if(searchMethod.equals("full")){
      if(html.length() != finder.endPos) return html; //no found
      return "<a class=\"found\">" + html + "</a>";
    }
    if(searchMethod.equals("prefix")){
      String text = html.substring(0, finder.endPos);
      return "<a class=\"found\">" + text + "</a>" + html.substring(text.length());
    }
    return getHtmlWithFoundMarksOutsideLinks(html);
  }

  //marks matches outside of existing <a> tags
  private String getHtmlWithFoundMarksOutsideLinks(String html){
    // Matches only a tags with no nested tags; their text is copied through unmarked, so marks
    // never land inside an existing link, e.g. x <a href=..>x</a> x marks both outer x only.
    String ptn = "(<a\\s[^>]+>[^<]*</a>)";
    Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
    Matcher matcher = pattern.matcher(html);
    if(!matcher.find()) return getHtmlWithFoundMarksInText(html);
    String before = html.substring(0, matcher.start());
    String after = html.substring(matcher.end());
    return getHtmlWithFoundMarksInText(before) + matcher.group(1) + getHtmlWithFoundMarksOutsideLinks(after);
  }
  /**
   * Recurses on the text after each match, so matches never overlap and each one is wrapped once.
   */
  private String getHtmlWithFoundMarksInText(String html){
    TextFinder finder = new TextFinder();
    finder.source = html;
    finder.target = targetString;
    if(!finder.find()) return html; //no found
    int start = finder.startPos;
    int end = finder.endPos;
    String before = html.substring(0, start);
    String matched = html.substring(start, end);
    String after = html.substring(end);
    String marked = before + "<a class=\"found\">" + matched + "</a>";
    return marked + getHtmlWithFoundMarksInText(after);
  }
  private String removeFoundMarks(String html){
    // Matches any a tag whose class contains "found", so "not-found" marks left by replace are
    // also unwrapped, keeping only their text. The class value stays inside its own quotes.
    String ptn = "(?i)<A class=\\\"([^\\\"]*?)found[^\\\"]*\\\"[^>]*>([^<]*)</A>";
    // The (?i) flag lets the uppercase pattern match the lowercase tags that the marking methods
    // write.
    return html.replaceAll(ptn, "$2");
  }
  /**
   * Re-marks one block after its content changed and keeps the other blocks' lists; the flat list
   * catches up on the next doSearch.
   */
  public void searchAgainOnBlock(SolBlock block){
    if(currentIndex >= 0){
      FoundEx currentFoundEx = foundExs.get(currentIndex);
      currentFoundEx.removeClass("focused");
      // The rebuilt lists shift the indexes, so the next search has no previous mark to clear.
      currentIndex = -1;
    }
    BlockForFinding blockF = blockElmToBlockF.get(block.element);
    blockF.foundExs = searchOnBlock(blockF);
  }

  /**
   * Replaces only when the dialog's target, in HTML form, equals the last searched target and a
   * mark is focused. The block is registered with the command before its text changes; the mark is
   * reclassed not-found so stepping skips it, and the search then advances without searching the
   * document again. Otherwise the call just searches, which marks the new target.
   */
  public boolean doReplace(ReplaceStringCmd cmd, String _targetString, String _replaceString, int _direction){
    //返り値の意味：置換した（次へ進んだ）場合はtrue、置換してない（次へ進まない）場合はfalse
    //AFTER REPLACING, DO FIND NEXT
    if(targetString.equals(toHtmlForm(_targetString)) && currentIndex >= 0){
      FoundEx foundEx = foundExs.get(currentIndex);
      BlockForFinding blockF = foundEx.blockF;
      cmd.addBlockAsActor(blockF, true);
      foundEx.element.setTextContent(_replaceString);
      foundEx.removeClass("found");
      foundEx.addClass("not-found");
      doSearch(_targetString, _direction, searchMethod);
      return true;
    }
    else{
      //after to input new string in input
      doSearch(_targetString, _direction, searchMethod);
      return false;
    }
  }
  /**
   * Writes the replacement into every mark of every block that has marks, registering a freshly
   * initialised SolBlock for each such block with the command before changing it.
   */
  public boolean replaceAll(ReplaceAllStringsCmd cmd, String targetString, String replaceString){
    for(BlockForFinding blockF : blockFs){
      if(blockF.foundExs.isEmpty()) continue;
      SolBlock block = new SolBlock(ctrl, blockF.element);
      block.init();
      cmd.addBlockAsActor(block, true);
      for(FoundEx foundEx : blockF.foundExs) foundEx.element.setTextContent(replaceString);
    }
    return true;
  }
  //--------------------------------------linked from map
  public int findBlockWithText(String text, String _searchMethod){
    doSearch(text, 1, _searchMethod); //finds blocks matching with selection
    return getTotalCount();
  }
  /**
   * Leaves the marks in place after showing the block so the focused mark stays visible.
   */
  public void showBlockWithText(String href){
    showBlockWithTitleOfLink(href);
    stopFindingsWithLeavingFoundMarks(); //focused-found mark must be left
  }
  public void showBlockWithTitleOfLink(String href){
    // Selecting the header block first makes the forward search start from it.
    blockMgr.selectBlock(blockMgr.getHeaderBlock());
    // The title is the href without its first three characters; full, prefix and partial matching
    // are tried in that order, and the first with any match wins.
    String title = href.substring(3);
    if(showBlockWithTitleBy(title, "full", "全文一致")) return;
    if(showBlockWithTitleBy(title, "prefix", "前方一致")) return;
    if(showBlockWithTitleBy(title, "partial", "部分一致")) return;
    ctrl.appDlg.showAlert("「" + title + "」に一致するトピックは見つかりませんでした。");
  }
  private boolean showBlockWithTitleBy(String title, String method, String jMethod){
    int matchCount;
    matchCount = findBlockWithText(title, method);
    if(matchCount == 0) return false;
    // With exactly one match doSearch has already focused it; with several, an alert names the
    // count and the dialog opens on the results.
    if(matchCount != 1) {
      ctrl.appDlg.showAlert("「" + title + "」のトピック候補が" + matchCount + "個あります。" + "検索ダイアログを開きます (" + jMethod + ")");
      showFindDialogAfterSearch();
    }
    return true;
  }
  //--------------------------------------inner class
  class BlockForFinding extends SolBlock {
    int index; //block index in blockFs
    ArrayList<FoundEx> foundExs;
    /**
     * Position in foundExs of the block's current mark, or -1 when none has been chosen in this
     * block.
     */
    int currentFoundExIndex;

    //----------constructor
    BlockForFinding(SolController ctrl, Element elm, int _index){
      super(ctrl, elm);
      index = _index;
      foundExs = new ArrayList<FoundEx>();
      currentFoundExIndex = -1;
    }
    FoundEx getCurrentFoundEx(){
      if(currentFoundExIndex < 0) return null;
      return foundExs.get(currentFoundExIndex);
    }
  } //end inner class (blockf)
  /**
   * A found tag paired with its block; index is its place in the outer flat list, -1 until
   * resetFoundExs numbers it.
   */
  class FoundEx extends ElementEx {
    int index; //atag element index through all BlockForFindings
    BlockForFinding blockF;

    //----------constructor
    FoundEx(SolController ctrl, Element elm, BlockForFinding _blockF){
      super(ctrl, elm);
      blockF = _blockF;
      index = -1;
    }
  } //end inner class (found)
} //end outer class
