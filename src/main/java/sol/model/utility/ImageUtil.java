/*
 * Turns attached image bytes or AWT images into data URIs, and shrinks any raster image whose PNG
 * encoding is larger than a configured limit in kilobytes. SVG bytes are encoded as they are.
 * Other bytes are decoded with ImageIO, scaled, and written again in their own format. Image
 * objects are first copied into a BufferedImage and are always written as PNG. The size check
 * always measures a PNG encoding, even when the output uses another format.
 */
package sol.model.utility;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import sol.app.SolController;

public class ImageUtil {
	// 添付画像をbase64に変換する。
	public static String getImgSrc(byte[] srcBytes, String mimeType,
			SolController ctrl) throws IOException {
		byte[] imageBytes;
		// mimeType is the subtype that follows "image/", such as "png" or "svg+xml", and it goes
		// into the data URI unchanged.
		if (mimeType.equals("svg+xml")) {
			imageBytes = srcBytes;
		} else {
			imageBytes = resizeImage(srcBytes, mimeType, ctrl);
		}
		String base64ImageStr = Base64.getEncoder().encodeToString(imageBytes);
		return "data:image/" + mimeType + ";base64," + base64ImageStr;
	}

	private static byte[] resizeImage(byte[] srcBytes, String mimeType,
			SolController ctrl) throws IOException {
		InputStream is = new ByteArrayInputStream(srcBytes);
		// The decoded image is written back with mimeType as the ImageIO format name, so that name
		// must also be a format ImageIO can write.
		BufferedImage src = ImageIO.read(is);
		BufferedImage dest = resizeImage(src, ctrl);
		return getBytes(dest, mimeType);
	}

	// 画像をbase64に変換する。
	public static String getImgSrc(Image image, SolController ctrl) {
		BufferedImage bimage = getBufferedImageFromImage(image);
		// Only a null image gives null here, so the empty string means there was no image.
		if (bimage == null) {
			return "";
		}
		BufferedImage dest = resizeImage(bimage, ctrl);
		byte[] imageBytes = getBytes(dest, "png");
		String base64ImageStr = Base64.getEncoder().encodeToString(imageBytes);
		return "data:image/png;base64," + base64ImageStr;
	}

	private static BufferedImage resizeImage(BufferedImage src, SolController ctrl) {
		// The limit is compared with the PNG size, whatever format the caller writes afterwards.
		int byteSize = getBytes(src, "png").length;
		// The configured value is in kilobytes, so 200 becomes 204800 bytes.
		int maxByteSize = ctrl.getConfig().getInt("max-image-size") * 1024;
		return resizeImage(src, byteSize, maxByteSize);
	}

	private static BufferedImage resizeImage(BufferedImage src, int byteSize,
			int maxByteSize) {
		if (byteSize <= maxByteSize)
			return src;// 最大サイズ以内ならそのまま返す。
		// Scaling both sides by the square root scales the pixel count by maxByteSize/byteSize.
		// For example, 800000 bytes against a 200000-byte limit gives ratio 0.5, so a 1000x800
		// image becomes 500x400.
		double ratio = Math.sqrt((double) maxByteSize / byteSize);
		int oldHeight = src.getHeight();
		int oldWidth = src.getWidth();
		int newHeight = (int) (oldHeight * ratio);
		int newWidth = (int) (oldWidth * ratio);
		AffineTransform tr = AffineTransform.getScaleInstance(ratio, ratio);
		AffineTransformOp atOp = new AffineTransformOp(tr, AffineTransformOp.TYPE_BILINEAR);
		// The truncating casts can reach 0 for a very thin image, and the destination keeps the
		// source's image type; for a custom type, which BufferedImage cannot create, the filter
		// makes a matching destination itself.
		BufferedImage dst = (src.getType() == BufferedImage.TYPE_CUSTOM) ? null
				: new BufferedImage(newWidth, newHeight, src.getType());
		return atOp.filter(src, dst);
	}

	/**
	 * Encodes the image without any scaling.
	 */
	public String getBase64PngImageFromBufferedImage(BufferedImage bimage) {
		byte[] bytes = getBytes(bimage, "png");
		// base64
		String base64ImageStr = Base64.getEncoder().encodeToString(bytes);
		return "data:image/png;base64," + base64ImageStr;
	}

	private static byte[] getBytes(BufferedImage bimage, String mimeType) {
		// Convert Image to ByteArrayOutputStream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bimage.flush();
			ImageIO.write(bimage, mimeType, baos);
			return baos.toByteArray();
		} catch (IOException e) {
			// A write failure gives null instead of an exception.
			return null;
		}
	}

	private static BufferedImage getBufferedImageFromImage(Image img) {
		if (img instanceof BufferedImage) {
			// A BufferedImage is returned as the same object, not a copy.
			return (BufferedImage) img;
		}
		if (img == null)
			return null;
		// Create a buffered image with transparency
		BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		// Draw the image on to the buffered image
		Graphics2D bGr = bimage.createGraphics();
		bGr.drawImage(img, 0, 0, null);
		bGr.dispose();

		// Return the buffered image
		return bimage;
	}

}
