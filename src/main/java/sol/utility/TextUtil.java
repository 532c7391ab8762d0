package sol.utility;

import java.util.Objects;

// 文字列のユーティリティ（null を渡してもよい）
public class TextUtil {
	// null または空白文字だけなら true
	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	// null または空文字列なら true
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	// 大文字小文字を区別して比較する。null どうしは等しい
	public static boolean equals(String text1, String text2) {
		return Objects.equals(text1, text2);
	}

	// NULL文字を取り除く
	public static String removeNullChar(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\u0000", "");
	}
}
