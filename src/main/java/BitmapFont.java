/*
 * Loads a bitmap font from a PNG glyph strip and a .fnt metrics stream, then tints the strip into
 * one image per {color, alpha} pair through loadFrames. drawText draws each glyph by clipping a
 * window the width of that glyph and shifting the strip so its column lands inside the window.
 * measureText adds up the same widths without drawing. frameColors, glyphImages and frameIndex are
 * shared by these methods, and drawText falls back to the three default pairs when loadFrames has
 * not been called.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Растровый шрифт с поддержкой вывода текста.
 * <p/>
 * Формат файла .fnt: 2 байта - число символов, 1 байт - смещение базовой линии,
 * 1 байт - ширина пробела, затем коды символов (по байту на символ)
 * и ширины символов (по байту на символ).
 */
public final class BitmapFont {
	// IMAGES
	private Image[] glyphImages;
	/**
	 * Index into glyphImages and frameColors of the tinted strip that drawText uses.
	 */
	private int frameIndex;
	private int[][] frameColors;   // [{цвет, прозрачность}]
	
	// RESOURCES
	public byte[] pngBytes;
	public int selectedColor, selectedAlpha;
	private int charCount;
	private int spaceWidth;
	private byte[] charWidths;
	/**
	 * Left edge of each glyph inside the strip: a running sum of the widths before it, so widths
	 * 5, 3, 6 give offsets 0, 5, 8.
	 */
	private short[] charOffsets;
	private String charSet;
	public int baselineOffset;
	public int lineHeight;
	
	// OTHER
	private ResourceLoader resourceLoader;
	
	/**
	 * Fallback {color, alpha} pairs that drawText and selectFrame load when no frames have been
	 * set.
	 */
	private int[][] defaultFrames =
	{
		{0x0022526f, 0x000000ff},
		{0x00ffffff, 0x000000ff},
		{0x00000000, 0x000000ff}
	};
	
	// STATE
	public boolean shadow;
	
	/**
	 * An IOException while reading is caught and ignored, so the metric fields keep whatever
	 * values had been read before it.
	 */
	public BitmapFont (String resourceName) {
		resourceLoader = new ResourceLoader();
		try {
			pngBytes = resourceLoader.loadBytes("/data/fnt/" + resourceName + ".png");
			
			selectedColor = 0x00;
			selectedAlpha = 0xff;
			
			InputStream is = getClass().getResourceAsStream("/data/fnt/" + resourceName + ".fnt");
			
			// The two-byte count is big-endian: bytes 0x01, 0x02 give 258.
			charCount = (is.read() << 8) + is.read();
			baselineOffset = is.read();
			spaceWidth = is.read();
			
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < charCount; ++i) {
				// The position of each mapped character in charSet is its glyph index into
				// charWidths and charOffsets.
				buffer.append(CharMapper.map(is.read()));
			}
			charSet = buffer.toString();
			
			charWidths = new byte[charCount];
			charOffsets = new short[charCount];
			int offset = 0;
			for (int i = 0; i < charCount; ++i) {
				charWidths[i] = (byte)is.read();
				charOffsets[i] = (short)offset;
				offset += charWidths[i];
			}
			
			is.close();
		}
		catch (IOException e) {
		}
		
		shadow = false;
	}
	
	/**
	 * Создаёт изображения шрифта для каждой пары {цвет, прозрачность}.
	 */
	public final void loadFrames (int[][] frames) {
		frameColors = frames;
		
		glyphImages = new Image[frames.length];
		for (int i = 0; i < frames.length; ++i) {
			glyphImages[i] = ResourceLoader.createImage (pngBytes, frames[i][0], frames[i][1]);
		}
		
		// Line height is the height of the first tinted strip.
		lineHeight = glyphImages[0].getHeight();
		
		frameIndex = 0;
		// Selection is reset to pair 0 so that selectFrame compares later requests against it.
		selectedColor = frames[frameIndex][0];
		selectedAlpha = frames[frameIndex][1];
	}
	
	private void loadDefaultFrames() {
		loadFrames(defaultFrames);
	}
	
	/**
	 * If no pair matches, index 0 is used, but the requested color and alpha are still stored as
	 * selected.
	 */
	private void selectFrame (int color, int alpha) {
		if (frameColors == null) {
			loadDefaultFrames();
		}
		
		// The search runs only when the requested pair differs from the current one.
		if (color != selectedColor || alpha != selectedAlpha) {
			int index = 0;
			
			for (int i = 0; i < frameColors.length; ++i) {
				if (color == frameColors[i][0] && alpha == frameColors[i][1]) {
					index = i;
					break;
				}
			}
			
			frameIndex = index;
			
			selectedColor = color;
			selectedAlpha = alpha;
		}
	}
	
	public final void drawText (String text, int c, int alpha, int x, int y, Graphics g) {
		selectFrame(c, alpha);
		
		// Если изображения шрифта не созданы, загрузить набор по умолчанию.
		if (glyphImages == null || glyphImages[frameIndex] == null) {
			loadDefaultFrames();
		}
		
		int glyphHeight = glyphImages[frameIndex].getHeight();
		int drawX = x;
		// y is the baseline; subtracting baselineOffset gives the top of the glyph row.
		int drawY = y - baselineOffset;
		
		for (int ci = 0; ci < text.length(); ++ci) {
			if (text.charAt(ci) == ' ') {
				drawX += spaceWidth;
			}
			else if (charSet.indexOf(text.charAt(ci)) != -1) {
				byte glyphWidth = charWidths[charSet.indexOf(text.charAt(ci))];
				g.setClip(drawX, drawY, glyphWidth, glyphHeight);
				// With offset 5, width 3 and drawX 10, the strip is drawn at x 5 and the clip
				// 10..12 shows only its columns 5..7.
				g.drawImage(glyphImages[frameIndex], drawX - charOffsets[charSet.indexOf(text.charAt(ci))], drawY, Graphics.TOP | Graphics.LEFT);
				
				if (shadow) {
					// The shadow is a second copy of the glyph, one pixel to the right, in the
					// same color.
					g.setClip(drawX + 1, drawY, glyphWidth, glyphHeight);
					g.drawImage(glyphImages[frameIndex], drawX - charOffsets[charSet.indexOf(text.charAt(ci))] + 1, drawY, Graphics.TOP | Graphics.LEFT);
				}
				
				// The pen advances by the glyph width plus a 1 px gap, or 2 px with shadow on; a
				// space advances by spaceWidth only.
				drawX += glyphWidth + (shadow ? 2 : 1);
			}
		}
	}
	
	public final int measureText (String text) {
		int width = 0;
		for (int ci = 0; ci < text.length(); ++ci) {
			// A character missing from charSet is skipped, as in drawText: -1 takes back its gap.
			width += (text.charAt(ci) == ' ' ? spaceWidth : charSet.indexOf(text.charAt(ci)) == -1 ? -1 : charWidths[charSet.indexOf(text.charAt(ci))]);
		}
		// The length term adds one pixel per character, spaces included, less one for the last
		// gap: "AB" with widths 5 and 3 gives 5 + 3 + 2 - 1 = 9. The shadow spacing is not
		// counted, and an empty string gives -1.
		return width + text.length() - 1;
	}
	
}
