/*
 * Implements the generic debugger on top of a GDB remote serial protocol connection. Register,
 * memory and breakpoint operations each build one or more protocol packets, send them through
 * gdbConn, and decode the hex replies, flipping byte order for little-endian targets. Execution is
 * controlled only with single-step packets: continueExec and runUntilExec loop over steps, load
 * each stop reply's registers into a temporary register set, re-evaluate expressions, and test
 * breakpoints or a halt condition after every step. The forcedHalt and forcedDisconnect flags are
 * set by stopExec and endSession and read by those loops after each step reply. A connection must
 * be created with createConnection before any command is sent, and disconnectConnection clears it
 * again.
 */
package monitor.architecture.generic.debugger.gdb;

import java.math.BigInteger;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianess;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerException;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.expression.Expression;
import monitor.architecture.generic.debugger.memory.Memory;
import monitor.misc.NumberFormat;

public abstract class GDBDebugger extends Debugger
{
	public GDBDebugger(Architecture arch)
	{
		super(arch);
	}
	
	public Connection getConnection()
	{
		return gdbConn;
	}
	
	/**
	 * Routes the COMMAND and RESPONSE message types, which carry the GDB traffic, to the given
	 * output with their default colors. unregisterLoggerOutput undoes both registrations.
	 */
	public void registerLoggerOutput(Logger.Output output)
	{
		Logger.registerMessageType(DebuggerOutput.COMMAND, output, DebuggerOutput.DEFAULT_COMMAND_COLOR);
		Logger.registerMessageType(DebuggerOutput.RESPONSE, output, DebuggerOutput.DEFAULT_RESPONSE_COLOR);
	}
	
	public void unregisterLoggerOutput(Logger.Output output)
	{
		Logger.unregisterMessageType(DebuggerOutput.COMMAND, output);
		Logger.unregisterMessageType(DebuggerOutput.RESPONSE, output);
	}
	
	/**
	 * Has two outcomes. If a debug action is running, it only requests a stop and returns false,
	 * leaving the connection open. Otherwise it closes the connection and defers to the base
	 * class.
	 */
	@Override
	public boolean endSession()
	{
		if(areDebugActionsInProgress())
		{
			// Set before interrupting, so that the stepping loop, when its pending "s" reply
			// returns, ends the action instead of processing the reply.
			forcedDisconnect = true;
			
			try
			{
				stopExec();
			}
			catch(DebuggerException e)
			{
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not stop program execution. (" + e + ")");
			}
			
			// The session is not ended here; the stepping loop clears forcedDisconnect and ends
			// the action after the interrupt takes effect.
			return false;
		}
		else
		{
			// A failed reset has already dropped the connection
			if(gdbConn != null)
			{
				disconnectConnection();
			}
			return super.endSession();
		}
	}
	
	/**
	 * Sends the protocol "P<id>=<value>" packet, with the register id in hex and the value as hex
	 * digits in target byte order. Any reply that is not empty and not of the form "Enn" is taken
	 * as success.
	 */
	@Override
	public void writeRegisterValue(int regId, BigInteger regValue) throws DebuggerException
	{
		// The hex string is formatted most-significant byte first, so for little-endian targets
		// the bytes are swapped first, so that the digits follow the target's byte order.
		if(arch.getEndianess() == Endianess.LITTLE)
		{
			regValue = arch.flipRegisterValueBytes(regValue);
		}
		
		final String regIdStr = Util.intToHex(regId, 0);
		final String regValueStr = arch.convertRegisterValueToString(regValue, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		final String response = gdbConn.sendCommand("P" + regIdStr + "=" + regValueStr);
		
		if((response != null) && !GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{
			return;
		}
		else
		{
			throw new DebuggerException("Could not write register value. See GDB log for more details.");
		}
	}
	
	/**
	 * Sends "p<id>" and parses the reply as one hex register value. This is the reverse of
	 * writeRegisterValue, including the byte swap for little-endian targets.
	 */
	@Override
	public BigInteger readRegisterValue(int regId) throws DebuggerException
	{
		final String regIdStr = Util.intToHex(regId, 0);
		final String response = gdbConn.sendCommand("p" + regIdStr);
		
		if((response != null) && !GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{
			BigInteger regValue = arch.convertStringToRegisterValue(response, NumberFormat.UNSIGNED_HEXADECIMAL);
			
			if(arch.getEndianess() == Endianess.LITTLE)
			{
				regValue = arch.flipRegisterValueBytes(regValue);
			}
			
			return regValue;
		}
		else
		{
			throw new DebuggerException("Could not read register value. See GDB log for more details.");
		}
	}
	
	/**
	 * Decodes the "g" reply as consecutive fixed-width fields, one per register, in register id
	 * order.
	 */
	public BigInteger[] readAllRegisterValues() throws DebuggerException
	{
		// Send the "g" GDB remote stub packet to read all register values
		final String response = gdbConn.sendCommand("g");			
		
		if((response != null) && !GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
		{
			final int regCount = registers.getCount();				// # of registers to be read
			// Two hex characters per byte; for example, 4-byte registers take 8 characters each,
			// so 16 registers need at least 128 characters. Characters beyond that are ignored.
			final int charsPerReg = arch.getRegisterSize() * 2;		// Characters to read per register value
			
			boolean isLittleEndian = (arch.getEndianess() == Endianess.LITTLE);
	
			// Make sure the response contains enough characters
			if(response.length() >= charsPerReg * regCount)
			{
				final BigInteger[] values = new BigInteger[regCount];
				
				// strIndex advances by one register width per iteration, so register i is read
				// from characters i*charsPerReg up to (i+1)*charsPerReg.
				for(int i = 0, strIndex = 0; i < regCount; strIndex += charsPerReg, i++)
				{
					final String str = response.substring(strIndex, strIndex + charsPerReg);
					
					try
					{
						values[i] = arch.convertStringToRegisterValue(str, NumberFormat.UNSIGNED_HEXADECIMAL);
						
						if(isLittleEndian)
						{
							values[i] = arch.flipRegisterValueBytes(values[i]);
						}
					}
					catch(NumberFormatException e)
					{
						throw new DebuggerException("Register value is not a valid hexadecimal number. See GDB log for more details.", e);
					}
				}
					
				return values;
			}
			else
			{
				throw new DebuggerException("Read register values response string is too short. See GDB log for more details.");
			}
		}
		else
		{
			throw new DebuggerException("Could not read register values. See GDB log for more details.");
		}
	}
	
	/** {@inheritDoc}
	 * Sends the command to GDB without filtering the response.
	 * @see Connection#sendCommand(String)
	*/
	@Override
	public String sendCommand(String command) throws Exception
	{
		// Wraps any failure in a new Exception whose cause is the original one, so callers still
		// reach the underlying error through getCause.
		try
		{
			return gdbConn.sendCommand(command);
		} 
		catch(Exception e)
		{
			throw new Exception(e);
		}
	}

	/**
	 * Performs one "s" step and updates the register set from the stop reply. When the reply
	 * carries no usable register list, it reads the registers back instead.
	 */
	@Override
	public void singleStepExec() throws DebuggerException
	{
		onSingleStepStart();
		
		// Send the command for single step and expect a stop reply packet
		String response = gdbConn.sendCommand("s");
		
		// Disconnect requested while stepping?
		if(forcedDisconnect)
		{
			// The disconnect path ends the action with endDebugAction and skips onSingleStepEnd
			// and any register update.
			forcedDisconnect = false;
			endDebugAction();
			return;
		}
		
		// forcedHalt is set by stopExec; here it only adds a log line and suppresses the
		// unknown-reply error below, and it is cleared after the switch.
		if(forcedHalt)
		{
			Logger.log(DebuggerOutput.FORCED_HALT, "Single step forced halt.");
		}
		
		// Parse the stop reply packet
		StopReplyPacketType type = parseStopReplyPacketType(response);
		
		switch(type)
		{
			case STOP:
			{
				// Extract the register values
				final BigInteger[] regValues = extractStopReplyRegisterValues(response);
				
				// A null array means the packet could not be parsed; that case was already logged
				// inside extractStopReplyRegisterValues.
				if(regValues != null)
				{
					// Update all the register values
					((GDBRegisters)registers).updateAllValues(regValues);
				}
				else
				{
					Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
				}
				
				break;
			}
			case EXITED:
			{
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
				break;
			}
			case TERMINATED:
			{
				Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
				break;
			}
			case UNKNOWN:
			{
				// If the single step is forcefully halted, don't print an error
				if(!forcedHalt)
				{
					Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
				}

				break;
			}
		}
		
		// If no regular stop reply was received, refresh the register values
		if((type != StopReplyPacketType.STOP))
		{
			registers.refreshAllValues();
		}
		
		forcedHalt = false;
		
		// Update the callbacks
		onSingleStepEnd();
	}

	/**
	 * Sends nothing; it only brackets the call with the start and end callbacks so listeners still
	 * see a debug action begin and finish.
	 */
	@Override
	public void refreshMemoryExec() throws DebuggerException
	{
		onDebugActionStart();
		
		// No-op
		onDebugActionEnd();
	}

	/**
	 * Runs by repeated single steps rather than a continue packet. After every step it evaluates
	 * expressions and breakpoints against the new registers, and stops on a forced halt, a
	 * breakpoint that halts, program exit, or an unusable reply.
	 */
	@Override
	public void continueExec() throws DebuggerException
	{
		onContinueStart();
		
		// The real register set is kept aside and a fresh one from createRegisters receives the
		// per-step values. The finally block below restores the original even on the early
		// disconnect return.
		final GDBRegisters origRegisters = (GDBRegisters) registers;
		
		// Use a temporary register set while stepping
		registers = createRegisters();
		
		try
		{
			boolean done = false;
			
			do
			{
				// Send the command for single step and expect a stop reply packet
				final String response = gdbConn.sendCommand("s");
			
				// Disconnect requested while running?
				if(forcedDisconnect)
				{
					forcedDisconnect = false;
					onContinueEnd(true);
					// The return runs the finally block, so registers are restored. No final
					// refreshAllValues happens on this path.
					return;
				}
				
				// Parse the stop reply packet
				final StopReplyPacketType type = parseStopReplyPacketType(response);
				
				switch(type)
				{
					case STOP:
					{
						// Extract the register values
						final BigInteger[] regValues = extractStopReplyRegisterValues(response);
						
						if(regValues != null)
						{
							// Update all the register values
							((GDBRegisters)registers).updateAllValues(regValues);
							
							// Update the expression cache with the new values and refresh
							expressionEvaluator.updateRegisterValues(registers);
							expressionEvaluator.refreshValues();
							
							// Get the current PC value
							final BigInteger curPC = registers.getValue(registers.getProgramCounter());
							final String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
							
							// Check if we hit a forced halt
							if(forcedHalt)
							{
								Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);							
								done = true;
								// This break leaves only the switch; done is what ends the
								// do-while loop.
								break;
							}
		
							// Test the breakpoints; a step with no breakpoint hit does not stop this loop
							final Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
							
							// Test for breakpoint halt response
							if(breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
							{
								final Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
								final String conditionStr = breakpointCondition.getSingleLineExpressionString();
								// The condition text is appended only when the breakpoint has a
								// non-empty condition string.
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + ((conditionStr.length() > 0) ? " (Condition '" + conditionStr + "' met.)" : ""));							
								done = true;
								break;
							}
						}
						else
						{
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
							done = true;
						}
						break;
					}
					case EXITED:
					{
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
					}
					case TERMINATED:
					{
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
						done = true;
						break;
					}
					case UNKNOWN:
					{
						if(!forcedHalt)
						{
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
						}
						done = true;
						break;
					}
				}
			}
			while(!done);
		}
		finally
		{
			// Restores the caller's register set whether the loop ended normally, returned early
			// or threw a DebuggerException.
			registers = origRegisters;
		}
		
		// Refresh actual registers
		registers.refreshAllValues();
		
		// Cache the halt state for the callbacks
		final boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		
		// Notify Debug listeners
		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * Same stepping loop as continueExec, with haltCondition evaluated after each step. The
	 * condition is tested before the breakpoints, so if both are met on the same step, the
	 * run-until message is the one logged.
	 */
	@Override
	public void runUntilExec(Expression haltCondition) throws DebuggerException
	{
		onContinueStart();
		
		final GDBRegisters origRegisters = (GDBRegisters) registers;
		
		// Use a temporary register set while stepping
		registers = createRegisters();
		
		try
		{
			boolean done = false;
			
			do
			{
				// Send the command for single step and expect a stop reply packet
				final String response = gdbConn.sendCommand("s");
				
				// Disconnect requested while running?
				if(forcedDisconnect)
				{
					forcedDisconnect = false;
					onContinueEnd(true);
					return;
				}

				// Parse the stop reply packet
				final StopReplyPacketType type = parseStopReplyPacketType(response);
				
				switch(type)
				{
					case STOP:
					{
						// Extract the register values
						final BigInteger[] regValues = extractStopReplyRegisterValues(response);
						
						if(regValues != null)
						{
							// Update all the register values
							((GDBRegisters)registers).updateAllValues(regValues);
							
							// Update the expression cache with the new values and refresh
							expressionEvaluator.updateRegisterValues(registers);
							expressionEvaluator.refreshValues();
							
							// Get the current PC value
							final BigInteger curPC = registers.getValue(registers.getProgramCounter());
							final String curPCStr = arch.convertMemoryAddressValueToString(curPC, NumberFormat.UNSIGNED_HEXADECIMAL, true, true);
							
							// Check if we hit a forced halt
							if(forcedHalt)
							{
								Logger.log(DebuggerOutput.FORCED_HALT, "Program stopped @ " + curPCStr);							
								done = true;
								break;
							}
							
							// evaluateCondition reads values refreshed by the evaluator just
							// above, so it sees the registers after this step.
							if(haltCondition.evaluateCondition())
							{
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + " (Run until condition '" + haltCondition.getSingleLineExpressionString() + "' met.)");
								done = true;
								break;
							}
		
							// Test the breakpoints
							final Breakpoints.BreakpointTestResult breakpointTestResult = breakpoints.testBreakpoints();
							
							// Test for breakpoint halt response
							if(breakpointTestResult.testResult == Breakpoint.TestResult.HIT_AND_HALT)
							{
								final Expression breakpointCondition = breakpointTestResult.breakpoint.getCondition();
								final String conditionStr = breakpointCondition.getSingleLineExpressionString();
								Logger.log(DebuggerOutput.BREAKPOINT, "BREAK: Program break @ " + curPCStr + ((conditionStr.length() > 0) ? " (Condition '" + conditionStr + "' met.)" : ""));							
								done = true;
								break;
							}
						}
						else
						{
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Could not extract register values from stop reply packet. See GDB log for more details.");
							done = true;
						}
						break;
					}
					case EXITED:
					{
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has exited.");
						done = true;
						break;
					}
					case TERMINATED:
					{
						Logger.log(DebuggerOutput.WARNING, "WARNING: Program has terminated.");
						done = true;
						break;
					}
					case UNKNOWN:
					{
						if(!forcedHalt)
						{
							Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Unknown stop reply packet type. See GDB log for more details.");
						}
						done = true;
						break;
					}
				}
			}
			while(!done);
		}
		finally
		{
			registers = origRegisters;
		}

		// Refresh actual registers
		registers.refreshAllValues();
		
		// Cache the halt state for the callbacks
		final boolean cachedForcedHalt = forcedHalt;
		forcedHalt = false;
		
		// Notify Debug listeners
		onContinueEnd(cachedForcedHalt);
	}

	/**
	 * The flag is set before Ctrl-C is sent, so it is already true when the interrupted step's
	 * reply reaches the stepping loop. That reply is then reported as a forced halt rather than an
	 * error.
	 */
	@Override
	public void stopExec() throws DebuggerException
	{
		forcedHalt = true;
		
		// Send ctrl-c to interrupt the target
		gdbConn.sendCtrlC();
	}
	
	/**
	 * Creates the GDB server connection.
	 * 
	 * @param tcpOffset the tcp port offset
	 * @return true iff the gdb connection was successfully created
	 */
	protected boolean createConnection(int tcpOffset)
	{
		// gdbConn is assigned before connecting, so it stays non-null even when connect returns
		// false. A further createConnection then throws until disconnectConnection is called.
		if(gdbConn == null)
		{
			gdbConn = new Connection();
			return gdbConn.connect(tcpOffset);
		}
		else 
		{
			throw new IllegalStateException("GDB connection already exists.");
		}
	}
	
	/**
	 * Creates the GDB server connection.
	 * 
	 * @param hostName the host name of the gdb server
	 * @param tcpPortNum the tcp port number
	 * 
	 * @return true iff the gdb connection was successfully created
	 */
	protected boolean createConnection(String hostName, int tcpPortNum)
	{
		if(gdbConn == null)
		{
			gdbConn = new Connection();
			return gdbConn.connect(hostName, tcpPortNum);
		}
		else 
		{
			throw new IllegalStateException("GDB connection already exists.");
		}
	}

	/**
	 * Requires an existing connection, since gdbConn is dereferenced without a null check;
	 * endSession checks for null before calling it.
	 */
	protected void disconnectConnection()
	{
		gdbConn.disconnect();
		gdbConn = null;
	}
	
	protected enum StopReplyPacketType
	{
		STOP,			// Target has stopped.
		EXITED,			// Target program has stopped running.
		TERMINATED,		// Target program has been terminated.
		UNKNOWN			// Unrecognized/error/etc.
	}
	
	/**
	 * Classifies a reply by its first character only. A null or empty reply, or any other first
	 * character such as 'S' or 'O', yields UNKNOWN.
	 */
	protected StopReplyPacketType parseStopReplyPacketType(String response)
	{
		// Non-empty response?
		if((response != null) && (response.length() > 0))
		{
			switch(response.charAt(0))
			{
				case 'T':
					return StopReplyPacketType.STOP;
				case 'W':
					return StopReplyPacketType.EXITED;
				case 'X':
					return StopReplyPacketType.TERMINATED;
			}
		}
		
		return StopReplyPacketType.UNKNOWN;
	}
	
	/**
	 * Parses a "T" stop reply: 'T', two signal digits, then "id:value;" pairs with the id and
	 * value in hex. For example, "T050f:10000000;" sets entry 15 from "10000000", byte-swapped on
	 * little-endian targets.
	 */
	protected BigInteger[] extractStopReplyRegisterValues(String response)
	{
		// Check length
		if(response.length() < 3)
		{
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply response string - insufficient length (check GDB log).");
			return null;
		}
		
		// Check header
		final String head = response.substring(0, 3);
		
		if(head.charAt(0) != 'T')
		{
			Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Invalid stop reply register response string - unrecognized header (check GDB log).");
			return null;			
		}
		
		// Registers not named in the packet stay null in this array, so callers receive a sparse
		// array indexed by register id.
		final BigInteger[] regValues = new BigInteger[registers.getCount()];
		
		boolean isLittleEndian = (arch.getEndianess() == Endianess.LITTLE);
		
		// Splitting on both ':' and ';' turns the pair list into alternating id and value tokens.
		// A missing value after the last id raises NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(response.substring(3), ":;");
		
		while(tokens.hasMoreTokens())
		{
			final String regIdStr, regValueStr;
			
			try
			{
				regIdStr = tokens.nextToken();
				regValueStr = tokens.nextToken();
			}
			catch(NoSuchElementException e)
			{
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Mismatched name-value pairs in stop reply register response string. See GDB log for more details. (" + e + ")");
				return null;
			}
			
			// Extract the register ID
			final int regId;
			
			try
			{
				regId = Util.hexToInt(regIdStr);
				
				// Skip any register IDs beyond our capabilities
				if(regId >= registers.getCount())
				{
					continue;
				}
			}
			catch(NumberFormatException e)
			{
				// Pairs whose name is not a hex number are skipped rather than treated as errors,
				// as are ids at or above the register count. Only a malformed value aborts the
				// parse.
				continue;
			}
			
			// Extract the register value
			try
			{
				regValues[regId] = arch.convertStringToRegisterValue(regValueStr, NumberFormat.UNSIGNED_HEXADECIMAL);
				
				if(isLittleEndian)
				{
					regValues[regId] = arch.flipRegisterValueBytes(regValues[regId]);
				}
			}
			catch(NumberFormatException e)
			{
				Logger.log(DebuggerOutput.ERROR, "GDB ERROR: Stop reply packet has malformed register value. See GDB log for more details. (" + e + ")");
				return null;
			}
		}
		
		return regValues;
	}
	
	/**
	 * Builds one "M<addr>,<length>:<data>" packet. The length is the total byte count in hex; for
	 * example, 3 values of 2 bytes give length 6 followed by 12 hex digits. Only the exact reply
	 * "OK" counts as success.
	 */
	@Override
	public void writeMemoryValues(BigInteger startAddress, BigInteger[] values, int valueByteSize) throws DebuggerException
	{		
		final StringBuilder cmdString = new StringBuilder("M");
		 
		final String addrStr = arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
		 
		cmdString.append(addrStr);
		cmdString.append(",");
		cmdString.append(Util.intToHex(values.length * valueByteSize, 0));
		cmdString.append(":");

		 // Append the write value strings
		 final boolean littleEndian = (arch.getEndianess() == Endianess.LITTLE);
		 
		 for(int i = 0; i < values.length; i++)
		 {
			 BigInteger value = values[i];
			 
			if(littleEndian)
			{
				// Each value is swapped within its own valueByteSize bytes, so the hex digits
				// appear in target memory order.
				value = Util.flipBytes(value, valueByteSize);
			}
			 
			cmdString.append(Util.convertToString(value, valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL, true, false));
		}
		
		final String response = gdbConn.sendCommand(cmdString.toString());
		
		if("OK".equals(response))
		{
			return;
		}
		else
		{
			throw new DebuggerException("Could not write memory values starting @ " + addrStr + ". See GDB log for more details.");
		}
	}

	/**
	 * Reads numValues values starting at startAddress by walking the range in valueByteSize steps.
	 * Each contiguous run of ordinary memory becomes one "m" packet, and addresses the
	 * architecture reports as non-memory devices are skipped, so their entries stay
	 * UNMAPPED_VALUE.
	 */
	BigInteger[] partitionTheCommands(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException {
		final BigInteger[] result = new BigInteger[numValues];
		for(int i = 0; i < result.length; i++) {
			result[i] = Memory.UNMAPPED_VALUE;
		}
		int k = 0;
		long curStartAddress = startAddress.longValue();
		long curEndAddress = curStartAddress;
		// Example: start 0x100, 4 values of 2 bytes, device at 0x104, giving a final end of 0x108.
		// The loop reads 0x100,4 into entries 0 and 1, skips 0x104, then reads 0x106,2 into entry
		// 3, leaving entry 2 UNMAPPED_VALUE.
		final long finalEndAddress = curStartAddress + numValues * valueByteSize;
		// Read contiguous memory ranges, skipping addresses that belong to non-memory devices
		while(curEndAddress<=finalEndAddress){
			// The range is flushed when the next address is a device, or when the walk reaches the
			// end of the requested block.
			if(arch.isNonMemoryDevice(BigInteger.valueOf(curEndAddress)) || curEndAddress==finalEndAddress){
				if(curEndAddress!=curStartAddress){
					final StringBuilder cmdString = new StringBuilder("m");
					
					final String addrStr = arch.convertMemoryAddressValueToString(BigInteger.valueOf(curStartAddress), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
					
					cmdString.append(addrStr);
					cmdString.append(",");
					// The byte count of the pending run is curEndAddress - curStartAddress, in
					// hex.
					cmdString.append(Util.intToHex((int)(curEndAddress-curStartAddress), 0));
					
					String response = null;
					
					if(gdbConn != null)
					{
						response = gdbConn.sendCommand(cmdString.toString());
		
						if((response != null) && !GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
						{
							boolean littleEndian = (arch.getEndianess() == Endianess.LITTLE);
							// k is the index of the first value this run fills, measured from the
							// original start address; the reply is then decoded from its
							// beginning.
							k = (int)(curStartAddress - startAddress.longValue())/valueByteSize;
							for(int i = k, responseIndex = 0; i < (int)(curEndAddress - startAddress.longValue())/valueByteSize; responseIndex += valueByteSize * 2, i++)
							{
								final int endResponseIndex = responseIndex + valueByteSize * 2;
								
								if(endResponseIndex <= response.length())
								{
									result[i] = Util.convertFromString(response.substring(responseIndex, endResponseIndex), valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
	
									if(littleEndian)
									{
										result[i] = Util.flipBytes(result[i], valueByteSize);
									}
								}
								else
								{
									// If the reply is shorter than the run, the values without
									// enough hex digits are marked INVALID_VALUE instead of
									// failing the read.
									result[i] = Memory.INVALID_VALUE;
								}
							}
						}
						else
						{
							throw new DebuggerException("Could not read memory values starting @ " + addrStr + ". See GDB log for more details.");
						}
					}
					
					// Without a connection nothing is read, but the run is still consumed, so its
					// entries keep UNMAPPED_VALUE.
					curStartAddress = curEndAddress;
					continue;
				}
				else if(arch.isNonMemoryDevice(BigInteger.valueOf(curEndAddress)) && curEndAddress==curStartAddress)
				{
					// A device address with no pending run is stepped over by one value, and the
					// next run starts after it.
					curEndAddress=curEndAddress+valueByteSize;
					curStartAddress = curEndAddress;
					continue;
				}
			}
			curEndAddress=curEndAddress+valueByteSize;
		}
		return result;
	}
	
	/**
	 * When refresh memory was not selected, it reads through partitionTheCommands, which skips
	 * device addresses. Otherwise it sends a single "m" packet for the whole range, device
	 * addresses included.
	 */
	@Override
	public BigInteger[] readMemoryValues(BigInteger startAddress, int numValues, int valueByteSize) throws DebuggerException
	{
		
		boolean refreshMemorySelected = getArchitecture().wasRefreshMemorySelected();
		if(!refreshMemorySelected){
			return partitionTheCommands(startAddress, numValues,valueByteSize);
		}
		else
		{
			final StringBuilder cmdString = new StringBuilder("m");
			
			final String addrStr = arch.convertMemoryAddressValueToString(startAddress, NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
			
			cmdString.append(addrStr);
			cmdString.append(",");
			cmdString.append(Util.intToHex(numValues * valueByteSize, 0));
			
			BigInteger[] values = new BigInteger[numValues];
			
			String response = null;
			
			if(gdbConn != null)
			{
				response = gdbConn.sendCommand(cmdString.toString());
	
				if((response != null) && !GDB_RESPONSE_ERROR_PATTERN.matcher(response).matches())
				{
					boolean littleEndian = (arch.getEndianess() == Endianess.LITTLE);
					
					// Each value takes valueByteSize*2 hex characters. For example, 4 values of 2
					// bytes need 16 characters, and a 12-character reply fills three values and
					// marks the last one INVALID_VALUE.
					for(int i = 0, responseIndex = 0; i < values.length; responseIndex += valueByteSize * 2, i++)
					{
						final int endResponseIndex = responseIndex + valueByteSize * 2;
						
						if(endResponseIndex <= response.length())
						{
							values[i] = Util.convertFromString(response.substring(responseIndex, endResponseIndex), valueByteSize, NumberFormat.UNSIGNED_HEXADECIMAL);
	
							if(littleEndian)
							{
								values[i] = Util.flipBytes(values[i], valueByteSize);
							}
						}
						else
						{
							values[i] = Memory.INVALID_VALUE;
						}
					}
				}
				else
				{
					throw new DebuggerException("Could not read memory values starting @ " + addrStr + ". See GDB log for more details.");
				}
			}
			else
			{
				// With no connection, every value is reported as UNMAPPED_VALUE rather than
				// raising an error.
				for(int i = 0; i < values.length; i++)
				{
					values[i] = Memory.UNMAPPED_VALUE;
				}
			}
			
			return values;
		}
	}
	
	/**
	 * Maps this debugger's type numbers to protocol Z/z kinds. Type 0 inserts or removes a
	 * hardware breakpoint sized by the instruction size; types 1, 2 and 3 become read (Z3), write
	 * (Z2) and access (Z4) watchpoints sized by the memory word size. The order matches
	 * BREAKPOINT_TYPE_NAMES.
	 */
	@Override
	public boolean setBreakpointEnabledState(Breakpoint breakpoint, boolean enabled) throws DebuggerException
	{
		final String addressStr = arch.convertMemoryAddressValueToString(breakpoint.getAddress(), NumberFormat.UNSIGNED_HEXADECIMAL, true, false);
 		
 		final String cmd;
 		
 		switch(breakpoint.getType())
 		{
 			case 0:
 				cmd = (enabled ? "Z" : "z") + "1," + addressStr + "," + arch.getInstructionSize();
 				break;
 			case 1:
 				cmd = (enabled ? "Z" : "z") + "3," + addressStr + "," + arch.getMemoryWordSize();
 				break;
 			case 2:
 				cmd = (enabled ? "Z" : "z") + "2," + addressStr + "," + arch.getMemoryWordSize();
 				break;
 			case 3:
 				cmd = (enabled ? "Z" : "z") + "4," + addressStr + "," + arch.getMemoryWordSize();
 				break;
 			default:
 				throw new UnsupportedOperationException("Unrecognized breakpoint type.");
 		}
 		
		final String response = gdbConn.sendCommand(cmd);
		
		// Any reply other than "OK", including an empty reply, yields false rather than an
		// exception.
		return ((response != null) && response.equals("OK"));
	}
	
	@Override
	public int[] getBreakpointTypes()
	{
		return BREAKPOINT_TYPES;
	}
	
	/**
	 * Searches linearly for the position of type in BREAKPOINT_TYPES and returns the name at the
	 * same index. The two arrays must stay the same length and order.
	 */
	@Override
	public String getBreakpointTypeName(int type)
	{
		int index = 0;
		
		while((index < BREAKPOINT_TYPES.length) && (BREAKPOINT_TYPES[index] != type))
		{
			index++;
		}
		
		if(index < BREAKPOINT_TYPES.length)
		{
			return BREAKPOINT_TYPE_NAMES[index];
		}
		else
		{
			throw new IllegalArgumentException("Invalid breakpoint type.");
		}
	}	
	
	/**
	 * The empty alternative makes an empty reply count as an error together with "E" plus two
	 * digits. matches() requires the whole reply to fit, so "E01" matches but "E01x" does not.
	 */
	public static final Pattern GDB_RESPONSE_ERROR_PATTERN = Pattern.compile("(?:E\\d{2})|");
	
	public static final int[] BREAKPOINT_TYPES =
		new int[] {0, 1, 2, 3};
	
	public static final String[] BREAKPOINT_TYPE_NAMES =
		new String[] {"instruction breakpoint", "read watchpoint", "write watchpoint", "access watchpoint"};
	
	/**
	 * Holds null whenever no connection exists; it is set by createConnection and cleared by
	 * disconnectConnection.
	 */
	public Connection gdbConn;
	
	/**
	 * Set by stopExec while a step is pending, and read and then cleared by the stepping methods
	 * after the step reply arrives.
	 */
	protected boolean forcedHalt;
	/**
	 * Set by endSession during a running action; the stepping methods clear it and end the action
	 * without handling the reply.
	 */
	protected boolean forcedDisconnect;
}
