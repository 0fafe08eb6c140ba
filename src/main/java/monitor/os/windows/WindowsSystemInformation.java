/*
 * Answers each lookup by reading a Windows environment variable. Driver support is checked by
 * testing whether a nios2-bsp file exists under the Nios II root.
 */
package monitor.os.windows;

import java.io.File;

import monitor.os.SystemInformation;

public class WindowsSystemInformation extends SystemInformation {
	public String getQuartusRootDir() {
		return System.getenv("QUARTUS_ROOTDIR");
	}

	public String getNiosRootDir() {
		return System.getenv("SOPC_KIT_NIOS2");
	}

	public String getSopcRootDir() {
		return System.getenv("SOPC_BUILDER_PATH");
	}

	/**
	 * If SOPC_KIT_NIOS2 is unset, the built path starts with "null", so the check returns false.
	 */
	public boolean canUseDeviceDrivers() {
		String nios2_bsp = this.getNiosRootDir() + File.separator + "sdk2"
				+ File.separator + "bin" + File.separator + "nios2-bsp";
		return new File(nios2_bsp).exists();
	}

	public String getRecentConfigFilesListPath() {
		return System.getenv("APPDATA") + File.separator + "Altera"
		+ File.separator + "Altera_Monitor_Program"
		+ File.separator + "recentFiles.dat" ;
	}
}
