/*
 * Drives a Nios II target through an external nios2-gdb-server process plus a GDB remote
 * connection. loadProgram, connect and resetSystem each start the server with arguments built from
 * the system and program configuration, then read its output until a success line appears.
 * startSession opens the connection and builds the debugger objects created by the factory
 * methods. continueExec runs the target with "s" and "c" commands, decoding stop replies until a
 * halt, an exit or a forced stop. The resetting flag and the symbols and source-code flags keep
 * state between sessions so symbols and source are loaded only once.
 */
package monitor.architecture.nios2.debugger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import monitor.Logger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.Registers;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.architecture.generic.debugger.Symbols;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.expression.ExpressionEvaluator;
import monitor.architecture.generic.debugger.gdb.Connection;
import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.instruction.Disassembler;
import monitor.architecture.generic.debugger.instruction.Instruction;
import monitor.architecture.generic.debugger.instruction.InstructionAddressException;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.architecture.generic.debugger.memory.MemoryAddressException;
import monitor.architecture.generic.debugger.terminal.Terminal;
import monitor.architecture.generic.debugger.trace.Trace;
import monitor.architecture.nios2.Nios2;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.debugger.instruction.NInstructionFactory;
import monitor.architecture.nios2.debugger.instruction.RType;
import monitor.architecture.nios2.debugger.trace.NTrace;
import monitor.misc.NumberFormat;
import monitor.misc.Tree;

public class NDebugger extends GDBDebugger {
	
	/**
	 * Same object as the one handed to the superclass, kept with its Nios2 type for configuration,
	 * install-directory and address-formatting calls.
	 */
	private Nios2 arch;
	/**
	 * Latest gdb server process; loadProgram, connect and resetSystem each replace it with a new
	 * process.
	 */
	private Process gdbProc;
	/**
	 * Set by the first initSymbols call, so later sessions and resets reuse the symbols already
	 * loaded.
	 */
	private boolean symbolsInitialized;
	private boolean sourceCodeInitialized;
	/**
	 * True only while resetSystem runs; it is cleared on every return path and hides the "Reusing
	 * ..." messages during a reset.
	 */
	private boolean resetting;
	
	// ------
	// Public
	// ------
	
	public NDebugger(Nios2 arch) {
		super(arch);
		this.arch = arch;
	}
	
	@Override
	public String getTitleString() {
		// Builds "name [status]" from the SREC path without its directory: "/a/b/prog.srec" with
		// status Paused gives "prog.srec [Paused]". Returns null when there is no program config
		// or no SREC name.
		String srecFileName = null;
		if (arch.getProgramConfig() != null) {
			srecFileName = arch.getProgramConfig().getSRECFileName();
		}
		if (srecFileName != null) {
			srecFileName = srecFileName.substring(srecFileName.lastIndexOf(File.separatorChar)+1);
		}
		if (srecFileName != null) {
			return(srecFileName + " [" + getStatus() + "]");
		}
		return(srecFileName);
	}
	
	@Override
	public boolean startSession() {
		// The connection is keyed by the CPU's JTAG hub instance id, the same id used to pick the
		// server's TCP port.
		if (!createConnection(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID())) {
			return(false);
		}
		// When object setup fails the connection is dropped before returning, so the session is
		// never left half open.
		if (!initDebuggerObjects()) {
			disconnectConnection();
			setStatus("Init error");
			return(false);
		}
		setStatus("Paused");
		return(super.startSession());
	}
	
	@Override
	public boolean endSession() {
		setStatus("Disconnected");
		return(super.endSession());
	}
	
	public boolean loadProgram() {
		ProgramConfig previousProgramConfig = arch.getProgramConfig();
		try {
			setStatus("Loading");
			// With no earlier program, or after a connect-only session, blank.srec is loaded in
			// place of a user program. The earlier config is put back on every exit path only when
			// lastSessionWasConnectToProcessor is set.
			if (previousProgramConfig == null || arch.lastSessionWasConnectToProcessor) {
				ProgramConfig newProgramConfig = new ProgramConfig();
				newProgramConfig.setProgramType(ProgramType.SREC);
				String newFileName = arch.getNiosInstallDir() + File.separator + "bin" + File.separator + "monitor" + File.separator + "blank.srec";
				newProgramConfig.setSRECFileName(newFileName);
				arch.setProgramConfig(newProgramConfig);
			}
			ProcessBuilder gdbProcBuilder = arch.executeCommand(composeGDBExecCommand());
			gdbProc = gdbProcBuilder.start();
			BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
			String str;
			String msgs = "";
			boolean verifyFailed = false;
			// Server output is gathered line by line until a line starts with "Verified OK". On
			// success the reader and process stay open and the server keeps running.
			while ((str = gdbIn.readLine()) != null) {
				if (msgs.length() > 0) {
					msgs += "\n";
				}
				msgs += str;
				if (str.startsWith("Verified OK")) {
					break;
				} else if (str.startsWith("Verify failed")) {
					verifyFailed = true;
				}
			}
			// A null line means the server's output ended before verification succeeded. The
			// gathered output is logged as an error, plus the likely causes if a "Verify failed"
			// line was seen.
			if (str == null) {
				gdbIn.close();
				Logger.error(msgs);
				if (verifyFailed) {
					Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
					Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
					Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
					Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
				}
				setStatus("Error");
				if (arch.lastSessionWasConnectToProcessor) {
					arch.setProgramConfig(previousProgramConfig);
				}
				return(false);
			}
			Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
			setStatus("Loaded");
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
			setStatus("Error");
			if (arch.lastSessionWasConnectToProcessor) {
				arch.setProgramConfig(previousProgramConfig);
			}
			return(false);
		}
		if (arch.lastSessionWasConnectToProcessor) {
			arch.setProgramConfig(previousProgramConfig);
		}
		return(true);
	}
	
	public boolean connect() {
		try {
			// Works like loadProgram, but the command always names blank.srec and the program
			// configuration is never changed.
			ProcessBuilder gdbProcBuilder = arch.executeCommand(composeGDBExecCommandWithoutLoad());
			gdbProc = gdbProcBuilder.start();
			BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
			String str;
			String msgs = "";
			boolean verifyFailed = false;
			while ((str = gdbIn.readLine()) != null) {
				if (msgs.length() > 0) {
					msgs += "\n";
				}
				msgs += str;
				if (str.startsWith("Verified OK")) {
					break;
				} else if (str.startsWith("Verify failed")) {
					verifyFailed = true;
				}
			}
			if (str == null) {
				gdbIn.close();
				Logger.error(msgs);
				if (verifyFailed) {
					Logger.log(DebuggerOutput.ERROR, "\nPossible causes for the SREC verification failure:");
					Logger.log(DebuggerOutput.ERROR, "1. Not enough memory in your Nios II system to contain the SREC file.");
					Logger.log(DebuggerOutput.ERROR, "2. The locations in your SREC file do not correspond to a memory device.");
					Logger.log(DebuggerOutput.ERROR, "3. You may need a properly configured PLL to access the SDRAM or Flash memory.");
				}
				setStatus("Error");
				return(false);
			}
			Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
			setStatus("Loaded");
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
			setStatus("Error");
			return(false);
		}
		return(true);
	}
	
	/**
	 * Overrides <code>GDBDebugger.continueExec</code>:
	 * if a breakpoint is set at the current PC, a single step is executed first;
	 * then execution continues until a breakpoint halts, a forced halt occurs or the program ends.
	 */
	@Override
	public void continueExec() throws DebuggerException {
		onContinueStart();
		// The PC is read from the original registers before they are swapped out, because the
		// first loop pass needs it for the breakpoint check.
		BigInteger curPC = registers.getValue(registers.getProgramCounter());
		NRegisters origRegisters = (NRegisters)registers;
		// While the target runs, stop-reply values go into a fresh register set. The finally block
		// restores the original even when an exception escapes, and it is refreshed afterwards.
		registers = createRegisters();
		try {
			boolean done = false;
			do {
				// If the target is parked on a breakpoint, one instruction is stepped before "c"
				// is sent so that "c" does not stop again at the same address. Exit, terminate and
				// unknown replies to the step are only logged, and "c" is still sent.
				if (breakpoints.hasBreakpoint(0, curPC)) {
					String response;
					response = gdbConn.sendCommand("s");
					StopReplyPacketType type = parseStopReplyPacketType(response);
					switch (type) {
						case EXITED: {
							Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has exited.");
							break;
						}
						case TERMINATED: {
							Logger.log(DebuggerOutput.WARNING, "GDB WARNING: Program has terminated.");
							break;
						}
						case UNKNOWN:
							if (!forcedHalt) {
								Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
							}
						default:
							break;
					}
				}
				String response;
				response = gdbConn.sendCommand("c");
				// resetSystem sets forcedDisconnect before stopping execution. In that case the
				// method returns at once with a forced-halt end, without parsing the reply or
				// refreshing registers.
				if (forcedDisconnect) {
					forcedDisconnect = false;
					forcedHalt = false;
					onContinueEnd(true);
					return;
				}
				StopReplyPacketType type = parseStopReplyPacketType(response);
				switch (type) {
					case STOP: {
						BigInteger[] regValues = extractStopReplyRegisterValues(response);
						// A null result means the stop reply had no usable register values, so the
						// loop ends with an error.
						if (regValues != null) {
							((NRegisters)registers).updateAllValues(regValues);
							expressionEvaluator.updateRegisterValues(registers);
							expressionEvaluator.refreshValues();
							// curPC is updated here so that, if the loop goes round again, the
							// step-over check above uses the address where the target stopped.
							curPC = registers.getValue(registers.getProgramCounter());
							String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
							if (forcedHalt) {
								Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);
								done = true;
								break;
							}
							// NO_HIT means the stop did not come from a breakpoint that this
							// debugger tracks. The instruction at the PC is decoded: an R-type
							// with opcode extension 0x34 is reported as a software breakpoint, and
							// anything else as a program break that may come from a watchpoint.
							Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
							if (breakpointTestResult.testResult == Breakpoint.TestResult.NO_HIT) {
								Instruction instr;
								try {
									instr = disassembler.disassemble(curPC);
								} catch (InstructionAddressException e) {
									// Decoding errors at the stop address are rethrown unchecked;
									// the finally block still puts back the original registers.
									throw new RuntimeException(e);
								} catch (MemoryAddressException e) {
									throw new RuntimeException(e);
								}
								if ((instr instanceof RType) && ((RType)instr).getOpCodeExtId() == 0x34) {
									Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Software breakpoint @ " + curPCStr);
									done = true;
								} else {
									Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (possible watchpoint)");
									done = true;
								}
							} else if (breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT) {
								Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
								String conditionStr = breakpointCondition.getSingleLineExpressionString();
								// An empty condition string adds no suffix, giving just "BREAK:
								// Program break @ <pc>".
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + ((conditionStr.length() > 0) ? " (Condition '" + conditionStr + "' met.)" : ""));
								done = true;
							}
						} else {
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
							done = true;
						}
						break;
					}
					case EXITED: {
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
					}
					case TERMINATED: {
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
						done = true;
						break;
					}
					// An unknown reply during a forced halt is expected and is not logged, but the
					// loop still ends.
					case UNKNOWN:
						if (!forcedHalt) {
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
						}
						done = true;
						break;
					default:
						break;
				}
			} while (!done);
		} finally {
			registers = origRegisters;
		}
		// Once the original registers are back they are refreshed, because the temporary set took
		// every update made during the run.
		registers.refreshAllValues();
		// forcedHalt is cleared before the end callback and its value is passed on, so the next
		// continue starts with the flag clear.
		boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		onContinueEnd(cachedForcedHalt);
	}

	@Override
	public boolean resetSystem() {
		resetting = true;
		// If a run or other debug action is active, forcedDisconnect makes continueExec return
		// early after stopExec. The thread then polls every 100 ms until no actions remain, so the
		// connection is never closed under a running command.
		if (areDebugActionsInProgress()) {
			try {
				forcedDisconnect = true;
				stopExec();
			} catch (DebuggerException e) {
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop execution.");
			}
			while (areDebugActionsInProgress()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
		disconnectConnection();
		try {
			setStatus("Resetting");
			ProcessBuilder gdbProcBuilder = arch.executeCommand(composeGDBResetExecCommand());
			gdbProc = gdbProcBuilder.start();
			BufferedReader gdbIn = new BufferedReader(new InputStreamReader(gdbProc.getInputStream()));
			String str;
			String msgs = "";
			boolean resetFailed = false;
			// Reads until a "Downloaded" line. A line with the reset prefix sets resetFailed
			// unless its remainder starts with "OK": "...processor: OK" gives false. If several
			// such lines appear, the last one decides.
			while ((str = gdbIn.readLine()) != null) {
				if (msgs.length() > 0) {
					msgs += "\n";
				}
				msgs += str;
				if (str.startsWith(GDB_RESET_PAUSE_PREFIX)) {
					resetFailed = !str.substring(GDB_RESET_PAUSE_PREFIX.length()).startsWith("OK");
				} else if (str.startsWith("Downloaded")) {
					break;
				}
			}
			// A reset counts as failed when the output ends before "Downloaded" or the reset line
			// did not report OK.
			if ((str == null) || resetFailed) {
				gdbIn.close();
				Logger.error(msgs);
				setStatus("Error");
				resetting = false;
				return(false);
			}
			Logger.log(DebuggerOutput.INFO, msgs, PROG_OUTPUT_COLOR);
		} catch (Exception e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Error starting GDB debugger server. (" + e + ")");
			setStatus("Error");
			resetting = false;
			return(false);
		}
		// After the server is restarted, the connection and debugger objects are rebuilt the same
		// way as in startSession. Symbols and source code are reused silently because resetting is
		// still true.
		if (!createConnection(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID())) {
			resetting = false;
			return(false);
		}
		if (!initDebuggerObjects()) {
			disconnectConnection();
			setStatus("Init error");
			resetting = false;
			return(false);
		}
		resetting = false;
		setStatus("Paused");
		onSystemReset();
		Logger.log(DebuggerOutput.INFO, "System reset complete.");
		return(true);
	}

	protected String[] composeGDBExecCommand() {
		BigInteger sysIdBaseAddress = null;
		String sysIdId = null;
		String sysIdTimestamp = null;
		PTFFile sysPTF = arch.getSystemConfig().getSystemPTF();
		PTFFile.NodeInfo sysNodeInfo = sysPTF.getSystemNode().value;
		boolean hasSysId = false;
		// Looks for the first MODULE node of class altera_avalon_sysid. Any exception while
		// scanning leaves hasSysId false, because it is set only after all three values are read,
		// so the three sysid arguments are left out.
		try {
			List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNodeInfo.getChildNodesOfType("MODULE");
			for (Iterator<Tree.Node<PTFFile.NodeInfo>> moduleNodeIter = moduleNodes.iterator(); moduleNodeIter.hasNext(); ) {
				PTFFile.NodeInfo moduleNodeInfo = moduleNodeIter.next().value;
				String moduleClass = moduleNodeInfo.getPropertyValue("class");
				if (moduleClass.equals("altera_avalon_sysid")) {
					String baseAddressStr = moduleNodeInfo.getPropertyAt("SLAVE control_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
					// The first two characters of the base address are dropped before it is parsed
					// as hex: "0x00001000" becomes 4096.
					sysIdBaseAddress = new BigInteger(baseAddressStr.substring(2), 16);
					String idStr = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\id");
					// A trailing "u" is stripped from id and timestamp: "12345u" gives "12345".
					sysIdId = (idStr.endsWith("u") ? idStr.substring(0, idStr.length()-1) : idStr);
					String timestampStr = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\timestamp");
					sysIdTimestamp = (timestampStr.endsWith("u") ? timestampStr.substring(0, timestampStr.length()-1) : timestampStr);
					hasSysId = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		// Nine fixed slots: program, -r, -c, cable, --tcpport, port, --instance, instance id and
		// SREC file. Three more are added when a sysid module was found.
		String[] args = new String[9 + (hasSysId ? 3 : 0)];
		int index = 0;
		args[index++] = "nios2-gdb-server";
		args[index++] = "-r";
		args[index++] = "-c";
		args[index++] = arch.getSystemConfig().getCable();
		args[index++] = "--tcpport";
		// Each JTAG hub instance gets its own port below BASE_PORT: instance 1 listens on
		// BASE_PORT - 1, which is the port createConnection is given through the same id.
		args[index++] = String.valueOf(Connection.BASE_PORT - arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
		args[index++] = "--instance";
		args[index++] = String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
		if (hasSysId) {
			args[index++] = "--sidp=" + arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			args[index++] = "--id=" + sysIdId;
			args[index++] = "--timestamp=" + sysIdTimestamp;
		}
		String fileName = arch.getProgramConfig().getSRECFileName();
		args[index++] = fileName;
		return(args);
	}

	/**
	 * Builds the same arguments as composeGDBExecCommand, except that the file is always
	 * blank.srec, whatever the program configuration says.
	 */
	protected String[] composeGDBExecCommandWithoutLoad() {
		BigInteger sysIdBaseAddress = null;
		String sysIdId = null;
		String sysIdTimestamp = null;
		PTFFile sysPTF = arch.getSystemConfig().getSystemPTF();
		PTFFile.NodeInfo sysNodeInfo = sysPTF.getSystemNode().value;
		boolean hasSysId = false;
		try {
			List<Tree.Node<PTFFile.NodeInfo>> moduleNodes = sysNodeInfo.getChildNodesOfType("MODULE");
			for (Iterator<Tree.Node<PTFFile.NodeInfo>> moduleNodeIter = moduleNodes.iterator(); moduleNodeIter.hasNext(); ) {
				PTFFile.NodeInfo moduleNodeInfo = moduleNodeIter.next().value;
				String moduleClass = moduleNodeInfo.getPropertyValue("class");
				if (moduleClass.equals("altera_avalon_sysid")) {
					String baseAddressStr = moduleNodeInfo.getPropertyAt("SLAVE control_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
					sysIdBaseAddress = new BigInteger(baseAddressStr.substring(2), 16);
					String idStr = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\id");
					sysIdId = (idStr.endsWith("u") ? idStr.substring(0, idStr.length()-1) : idStr);
					String timestampStr = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\timestamp");
					sysIdTimestamp = (timestampStr.endsWith("u") ? timestampStr.substring(0, timestampStr.length()-1) : timestampStr);
					hasSysId = true;
					break;
				}
			}
		} catch (Exception e) {
		}
		String[] args = new String[9 + (hasSysId ? 3 : 0)];
		int index = 0;
		args[index++] = "nios2-gdb-server";
		args[index++] = "-r";
		args[index++] = "-c";
		args[index++] = arch.getSystemConfig().getCable();
		args[index++] = "--tcpport";
		args[index++] = String.valueOf(Connection.BASE_PORT - arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
		args[index++] = "--instance";
		args[index++] = String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID());
		if (hasSysId) {
			args[index++] = "--sidp=" + arch.convertMemoryAddressValueToString(sysIdBaseAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
			args[index++] = "--id=" + sysIdId;
			args[index++] = "--timestamp=" + sysIdTimestamp;
		}
		String fileName = arch.getNiosInstallDir() + File.separator + "bin" + File.separator + "monitor" + File.separator + "blank.srec";
		args[index++] = fileName;
		return(args);
	}

	protected String[] composeGDBResetExecCommand() {
		// Reset arguments add --no-verify and never the sysid options, and they download the
		// current program's SREC again.
		String[] args = new String[] {
			"nios2-gdb-server",
			"-r",
			"-c",
			arch.getSystemConfig().getCable(),
			"--tcpport",
			String.valueOf(Connection.BASE_PORT - arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()),
			"--no-verify",
			"--instance",
			String.valueOf(arch.getSystemConfig().getCPUDeviceJTAGHubInstanceID()),
			arch.getProgramConfig().getSRECFileName()
		};
		return(args);
	}
	
	@Override
	public Symbols createSymbols() {
		return(new NSymbols(this));
	}

	@Override
	public SourceCode createSourceCode() {
		return(new NSourceCode(this));
	}

	@Override
	public Registers createRegisters() {
		return(new NRegisters(this));
	}
	
	@Override
	public Memory createMemory() {
		// Plain Memory is used directly; the two numbers are handed to its constructor unchanged.
		return(new Memory(this, 512, 0x10000));
	}
	
	@Override
	public Disassembler createDisassembler() {
		return(new Disassembler(this, new NInstructionFactory()));
	}
	
	@Override
	public ExpressionEvaluator createExpressionEvaluator() {
		return(new NExpressionEvaluator(this));
	}
	
	@Override
	public Breakpoints createBreakpoints() {
		return(new Breakpoints(this));
	}
	
	@Override
	public Terminal createTerminal() {
		return(new NTerminal(this));
	}
	
	@Override
	public Trace createTrace() {
		return(new NTrace(this));
	}

	@Override
	protected boolean initSymbols() {
		// Only the first call does the real initialization; later sessions keep the symbols
		// already loaded, which assumes the program has not changed.
		if (!symbolsInitialized) {
			symbolsInitialized = true;
			return(super.initSymbols());
		}
		if (!resetting) {
			Logger.log(DebuggerOutput.INFO, "Reusing symbols from last session.");
		}
		return(true);
	}

	@Override
	protected boolean initSourceCode() {
		// Same one-time rule as initSymbols, applied to the source code.
		if (!sourceCodeInitialized) {
			sourceCodeInitialized = true;
			return(super.initSourceCode());
		}
		if (!resetting) {
			Logger.log(DebuggerOutput.INFO, "Reusing source code from last session.");
		}
		return(true);
	}

	@Override
	protected boolean initRegisters() {
		if (!super.initRegisters()) {
			return(false);
		}
		try {
			// After the base initialization, ids 0 to 31 are set to zero except ids 25 and 30,
			// which keep their values. A failed write ends initialization, and startSession then
			// disconnects.
			for (int regId=0; regId<=31; regId++) {
				if (regId==25 || regId==30) {
					continue;
				}
				registers.setValue(regId, BigInteger.ZERO);
			}
		} catch (DebuggerException e) {
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not write zero to general-purpose registers. See GDB log for more details.");
			return(false);
		}
		// Changed flags are cleared so that the zero writes are not shown as register changes when
		// the session starts.
		registers.clearChangedFlags();
		return(true);
	}

	/**
	 * Color used when logging gdb server output after a successful load, connect or reset.
	 */
	public static final Color PROG_OUTPUT_COLOR = new Color(9, 166, 134);
	/**
	 * resetSystem matches lines starting with this text and reads the reset result that follows
	 * it.
	 */
	public static final String GDB_RESET_PAUSE_PREFIX = "Resetting and pausing target processor: ";
	
}
