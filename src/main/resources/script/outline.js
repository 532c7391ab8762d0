// アウトラインHTML：トピックの記号のクリックで開閉し、ボタンですべて開く／閉じる
document.addEventListener("DOMContentLoaded", function () {
	var root = document.getElementById("solDocumentForOutput");
	if (!root) { return; }
	var blocks = root.querySelectorAll("div.solBlock");
	root.querySelectorAll("div.solTag").forEach(function (tag) {
		tag.addEventListener("click", function () {
			tag.parentNode.parentNode.classList.toggle("closed");
		});
	});
	var openAllBtn = document.getElementById("openAllBtn");
	if (openAllBtn) {
		openAllBtn.addEventListener("click", function () {
			blocks.forEach(function (block) { block.classList.remove("closed"); });
		});
	}
	var closeAllBtn = document.getElementById("closeAllBtn");
	if (closeAllBtn) {
		closeAllBtn.addEventListener("click", function () {
			blocks.forEach(function (block) {
				// 子のあるブロックだけを閉じる。いちばん外側（タイトル）は開いたまま
				if (block.parentNode !== root && block.querySelector(":scope > div.solBlock")) {
					block.classList.add("closed");
				}
			});
		});
	}
});
