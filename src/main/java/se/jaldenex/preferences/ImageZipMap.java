/*
 * Loads png, jpg and gif images from a zip stream into an in-memory map of icons and keeps the
 * text of any info.txt entry as a version string. While reading, it can also write a new zip to a
 * second stream, holding the given version text under images/info and each accepted image under
 * images/images. needsUpdate compares the stored version with a wanted one, and get looks icons up
 * by base file name.
 */
package se.jaldenex.preferences;

import java.awt.MediaTracker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;

public class ImageZipMap {
	
	private static final String[] IMAGE_EXTENSIONS = new String[] { "png", "jpg", "gif" };
	
	private static final String INFO_NAME = "info.txt";
	
	private static final String INFO_ENCODING = "iso-8859-1";
	
	private static final String IMAGES_FOLDER_NAME = "images/images";

	private static final String INFO_FOLDER_NAME = "images/info";
	
	// Vars
	
	private final HashMap<String, ImageIcon> map;
	
	/**
	 * Text of the info.txt read by the last add, or null if that add found none.
	 */
	private String info;
	
	// Constructor
	
	public ImageZipMap() {
		map = new HashMap<String, ImageIcon>();
		info = null;
	}
	
	// Add
	
	public void add(byte[] data, int major, int minor, OutputStream os) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append(major);
		builder.append(".");
		builder.append(minor);
		add(new ByteArrayInputStream(data), builder.toString(), os);
	}
		
	public void add(InputStream is, String info, OutputStream os) throws IOException {
		// Delete info
		this.info = null;
		
		// Check return stream
		ZipInputStream zis = new ZipInputStream(is);
		ZipOutputStream zos = null;
		// The version text is written first, so it is the first entry of the output zip; with a
		// null info no info entry is written at all.
		if (os != null) {
			zos = new ZipOutputStream(os);
			if (info != null) {
				zos.putNextEntry(new ZipEntry(createZipEntryName(INFO_FOLDER_NAME, INFO_NAME)));
				byte[] infoData = info.getBytes(INFO_ENCODING);
				zos.write(infoData);
				zos.closeEntry();
			}
		}
		
		// Iterate through entries
		ZipEntry entry = null;
		// An exception from getNextEntry itself is not caught and ends the whole add, unlike
		// errors inside a single entry.
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.isDirectory()) continue;
			
			try {
				// Get name
				String name = entry.getName();
				
				// Delete folders
				int index = name.lastIndexOf("/");
				// Folder paths are dropped, so "a/b/logo.png" becomes "logo.png" and images with
				// one name in different folders share one key.
				if (index != -1) name = name.substring(index + 1);
				
				// Set info
				if (INFO_NAME.equals(name)) {
					ByteArrayOutputStream infoBos = new ByteArrayOutputStream();
					byte[] dataBuffer = new byte[100];
					int readBytes = -1;
					while ((readBytes = zis.read(dataBuffer)) != -1) {
						infoBos.write(dataBuffer, 0, readBytes);
					}
					byte[] infoData = infoBos.toByteArray();
					this.info = new String(infoData, INFO_ENCODING);
				}
				
				// Check if image and separate extension
				else {
					index = name.lastIndexOf(".");
					if (index == -1) continue;
					// Lowercased, so "LOGO.PNG" passes as png; names without a dot or with another
					// extension are skipped and not copied.
					String extension = name.substring(index + 1).toLowerCase();
				
					// Check extension
					boolean correctExtension = false;
					for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
						if (extension.equals(IMAGE_EXTENSIONS[i])) {
							correctExtension = true;
							break;
						}
					}
					if (!correctExtension) continue;
				
					// Build map key from image name
					String imageName = name.substring(0, index);
					// The key is "_" plus the name without extension, so "logo.png" becomes
					// "_logo", the key get(null, "logo") builds.
					String key = "_" + imageName;
					
					// Read entry data
					ByteArrayOutputStream entryBos = new ByteArrayOutputStream();
					int b = -1;
					while ((b = zis.read()) != -1) {
						entryBos.write(b);
					}
					
					byte[] entryData = entryBos.toByteArray();
						
					// Write to output
					if (zos != null) {
						// The output name uses the lowercased extension. A name already written
						// makes putNextEntry throw, and the catch below then skips this image, so
						// it is not added to the map either.
						zos.putNextEntry(new ZipEntry(createZipEntryName(IMAGES_FOLDER_NAME, imageName + "." + extension)));
						zos.write(entryData);
						zos.closeEntry();
					}
					
					// Add to map
					ImageIcon image = new ImageIcon(entryData);
					// Only data that decoded fully is stored, though the output copy is already
					// written; a later image with the same key replaces an earlier one.
					if (image.getImageLoadStatus() == MediaTracker.COMPLETE) {
						map.put(key, image);
					}
				}
			}
			
			// Skip entries that fail
			catch (Exception e) {
				
			}
		}
		
		if (zos != null) {
			// Closing the ZipOutputStream finishes the archive and also closes the caller's
			// stream.
			zos.close();
		}
	}
	
	private static String createZipEntryName(String folderName, String fileName) {
		StringBuilder builder = new StringBuilder();
		builder.append(folderName);
		builder.append("/");
		builder.append(fileName);
		return builder.toString();
	}
	
	// Get
	
	public String getInfo() {
		return info;
	}
	
	/**
	 * Parses info as "major" or "major.minor"; a part that fails to parse stays 0. Example: info
	 * "3.12" gives true for (4, 0) or (3, 14) and false for (3, 12) or (3, 5); with no info, (0,
	 * 0) gives false.
	 */
	public boolean needsUpdate(int majorVersion, int minorVersion) {
		// Read info
		int infoMajorVersion = 0;
		int infoMinorVersion = 0;
		if (info != null) {
			try {
				int versionIndex = info.indexOf('.');
				if (versionIndex == -1) {
					infoMajorVersion = Integer.parseInt(info);
				} else {
					infoMajorVersion = Integer.parseInt(info.substring(0, versionIndex));
					infoMinorVersion = Integer.parseInt(info.substring(versionIndex + 1));
				}
			} catch (Exception e) {
			}
		}
		
		if (infoMajorVersion != majorVersion || minorVersion > infoMinorVersion) return true;
		else return false;
	}
	
	/**
	 * Empties the icon map but keeps info.
	 */
	public void clear() {
		map.clear();
	}
	
	public ImageIcon get(String imageName) {
		return get(null, imageName);
	}
	
	/**
	 * With a null set name the key is "_" plus imageName, the form add stores; otherwise the set
	 * name is put before the underscore.
	 */
	public ImageIcon get(String setName, String imageName) {
		String key;
		if (setName == null) {
			key = "_" + imageName;
		} else {
			key = setName + "_" + imageName;
		}
		
		return map.get(key);
	}

}
