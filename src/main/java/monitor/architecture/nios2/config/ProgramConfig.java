package monitor.architecture.nios2.config;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import monitor.architecture.generic.Architecture;

/**
 * The Nios II program configuration: the program type, its source files (or its ELF or SREC
 * file), and the build options. The ELF and SREC names that a build records are results, not
 * settings, so they do not set the changed flag; the other setters do when they change a value.
 */
public class ProgramConfig {
	private ProgramType programType = ProgramType.ASSEMBLY;
	private String[] sourceFiles = new String[0];
	private String srecFileName;
	private String elfFileName;
	private String startSymbol = "_start";
	private String compilerFlags = "";
	private boolean useSmallCLibrary;
	private boolean emulateUnimplInstructions;
	private boolean useDeviceDrivers;
	private boolean changed;

	public ProgramType getProgramType() {
		return programType;
	}

	public void setProgramType(ProgramType programType) {
		changed |= (this.programType != programType);
		this.programType = programType;
	}

	public String[] getSourceFiles() {
		return sourceFiles;
	}

	public void setSourceFiles(String[] sourceFiles) {
		changed |= !Arrays.equals(this.sourceFiles, sourceFiles);
		this.sourceFiles = sourceFiles;
	}

	public String getSRECFileName() {
		return srecFileName;
	}

	public void setSRECFileName(String srecFileName) {
		this.srecFileName = srecFileName;
	}

	public String getELFFileName() {
		return elfFileName;
	}

	public void setELFFileName(String elfFileName) {
		this.elfFileName = elfFileName;
	}

	/**
	 * Returns the symbol an assembly program starts at.
	 */
	public String getStartSymbol() {
		return startSymbol;
	}

	public void setStartSymbol(String startSymbol) {
		changed |= !startSymbol.equals(this.startSymbol);
		this.startSymbol = startSymbol;
	}

	/**
	 * Returns the extra compiler flags, an empty string for none.
	 */
	public String getCompilerFlags() {
		return compilerFlags;
	}

	public void setCompilerFlags(String compilerFlags) {
		changed |= !compilerFlags.equals(this.compilerFlags);
		this.compilerFlags = compilerFlags;
	}

	public boolean getUseSmallCLibrary() {
		return useSmallCLibrary;
	}

	public void setUseSmallCLibrary(boolean useSmallCLibrary) {
		changed |= (this.useSmallCLibrary != useSmallCLibrary);
		this.useSmallCLibrary = useSmallCLibrary;
	}

	public boolean getEmulateUnimplInstructions() {
		return emulateUnimplInstructions;
	}

	public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions) {
		changed |= (this.emulateUnimplInstructions != emulateUnimplInstructions);
		this.emulateUnimplInstructions = emulateUnimplInstructions;
	}

	/**
	 * Returns true if a C or C++ program is built with the HAL device drivers.
	 */
	public boolean getUseDeviceDrivers() {
		return useDeviceDrivers;
	}

	public void setUseDeviceDrivers(boolean useDeviceDrivers) {
		changed |= (this.useDeviceDrivers != useDeviceDrivers);
		this.useDeviceDrivers = useDeviceDrivers;
	}

	/**
	 * Assembly, C and C++ programs compile from their source files, an ELF program from its ELF
	 * file; an SREC program needs no compilation.
	 */
	public boolean isCompilable() {
		switch (programType) {
			case ASSEMBLY:
			case C:
			case CPP:
				return sourceFiles.length > 0;
			case ELF:
				return elfFileName != null;
			default:
				return false;
		}
	}

	/**
	 * A program loads once it has an SREC file.
	 */
	public boolean isLoadable() {
		return srecFileName != null;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void save(Document doc, Element parent) {
	}

	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException {
	}
}
