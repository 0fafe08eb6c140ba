package monitor.architecture.nios2.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import monitor.architecture.generic.Architecture;

/**
 * The Nios II program configuration.
 */
public class ProgramConfig {
	public ProgramType getProgramType() { return null; }
	public void setProgramType(ProgramType type) { }
	public String[] getSourceFiles() { return new String[0]; }
	public void setSourceFiles(String[] files) { }
	public String getSRECFileName() { return null; }
	public void setSRECFileName(String name) { }
	public String getELFFileName() { return null; }
	public void setELFFileName(String name) { }
	public String getStartSymbol() { return null; }
	public String getCompilerFlags() { return ""; }
	public boolean getUseSmallCLibrary() { return false; }
	public boolean getEmulateUnimplInstructions() { return false; }
	public boolean isCompilable() { return false; }
	public boolean isLoadable() { return false; }
	public boolean hasChanged() { return false; }
	public void save(Document doc, Element parent) { }
	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException { }
}
