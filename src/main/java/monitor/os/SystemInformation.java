/*
 * Abstract lookups for tool install directories, device-driver support and the path of the
 * recent-files list.
 */
package monitor.os;

public abstract class SystemInformation {
	public abstract String getQuartusRootDir();
	public abstract String getNiosRootDir();
	public abstract String getSopcRootDir();
	
	public abstract boolean canUseDeviceDrivers();
	
	public abstract String getRecentConfigFilesListPath();
}
