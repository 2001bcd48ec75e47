import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads class-path resources and makes the tinted copies of a font strip for BitmapFont.
 */
public final class ResourceLoader {
	
	/**
	 * The whole resource as bytes.
	 */
	public final byte[] loadBytes (String name) throws IOException {
		InputStream is = getClass().getResourceAsStream(name);
		if (is == null) {
			throw new IOException(name + " could not be found");
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		is.close();
		return out.toByteArray();
	}
	
	/**
	 * Every pixel takes the RGB of colour, and its own alpha is scaled by alpha / 255, so the
	 * glyph shapes stay and transparent pixels stay transparent.
	 */
	public static Image createImage (byte[] png, int colour, int alpha) {
		Image strip = Image.createImage(png, 0, png.length);
		int width = strip.getWidth();
		int height = strip.getHeight();
		int[] rgb = new int[width * height];
		strip.getRGB(rgb, 0, width, 0, 0, width, height);
		
		for (int i = 0; i < rgb.length; ++i) {
			rgb[i] = ((rgb[i] >>> 24) * alpha / 255 << 24) | (colour & 0x00ffffff);
		}
		return Image.createRGBImage(rgb, width, height, true);
	}
	
}
