/*
 * Extends a block with before-and-after snapshots used for undo and redo. Slot 0 of each record
 * array holds the state before a change and slot 1 the state after it: parent element, previous
 * sibling block, level, class attribute and the block manager's serialized solText. setPreState is
 * called before the change and setPostState after it; setPostState reports whether anything
 * differed and clears the class and text slots that need no replay. Each resume method takes a
 * slot index and restores from it: the parent and elder sibling by moving the element, the level
 * through resetLevel, and the class and text by swapping with the current value so the opposite
 * index can reverse them.
 */
package sol.model;

import org.w3c.dom.Element;

import sol.app.App;
import sol.model.text.SolText;
import sol.model.utility.WebTextUtil;

// Picture Structure (block, topic, body)
// wrapper class for block (div.solBlock) of type org.w3c.dom.Element
//ここでのnullはundefinedの意味ですが、elementをnullにすることはありません。
public class SolBlockA extends SolBlock {

  /**
   * Static, so these flags switch tracing on or off for every instance at once.
   */
  public static boolean doDebugOnResume = false;
  public static boolean doDebugOnSetState0 = false;

  //pre, post
  private final ElementEx parentExRecords[] = { null, null };
  private final SolBlock prevBlockRecords[] = { null, null };
  /**
   * -1 marks a level that has not been recorded yet.
   */
  private final int levelRecords[] = { -1, -1 };
  private final String cssClassRecords[] = { null, null };
  private final String solTextRecords[] = { null, null };

  public SolBlockA(SolBlock block) {
    // The new wrapper shares the given block's element, but every record starts empty for each
    // instance.
    super(block.ctrl, block.element);
  }

  //SolBlocks holds states information as private attributes, and can resume the previous information

  //*** for relocate: collect preState
  public void setPreState() {
    parentExRecords[0] = this.getParentEx();
    // The elder sibling is recorded only for a block in the tree that has a previous block
    // sibling; otherwise the slot keeps its earlier value.
    if (!this.isEscaped() && this.prevBlock() != null) {
      prevBlockRecords[0] = this.prevBlock();
    }

    levelRecords[0] = this.level();

    cssClassRecords[0] = this.getAttrValue("class");
    if (cssClassRecords[0] == null) {
      cssClassRecords[0] = "";
    }

    solTextRecords[0] = blockMgr().getSolTextString(this, "single");

    if (doDebugOnSetState0) {
      writeDebugInfo(parentExRecords[0], "setState0: parent = ");
      writeDebugInfo("setState0: as child = ");
      writeDebugInfo(prevBlockRecords[0], "setState0: elder = ");
      writeDebugInfo("setState0: as younger = ");
      writeDebugInfo("setState0: level = " + levelRecords[0]);
    }

  }

  //*** for relocate: collect postState, and return with or without state change
  public boolean setPostState() {
    boolean changed = false;

    //--- parent and more
    parentExRecords[1] = this.getParentEx();
    // Parents are compared by element identity, and a null on only one side also counts as a
    // change.
    if (parentExRecords[0] == null) {
      if (parentExRecords[1] != null) {
        changed = true;
      }
    } else if (parentExRecords[1] == null) {
      changed = true;
    } else if (parentExRecords[0].element != parentExRecords[1].element) {
      changed = true;
    }

    //--- elder younger and more
    if (!this.isEscaped() && this.prevBlock() != null) {
      prevBlockRecords[1] = this.prevBlock();
    }
    if (prevBlockRecords[0] == null) {
      if (prevBlockRecords[1] != null) {
        changed = true;
      }
    } else if (prevBlockRecords[1] == null) {
      changed = true;
    } else if (prevBlockRecords[0].element != prevBlockRecords[1].element) {
      changed = true;
    }

    //--- level
    levelRecords[1] = this.level();
    if (levelRecords[0] != levelRecords[1]) {
      changed = true;
    }

    //--- css class
    cssClassRecords[1] = this.getAttrValue("class");
    //difference, not space
    if (WebTextUtil.areDifferentCssClassStrings(cssClassRecords[0], cssClassRecords[1])) {
      changed = true;
      cssClassRecords[1] = null;
    } else {
      if (cssClassRecords[0] != null && cssClassRecords[0].equals(cssClassRecords[1])) {
        cssClassRecords[0] = null;
      }
    }
    cssClassRecords[1] = null;

    //--- solText
    solTextRecords[1] = blockMgr().getSolTextString(this, "single");

    //get body only after getting solTexts
    if (SolText.getBodyString(solTextRecords[0]).equals(SolText.getBodyString(solTextRecords[1]))
        && SolText.getImagesString(solTextRecords[0]).equals(SolText.getImagesString(solTextRecords[1]))) {
      solTextRecords[1] = solTextRecords[0] = null;
    } else {
      changed = true;
      solTextRecords[1] = null;
    }

    return changed;
  }

  //********** Resume **********/

  //*** for undo/redo
  //prePostIndex: state info index either 0 or 1
  public void resumeParentChild(int prePostIndex) {
    // A null parent record sends the block back to the escape div. Otherwise the block is appended
    // as the last child of the recorded parent, and its place among siblings is left for
    // resumeElderYounger.
    if (parentExRecords[prePostIndex] == null) {
      if (!this.isEscaped()) {
        this.escape();
        if (doDebugOnResume) {
          writeDebugInfo("escape");
        }
      }
    } else {
      //escaped block was moved and parent changed
      ElementEx parentEx = this.getParentEx();
      if (parentEx == null || parentEx.element != parentExRecords[prePostIndex].element) {
        parentExRecords[prePostIndex].appendChild(this);
        if (doDebugOnResume) {
          writeDebugInfo(parentExRecords[prePostIndex], "resume: parent = ");
          writeDebugInfo("resume: as child");
        }
      }
    }
  }

  //*** for undo/redo
  public boolean resumeElderYounger(int prePostIndex) {
    // With no recorded elder, a block that currently has one moves to just after its parent's
    // topic. The return value tells whether the block was moved.
    if (prevBlockRecords[prePostIndex] == null) {
      if (this.prevBlock() != null) {
        SolBlock parentBlock = this.getParentBlock();
        if (parentBlock != null) {
          parentBlock.appendFirstChildBlock(this);
          if (doDebugOnResume) {
            writeDebugInfo("resume: as first child");
          }
          return true;
        }
      }
    } else {
      SolBlock prevBlock = this.prevBlock();
      if (prevBlock == null || prevBlockRecords[prePostIndex].element != prevBlock.element) {
        // Placing the block right after the recorded elder also puts it under that elder's parent.
        prevBlockRecords[prePostIndex].after(this);
        if (doDebugOnResume) {
          writeDebugInfo(prevBlockRecords[prePostIndex], "resume: elder = ");
          writeDebugInfo("resume: as younger");
        }
        return true;
      }
    }
    return false;
  }

  public Element getRecordedPrevElement(int prePostIndex) {
    if (prevBlockRecords[prePostIndex] == null) {
      return null;  //escaped block becomes firstChild again
    }
    return prevBlockRecords[prePostIndex].element;
  }

  //*** for undo/redo
  public void resumeLevel(int prePostIndex) {
    // resetLevel also shifts every descendant, keeping the subtree one level per depth.
    int level = levelRecords[prePostIndex];
    if (this.level() != level) {
      int oldLevel = this.level();
      this.resetLevel(level);
      if (doDebugOnResume) {
        writeDebugInfo("resume: level = " + oldLevel + " to " + level);
      }
    }
  }

  //*** for undo/redo
  public void resumeCssClass(int prePostIndex) {
    // The value being replaced is saved in the other slot and this slot is cleared. For example,
    // after resumeCssClass(0) turns "solBlock" back into "solBlock closed", slot 1 holds
    // "solBlock", ready for resumeCssClass(1).
    int nextIndex = prePostIndex == 0 ? 1 : 0;
    String cssClass = cssClassRecords[prePostIndex];
    if (cssClass != null) {
      cssClassRecords[nextIndex] = this.getAttrValue("class");
      cssClassRecords[prePostIndex] = null;
      this.setAttrValue("class", cssClass);
      if (doDebugOnResume) {
        writeDebugInfo("resume: css class = " + cssClassRecords[nextIndex] + " to " + cssClass);
      }
    }
  }

  //*** for undo/redo
  public void resumeSolText(int prePostIndex) throws Exception {
    // Works like the class swap, but the current serialized text is captured before the block
    // manager rebuilds the block from the recorded string.
    int nextIndex = prePostIndex == 0 ? 1 : 0;
    String solText = solTextRecords[prePostIndex];
    if (solText != null) {
      solTextRecords[nextIndex] = blockMgr().getSolTextString(this, "single");
      solTextRecords[prePostIndex] = null;
      blockMgr().resumeBlockBySolTextString(this, solText);
      if (doDebugOnResume) {
        writeDebugInfo("resume: solText = " + solTextRecords[nextIndex] + " to " + solText);
      }
    }
  }

  //********** Debug **********/
  private void writeDebugInfo(String message) {
    writeDebugInfo(this, message);
  }

  private void writeDebugInfo(ElementEx elmEx, String message) {
    // The global show-debug-info setting can still silence output after the per-call debug flags
    // have let a call through.
    if (!App.config.getBool("show-debug-info")) {
      return;
    }
    System.out.print(message);
    System.out.println(" " + getElementExInfo(elmEx));
  }

  private String getElementExInfo(ElementEx elmEx) {
    String text;
    if (elmEx == null) {
      text = "null";
    } else if (elmEx.hasClass("solBlock")) {
      try {
        // A fresh SolBlock wrapper is built to read the body text. The result, such as class list
        // plus text, is cut to 40 characters.
        SolBlock block = new SolBlock(this.ctrl, elmEx.element);
        block.init();
        text = elmEx.getAttrValues("class").toString()
            + " (" + block.getBodyText().trim() + ")";
      } catch (java.lang.ClassCastException e) {
        text = elmEx.getAttrValues("class").toString()
            + "(error cast to SolBlock)";
      }
    } else {
      text = elmEx.getAttrValues("class").toString() + "()";
    }

    if (text.length() > 40) {
      text = text.substring(0, 40);
    }
    return text;
  }
}
