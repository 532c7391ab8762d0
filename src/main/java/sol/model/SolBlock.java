/*
 * Wraps a DOM element carrying the class solBlock so that an outline of nested blocks can be read,
 * navigated and restructured. Each block holds a solTopic div whose solBody child carries the
 * text. Levels are stored in the data-level attribute and pushed down recursively, so each child
 * is one level deeper than its parent. The insertion helpers place a block right after the topic
 * or as the next sibling, then reset the levels of that block's subtree. Navigation steps over
 * closed subtrees and dummy blocks to find the visible next or previous block, and blocks moved
 * out of the tree are parked under the document's dummyDivForEscape element.
 */
package sol.model;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

import sol.app.SolController;

// Picture Structure (block, topic, body)
// wrapper class for block (div.solBlock) of type org.w3c.dom.Element
public class SolBlock extends ElementEx {

  public SolBlock(SolController ctrl, Node element) {
    super(ctrl, element);
  }

  public void init() {
    // The failure is reported through the app dialog rather than thrown, so the caller carries on
    // after the alert.
    if (!this.hasClass("solBlock")) {
      ctrl.appDlg.fatalErrorAlert("this org.w3c.dom.Node does not fit to solBlock");
    }
  }

  //*** General
  public boolean isEscaped() {
    // A block with no parent counts as escaped, the same as one parked under dummyDivForEscape.
    ElementEx parentEx = this.getParentEx();
    if(parentEx==null) {
      return true;
    }
    return parentEx.element == ctrl.solDoc.dummyDivForEscape;
  }
  
  public void escape() {
    ctrl.solDoc.dummyDivForEscape.appendChild(this.element);
  }
  
  public boolean isEditing() {
    return getSolBody().isEditing();
  }
  
  /**
   * A block counts as one line when it is dummy, or when its trimmed body has no newline, stays
   * under the configured byte limit and holds no image.
   */
  private boolean isOneLine() {
    if(this.hasClass("dummy")) {
      return true;
    }
    String text = this.getBodyText().trim();
    if (text.indexOf("\n") > 0) {
      return false;
    }
    // Length is counted in UTF-8 bytes, so ten Japanese characters count as 30 against
    // max-chars-for-one-line-a.
    if (this.getBytesLength() >= ctrl.getConfig().getInt("max-chars-for-one-line-a")) {
      return false;
    }
    if (this.hasImage()) {
      return false;
    }
    return true;
  }
  
  public boolean hasImage() {
    // Without a topic there is no body, so a topic-less block never reports an image.
    SolBody body = this.getSolBody();
    if(body==null) {
      return false;
    }
    List<ElementEx> list = body.getElementExs("img");
    return !list.isEmpty();
  }
  
  public boolean hasChildBlock() {
    return (this.getFirstChildWithClass("div", "solBlock") != null);
  }

  public boolean isClosed() {
    return this.hasClass("closed");
  }

  public boolean isDummy() {
    // Marking a topic-less block as dummy is a side effect, so later calls are settled by the
    // class check alone.
    if (this.hasClass("dummy")) {
      return true;
    }
    if (this.getSolTopic() == null) {
      this.addClass("dummy");
      return true;
    }
    return false;
  }

  public boolean isVisible() {
    // Walks up through the ancestor blocks: the block is visible unless one of them is closed, and
    // the walk stops at the first ancestor that is not a block.
    ElementEx parentEx = this.getParentEx();
    if (!parentEx.hasClass("solBlock")) {
      return true;
    }
    if (parentEx.hasClass("closed")) {
      return false;
    }
    return parentEx.toSolBlock().isVisible();
  }

  //*** Levels
  public int level() {
    String levelStr = element.getAttribute("data-level");
    // A missing or empty data-level falls back to 9; a non-numeric value makes parseInt throw
    // NumberFormatException.
    if (levelStr == null || levelStr.equals("")) {
      levelStr = "9";
    }
    return Integer.parseInt(levelStr);
  }

  public void setLevel(int level) {
    element.setAttribute("data-level", String.valueOf(level));
  }

  //*** adjusting levels of descendants, without changing this block's level
  public void resetLevelExclSelf(int level) {
    // Children get level+1, grandchildren level+2 and so on, while this block's own attribute is
    // left unchanged.
    this.getChildBlocks().forEach(block -> block.resetLevel(level + 1));
  }

  //*** set this and all descendant levels
  public void resetLevel(int level) {
    this.setLevel(level);
    this.getChildBlocks().forEach(block -> block.resetLevel(level + 1));
  }

  public boolean open() {
    this.removeClass("closed");
    return true;
  }

  public boolean close() {
    return this.close("useMakingOneLine");
  }
  
  public boolean close(String useMakingOneLine) {
    // A leaf that already fits on one line cannot close, so this returns false. A multi-line leaf
    // closes only when "useMakingOneLine" is passed. A dummy block returns true without gaining
    // the closed class.
    if (!this.hasChildBlock()) {
      if (this.isOneLine()) {
        return false;
      }
      //one-line-making method cannot be used
      if (!useMakingOneLine.equals("useMakingOneLine")) {
        return false;
      }
    }
    if (!this.hasClass("dummy") && !this.hasClass("closed")) {
      this.addClass("closed");
    }
    return true;
  }

  //*** insert block after element (this SolBlock)
  public void makeNaturalAfter(SolBlock block) throws Exception {
    //[levels]
    int level = level();
    // Example: under a level-0 block the new block becomes a sibling at level 1, or a child at
    // level 2.
    if (level == 0) {
      level = 1;  //for top-level, sub-level will be 2 instead of 1
    }
    // A closed block or a leaf gets the new block as its next sibling at the same level; an open
    // parent gets it as its first child one level deeper. The helper called already resets the
    // levels, and the call after it applies the same value again.
    if (this.isClosed() || !this.hasChildBlock()) {
      this.setAsNextBrother(block);
      block.resetLevel(level);
    } else {
      this.setAsFirstChild(block);
      block.resetLevel(level + 1);
    }
  }

  public void setAsFirstChild(SolBlock block) {
    ElementEx firstChild = this.getFirstChildElementEx();
    if (firstChild == null) {
      this.appendChild(block);
    } else {
      // The topic div must stay the first child, so the new block goes right after it; otherwise
      // it goes before the existing first element.
      if (firstChild.isSolTopic()) {
        firstChild.after(block);
      } else {
        firstChild.before(block);
      }
    }
    //[levels]
    int level = level();
    if (level == 0) {
      level = 1;  //for top-level, sub-level will be 2 instead of 1
    }
    block.resetLevel(level + 1);
  }

  public void setAsNextBrother(SolBlock block) {
    this.after(block);
    //[levels]
    int level = level();
    if (level == 0) {
      level = 1;  //for top-level, sub-level will be 2 instead of 1
    }
    block.resetLevel(level);
  }

  public SolBlock getFirstChild() {
    ElementEx elmEx = this.getFirstChildWithClass("div", "solBlock");
    if (elmEx == null) {
      return null;
    }
    return elmEx.toSolBlock();
  }

  //****** find next block and previous block from any block ******/
  public SolBlock findVisibleNextBlock(String exclFamily) {
    ElementEx nextEx;
    // Descends into the first child block only when the family is included and this block is open
    // with children; otherwise it moves to the next sibling.
    if (exclFamily.equals("exclFamily") || !this.hasChildBlock() || this.isClosed()) {
      nextEx = this.next();
    } else {
      nextEx = this.getFirstChildWithClass("div", "solBlock");
    }
    if (nextEx == null || !nextEx.hasClass("solBlock")) {
      // With no next sibling block it climbs to the parent and asks for the parent's next sibling
      // with "exclFamily", so the children just left are not visited again.
      ElementEx parentEx = this.getParentEx();
      if (!parentEx.hasClass("solBlock")) {
        return null;  //no more spatial next
      }
      return parentEx.toSolBlock().findVisibleNextBlock("exclFamily");
    }

    if (!nextEx.hasClass("dummy")) {
      return nextEx.toSolBlock();
    }
    // A dummy block is never returned: the search goes on from it with "inclFamily", so the
    // dummy's own children can still be reached.
    return nextEx.toSolBlock().findVisibleNextBlock("inclFamily");
  }

  public SolBlock findVisiblePrevBlock() {
    // Returns the deepest visible last descendant of the previous sibling, or the nearest
    // non-dummy ancestor block when there is no previous sibling block.
    ElementEx prevEx = this.prev();
    if (prevEx == null || !prevEx.isSolBlock()) {
      return this.findNonDummyParentBlock();
    }

    SolBlock prevBlock = prevEx.toSolBlock();
    return prevBlock.findVisibleLastMemberBlock();
  }

  private SolBlock findVisibleLastMemberBlock() {
    // Descends through the last child block of each level until it reaches a closed block or a
    // leaf.
    if (this.isClosed() || !this.hasChildBlock()) {
      return this;
    }

    SolBlock lastChildBlock = this.getLastChildWithClass("div", "solBlock").toSolBlock();
    return lastChildBlock.findVisibleLastMemberBlock();
  }

  private SolBlock findNonDummyParentBlock() {
    // Returns null once the parent is no longer a block, so a chain of dummy ancestors up to the
    // top yields null.
    if (!this.getParentEx().isSolBlock()) {
      return null;
    }
    SolBlock parentBlock = this.getParentEx().toSolBlock();
    if (!parentBlock.isDummy()) {
      return parentBlock;
    }

    return parentBlock.findNonDummyParentBlock();
  }

  public SolBlock findNextBlockAfterDelete() {
    // Prefers the next sibling, then the parent's next sibling, then the visible previous block.
    // The first step converts the next sibling without checking its class.
    ElementEx nextEx = this.next();
    if (nextEx != null) {
      return nextEx.toSolBlock();
    }

    nextEx = this.getParentEx().next();
    if (nextEx != null && nextEx.isSolBlock()) {
      return nextEx.toSolBlock();
    }

    return this.findVisiblePrevBlock();
  }

  //*** avoid append before topic
  public void appendFirstChildBlock(SolBlock block) {
    ElementEx firstChildEx = this.getFirstChildElementEx();
    if (firstChildEx != null && firstChildEx.hasClass("solTopic")) {
      firstChildEx.after(block);
    } else {
      this.appendFirstChild(block);
    }
  }

  public void makeVisible(String fullText) {
    ArrayList<ElementEx> parentExs = new ArrayList<>();
    // With "fullText" the block itself is included, so it gets opened too and not only its
    // ancestors.
    if (fullText.equals("fullText")) {
      parentExs.add(this);
    }
    parentExs.addAll(this.getParents("solBlock"));
    // The list is walked from its end to its start, and each closed block is toggled open through
    // the block manager.
    for (int i = parentExs.size() - 1; i >= 0; i--) {
      SolBlock block = parentExs.get(i).toSolBlock();

      if (block.isClosed()) {
        ctrl.solDoc.blockMgr.toggleBlock(block);  //expand the parent block
      }
    }
  }

  public SolBlock prevBlock() {
    ElementEx prevEx = this.prev();
    if (prevEx == null || !prevEx.hasClass("solBlock")) {
      return null;
    }

    return prevEx.toSolBlock();
  }

  public SolBlock nextBlock() {
    ElementEx nextEx = this.next();
    if (nextEx == null || !nextEx.hasClass("solBlock")) {
      return null;
    }

    return nextEx.toSolBlock();
  }

  public SolBlock getParentBlock() {
    ElementEx parentEx = this.getParentEx();
    if (parentEx == null || !parentEx.hasClass("solBlock")) {
      return null;
    }

    return parentEx.toSolBlock();
  }

  //********** SolTopic & SolBody **********/
  public HashMap<String, String> getOptions() {
    HashMap<String, String> options = new HashMap<>();
    // Only the selected and closed classes are carried, joined by spaces, for example "selected
    // closed". level is the raw attribute and may be empty.
    String classes = "";
    if (this.hasClass("selected")) {
      classes += "selected ";
    }
    if (this.hasClass("closed")) {
      classes += "closed ";
    }
    if (!classes.isBlank()) {
      options.put("classes", classes.trim());
    }

    String level = element.getAttribute("data-level");
    options.put("level", level);
    SolBody solBody = this.getSolBody();
    if (solBody != null) {
      String solBodyClasses = solBody.getSolBodyClasses();
      if (!solBodyClasses.isEmpty()) {
        options.put("solBodyClasses", solBodyClasses);
      }
    }

    return options;
  }

  //class: solTopic
  public ElementEx getSolTopic() {
    return this.getFirstChildWithClass("div", "solTopic");
  }

  public SolBody getSolBody() {
    ElementEx solTopic = getSolTopic();
    if (solTopic == null) {
      return null;
    }

    ElementEx bodyElm = solTopic.getFirstChildWithClass("div", "solBody");
    // Every call builds a fresh SolBody wrapper around the element of the topic's solBody child.
    return new SolBody(ctrl, bodyElm.element);
  }

  public String getBodyText() {
    SolBody solBody = this.getSolBody();
    if (solBody == null) {
      return "";
    }
    return solBody.getText();
  }

  public void setBodyText(String text) {
    try {
      SolBody solBody = this.getSolBody();
      if (solBody == null) {
        // A missing body is turned into an exception so that it and any failure in setText both
        // end in the fatal alert, and nothing reaches the caller.
        throw new Exception("set text to null solBody.");
      }
      solBody.setText(text);
    } catch (Exception e) {
      ctrl.appDlg.fatalErrorAlert(e.getMessage());
    }
  }

  public int getCrCountInBodyText() {
    SolBody solBody = this.getSolBody();
    if (solBody == null) {
      return 0;
    }

    return solBody.getCrCountInBodyText();
  }

  public int setLineCounts() {
    // Counts after the children: each block adds its own UTF-8 bytes / line-size-in-print + 1. For
    // example, 250 bytes with a size of 100 gives 3 lines. The family total is stored in
    // data-family-line-count and returned so the parent can add it.
    ArrayList<SolBlock> childBlocks = this.getChildBlocks();
    int familyLineCount = 0;
    for (SolBlock block : childBlocks) {
      familyLineCount += block.setLineCounts();
    }

    int lineCount = this.getBytesLength() / ctrl.getConfig().getInt("line-size-in-print") + 1;
    familyLineCount += lineCount;
    this.setAttrValue("data-family-line-count", String.valueOf(familyLineCount));
    return familyLineCount;
  }

  private int getBytesLength() {
    try {
      String text = getBodyText();
      return text.getBytes("UTF-8").length;
    } catch (UnsupportedEncodingException e) {
      // The platform must support UTF-8; the catch value would make isOneLine treat the block as
      // too long.
      return Integer.MAX_VALUE;
    }
  }

  //collect elements and convert to SolBlock
  public ArrayList<SolBlock> nextAllBlocks() {
    ArrayList<ElementEx> elmExs = this.nextAll();
    return ElementExsToSolBlocks(elmExs);
  }

  public ArrayList<SolBlock> getChildBlocks() {
    ArrayList<ElementEx> elmExs = this.getChildrenWithClass("div", "solBlock");
    return ElementExsToSolBlocks(elmExs);
  }

  public void appendChildBlocks(ArrayList<SolBlock> blocks) {
    blocks.forEach(block -> this.appendChild(block));
  }

  //ElementEx to SolBlock
  public static ArrayList<SolBlock> ElementExsToSolBlocks(ArrayList<ElementEx> elmExs) {
    ArrayList<SolBlock> blocks = new ArrayList<>();
    // Each element is converted in list order, so the returned blocks keep document order.
    elmExs.forEach(elmEx -> blocks.add(elmEx.toSolBlock()));
    return blocks;
  }

  //********** Shortcut Method Access **********/
  protected SolBlockManager blockMgr() {
    return ctrl.getBlockManager();
  }
}
