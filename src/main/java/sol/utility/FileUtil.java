/*
 * Static helpers over paths given as strings: reading and writing whole text files as UTF-8,
 * testing and deleting files, splitting names into folder, base name and extension, and reading
 * classpath text resources. Two helpers handle data-URL style image strings: one finds the image
 * type in the header, and the other decodes the base64 payload after the header into a file. The
 * methods hold no state and can be called in any order.
 */
package sol.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import sol.app.App;

public class FileUtil {
	// ファイル読み込み
	public static String readAll(String filePath) throws IOException {
		byte[] fileContentBytes = Files.readAllBytes(Paths.get(filePath));
		// Bytes are decoded as UTF-8, which matches the default charset of Files.writeString in
		// writeAll, so text written by writeAll reads back unchanged.
		return new String(fileContentBytes, "UTF-8");
	}
	
	// ファイル書き込み
	public static void writeAll(String _filePath, String text) throws IOException {
		Files.writeString(Paths.get(_filePath), text);
	}

	// ファイル存在チェック
	public static boolean exists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	// ファイル書き込み可否チェック。ファイルが存在しなければfalse。
	public static boolean isWritable(String filePath) {
		// A missing file returns false before the writability test, as the comment above states.
		if (!exists(filePath)) { return false; }
		return Files.isWritable(Paths.get(filePath));
	}
	
	// ファイル削除
	public static void delete(String filePath) {
		if (FileUtil.exists(filePath)) {
			File file = new File(filePath);
			file.delete();
		}
	}
	
	// フルパスからファイル名取得
	public static String getFileNameFromPath(String filePath) {
		File file = new File(filePath);
		return file.getName();
	}
	
	// ファイル名から拡張子を除いた名前を返す
	public static String getShortFileNameFromFileName(String fileName) {
		// Only the last dot counts, so "archive.tar.gz" gives "archive.tar", a name without a dot
		// comes back whole, and ".bashrc" gives "" because the dot is at index 0.
		int pos = fileName.lastIndexOf(".");
		if (pos < 0) {
			return fileName;
		}
		return fileName.substring(0, pos);
	}
	
	// フルパスからフォルダ名取得
	public static String getFolderNameFromPath(String _filePath) {
		File file = new File(_filePath);
		// File.getParent returns null when the path has no separator, e.g. a bare "notes.txt".
		return file.getParent();
	}
	
	// ファイル名から拡張子を取得
	public static String getFileExt(String fileName) {
		int pos = fileName.lastIndexOf(".");
		if (pos < 0) {
			return "";
		}
		// A trailing dot, as in "name.", yields an empty extension.
		if (pos == fileName.length() - 1) {
			return "";
		}
		// Case is kept, so "photo.JPG" gives "JPG".
		return fileName.substring(pos + 1);
	}

	// テキスト形式のリソースを読み取る
	public static String readResourceText(String name) throws IOException {
		InputStream inputStream = App.class.getResourceAsStream(name);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
			// Lines are rejoined with "\n", so CRLF endings become LF and any final newline is
			// dropped; joining keeps encounter order even on a parallel stream.
			return reader.lines().parallel().collect(Collectors.joining("\n"));
		}
	}

	// base64形式の画像データを保存する
	public static void saveImgData(String path, String srcData) throws IOException {
		// For "data:image/png;base64,AAAA" the marker starts at 15, so pos is 22, just past the
		// comma; without the marker indexOf gives -1 and pos becomes 6.
		int pos = srcData.indexOf("base64,") + 7;
		String source = srcData.substring(pos);
		Path outPath = Path.of(path);
		byte[] sourceByte = source.getBytes(StandardCharsets.UTF_8);
		Base64.Decoder decoder = Base64.getDecoder();
		// Base64.Decoder.decode throws IllegalArgumentException when the payload is not valid
		// base64, before anything is written.
		byte[] binaryData = decoder.decode(sourceByte);
		// An existing file is truncated, so a shorter image leaves no bytes of the old one.
		Files.write(outPath, binaryData, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	// Dataからのファイル拡張子判定
    public static String getImgFileExtension(String srcData) {
    	// Only the first match is used, and it is case-insensitive, so "data:image/png;base64,..."
    	// gives "png", "image/JPEG;" gives "JPEG", and no match gives "".
    	String ptn = "image/([a-z]+);";	// base64のヘッダに image/ext; で拡張子が入っているはず
		Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(srcData);
		String extStr = "";
		if (matcher.find()) {
			extStr = matcher.group(1);
		}
		return extStr;
    }

    // フォルダ作成
    public static void createFolderByPath(String path) throws IOException {
    	Path p = Paths.get(path);
    	// Files.createDirectory makes only the last level and throws if the folder already exists
    	// or its parent is missing.
    	Files.createDirectory(p);
    }
}
