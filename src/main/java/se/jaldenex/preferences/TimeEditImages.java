/*
 * Holds the title bar icon, which starts as an embedded 16x16 PNG that a setter may replace. A
 * static helper turns a file's bytes into Java source text that declares such an embedded icon.
 */
package se.jaldenex.preferences;

import java.io.FileInputStream;

import javax.swing.ImageIcon;

public class TimeEditImages {

	// 16x16 PNG image
	private ImageIcon titleBarIcon = new ImageIcon(new byte[] { -119, 80, 78, 71, 13,
			10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 16, 0, 0, 0, 16,
			8, 6, 0, 0, 0, 31, -13, -1, 97, 0, 0, 0, 9, 112, 72, 89, 115, 0, 0,
			11, 19, 0, 0, 11, 19, 1, 0, -102, -100, 24, 0, 0, 0, 36, 73, 68, 65,
			84, 56, 17, 99, 96, -96, 22, 8, 93, 21, -54, 76, -118, 89, -1, -1,
			-1, 39, 73, 61, 41, 102, -113, -86, 29, 13, -127, -47, 16, 32, 39, 4,
			0, -48, -40, 4, 88, -34, -85, -122, 68, 0, 0, 0, 0, 73, 69, 78, 68,
			-82, 66, 96, -126 });

	public void setTitleBarIcon(ImageIcon icon) {
		if (icon == null) {
			return;
		}
		// Icons of any other size are silently ignored, so the getter keeps returning a 16x16
		// image.
		if (icon.getIconWidth() == 16 && icon.getIconHeight() == 16) {
			titleBarIcon = icon;
		}
	}

	public ImageIcon getTitleBarIcon() {
		return titleBarIcon;
	}

	public static String getByteFromFile(String varName, String fileName) {

		String icon = "private final ImageIcon " + varName
				+ " = new ImageIcon(new byte[] {";

		try {
			FileInputStream is = new FileInputStream(fileName);

			// Each byte is cast to a signed byte so values above 127 print as negatives, as a Java
			// array literal needs. The first byte is handled on its own so that commas only fall
			// between values.
			int c = is.read();
			if (c != -1) {
				icon += Byte.toString((byte) c);
				while ((c = is.read()) != -1) {

					icon += ",";
					icon += Byte.toString((byte) c);
				}
			}

			is.close();
		} catch (Exception e) {
			// Ignore
		}

		icon += "});";

		return icon;
	}
}
