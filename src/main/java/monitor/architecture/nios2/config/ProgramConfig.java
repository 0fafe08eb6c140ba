package monitor.architecture.nios2.config;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import monitor.architecture.generic.Architecture;

/**
 * The Nios II program configuration: the program type, its source files (or its ELF or SREC
 * file), and the build options. The ELF and SREC names that a build records are results, not
 * settings, so they do not set the changed flag; the other setters do when they change a value.
 * It is saved as the {@code program} element of a configuration file.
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

	/**
	 * Appends the {@code program} element holding this configuration to parent and clears the
	 * changed flag. The source, ELF and SREC files are marked as file paths; an ELF or SREC
	 * file that is not set is left out.
	 */
	public void save(Document doc, Element parent) {
		Element elem = (Element) parent.appendChild(doc.createElement(PROGRAM_ELEMENT));
		SystemConfig.addElement(doc, elem, "type", programType.name(), false);
		Element filesElem = (Element) elem.appendChild(doc.createElement("source_files"));
		for (String sourceFile : sourceFiles) {
			SystemConfig.addElement(doc, filesElem, SOURCE_FILE_ELEMENT, sourceFile, true);
		}
		if (elfFileName != null) {
			SystemConfig.addElement(doc, elem, "elf_file", elfFileName, true);
		}
		if (srecFileName != null) {
			SystemConfig.addElement(doc, elem, "srec_file", srecFileName, true);
		}
		SystemConfig.addElement(doc, elem, "start_symbol", startSymbol, false);
		SystemConfig.addElement(doc, elem, "compiler_flags", compilerFlags, false);
		SystemConfig.addElement(doc, elem, "use_small_c_library", Boolean.toString(useSmallCLibrary), false);
		SystemConfig.addElement(doc, elem, "emulate_unimpl_instructions", Boolean.toString(emulateUnimplInstructions), false);
		SystemConfig.addElement(doc, elem, "use_device_drivers", Boolean.toString(useDeviceDrivers), false);
		changed = false;
	}

	/**
	 * Reads this configuration from the {@code program} element below parent and clears the
	 * changed flag.
	 *
	 * @throws Architecture.ConfigurationSerializeException if an element is missing or invalid
	 */
	public void load(Document doc, Element parent) throws Architecture.ConfigurationSerializeException {
		Element elem = SystemConfig.getElement(parent, PROGRAM_ELEMENT);
		String type = SystemConfig.getElementText(elem, "type", true);
		try {
			programType = ProgramType.valueOf(type);
		} catch (IllegalArgumentException e) {
			throw new Architecture.ConfigurationSerializeException("Invalid program type '" + type + "'.");
		}
		NodeList files = SystemConfig.getElement(elem, "source_files").getElementsByTagName(SOURCE_FILE_ELEMENT);
		sourceFiles = new String[files.getLength()];
		for (int i = 0; i < sourceFiles.length; i++) {
			sourceFiles[i] = files.item(i).getTextContent();
		}
		elfFileName = SystemConfig.getElementText(elem, "elf_file", false);
		srecFileName = SystemConfig.getElementText(elem, "srec_file", false);
		startSymbol = SystemConfig.getElementText(elem, "start_symbol", true);
		compilerFlags = SystemConfig.getElementText(elem, "compiler_flags", true);
		useSmallCLibrary = getBoolean(elem, "use_small_c_library");
		emulateUnimplInstructions = getBoolean(elem, "emulate_unimpl_instructions");
		useDeviceDrivers = getBoolean(elem, "use_device_drivers");
		changed = false;
	}

	private static boolean getBoolean(Element parent, String name) throws Architecture.ConfigurationSerializeException {
		String text = SystemConfig.getElementText(parent, name, true);
		if (!text.equals("true") && !text.equals("false")) {
			throw new Architecture.ConfigurationSerializeException("Invalid value '" + text + "' of '" + name + "'.");
		}
		return text.equals("true");
	}

	private static final String PROGRAM_ELEMENT = "program";
	private static final String SOURCE_FILE_ELEMENT = "source_file";
}
