/*
 * Decides which entries a Swing file chooser lists. Folders always pass, so the user can still
 * browse. A file passes when its name ends in a dot followed by any of the given extensions,
 * compared without regard to case.
 */
package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders and files with one of the given extensions.
 */
public class FileExtensionFilter extends FileFilter {
	private String description;
	private String[] fileExtensions;

	public FileExtensionFilter(String description, String... fileExtensions) {
		this.description = description;
		this.fileExtensions = fileExtensions;
	}

	public String[] getFileExtensions() {
		return fileExtensions;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (int i = 0; i < fileExtensions.length; i++) {
			// The dot is added here, so extensions are given without one: with "ELF", the name
			// "prog.elf" passes but "progelf" does not.
			if (name.endsWith("." + fileExtensions[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
