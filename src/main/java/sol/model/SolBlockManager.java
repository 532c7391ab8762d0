/*
 * Holds the selection and editing state of one Sol document and offers helpers that find, build,
 * convert and insert blocks (div.solBlock elements under the root element with id "solDocument").
 * Selection lives both in selectedBlock and in the "selected" class in the DOM, and
 * selectBlockInternal keeps the two in step; editingCommand being null means no block is being
 * edited. The public select, toggle and editing operations build and run command objects instead
 * of changing state here. Text conversion goes through a fresh SolTextMemoryHandler, called as
 * init, then setTopicsData and writeText, or setText and later readText.
 */
package sol.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sol.app.SolController;
import sol.command.browse.ToggleTopicCmd;
import sol.command.topic.SelectTopicCmd;
import sol.command.topic.StartEditingCmd;
import sol.command.topic.StopEditingCmd;
import sol.model.text.SolText;
import sol.model.text.SolTextMemoryHandler;
import sol.model.text.TopicsTextMemoryHandler;
import sol.model.utility.FindManager;
import sol.model.utility.HtmlReplacer;
import sol.utility.TextUtil;

/**
 * SolドキュメントのブロックおよびDOMドキュメント全体を管理/操作するクラス。
 */
public class SolBlockManager {
	
	/**
	 * Taken from solDoc in the constructor; it supplies the alert dialogs, the event wiring and
	 * the controller for every command built here.
	 */
	public final SolController ctrl;
	public final SolDocument solDoc;
	public final FindManager findMgr;
	
	// 現在選択されている段落。
	public SolBlock selectedBlock;
	
	// 段落の編集状態。nullの場合は非編集状態。
	public StartEditingCmd editingCommand;
	

	/**
	 * コンストラクタ。
	 * @param _solDoc SolDocumentオブジェクト
	 */
	SolBlockManager(SolDocument _solDoc) {
		solDoc = _solDoc;
		// solDoc and ctrl are both assigned before this manager is handed to FindManager.
		ctrl = solDoc.getController();
		
		// 検索用クラスの初期化
		findMgr = new FindManager(this);
		
		// 現在選択の段落の初期化
		selectedBlock = null;
		
		// 編集状態の初期化
		editingCommand = null;
	}
	
	/**
	 * 現在編集状態にあるかどうかを判定する。
	 * @return 「編集状態であればtrue、非編集状態であればfalse」
	 */
	public boolean isEditing() {
		return editingCommand != null;
	}
	
	/**
	 * ドキュメントオープン時の初期状態を設定する。
	 */
	public void setInitialState() throws Exception {
		// If no block can be found, findBlockToSelect returns null and selectBlockInternal leaves
		// the selection unchanged.
		SolBlock block = findBlockToSelect();
		selectBlockInternal(block);
	}
	
	/**
	 * ドキュメントオープン時の選択段落を見つける。
	 * @return 初期選択段落
	 */
	public SolBlock findBlockToSelect() {
		ElementEx rootElementEx = getRootElementEx();
		
		// ドキュメントに"selected"クラスがある場合はその段落を選択する
		ElementEx elementEx = rootElementEx.getFirstElementExWithClass("div", "selected");
		if (elementEx != null) {
			return elementEx.toSolBlock();
		}
		
		// ヘッダー段落を選択する
		return getHeaderBlock();
	}
	
	/**
	 * 指定の操作後の次段落を見つける。
	 * @param direction 「選択操作」
	 * @return 次段落. 選択段落に変化がない場合はnullを返す。
	 */
	public SolBlock findNextSelectedBlock(String direction) {
		// selectedBlock must be set; with a null selection the neighbour search below fails.
		SolBlock block = selectedBlock;
		
		// 次に選択すべき段落を見つける
		SolBlock blockToBeSelected;
		// Only "up" and "left" search backwards; any other string, including an unknown one,
		// searches forwards with "inclFamily".
		if (direction.equals("up") || direction.equals("left")) {
			blockToBeSelected = block.findVisiblePrevBlock();
		}
		else {  // down, right
			blockToBeSelected = block.findVisibleNextBlock("inclFamily");
		}
		
		// 選択変化がない場合はnullを返す。変化がある場合は新しい選択段落を返す。
		if (block.equals(blockToBeSelected)) {
			return null;
		}
		return blockToBeSelected;
	}
	
	/**
	 * 指定段落をテキストに変換する。
	 * @param block 指定段落
	 * @param topicsRange 対象の範囲
	 * 	"this": 指定段落のみ
	 * 	"topics": 指定段落のトピックス
	 */
	public String getSolTextString(SolBlock block, String topicsRange) {
		SolTextMemoryHandler solTextMemoryHandler = getSolTextMemoryHandler(block, topicsRange);
		return solTextMemoryHandler.getText();
	}
	
	/**
	 * 指定段落をテキストに変換しSolTextMemoryHandlerオブジェクトを返す。
	 * @param block 指定段落
	 * @param topicsRange 対象の範囲
	 * 	"this": 指定段落のみ
	 * 	"topics": 指定段落のトピックス
	 */
	public SolTextMemoryHandler getSolTextMemoryHandler(SolBlock block, String topicsRange) {
		// Each call builds its own handler; if writeText fails the alert is shown and the handler
		// is still returned with whatever text it holds.
		SolTextMemoryHandler solTextMemoryHandler = new SolTextMemoryHandler(new SolText(this));
		solTextMemoryHandler.init();
		solTextMemoryHandler.setTopicsData(block, topicsRange);
		try {
			solTextMemoryHandler.writeText();
		}
		catch (SolIOException e) {
			ctrl.appDlg.showAlert("トピックデータの取得に失敗しました。");
		}
		return solTextMemoryHandler;
	}
	
	/**
	 * 指定段落をSolテキスト文字列から復元する。
	 * @param block 指定段落
	 * @param solTextString SolText形式の文字列
	 */
	public void resumeBlockBySolTextString(SolBlock block, String solTextString) throws Exception { 
		SolTextMemoryHandler solTextMemoryHandler = new SolTextMemoryHandler(new SolText(this));
		solTextMemoryHandler.init();
		solTextMemoryHandler.setText(solTextString);
		// "replace" mode swaps only the body of block, so its place and topic element stay as they
		// are.
		insertBlockByTopicsText(block, solTextMemoryHandler, "replace");
	}
	
	/**
	 * SolTextMemoryHandlerからSolBlockを生成して挿入する。
	 * @param refBlock 参照するSolBlock
	 * @param topicsTextHandler TopicsTextHandlerオブジェクト
	 * @param insMode 挿入形態
	 * 	"replace": refBlockの本文を置き換える
	 * 	それ以外: refBlockの後ろに挿入する。
	 */
	public ArrayList<SolBlock> insertBlockByTopicsText(SolBlock refBlock, TopicsTextMemoryHandler topicsTextHandler, String insMode) 
			throws Exception {
		ArrayList<SolBlock> newBlocks;
		try {
			// readText has to run before getBlocks; an empty block list is turned into
			// SolIOException so that both failures show the same alert and return null, which
			// callers must handle.
			topicsTextHandler.readText();
			newBlocks = topicsTextHandler.getBlocks();
			if (newBlocks.isEmpty()) {
				throw new SolIOException("");
			}
		}
		catch (SolIOException e) {
			ctrl.appDlg.showAlert("トピックデータの復元に失敗しました。");
			return null;
		}
		
		if (insMode.equals("replace")) {
			// The level is read from refBlock before its body is swapped out.
			Element topicElm = refBlock.getSolTopic().element;
			int level = refBlock.level();
			
			// solBodyのみの置き換え
			topicElm.replaceChild(newBlocks.get(0).getSolBody().element, refBlock.getSolBody().element);
			
			// レベル再設定
			newBlocks.get(0).resetLevel(level);
			
			// 再設定対象はこのトピックに面するものだけ
			ctrl.setEventsOnSolBody(topicElm, "single");
		}
		else {
			// Going from the last block to the first while always placing after refBlock keeps the
			// text's order: for A, B, C the sequence becomes ref C, then ref B C, then ref A B C.
			for (int i = newBlocks.size() - 1; i >= 0; i--) {
				refBlock.makeNaturalAfter(newBlocks.get(i));
				
				Element blockElm = newBlocks.get(i).element;
				
				ctrl.activateTopics(blockElm, "all");
			}
		}
		return newBlocks;
	}
	
	/**
	 * ドキュメントタイトルを取得する。
	 * @return ドキュメントのタイトル
	 */
	public String getTitle() {
		SolBlock headerBlock = getHeaderBlock();
		return headerBlock.getBodyText().trim();
	}
	
	/**
	 * ドキュメントのヘッダー段落SolBlockオブジェクトを取得する。
	 * @return ヘッダー段落SolBlockオブジェクト
	 */
	public SolBlock getHeaderBlock() {
		ElementEx rootElementEx = getRootElementEx();
		
		// The header is the first div.solBlock in document order under the root; null is returned
		// after a fatal alert when there is none.
		ElementEx elementEx = rootElementEx.getFirstElementExWithClass("div", "solBlock");
		if (elementEx != null) {
			return elementEx.toSolBlock();
		}
		
		ctrl.appDlg.fatalErrorAlert("Fatal error: No solBlock is found.");
		return null;
	}
	
	/**
	 * shiftキーの状態が変化したタイミングで呼び出される。
	 * 状態に応じてsolDocumentにクラスを設定する。
	 */
	public void onShiftKeyChanged(boolean isShiftDown) {
		ElementEx rootElementEx = getRootElementEx();
		// The root carries "shiftDown" exactly while the last reported state is pressed.
		if (isShiftDown) {
			rootElementEx.addClass("shiftDown");
		}
		else {
			rootElementEx.removeClass("shiftDown");
		}
	}
	
	/**
	 * ctrlキーの状態が変化したタイミングで呼び出される。
	 * 状態に応じてsolDocumentにクラスを設定する。
	 */
	public void onCtrlKeyChanged(boolean isCtrlDown) {
		ElementEx rootElementEx = getRootElementEx();
		if (isCtrlDown) {
			rootElementEx.addClass("ctrlDown");
		}
		else {
			rootElementEx.removeClass("ctrlDown");
		}
	}
	
	/**
	 * 挿入用のダミー段落を生成する。
	 * @param level 段落のレベル
	 * @return ダミー段落 
	 */
	public SolBlock createDummyBlock(int level) {
		// The dummy gets only the div with classes "solBlock dummy" and a level; no solTopic or
		// solBody children are built.
		Document domDoc = solDoc.getDomDocument();
		
		// div.solBlock.dummy の生成
		Element elm = domDoc.createElement("div");
		elm.setAttribute("class", "solBlock dummy");
		SolBlock block = new SolBlock(ctrl, elm);
		block.init();
		block.setLevel(level);
		
		return block;
	}
	
	/**
	 * 段落を生成する。
	 * @param classNames 段落に追加するクラス
	 * @param level 段落のレベル
	 * @param bodyHtml 本文HTML
	 * @param solBodyClasses 本文要素に追加するクラス
	 * @return 生成された段落
	 */
	public SolBlock createSolBlock(String classNames, int level, String bodyHtml, String solBodyClasses) {
		// Builds div.solBlock > div.solTopic > (div.solTag, div.solGearBtn, div.solBody.cf); the
		// elements are created by the DOM document but not attached, so the caller must insert the
		// block.
		Document domDoc = solDoc.getDomDocument();
		
		// div.solBlock の生成
		Element blockElm = domDoc.createElement("div");
		// Blank classNames give just "solBlock"; "x y" gives "solBlock x y".
		if (TextUtil.isBlank(classNames)) {
			blockElm.setAttribute("class", "solBlock");
		}
		else {
			blockElm.setAttribute("class", "solBlock " + classNames);
		}
		
		// div.solTopic の生成
		Element topicElm = domDoc.createElement("div");
		topicElm.setAttribute("class", "solTopic");
		
		// tag要素の生成
		Element tagElm = domDoc.createElement("div");
		tagElm.setAttribute("class", "solTag");
		topicElm.appendChild(tagElm);

		// gear要素の生成
		Element gearBtnElm = domDoc.createElement("div");
		gearBtnElm.setAttribute("class", "solGearBtn");
		topicElm.appendChild(gearBtnElm);
		
		// body要素の生成
		Element bodyElm = domDoc.createElement("div");
		if (TextUtil.isBlank(solBodyClasses)) {
			bodyElm.setAttribute("class", "solBody cf");
		}
		else {
			bodyElm.setAttribute("class", "solBody cf " + solBodyClasses);
		}
		// 生成したbody要素をtopic要素に挿入する
		topicElm.appendChild(bodyElm);

		// 全部をblockに埋め込む
		blockElm.appendChild(topicElm);
		
		SolBlock block = new SolBlock(ctrl, blockElm);
		// init is called before setLevel, the same order as in createDummyBlock.
		block.init();
		block.setLevel(level);
		
		// The HTML is set once the block is fully built, so HtmlReplacer works on the real
		// solBody; if it fails a fatal alert is shown and the block is still returned.
		HtmlReplacer htmlRep = new HtmlReplacer(block.getSolBody());
		try {
		htmlRep.setHtml(bodyHtml);
		}
		catch (Exception e) {
			ctrl.appDlg.fatalErrorAlert(e.getMessage());
		}
	
		return block;
	}
	
	/**
	 * 印刷プレビューが起動されているかどうかをチェックする。
	 * @return 「起動済み：true、非起動：false」
	 */
	public boolean printPreviewing() {
		ElementEx dragAreaEx = this.getDragAreaDiv();
		// The drag area carrying "hidden" is taken to mean that print preview is running.
		return dragAreaEx.hasClass("hidden");
	}
	
	////////////////////////////////
	//      Helper Methods
	////////////////////////////////
	
	/**
	 * ルートの要素（id="solDocument"のもの）を取得する。
	 * @return ルートのId="solDocument"要素のElementExオブジェクト
	 */
	public ElementEx getRootElementEx() {
		// Each call wraps the element in a new ElementEx, so later DOM changes are always seen.
		Element rootElm = solDoc.getElementById("solDocument");
		return new ElementEx(ctrl, rootElm);
	}
	
	/**
	 * すべてのSolBlock要素を取得する。
	 * @return すべてのSolBlock要素
	 */
	public List<SolBlock> getAllSolBlocks() {
		ElementEx rootElementEx = getRootElementEx();
		
		// すべてのdiv.solBlock要素を取得する。
		List<ElementEx> blockExs = rootElementEx.getElementExsWithClass("div", "solBlock");
		return elementExsToBlocks(blockExs);
	}
	
	/**
	 * ドラッグ領域（id="solDragArea"）を取得する。
	 * @return ドラッグ領域タグのElementExオブジェクト
	 */
	public ElementEx getDragAreaDiv() {
		return new ElementEx(ctrl, solDoc.getElementById("solDragArea"));
	}
	
	/**
	 * ElementExリストをSolBlockリストに変換する。
	 * @param elementExs ElementExリスト
	 * @return SolBlockリスト
	 */
	public List<SolBlock> elementExsToBlocks(List<ElementEx> elementExs) {
		ArrayList<SolBlock> blocks = new ArrayList<>();
		
		elementExs.forEach(elementEx -> {
			// Elements that fail isSolBlock are dropped, so the result may be shorter than the
			// input.
			if (elementEx.isSolBlock()) {
				blocks.add(elementEx.toSolBlock());
			}
		});
		
		return blocks;
	}
	
	/**
	 * 全ての本文（solBody）からcontenteditable属性を削除する。
	 */
	public void removeAllContentEditables() {
		ElementEx rootElementEx = getRootElementEx();
		
		// すべての本文要素（div.solBody）を取得する。
		List<ElementEx> solBodyElms = rootElementEx.getElementExsWithClass("div", "solBody");
		for (ElementEx solBodyElm : solBodyElms) {
			// Only solBody elements that carry the attribute are changed.
			if (solBodyElm.getAttrValue("contenteditable") != null) {
				solBodyElm.element.removeAttribute("contenteditable");
			}
		}
	}
	

	////////////////////////////////////////
	//     Selection
	////////////////////////////////////////
	
	/**
	 * ドキュメントクローズの際の後始末。
	 */
	public void close() {
		// Only the references are cleared; classes such as "selected" stay in the DOM.
		selectedBlock = null;
		editingCommand = null;
	}

	/**
	 * 指定段落を選択する。
	 * @param block 選択段落
	 */
	public void selectBlockInternal(SolBlock block) {

		// 対象段落がない場合は処理を戻す。
		if (block == null) {
			// A null block is ignored and the previous selection is kept.
			return;
		}
		
		ElementEx startElementEx = getRootElementEx();
		
		// 既存の選択を削除する．＝＞"selected"クラスを除去する
		startElementEx.removeClassAll("div", "selected");
		
		// 今度の選択を加える．＝＞"selected"クラスを加える
		block.addClass("selected");
		
		// 選択段落を設定する
		selectedBlock = block;
	}
	
	/**
	 * 段落を選択する。
	 * @param block 選択段落
	 */
	public void selectBlock(SolBlock block) {
		
		// 選択コマンドを起動する
		SelectTopicCmd cmd = new SelectTopicCmd(ctrl);
		cmd.block = block;
		cmd.execute();
	}
	
	/**
	 * 段落をトグルする。
	 * @param block 対象段落
	 */
	public void toggleBlock(SolBlock block) {
		ToggleTopicCmd cmd = new ToggleTopicCmd(ctrl);
		cmd.block = block;
		cmd.execute();
	}
	
	////////////////////////////////////////
	//     Editing
	////////////////////////////////////////

	/**
	 * 指定段落を編集対象にする。
	 * @param block 指定段落
	 */
	public void startEditing(SolBlock block) {
		StartEditingCmd cmd = new StartEditingCmd(ctrl);
		// init runs before the fields are set; byClick false marks a start that did not come from
		// a mouse click.
		cmd.init();
		cmd.block = block;
		cmd.byClick = false;
		cmd.execute();
	}
	
	/**
	 * 【内部使用】指定段落を編集対象にする。
	 * キーインを使用しない。
	 * @param block 指定段落
	 */
	public void startEditingWithoutKeyIn(SolBlock block) {
		StartEditingCmd cmd = new StartEditingCmd(ctrl);
		cmd.init();
		cmd.block = block;
		// useKeyIn is turned off here, while byClick is left as init set it.
		cmd.useKeyIn = false;
		cmd.execute();
	}
	
	/**
	 * 編集を停止する。
	 */
	public void stopEditing()  throws Exception {
		StopEditingCmd cmd = new StopEditingCmd(ctrl);
		cmd.execute();
	}
}
