package monitor.ui;

/**
 * The files of one system a sample program runs on: the programming file that configures the
 * board with the system, the sample's configuration file (.ncf) for that system, and the
 * system's documentation.
 */
public class SystemConfigurationFiles {
	private String name;
	private String programmingFile;
	private String configurationFile;
	private String documentation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProgrammingFile() {
		return programmingFile;
	}

	public void setProgrammingFile(String programmingFile) {
		this.programmingFile = programmingFile;
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	/**
	 * Returns the system's name, as a list shows it.
	 */
	public String toString() {
		return name;
	}
}
