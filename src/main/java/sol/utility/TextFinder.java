package sol.utility;

// HTML文字列 source の中から target を探す。タグや文字参照（&amp; など）の内側は探さない
public class TextFinder {
	public String source;
	public String target;
	// 見つかった位置（endPos は含まない）
	public int startPos;
	public int endPos;

	// 最初に見つかった位置を startPos, endPos に入れて true を返す
	public boolean find() {
		int i = 0;
		while (i < source.length()) {
			char ch = source.charAt(i);
			if (ch == '<') {
				// タグは読み飛ばす
				int close = source.indexOf('>', i);
				// If a '<' is never closed, the search stops and nothing after it can match.
				if (close < 0) {
					return false;
				}
				i = close + 1;
				continue;
			}
			// This is checked before the entity skip, so a target starting with "&" can still
			// match at an entity.
			if (source.startsWith(target, i)) {
				startPos = i;
				endPos = i + target.length();
				return true;
			}
			// 文字参照の途中からは探さない
			i = (ch == '&') ? getEntityEnd(i) : i + 1;
		}
		return false;
	}

	// & で始まる文字参照の次の位置。文字参照でなければ & の次
	private int getEntityEnd(int pos) {
		int semi = source.indexOf(';', pos);
		// "&amp;" or "&#38;" is skipped as a whole. "&a b;" and a lone "&" advance by one
		// character.
		if (semi > pos + 1 && source.substring(pos + 1, semi).matches("#?[A-Za-z0-9]+")) {
			return semi + 1;
		}
		return pos + 1;
	}
}
