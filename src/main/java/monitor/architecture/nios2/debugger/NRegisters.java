package monitor.architecture.nios2.debugger;

import monitor.architecture.generic.debugger.gdb.GDBRegisters;

/**
 * The 49 Nios II registers in GDB's numbering: r0..r31 (by their usual names where they have
 * one), pc (32) and the control registers.
 */
public class NRegisters extends GDBRegisters {

	/** Register names indexed by GDB register number. */
	public static final String[] NAMES = {
		"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7",
		"r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15",
		"r16", "r17", "r18", "r19", "r20", "r21", "r22", "r23",
		"et", "bt", "gp", "sp", "fp", "ea", "ba", "ra",
		"pc", "status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6",
		"exception", "pteaddr", "tlbacc", "tlbmisc", "eccinj", "badaddr", "config", "mpubase",
		"mpuacc"
	};

	public static final int PC = 32;

	public NRegisters(NDebugger debugger) {
		super(debugger, NAMES, PC);
	}
}
