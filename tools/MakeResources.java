import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files /res<N>.dat into src/main/resources, in the format that
 * GameCanvas.loadResource and processResource read: an int table size (5 bytes an entry), a type
 * byte and a length int per entry, then the entries. The art is placeholder: each image is one flat
 * colour at the size and frame grid that the game draws it with; the font sheet is drawn from a
 * monospace system font.
 *
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources
{
	/** Texts 0 to 75; GameCanvas sets 76 itself. */
	static final String[] TEXTS = {
		"NEW GAME", "OPTIONS", "HIGH SCORES", "EXIT", "UP DOWN MOVE", "FIRE SELECTS", "",
		"SOUND ON?", "BACK", "CLIMB KEY ?", "LEFT KEY  ?", "RIGHT KEY ?", "YES", "LEVEL ",
		"PRESS A KEY", "GAME OVER", "ENTER NAME", "BACK", "SAVE", "DEL", "", "+20", "+10", "1UP",
		"ENERGY", "FREEZE", "CONTINUE", "NO", "BONUS ROUND", "", "          ", "HIGH SCORES",
		"PLAYER     01000", "PLAYER     00900", "PLAYER     00800", "PLAYER     00700",
		"PLAYER     00600", "PLAYER     00500", "PLAYER     00400", "PLAYER     00300",
		"PLAYER     00200", "PLAYER     00100", "LEVEL 1", "   X  3", "LEVEL CLEAR",
		"BONUS      00000", "SCORE 00000", "KEYS", "SOUND OFF", "OFF", " ON", "",
		"START LEVEL 01", "KEY", "GET THE KEY", "TO THE EXIT", "LOADING", "HURRY UP",
		"GREEN HILLS", "BLUE LAKE", "RED ROCKS", "ICE PEAK", "SKY TOWER", "GET READY",
		"WELL DONE", "CONGRATULATIONS", "ALL 20 LEVELS", "ARE CLIMBED", "HELP",
		"CLIMB UP THROUGH", "THE MOVING GAPS", "TAKE THE KEY ON TOP", "THEN GO TO THE EXIT",
		"ENEMIES TAKE ENERGY", "ITEMS GIVE BONUSES", "# OR SOFT KEY PAUSES"};

	/** Glyphs drawn for the characters that keyToChar gives the direction and select keys. */
	static final String KEY_GLYPHS = "\u2190\u2192\u2191\u2193\u25cf";

	/** Colours of the level groups' tile sheets and enemies, files 2 to 6. */
	static final int[] GROUP_COLOURS = {0x2e7d32, 0x1565c0, 0x8d2f23, 0x90a4ae, 0x4a148c};

	public static void main(String[] args) throws IOException
	{
		File dir = new File("src/main/resources");
		dir.mkdirs();

		Pack file0 = new Pack();
		file0.texts(TEXTS);
		file0.image(1, font(), 8, 8);
		file0.image(0, flat(240, 320, 0x102040), 1, 1);
		file0.image(0, flat(240, 320, 0x203060), 1, 1);
		file0.image(25, flat(8, 13, 0xf0c020), 1, 1);
		// pngChunks 0 and 1, the palette and transparency chunks of rebuilt images, then the two
		// wave tables.
		file0.chunk(pngChunk("PLTE", new byte[] {0, 0, 0, -1, -1, -1}));
		file0.chunk(pngChunk("tRNS", new byte[] {0}));
		file0.chunk(wave(false));
		file0.chunk(wave(true));
		file0.write(new File(dir, "res0.dat"));

		Pack file1 = new Pack();
		file1.image(0, flat(200, 60, 0xe0a030), 1, 1);
		file1.image(2, flat(12, 16, 0xc0c0c0), 1, 1);
		file1.image(3, flat(7 * 33, 2 * 28, 0xff6040), 7, 2);
		file1.image(4, flat(30, 13, 0x4060c0), 3, 1);
		file1.image(5, flat(5 * 33, 28, 0xff6040), 5, 1);
		file1.image(7, flat(86, 35, 0x40c040), 2, 1);
		int[] itemColours = {0xff80c0, 0x80e0ff, 0x60ff60, 0xffff60, 0xffc040};
		for (int i = 0; i < itemColours.length; ++i)
		{
			file1.image(13 + i, flat(4 * 20, 2 * 20, itemColours[i]), 4, 2);
		}
		file1.image(18, flat(40, 20, 0x6080ff), 4, 2);
		file1.image(19, flat(4 * 20, 2 * 20, 0xffd700), 4, 2);
		file1.image(20, flat(4 * 40, 2 * 32, 0x8b5a2b), 4, 2);
		file1.image(21, flat(4 * 33, 2 * 28, 0xff6040), 4, 2);
		file1.image(22, flat(4 * 33, 2 * 28, 0xff6040), 4, 2);
		file1.image(23, flat(4 * 55, 12, 0xffffff), 4, 1);
		file1.image(24, flat(4 * 49, 12, 0xff0000), 4, 1);
		file1.image(26, flat(240, 48, 0xdcefcd), 1, 1);
		file1.image(27, flat(47, 10, 0x808080), 1, 1);
		file1.image(28, flat(240, 16, 0x303030), 1, 1);
		file1.image(29, flat(22, 16, 0x505050), 1, 1);
		file1.image(30, flat(16, 16, 0x101848), 1, 1);
		file1.image(31, flat(22, 16, 0x505050), 1, 1);
		file1.image(32, flat(11, 16, 0xff6040), 1, 1);
		file1.image(33, flat(4 * 16, 16, 0xffd700), 4, 1);
		file1.image(34, flat(33, 2 * 28, 0xffffff), 1, 2);
		file1.write(new File(dir, "res1.dat"));

		for (int group = 0; group < GROUP_COLOURS.length; ++group)
		{
			Pack file = new Pack();
			file.image(6, flat(30, 30, GROUP_COLOURS[group]), 1, 1);
			// 40 rows of 8 tiles, all tile 0, each stored plus one.
			byte[] map = new byte[40 * 8];
			java.util.Arrays.fill(map, (byte) 1);
			file.map(map);
			for (int slot = 8; slot <= 12; ++slot)
			{
				file.image(slot, flat(4 * 24, 2 * 24, 0xc02020 + (slot - 8) * 0x2800 + group * 0x10), 4, 2);
			}
			file.write(new File(dir, "res" + (group + 2) + ".dat"));
		}

		Pack file10 = new Pack();
		file10.midi(midi(new int[] {60, 64, 67, 72, 67, 64}));
		file10.midi(midi(new int[] {60, 62, 64, 65, 67, 65, 64, 62}));
		file10.write(new File(dir, "res10.dat"));
	}

	/** The entries of one file, written with their table. */
	static class Pack
	{
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		void entry(int type, byte[] bytes) throws IOException
		{
			DataOutputStream out = new DataOutputStream(table);
			out.writeByte(type);
			out.writeInt(bytes.length);
			data.write(bytes);
		}

		/** Type 1: width, height, frame columns, frame rows, flags, slot, then a whole PNG file. */
		void image(int slot, BufferedImage image, int columns, int rows) throws IOException
		{
			int width = image.getWidth();
			int height = image.getHeight();
			// Flags 64 and 128 add 256 to the width and the height; with no other flag the rest
			// is a whole PNG file.
			int flags = (width > 255 ? 64 : 0) | (height > 255 ? 128 : 0);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(new byte[] {(byte) width, (byte) height, (byte) columns, (byte) rows,
					(byte) flags, (byte) slot});
			ImageIO.write(image, "png", bytes);
			entry(1, bytes.toByteArray());
		}

		/** Type 2 with flag 16: the tile map. */
		void map(byte[] rows) throws IOException
		{
			entry(2, concat(new byte[] {16}, rows));
		}

		/** Type 2 with no flag: the next pngChunks slot. */
		void chunk(byte[] bytes) throws IOException
		{
			entry(2, concat(new byte[] {0}, bytes));
		}

		void midi(byte[] bytes) throws IOException
		{
			entry(3, bytes);
		}

		/** Type 4: one skipped byte, then each character less 32, with -1 between strings. */
		void texts(String[] texts) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(0);
			for (int i = 0; i < texts.length; ++i)
			{
				if (i > 0)
				{
					bytes.write(-1);
				}
				for (char c : texts[i].toCharArray())
				{
					bytes.write(c - 32);
				}
			}
			entry(4, bytes.toByteArray());
		}

		void write(File file) throws IOException
		{
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
			{
				out.writeInt(table.size());
				table.writeTo(out);
				data.writeTo(out);
			}
		}
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static BufferedImage flat(int width, int height, int rgb)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** Characters 32 to 95, 8 glyphs of 11x11 a row, white on a transparent sheet. */
	static BufferedImage font()
	{
		BufferedImage image = new BufferedImage(88, 88, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
		g.setColor(Color.WHITE);
		for (int glyph = 0; glyph < 64; ++glyph)
		{
			char c = (char) (glyph + 32);
			String text = c >= 91 ? KEY_GLYPHS.substring(c - 91, c - 90) : String.valueOf(c);
			g.drawString(text, glyph % 8 * 11 + 1, glyph / 8 * 11 + 10);
		}
		g.dispose();
		return image;
	}

	/** 629 signed bytes from -100 to 100 over one turn: a sine, or with cosine set a cosine. */
	static byte[] wave(boolean cosine)
	{
		byte[] table = new byte[629];
		for (int i = 0; i < table.length; ++i)
		{
			double angle = i / 100.0;
			table[i] = (byte) Math.round(100 * (cosine ? Math.cos(angle) : Math.sin(angle)));
		}
		return table;
	}

	/** A whole PNG chunk: length, type, data and the CRC of type and data. */
	static byte[] pngChunk(String type, byte[] data) throws IOException
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
		return bytes.toByteArray();
	}

	/** A format 0 MIDI file playing the notes as quarter notes on a piano. */
	static byte[] midi(int[] notes) throws IOException
	{
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : notes)
		{
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
			track.write(new byte[] {0x60, (byte) 0x80, (byte) note, 0});
		}
		track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		return bytes.toByteArray();
	}
}
