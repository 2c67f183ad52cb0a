/*
 * Renders text as vector glyphs, each glyph being a list of line segments drawn with
 * Graphics.drawLine at a moving cursor. A font is loaded from a data stream that maps each charset
 * character to a glyph index and gives widths and height; characters outside the charset map to
 * one extra trailing slot that draws nothing and advances by a fallback width. For multi-line
 * output, encodeLines wraps text to a pixel width and encodes each line into glyph-index bytes
 * with inline colour push and pop codes plus a six-byte trailer, and drawLines renders the visible
 * window of those lines, optionally after a shadow pass. The Graphics target and the colour stack
 * are static, so every instance shares them, and setGraphics must be called before any drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	/**
	 * Characters the font knows; a character's position in this string is its index into
	 * charIndex.
	 */
	public String charset;
	public int charCount;
	/**
	 * Maps a charset position to a glyph index, with one extra slot at charCount pointing to
	 * spaceIndex so that unknown characters resolve to the fallback slot.
	 */
	public int[] charIndex;
	public int height;
	/**
	 * Advance width in pixels per glyph, of length glyphCount + 1; the last entry belongs to the
	 * space/fallback slot.
	 */
	public int[] charWidths;
	
	public int leading;
	/**
	 * Extra pixels added after every glyph, both when drawing and when measuring.
	 */
	public int charSpacing;
	/**
	 * Added to the glyph height to give the distance between lines.
	 */
	public int lineGap;

	/**
	 * Shared by every instance; each drawing call draws here.
	 */
	public static Graphics graphics;
	
	/**
	 * Clip rectangle reapplied to graphics at the end of every drawBytes call; the default 200000
	 * size leaves drawing unclipped in practice.
	 */
	public int clipX = 0;
	public int clipY = 0;
	public int clipWidth = 200000;
	public int clipHeight = 200000;

	/**
	 * Width given to the trailing space/fallback slot at load time; setSpaceWidth can change it
	 * later.
	 */
	private int fallbackWidth = 6;
	
	/**
	 * Advances glyph by glyph while drawing and is left just past the last glyph drawn.
	 */
	public int cursorX;
	/**
	 * 0 reads widths and height from the stream; 1 derives them from glyphData.
	 */
	public int mode;
	
	/**
	 * Equals the glyph count, so it indexes the trailing slot; glyphs with this index are not
	 * drawn but still advance the cursor.
	 */
	private int spaceIndex;
	
	/**
	 * True during the shadow pass, when colour codes are skipped so the whole shadow stays in
	 * shadowColor.
	 */
	private boolean inShadow = false;
	public boolean shadowEnabled = false;
	
	public int shadowOffsetX = 1;
	public int shadowOffsetY = 1;
	
	public int shadowColor = 0;
	
	/**
	 * Saved colours for nested pushes; stackDepth indexes the top saved colour and is -1 when
	 * nothing is saved.
	 */
	public static final int[] colorStack = new int[50];
	public static int stackDepth = 0;
	
	/**
	 * Current text colour; a push saves it on colorStack before switching.
	 */
	public int color;
	
	/**
	 * Opens the resource, parses it according to mode, then closes the stream; read errors are
	 * printed and leave the fields only partly filled.
	 */
	public final void loadResource(String path) {
		DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
		readData(dis);

		try {
			dis.close();
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Mode 0 reads the UTF charset, one short glyph index per character, a skipped byte, the
	 * height byte, the glyph count, the leading byte, another skipped byte, then one width byte
	 * per glyph. Other modes read only the charset, the indices and the glyph count, then take
	 * widths from glyphData.
	 */
	private void readData(DataInputStream fontData) {
		try {
			switch (mode) {
				case 0: {
					charset = fontData.readUTF();
					charCount = charset.length();
					charIndex = new int[charCount + 1];

					for (int i = 0; i < charCount; i++) {
						charIndex[i] = fontData.readShort();
					}

					fontData.readByte();

					height = fontData.readByte();
					final short glyphCount = fontData.readShort();

					leading = fontData.readByte();
					fontData.readByte();

					charWidths = new int[glyphCount + 1];

					for (int i = 0; i < glyphCount; i++) {
						charWidths[i] = fontData.readByte();
					}

					// The extra slot after the real glyphs becomes the space/fallback glyph, and
					// the extra charIndex slot points to it so unknown characters land there.
					charWidths[glyphCount] = fallbackWidth;
					spaceIndex = glyphCount;
					charIndex[charCount] = spaceIndex;
				}
				
				break;
				default:
				
					charset = fontData.readUTF();
					charCount = charset.length();
					charIndex = new int[charCount + 1];

					for (int i = 0; i < charCount; i++) {
						charIndex[i] = fontData.readShort();
					}

					final short glyphCount = fontData.readShort();
					
					charWidths = new int[glyphCount + 1];

					// Largest y coordinate over all glyphs, which gives the font height.
					byte max = 0;
					
					// derive glyph widths and the font height from the built-in line glyphs
					for (int i = 0; i < glyphData.length; i++) {
						byte[] d = glyphData[i];
						byte imax = 0;
						// Coordinates come in x, y pairs, so a glyph's width is its largest x plus
						// one; for {0,0,0,4,1,0,3,0} the largest x is 3, giving width 4, and its
						// largest y of 4 would make the height 5.
						for (int j = 0; j < d.length; j += 2) {
							if (imax < d[j]) imax = d[j];
							if (max < d[j + 1]) max = d[j + 1];	
						}
						charWidths[i] = imax + 1;
					}

					height = max + 1;

					charWidths[glyphCount] = fallbackWidth;
					spaceIndex = glyphCount;
					charIndex[charCount] = spaceIndex;
				break;
			}		
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	/**
	 * Mode 1 is kept and any other value becomes 0; loadResource must follow, because nothing is
	 * read here.
	 */
	public BitmapFont(int mode) {
		switch (mode) {
			case 1:
				this.mode = mode;
			break;
			default:
				this.mode = 0;
			break;
		}
	}
	
	// each glyph is a list of line segments: x1, y1, x2, y2
	public static final byte[][] glyphData = {
		{
			0, 4, 0, 1, 1, 0, 2, 0, 3, 1, 3, 4, 1, 3, 2, 3, 
		},
		{
			0, 0, 2, 0, 0, 1, 0, 4, 1, 4, 2, 4, 3, 3, 3, 3, 1, 2, 2, 2, 
		},
		{
			0, 0, 0, 4, 1, 0, 2, 0, 1, 2, 2, 2, 1, 4, 2, 4, 3, 1, 3, 1, 3, 3, 3, 3, 
		},
		{
			0, 0, 0, 4, 1, 0, 3, 0, 
		},
		{
			1, 1, 1, 3, 2, 0, 4, 0, 4, 1, 4, 3, 0, 4, 5, 4, 
		},
		{
			0, 0, 2, 0, 0, 1, 0, 4, 
			1, 2, 2, 2, 1, 4, 2, 4, 
		},
		{
			0, 0, 0, 1, 0, 3, 0, 4,
			2, 0, 2, 4,
			4, 0, 4, 1, 4, 3, 4, 4,
			1, 2, 3, 2,
		},
		{
			0, 0, 2, 0, 3, 1, 3, 
			1, 1, 2, 2, 2, 3, 3, 3,
			3, 0, 4, 2, 4,
		},
		{
			0, 0, 0, 4, 
			3, 0, 3, 4,
			1, 3, 2, 2,
		},
		{
			0, 0, 0, 4, 
			3, 0, 3, 4,
			1, 3, 2, 2,
			1, 0, 1, 0,
		},
		{
			0, 0, 0, 4,
			1, 2, 3, 0,
			2, 3, 3, 4,
		},
		{
			0, 1, 0, 4,
			1, 0, 3, 0,
			3, 1, 3, 4,
		},
		{
			0, 0, 0, 4,
			1, 1, 2, 2,
			3, 1, 4, 0,
			4, 1, 4, 4,
		},
		{
			0, 0, 0, 4,
			1, 3, 2, 3,
			3, 0, 3, 4,
		},
		{
			1, 0, 3, 0,
			4, 1, 4, 3,
			1, 4, 3, 4,
			0, 1, 0, 3,
		},
		{
			0, 0, 0, 4,
			1, 0, 3, 0,
			3, 1, 3, 4,
		},
		{
			0, 0, 0, 4,
			1, 0, 2, 0, 
			3, 1, 3, 2,
			1, 3, 2, 3,
		},
		{
			1, 0, 3, 0,
			0, 1, 0, 3,
			1, 4, 3, 4,
		},
		{
			0, 0, 4, 0,
			2, 1, 2, 4,
		},
		{
			0, 0, 0, 1,
			1, 2, 2, 2,
			3, 0, 3, 3,
			0, 4, 2, 4,
		}, 
		{
			1, 0, 3, 0,
			0, 1, 0, 2,
			4, 1, 4, 2,
			1, 3, 3, 3,
			2, 1, 2, 4,
		},
		{
			0, 0, 0, 1,
			0, 3, 0, 4, 
			3, 0, 3, 1, 
			3, 3, 3, 4,
			1, 2, 2, 2,
		},
		{
			0, 0, 0, 4,
			3, 0, 3, 3,
			1, 4, 4, 4,
			4, 5, 4, 5,
		},
		{
			0, 0, 0, 2, 
			1, 3, 2, 3,
			3, 0, 3, 4,
		},
		{
			0, 0, 0, 4,
			4, 0, 4, 4, 
			1, 4, 3, 4,
			2, 2, 2, 3,
		},
		{
			0, 0, 0, 4,
			4, 0, 4, 4,
			1, 4, 3, 4,
			2, 2, 2, 3, 
			5, 4, 5, 5,
		},
		{
			0, 0, 1, 0,
			1, 1, 3, 1, 
			4, 2, 4, 3,
			1, 4, 3, 4,
			1, 2, 1, 3,
		},
		{
			0, 0, 0, 4, 
			1, 1, 1, 1,
			1, 4, 1, 4,
			2, 2, 2, 3,
			4, 0, 4, 4,
		},
		{
			0, 0, 0, 4,
			1, 1, 2, 1,
			3, 2, 3, 3, 
			1, 4, 2, 4,
		}, 
		{
			0, 0, 2, 0,
			3, 1, 3, 3,
			1, 2, 2, 2,
			0, 4, 2, 4,
		}, 
		{
			0, 0, 0, 4,
			1, 2, 1, 2,
			2, 1, 2, 3,
			3, 0, 4, 0,
			5, 1, 5, 3,
			3, 4, 4, 4,
		}, 
		{
			1, 0, 3, 0,
			3, 1, 3, 4,
			2, 3, 2, 3,
			0, 1, 1, 4,
		}, 
		{
			0, 0, 0, 4,
			1, 0, 2, 0,
			3, 1, 3, 3,
			1, 4, 2, 4,
		},
		{
			0, 0, 0, 4,
			1, 0, 3, 0,
			1, 2, 1, 2,
		}, 
		{
			1, 0, 3, 0,
			0, 1, 0, 3,
			1, 4, 3, 4,
			3, 2, 3, 3,
			2, 2, 2, 2,
		},
		{
			0, 0, 0, 4,
		},
		{
			3, 0, 3, 3,
			1, 4, 2, 4,
			0, 3, 0, 3,
		},
		{
			0, 0, 0, 4,
			1, 4, 3, 4,
		},
		{
			0, 0, 0, 4,
			3, 0, 3, 4,
			1, 2, 2, 3,
		},
		{
			1, 0, 3, 0,
			4, 1, 4, 3,
			1, 4, 3, 4,
			0, 1, 0, 3,
			3, 3, 4, 4,
		}, 
		{
			0, 0, 0, 4,
			1, 0, 2, 0, 
			3, 1, 3, 1,
			1, 2, 2, 2,
			2, 3, 3, 4,
		}, 
		{
			1, 0, 3, 0,
			0, 1, 0, 1,
			1, 2, 2, 2,
			3, 3, 3, 3,
			0, 4, 2, 4,
		}, 
		{
			0, 0, 0, 3,
			3, 0, 3, 3,
			1, 4, 2, 4,
		}, 
		{
			0, 0, 2, 4,
			4, 0, 2, 4, 
		},
		{
			0, 0, 0, 2,
			1, 3, 1, 4, 
			2, 2, 2, 2, 
			3, 3, 3, 4, 
			4, 0, 4, 2, 
		}, 
		{ 
			0, 0, 2, 2,
			4, 0, 3, 1,
			2, 3, 2, 4,
		},
		{ 
			0, 0, 3, 0,
			0, 3, 3, 1, 
			0, 4, 3, 4, 
		}, 
		{ 
			1, 1, 1, 3,
			0, 2, 2, 2, 
		}, 
		{
			0, 2, 2, 2, 
		}, 
		{
			1, 0, 1, 2,
			1, 2, 1, 4, 
		},
		{
			2, 0, 0, 4,  
		}, 
		{
			0, 0, 2, 4,
		}, 
		{ 
			0, 0, 0, 1,
		},
		{ 
			0, 0, 0, 1,
			2, 0, 2, 1,
		}, 
		{ 
			1, 0, 1, 0,
			0, 1, 0, 3,
			1, 4, 1, 4,
		}, 
		{ 
			0, 0, 0, 0,	
			1, 1, 1, 3, 
			0, 4, 0, 4,
		}, 
		{ 
			5, 0, 0, 5,
			1, 0, 5, 4,
			0, 1, 4, 5,		
		}, 
		{ 
			1, 1, 1, 1, 
			1, 4, 1, 4, 
		}, 
		{ 
			1, 1, 1, 1,
			1, 4, 0, 5,		
		}, 
		{ 
			1, 4, 1, 4,		
		}, 
		{
			1, 4, 0, 5,
		}, 
		{
			1, 0, 2, 0, 
			3, 1, 3, 1, 
			1, 2, 2, 2, 
			1, 4, 1, 4, 
		},
		{ 
			1, 0, 1, 2, 
			1, 4, 1, 4, 
		}, 
		{
			1, 0, 3, 0, 
			0, 1, 0, 3, 
			1, 4, 3, 4, 
			4, 1, 4, 3, 
		}, 
		{
			0, 1, 0, 1, 
			1, 0, 1, 4, 
		}, 
		{
			0, 0, 2, 0, 
			3, 1, 0, 3, 
			0, 4, 3, 4, 
		}, 
		{
			0, 0, 2, 0, 
			3, 1, 3, 1, 
			1, 2, 2, 2, 
			3, 3, 3, 3, 
			0, 4, 2, 4, 
		},
		{
			0, 0, 0, 2, 
			1, 3, 2, 3, 
			3, 0, 3, 4, 
		},
		{
			0, 0, 3, 0, 
			0, 1, 0, 2, 
			1, 2, 2, 2, 
			3, 3, 3, 3, 
			0, 4, 2, 4, 
		}, 
		{
			1, 0, 3, 0, 
			0, 1, 0, 3, 
			1, 4, 3, 4, 
			4, 3, 4, 3, 
			1, 2, 3, 2, 
		}, 
		{
			0, 0, 3, 0, 
			3, 1, 0, 4, 
		}, 
		{
			1, 0, 3, 0, 
			1, 2, 3, 2, 
			1, 4, 3, 4, 
			0, 1, 0, 1, 
			0, 3, 0, 3, 
			4, 1, 4, 1, 
			4, 3, 4, 3, 
		}, 
		{
			1, 0, 3, 0, 
			1, 2, 4, 2, 
			1, 4, 3, 4, 
			0, 1, 0, 1, 
			4, 1, 4, 1, 
			4, 3, 4, 3, 
		}, 
		{
			4, 0, 0, 2, 
			4, 4, 0, 2, 
		}, 
		{
			0, 0, 4, 2, 
			0, 4, 4, 2, 
		},
	};
	
	/**
	 * Line step used both for vertical anchoring and for spacing lines in drawLines.
	 */
	public final int getHeight() {
		return height + lineGap;
	}

	public static final void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Sums each character's glyph width plus charSpacing per character, so spacing after the last
	 * glyph is included; "ab" with widths 4 and 3 and spacing 1 gives 2 + 4 + 3 = 9.
	 */
	private int stringWidth(String str) {
		final int len = str.length();

		int width = len * charSpacing;

		for (int i = 0; i < len; i++) {
			int index = charset.indexOf(str.charAt(i));

			if (index < 0) {
				index = charCount;
			}

			width += charWidths[charIndex[index]];
		}

		return width;
	}

	/**
	 * Takes the glyph-width total from the last two trailer bytes and adds charSpacing per glyph;
	 * colour codes add nothing. A trailer width of 20 with 5 glyphs and spacing 1 gives 25, the
	 * distance drawBytes advances.
	 */
	private int encodedWidth(byte[] buf) {
		final int c = buf.length;
		return ((buf[c - 2] & 0xff) | ((buf[c - 1] & 0xff) << 8)) + getCharCount(buf) * charSpacing;
	}

	/**
	 * Glyph count stored little endian in the first two trailer bytes.
	 */
	private static int getCharCount(byte[] buf) {
		int c = buf.length;
		return (buf[c - 6] & 0xff) | ((buf[c - 5] & 0xff) << 8);
	}

	/**
	 * Everything before the six-byte trailer is glyph indices and colour codes.
	 */
	private static int getContentLength(byte[] buf) {
		return buf.length - 6;
	}

	/**
	 * Resolves a character to its glyph index, sending characters outside the charset to the
	 * fallback slot.
	 */
	private int indexOfChar(int ch) {
		int idx = charset.indexOf(ch);

		if (idx < 0) {
			idx = charCount;
		}

		return charIndex[idx];
	}
	
	/**
	 * Draws a plain string with no colour codes. BOTTOM moves up by a full line height and VCENTER
	 * by half; HCENTER and RIGHT move the cursor left by half or all of the measured width.
	 */
	public final void drawString(String s, int x, int y, int anchor) {
		cursorX = x;

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= getHeight() >> 1;
		}

		int idx = 0;
		
		if ((anchor & Graphics.HCENTER) != 0) {
			cursorX -= stringWidth(s) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			cursorX -= stringWidth(s);
		}

		for (int i = 0, len = s.length(); i < len; i++) {
			idx = charset.indexOf(s.charAt(i));

			if (idx < 0){
				idx = charCount;
			}

			idx = charIndex[idx];

			// The fallback slot is skipped, so glyphData is never read at that index here.
			if (idx != spaceIndex) {
				byte[] charData = glyphData[idx];

				// Each group of four bytes is one segment, offset from the glyph's top-left corner
				// at cursorX, y.
				for (int j = 0; j < charData.length; j += 4) {
					graphics.drawLine(
						cursorX + charData[j],
						y + charData[j + 1],
						cursorX + charData[j + 2],
						y + charData[j + 3]
					);
				}
			}

			cursorX += charWidths[idx] + charSpacing;
		}

	}
	
	/**
	 * Walks a line's content without drawing and applies only the push and pop codes, so colour
	 * state ends as if the line had been drawn.
	 */
	private void applyColorCodes(byte[] encoded) {
		int flen = getContentLength(encoded);
		
		for (int i = 0; i < flen; i++) {
			switch (encoded[i] & 0xff) {
				// pop colour
				case 0xFD: {
					// A pop restores the top saved colour; depth stops at 0, so further pops keep
					// returning slot 0, and at -1 a pop changes nothing.
					if (!inShadow && stackDepth >= 0) {
						color = colorStack[stackDepth];
						
						if (stackDepth > 0) {
							stackDepth--;
						}

						graphics.setColor(color);
					}
				} break;
				// push colour, followed by three RGB bytes
				case 0xFE: {
					// Moves onto the red byte; red, green and blue are read at i, i + 1 and i + 2,
					// then i += 2 plus the loop increment step past all three.
					i++;
					
					if (!inShadow) {
						int col = 0;
						col |= ((encoded[i] & 0xff) << 16);
						col |= ((encoded[i + 1] & 0xff) << 8);
						col |= encoded[i + 2] & 0xff;
	
						// Saves the current colour before switching, so the matching pop returns
						// to it.
						stackDepth++;
						colorStack[stackDepth] = color;
						
						color = col;
						
						graphics.setColor(color);
					}
					
					i += 2;
				} break;
			}
		}
	}
	
	/**
	 * Renders one encoded line; horizontal anchoring uses encodedWidth because glyph widths were
	 * already summed at encode time.
	 */
	private void drawBytes(byte[] encoded, int x, int y, int anchor) {
		cursorX = x;
		
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= getHeight() >> 1;
		}

		int idx = 0;
		int flen = encodedWidth(encoded);
		
		if ((anchor & Graphics.HCENTER) != 0) {
			cursorX -= flen / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			cursorX -= flen;
		}
		
		flen = getContentLength(encoded);
		
		for (int i = 0; i < flen; i++) {
			switch (encoded[i] & 0xff) {
				// A 0xFF byte draws nothing and advances by the space width.
				case 0xFF: {
					idx = spaceIndex;      
				} break;
				// Colour codes end with continue, so they neither draw nor move the cursor.
				case 0xFD: {
					if (!inShadow && stackDepth >= 0) {
						color = colorStack[stackDepth];
						
						if (stackDepth > 0) {
							stackDepth--;
						}

						graphics.setColor(color);
					}
				} continue;
				case 0xFE: {
					i++;
					
					if (!inShadow) {
						int col = 0;
						col |= ((encoded[i] & 0xff) << 16);
						col |= ((encoded[i + 1] & 0xff) << 8);
						col |= encoded[i + 2] & 0xff;

						stackDepth++;
						colorStack[stackDepth] = color;
						
						color = col;
						
						graphics.setColor(color);
					}
					
					i += 2;
				} continue;
				default: {
					// Any other byte is a glyph index read unsigned.
					idx = encoded[i] & 0xff;
				} break;
			}

			if (spaceIndex != idx) {
				byte[] charData = glyphData[idx];
						
				for (int j = 0; j < charData.length; j += 4) {
					graphics.drawLine(
						cursorX + charData[j],
						y + charData[j + 1],
						cursorX + charData[j + 2],
						y + charData[j + 3]
					);
				}
			}

			cursorX += charWidths[idx] + charSpacing;
		}
		
		// Reapplies the stored clip rectangle after each line.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);

	}

	// Encodes text into glyph indices; "#0xRRGGBB" pushes a colour, any other "#..." code pops it.
	// The last six bytes hold the glyph count, space count and total glyph width (little endian).
	private byte[] encode(String text) {
		final int len = text.length(), upperlen = len - 1;
		final byte[] buf = new byte[len];

		int pos = 0;

		// Trailer counters: glyph bytes written, glyphs equal to spaceIndex, and the sum of glyph
		// widths without spacing.
		int fontcharlength = 0;
		int fontwidth = 0;
		int fontspaces = 0;

		for (int f = 0; f < len; f++) {
			char ch = text.charAt(f);

			switch (ch) {
				case '#': {
					// The end of the text ends a code as a space would, so a '#' or "#0" there is a
					// pop.
					ch = f < upperlen ? text.charAt(++f) : ' ';
					
					switch (ch) {
						case '0': {
							ch = f < upperlen ? text.charAt(++f) : ' ';
							
							switch (ch) {
								case 'x': {
									int color = 0;

									// Reads hex digits up to a space, ';' or the end, consuming
									// the terminator; each digit shifts color left by four,
									// letters a-f or A-F count from 10, and a character below '0'
									// counts as 0. "#0xff8000 " writes FE FF 80 00.
									for (;;) {
										if (f >= upperlen) break;
										
										ch = text.charAt(++f);

										if (ch == ' ' || ch == ';') {
											break;
										} else {
											int d = ch - 'a';
											
											if (d < 0) {
												d = ch - 'A';
												
												if (d < 0) {
													d = ch - '0';
													
													if (d < 0) {
														d = 0;
													}
												} else {
													d += 10;
												}
											} else {
												d += 10;
											}
											color <<= 4;
											color |= d & 0xff;
										}
									}

									buf[pos++] = (byte) 0xFE;
									buf[pos++] = (byte) ((color >> 16) & 0xff);
									buf[pos++] = (byte) ((color >> 8) & 0xff);
									buf[pos++] = (byte) (color & 0xff);
								} continue;
							}
						} break;
					}
					
					// Steps back so the skip loop starts at the character just read; it then
					// consumes up to and including the first space or ';', and none of the code
					// text becomes glyphs.
					f--;
					
					for (;;) {
						if (f >= upperlen) break;
										
						ch = text.charAt(++f);

						if (ch == ' ' || ch == ';') {
							break;
						}
					}
					
					// Marks a pop for drawBytes and applyColorCodes.
					buf[pos++] = (byte) 0xFD;
				} continue;
			}

			// The glyph index is stored in one byte and read back unsigned with & 0xff.
			buf[pos] = (byte) indexOfChar(ch);
			if (buf[pos] == spaceIndex) {
				fontspaces++;
			}
			fontwidth += charWidths[buf[pos] & 0xff];
			pos++;
			fontcharlength++;
		}
		
		// Each trailer value is written as two little-endian bytes, keeping only its low 16 bits.
		final int l = pos + 6;
		final byte[] out = new byte[l];

		System.arraycopy(buf, 0, out, 0, pos);
		
		out[l - 6] = (byte) (fontcharlength & 0xff);
		out[l - 5] = (byte) (fontcharlength >> 8 & 0xff);
		
		out[l - 4] = (byte) (fontspaces & 0xff);
		out[l - 3] = (byte) (fontspaces >> 8 & 0xff);
		
		out[l - 2] = (byte) (fontwidth & 0xff);
		out[l - 1] = (byte) (fontwidth >> 8 & 0xff);
		
		return out;
	}

	// Splits tuple[1] into the first line (tuple[0]) and the remainder (tuple[1]).
	private void wrapLine(String[] tuple, int maxWidth)
	{
		// width is the running pixel width, upperBound the last break position, lineBound how many
		// separator characters to drop there, and wentOver marks a forced break.
		int width = 0;
		int upperBound = 0;

		String fulltext = tuple[1];
		final int txtlen = tuple[1].length();
		int index;

		// skip leading spaces
		for (index = 0; index < txtlen && fulltext.charAt(index) == ' '; index++) {
		}
		
		fulltext = fulltext.substring(index);

		int wentOver = 0;
		final int len = fulltext.length();
		
		int lineBound = 1;
		
		boolean inCode = false;
		
		int f;
		
		evalLine:
		for (f = 0; f < len; f++) {
			char ch = fulltext.charAt(f);

			// Characters inside a colour code are not measured.
			if (inCode) {
				// a colour code runs until a space or ';'
				if (ch == ' ' || ch == ';') {
					inCode = false;
				}
			} else {
				switch (ch) {
					// A real newline ends the line at once; its single character is dropped.
					case '\n':
						upperBound = f;
						lineBound = 1;
						wentOver = 1;
						break evalLine;
					// A space records a candidate break but is still measured, and the scan
					// continues.
					case ' ':
						upperBound = f;
						lineBound = 1;
						break;
					// A backslash followed by 'n' breaks the line, and both characters are dropped
					// through lineBound 2.
					case '\\': {
						int next = f + 1;
						
						if (next < len && fulltext.charAt(next) == 'n') {
							lineBound = 2;
							upperBound = f;
							f = next;
							wentOver = 1;
							break evalLine;
						}
					}
					// a backslash not followed by 'n' is handled like '#'
					case '#':
						inCode = true;
						continue;
					default:
						break;
				}
				
				// When the width passes maxWidth, f stays on the overflowing character. With
				// widths 3, a fallback width of 6, spacing 1 and maxWidth 10, "ab cd" reaches 15
				// at the space, giving "ab" and leaving "cd".
				width += charWidths[indexOfChar(fulltext.charAt(f))] + charSpacing;

				if (width > maxWidth) {
					break;
				}
			}
		}

		// Running off the end means the whole remainder fits on this line.
		int end = f;
		if (end >= len)
		{
			tuple[0] = fulltext;
			tuple[1] = "";

			return;
		}

		// With no space found, the overflowing character starts the next line. If the first
		// character alone is too wide, it makes a line by itself, so tuple[1] always shrinks.
		if (upperBound == 0 && wentOver == 0) {
			if (end == 0) end = 1;
			tuple[1] = fulltext;

			tuple[0] = tuple[1].substring(0, end);
			tuple[1] = tuple[1].substring(end);
			return;
		}

		// Breaks at the last space or newline, dropping the separator characters.
		tuple[0] = fulltext.substring(0, upperBound);
		tuple[1] = fulltext.substring(upperBound + lineBound);
	}

	/**
	 * Keeps splitting until the remainder is empty: empty text yields no lines, and "ab\n" yields
	 * only "ab".
	 */
	private String[] wrap(String text, int maxWidth) {
		Vector vect = new Vector();
		String[] tuple = new String[2];

		tuple[1] = text;

		// split into lines that fit maxWidth
		while (tuple[1].length() != 0) {
			wrapLine(tuple, maxWidth);
			vect.addElement(tuple[0]);
		}

		tuple = new String[vect.size()];

		for (int f = 0; f < tuple.length; f++) {
			tuple[f] = (String) vect.elementAt(f);
		}

		return tuple;
	}
	
	/**
	 * Wraps first, then encodes each line, giving the arrays drawLines expects.
	 */
	public final byte[][] encodeLines(String text, int maxWidth) {
		final String[] lines = wrap(text, maxWidth);
		final byte[][] lineData = new byte[lines.length][];
		
		for (int i = 0; i < lines.length; i++) {
			lineData[i] = encode(lines[i]);
		}
		
		return lineData;
	}
	
	public final void drawLines(byte[][] lines, int x, int y, int clipH, int offset, int anchor, boolean acceptNegOffset) {
	
		// The colour already on graphics becomes the one the first push saves and the last pop
		// returns to.
		color = graphics.getColor();
		// Starting at -1 makes the first push land on slot 0. A pop before any push keeps the
		// current colour, and 50 nested pushes overflow the array.
		stackDepth = -1;
		
		int startY = y + offset;
		int endY = y + clipH;
		
		int lineStep = getHeight(), startLine, endLine;
		
		if (acceptNegOffset) {
			startLine = (-offset + lineStep - 1) / lineStep;
			endLine = (endY - startY) / lineStep;
		} else {
			startLine = -offset / lineStep;
			endLine = (endY - startY + lineStep - 1) / lineStep;
		}
		
		if (startLine < 0) startLine = 0;
		if (startLine > lines.length) startLine = lines.length;
		y = startY + lineStep * startLine;
		if (endLine > lines.length) endLine = lines.length;
	
		// replay colour codes of the skipped lines
		for (int i = 0; i < startLine; i++) {
			// Lines scrolled out above are not drawn, but their colour codes still change state,
			// so they are replayed first.
			applyColorCodes(lines[i]);
		}
		
		// The shadow is drawn first so the main text covers it, with colour codes blocked so it
		// stays in shadowColor.
		if (shadowEnabled) {
			graphics.setColor(shadowColor);
			 
			inShadow = true;
	
			int xx = x + shadowOffsetX;
			int yy = y + shadowOffsetY;
			for (int i = startLine; i < endLine; i++) {
				drawBytes(lines[i], xx, yy, anchor);
				yy += lineStep;
			}
			// Restores the text colour captured before the shadow pass.
			graphics.setColor(color);
		}
		
		inShadow = false;
		for (int i = startLine; i < endLine; i++) {
			drawBytes(lines[i], x, y, anchor);
			y += lineStep;
		}
		// Clears the stack so the next call starts empty.
		stackDepth = -1;
	}
	
	/**
	 * Sets the width of the trailing space/fallback slot for later drawing and measuring; widths
	 * already summed into encoded trailers are not updated.
	 */
	public final void setSpaceWidth(int w) {
		charWidths[spaceIndex] = w;
	}
}
