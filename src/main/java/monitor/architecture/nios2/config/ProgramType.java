package monitor.architecture.nios2.config;

/**
 * The kinds of Nios II program.
 */
public enum ProgramType {
	ASSEMBLY, C, CPP, ELF, SREC
}
