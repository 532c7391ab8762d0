/*
 * Makes a command undoable by recording the states of the blocks it touches (its actors) along
 * with the selected block and dirty flag before and after it runs. checkCommonPreCondition
 * captures the selection and dirty flag before doAction. setPostCondition then records each
 * actor's post state, drops actors that did not change, and registers the command with the
 * controller only if something changed. undo and redo replay the recorded states with index 0 or
 * 1, then restore the selection and the dirty flag. Empty dummy blocks are cleaned up after both
 * the command and the replay.
 */
package sol.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import sol.app.SolController;
import sol.model.SolBlock;
import sol.model.SolBlockA;

abstract public class UndoableCommand extends CommandForBlock {
  /**
   * 起動前時点の文書の変更の有無。以前のdirtyの状態。
   */
  public boolean preDirty;
  /**
   * 起動後時点の文書の変更の有無。
   * setPostCondition呼出中の初期設定は preDirty と同じ値である。
   */
  public boolean postDirty;
  public UndoableCommand next = null;
  public UndoableCommand prev = null;
  public SolBlock preSelectedBlock = null;
  public SolBlock postSelectedBlock = null;
  /**
   * The map, keyed by element, lets the flag-taking addBlockAsActor skip elements already
   * registered. The list keeps registration order, and every resume pass follows that order.
   */
  private final HashMap<Element, SolBlockA> actionActorMap;
  private final ArrayList<SolBlockA> actionActors;

  /**
   * コマンド処理により、実際には更新が行われず、文書の変更がないフラグを
   * 維持するか否かを指定する、フラグ。
   */
  protected boolean noChangeDirty = false;

  /**
   * コンストラクター
   */
  public UndoableCommand(SolController _ctrl) {
    super(_ctrl);
    actionActorMap = new HashMap<>();
    actionActors = new ArrayList<>();
  }

  //------------------------------------------------------------------
  // preConditionとpostConditionの定義

  @Override
  protected boolean checkCommonPreCondition() throws Exception {
    if (!super.checkCommonPreCondition()) return false;
    preSelectedBlock = blockMgr().selectedBlock;
    // Both fields start from the current flag, so postDirty equals preDirty until setPostCondition
    // reads it again.
    preDirty = postDirty = ctrl.solDoc.getDirty();
    return true;
  }

  /**
   * When no actor changed, this returns early: the command is not passed to setLastCommand, and
   * postSelectedBlock stays null. postDirty is read after setBlockPostStates, which may have just
   * set the flag to true.
   */
  @Override
  protected void setPostCondition() {
    // コマンド処理によるブロックの状態変化を処理
    if (!setBlockPostStates()) return;
    // コマンド処理後のMDAの状態を定義
    postSelectedBlock = blockMgr().selectedBlock;
    postDirty = ctrl.solDoc.getDirty();
    // ctrlに登録
    ctrl.setLastCommand(this);
  }

  //------------------------------------------------------------------
  // undoとredo

  /**
   * コマンドの状態を、呼び出される以前の状態にもどす。
   */
  public void undo() throws Exception {
    defaultResumeBlocks("undo");
    blockMgr().selectBlock(this.preSelectedBlock);
    ctrl.solDoc.setDirty(this.preDirty);
  }

  /**
   * コマンドの状態をUndo前の状態にもどす。
   */
  public void redo() throws Exception {
    defaultResumeBlocks("redo");
    blockMgr().selectBlock(this.postSelectedBlock);
    ctrl.solDoc.setDirty(this.postDirty);
  }

  //------------------------------------------------------------------
  // 動作の主人公(アクター)のブロックを登録する

  /**
   * このコマンドの処理で状態が変更されるかもしれない、SolBlockを指定する。
   * すでに対象となっているブロックが指定された場合は追加をしない。
   */
  public void addBlockAsActor(SolBlock block, boolean savePreState) {
    var blockA = new SolBlockA(block);
    if (savePreState) blockA.setPreState();
    // 親子関係、兄弟順序の変更の以前に状態保存すること！
    if (actionActorMap.containsKey(blockA.element)) return;
    addBlockAsActor(blockA);
  }

  public void addBlockAsActor(SolBlockA blockA) {
    // This overload does no duplicate check. Passing an element that is already registered
    // replaces its map entry but adds a second list entry.
    actionActorMap.put(blockA.element, blockA);
    actionActors.add(blockA);
  }

  /**
   * ブロックのリストを一括して追加する。
   */
  public void addBlocksAsActors(ArrayList<SolBlock> blocks, boolean savePreState) {
    blocks.forEach( block
      -> addBlockAsActor(block, savePreState) );
  }

  private boolean setBlockPostStates() {
    // Dummy cleanup runs with keepInActors true, so its moves and removals are recorded as actors
    // before post states are taken.
    removeIdleDummyBlocks(true);
    var noChangedBlocks = new ArrayList<SolBlockA>();
    var dirty = false;
    for (var blockA : actionActors) {
      if (blockA.setPostState()) {
        dirty = true;
      } else {
        noChangedBlocks.add(blockA);
      }
    }
    // 値の変更がないブロックはactionsから消す
    noChangedBlocks.forEach(blockA -> {
      actionActorMap.remove(blockA.element);
      actionActors.remove(blockA);
    });
    // Any changed actor marks the document dirty unless noChangeDirty is set. The return value
    // decides whether setPostCondition goes on.
    if (dirty && ! noChangeDirty) {
      ctrl.solDoc.setDirty(true);
    }
    return dirty;
  }

  private void defaultResumeBlocks(String type) throws Exception {
    // redo時は1を、undo時は0を指定。resumeXxxのメソッドに渡す。
    // 状態をもどす。
    int prePostIndex = 0;
    // Only "redo" selects index 1; any other string, including "undo", selects 0.
    if (type.equals("redo")) {
      prePostIndex = 1;}
    resumeBlocks(prePostIndex);
    // After replay, dummy blocks are removed again without being recorded as actors.
    removeIdleDummyBlocks(false);
  }

  /**
   * Each kind of state is restored across every actor before the next kind starts: parent and
   * child, then sibling order, text, level, and CSS class.
   */
  private void resumeBlocks(int prePostIndex) throws Exception {
    // 親子関係をもどす。
    for (var blockA : actionActors) {
      blockA.resumeParentChild(prePostIndex);
    }
    // 兄弟順序をもどす。
    for (var blockA : actionActors) {
      SolBlockA nextBlockA = null;
      // The following actor is looked up before resumeElderYounger moves blockA, since the move
      // changes what nextBlock returns.
      if (blockA.nextBlock() != null) {
        nextBlockA = actionActorMap.get(blockA.nextBlock().element);
      }
      if (blockA.resumeElderYounger(prePostIndex)) {
        resumeMoveAgain(blockA, nextBlockA, prePostIndex);
      }
    }
    // テキストをもどす。
    for (var blockA : actionActors) {
      blockA.resumeSolText(prePostIndex);
    }
    // レベルをもどす。
    for (var blockA : actionActors) {
      blockA.resumeLevel(prePostIndex);
    }
    // CSSクラスをもどす。
    for (var blockA : actionActors) {
      blockA.resumeCssClass(prePostIndex);
    }
  }

  private void resumeMoveAgain(SolBlockA blockA, SolBlockA nextBlockA, int prePostIndex) {
    // 次のブロックの記録された直前のエレメントがこのブロックならば、
    // 次のブロックをこのブロックの後に配置し直し、
    // さらにその次のブロックについて同じ処理を繰り返す。
    if (nextBlockA == null) return;
    // Suppose actors A, B, C are followed in order, B's recorded previous element is A, and C's is
    // B. Moving A puts B after it, and then C after B. The chain stops at the first block whose
    // recorded previous element differs, or that is not an actor.
    if (nextBlockA.getRecordedPrevElement(prePostIndex) == blockA.element) {
      SolBlockA followingBlockA = null;
      if (nextBlockA.nextBlock() != null) {
        followingBlockA = actionActorMap.get(nextBlockA.nextBlock().element);
      }
      blockA.after(nextBlockA);
      resumeMoveAgain(nextBlockA, followingBlockA, prePostIndex);
    }
  }

  /**
   * 文書内のダミーブロックの後始末をする。
   * 子ブロックがなければ取り除き、子ブロックがあって直前がブロックならば、
   * 子ブロックを直前のブロックの下位に移してから取り除く。
   * 指定があれば、取り除く前にコマンドのactionActorsに
   * ダミーブロックを含めて、resumeXxxメソッドで対応する。
   */
  public void removeIdleDummyBlocks(boolean keepInActors) {
    var dummyBlocks = findCurrentDummyBlocks();
    // The selection is saved first and selected again at the end, because escaping or moving
    // blocks can affect it.
    var selectedBlock = blockMgr().selectedBlock;
    dummyBlocks.forEach(dummyBlock -> {
      if (! dummyBlock.hasChildBlock()) {
        // ダミーブロックをトピック構造から削除する
        if (keepInActors) {
          addBlockAsActor(dummyBlock, true);
        }
        dummyBlock.escape();
      } else {
        var prevEx = dummyBlock.prev();
        // A dummy with children but no preceding block is left in the document as it is.
        if (prevEx != null && prevEx.hasClass("solBlock")) {
          // 直前のブロックの下位に配置する。
          var childBlocks = dummyBlock.getChildBlocks();
          if (keepInActors) {
            addBlocksAsActors(childBlocks, true);
          }
          childBlocks.forEach(childBlock -> prevEx.appendChild(childBlock));
          if (keepInActors) {
            addBlockAsActor(dummyBlock, true);
          }
          dummyBlock.escape();
          // Only the first moved child is made visible; it exists because the dummy had child
          // blocks.
          childBlocks.get(0).makeVisible("oneLineOK");
        } else {
          // なにもしない
        }
      }
    });
    blockMgr().selectBlock(selectedBlock);
  }

  /**
   * 文書内のダミーブロック（CSSクラス「dummy」をもつ<div>エレメント)を見つけ、
   * それに対応するSolBlockを作り、そのリストを返す。<br>
   * DOM操作は行わない。
   */
  private List<SolBlock> findCurrentDummyBlocks() {
    // Every div with class dummy under the root is wrapped in a new, initialised SolBlock.
    var rootEx = blockMgr().getRootElementEx();
    var dummyExs = rootEx.getElementExsWithClass("div", "dummy");
    var dummyBlocks = new ArrayList<SolBlock>();
    for (var dummyEx : dummyExs) {
      var block = new SolBlock(ctrl, dummyEx.element);
      block.init();
      dummyBlocks.add(block);
    }
    return dummyBlocks;
  }

}
