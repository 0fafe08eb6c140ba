package monitor.ui;

/**
 * The files of one system a sample program runs on.
 */
public class SystemConfigurationFiles {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgrammingFile(String programmingFile) {
	}

	public void setConfigurationFile(String configurationFile) {
	}

	public void setDocumentation(String documentation) {
	}
}
