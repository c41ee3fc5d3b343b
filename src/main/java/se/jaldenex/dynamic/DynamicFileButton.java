/*
 * Panel holding one button that opens a file dialog and reports the chosen file to its
 * DynamicFileButtonComponent through fileSelected. With the Mac look and feel it uses an AWT
 * FileDialog fed the filter as a FilenameFilter; otherwise it uses a JFileChooser fed the same
 * filter as a FileFilter. For that reason FileButtonFilter implements both interfaces. The folder
 * of the last accepted file is remembered so the next dialog starts there.
 */
package se.jaldenex.dynamic;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import se.jaldenex.general.LookAndFeelInformer;

public class DynamicFileButton extends JPanel implements ActionListener {
	private static final long serialVersionUID = -8888526602435416646L;

	private DynamicFileButtonComponent parent;

	private JButton button;
	private boolean supportsOpenFile;
	/**
	 * Kept apart from the button's own state, which is also off without open-file support;
	 * isEnabled returns this flag.
	 */
	private boolean enabled;
	private FileButtonFilter filter;
	private String dialogTitle;
	private File folder;


	public DynamicFileButton(DynamicFileButtonComponent parent, String title, ImageIcon image,
			ImageIcon disabledImage, String tooltip, boolean supportsOpenFile, boolean bevel) {
		this.parent = parent;
		enabled = true;
		this.supportsOpenFile = supportsOpenFile;
		dialogTitle = "";

		setOpaque(false);

		// An image button has no text or focus handling here, so setTitle, focusComponent and
		// resizeComponent skip it.
		if (image != null)
			button = new DynamicElementImageButton(image, disabledImage);
		else {
			button = new JButton(title);
			if (bevel)
				button.putClientProperty("JButton.buttonType", "bevel");
		}

		if (tooltip != null && !tooltip.equals(""))
			button.setToolTipText(tooltip);

		button.setEnabled(enabled && this.supportsOpenFile);

		// Without open-file support there is no filter and no listener, so the filter setters do
		// nothing and the button never opens a dialog.
		if (this.supportsOpenFile) {
			filter = new FileButtonFilter();
			button.addActionListener(this);
		}
		else
			filter = null;

		folder = null;

		setLayout(new BorderLayout());
		add(button, BorderLayout.CENTER);
	}


	public void free() {
		parent = null;
		button = null;
	}


	public void setTitle(String title) {
		if (!(button instanceof DynamicElementImageButton))
			button.setText(title);
	}


	public void setDialogTitle(String title) {
		if (title != null)
			dialogTitle = title;
	}


	public void setMaxLength(long maxLength) {
		if (filter != null)
			filter.setMaxLength(maxLength);
	}


	public void setFilterExtensions(String extensions) {
		if (filter != null)
			filter.setExtensions(extensions);
	}


	public boolean focusComponent() {
		if (!(button instanceof DynamicElementImageButton))
			return button.requestFocusInWindow();
		return false;
	}


	public boolean isEnabled() {
		return this.enabled;
	}


	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		button.setEnabled(this.enabled && supportsOpenFile);
	}


	public void resizeComponent(int fontSize, LookAndFeelInformer laf) {
		if (!(button instanceof DynamicElementImageButton))
			DynamicUtilities.resizeComponent(fontSize, laf, button);
	}


	public void actionPerformed(ActionEvent e) {
		File newFile = null;

		if (parent.isMacOSXLAF()) {
			FileDialog dialog = new FileDialog(parent.getFrame(), dialogTitle, FileDialog.LOAD);

			if (folder != null)
				dialog.setDirectory(folder.getAbsolutePath());
			dialog.setFilenameFilter(filter);

			dialog.setVisible(true);

			String directory = dialog.getDirectory();
			String filename = dialog.getFile();
			dialog.dispose();

			// FileDialog returns null for both directory and file when the user cancels.
			if (directory != null && filename != null)
				try {
					newFile = new File(directory, filename);
				}
				catch (Exception e2) {
					// ignore
				}
		}
		else {
			JFileChooser fileChooser = new JFileChooser();

			if (folder != null)
				fileChooser.setCurrentDirectory(folder);

			fileChooser.setDialogTitle(dialogTitle);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileHidingEnabled(true);
			fileChooser.setFileFilter(filter);

			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				newFile = fileChooser.getSelectedFile();
		}

		// Directories are rejected, so the callback receives null for them.
		if (newFile != null && newFile.isDirectory())
			newFile = null;

		try {
			if (newFile != null) {
				// The remembered folder is cleared when the parent is not a directory.
				folder = newFile.getParentFile();
				if (!folder.isDirectory())
					folder = null;
			}
		}
		catch (Exception e2) {
			// ignore
		}
		// Called on cancel too, with null, which clears the file the component had stored.
		parent.fileSelected(newFile);
	}


	private static class FileButtonFilter extends FileFilter implements FilenameFilter {
		private long maxLength;
		private final ArrayList<String> extensions;


		public FileButtonFilter() {
			maxLength = 0;
			extensions = new ArrayList<String>();
		}


		public boolean accept(File parentFolder, String filename) {
			try {
				return accept(new File(parentFolder, filename));
			}
			catch (Exception e) {
				return false;
			}
		}


		/**
		 * Readable directories are always accepted so the user can browse. Hidden or unreadable
		 * files are rejected. A maxLength of 0 means no size limit. An empty extension list
		 * accepts every file. Extensions match the lower-cased name suffix, so "Report.PDF" passes
		 * with extension "pdf".
		 */
		public boolean accept(File f) {
			try {
				if (f.isDirectory() && f.canRead())
					return true;
				if (f.isHidden() || !f.canRead())
					return false;
				if (maxLength > 0 && f.length() > maxLength)
					return false;
				if (extensions.size() == 0)
					return true;
				for (String ext : extensions) {
					if (f.getName().toLowerCase().endsWith("." + ext))
						return true;
				}
				return false;
			}
			catch (Exception e) {
				return false;
			}
		}


		public void setMaxLength(long maxLength) {
			this.maxLength = maxLength;
		}


		/**
		 * Splits on single spaces and drops the empty tokens that double spaces produce, so "PDF
		 * txt" becomes [pdf, txt]. A null argument leaves the current list unchanged.
		 */
		public void setExtensions(String extensions) {
			if (extensions != null) {
				String[] ext = extensions.split(" ");
				this.extensions.clear();

				if (ext != null)
					for (int i = 0; i < ext.length; i++) {
						if (ext[i] != null && !ext[i].equals(""))
							this.extensions.add(ext[i].toLowerCase());
					}
			}
		}


		/**
		 * For [pdf, txt] this gives "*.pdf *.txt"; an empty list gives "".
		 */
		public String getDescription() {
			String description = "";

			int number = 0;
			for (String ext : extensions)
				description += (number++ != 0 ? " *." : "*.") + ext;

			return description;
		}
	}
}
