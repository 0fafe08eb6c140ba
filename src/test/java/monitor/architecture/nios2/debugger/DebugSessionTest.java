/*
 * Runs debug sessions through the shared SessionFixture: starting with download and verify,
 * stepping, restarting, continuing to conditional breakpoints, stopping and resetting. Results are
 * checked by program counter, memory words, logged lines and debugger status. Every debugger
 * message type goes through Logger into one list. A session listener attaches a status listener to
 * each debugger before its session starts, so start-up statuses are caught. Before each test the
 * fixture is reset and both lists are cleared.
 */
package monitor.architecture.nios2.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import monitor.Logger;
import monitor.SessionFixture;
import monitor.architecture.generic.Architecture;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.DebuggerOutput;
import monitor.architecture.generic.debugger.breakpoint.Breakpoint;
import monitor.architecture.generic.debugger.breakpoint.Breakpoints;
import monitor.architecture.generic.debugger.event.StatusListener;
import monitor.architecture.generic.event.SessionListener;
import monitor.architecture.nios2.config.ProgramConfig;

/**
 * The debug session jobs through Nios2 and NDebugger against the stand-in GDB server.
 */
public class DebugSessionTest {
	private static SessionFixture fx;
	/**
	 * Copy-on-write lists let continue threads append while the test thread reads them.
	 */
	private static final List<String> log = new CopyOnWriteArrayList<String>();
	private static final List<String> statuses = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void setUpClass() throws Exception {
		fx = SessionFixture.get();
		final Logger.Output output = new Logger.Output() {
			public void log(Object msgType, String msg, Color msgCl) {
				log.add(msg);
			}
		};
		// Command and response types are registered too, so raw protocol packets can be searched,
		// as the $Z1 check in the reset test does.
		for (Object type : new Object[] {DebuggerOutput.INFO, DebuggerOutput.ERROR, DebuggerOutput.BREAKPOINT, DebuggerOutput.FORCED_HALT, DebuggerOutput.COMMAND, DebuggerOutput.RESPONSE, Logger.MSG_ERROR}) {
			Logger.registerMessageType(type, output, Color.BLACK);
		}
		fx.arch.addSessionListener(new SessionListener() {
			public void onSessionPreStart(Architecture arch) {
				// The listener is registered on every pre-start, so each debugger the architecture
				// creates reports its statuses from the very start.
				arch.getDebugger().addStatusListener(new StatusListener() {
					public void onStatusChanged(Debugger debugger, String status) {
						statuses.add(status);
					}
				});
			}
			public void onSessionStart(Architecture arch) {}
			public void onSessionPreEnd(Architecture arch) {}
			public void onSessionEnd(Architecture arch) {}
			public void onSessionClear(Architecture arch) {}
		});
	}

	@Before
	public void setUp() throws Exception {
		fx.reset();
		log.clear();
		statuses.clear();
	}

	private NDebugger debugger() {
		return (NDebugger) fx.arch.getDebugger();
	}

	private long pc() {
		return debugger().getRegisters().getValue(NRegisters.PC).longValue();
	}

	private boolean logged(String text) {
		for (String line : log) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Steps past the break instruction at 0xC and starts a continue that nothing stops. */
	private Thread startEndlessContinue() throws Exception {
		// Four steps take the PC from 0 through 4, 8 and 0xC to 0x10, past the break instruction.
		for (int i = 0; i < 4; i++) {
			debugger().singleStepExec();
		}
		final Thread run = new Thread() {
			public void run() {
				try {
					debugger().continueExec();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		run.start();
		// Once the debugger reports the action as stoppable, the 300 ms wait shows whether the
		// continue is still running with nothing to stop it.
		SessionFixture.waitFor("the continue", () -> debugger().areDebugActionsStoppable());
		Thread.sleep(300);
		assertTrue(run.isAlive());
		return run;
	}

	@Test
	public void loadDownloadsTheProgramAndPausesAtItsEntry() throws Exception {
		assertTrue(fx.arch.startSession());
		assertTrue(debugger().isInSession());
		assertEquals(0, pc());
		// The first program word must be readable at address 0 after the download.
		assertEquals(0x00800144L, debugger().readMemoryValues(BigInteger.ZERO, 1, 4)[0].longValue());
	}

	@Test
	public void corruptSrecFailsVerifyWithTheCauses() throws Exception {
		// This SREC is written with the last flag true, unlike gone.srec, and the verify after
		// download must fail.
		fx.arch.setProgramConfig(SessionFixture.srecProgram(fx.writeSrec("bad.srec", SessionFixture.PROGRAM, true)));
		assertFalse(fx.arch.startSession());
		assertTrue(logged("Verify failed"));
		assertTrue(logged("3. You may need a properly configured PLL"));
		// The last status reported is Error, and the failed start leaves no debugger.
		assertEquals("Error", statuses.get(statuses.size() - 1));
		assertEquals(null, fx.arch.getDebugger());
	}

	@Test
	public void connectToProcessorLoadsBlankSrecAndKeepsTheProgram() throws Exception {
		final ProgramConfig program = fx.arch.getProgramConfig();
		fx.arch.lastSessionWasConnectToProcessor = true;
		assertTrue(fx.arch.startSession());
		assertTrue(logged("blank.srec"));
		// Identity rather than equality: the connect path loads blank.srec without replacing the
		// configured program object.
		assertTrue(fx.arch.getProgramConfig() == program);

		// A connect whose server cannot start keeps the program too
		fx.arch.clearSession();
		// Holding port 2399 minus the hub ID keeps the server from starting; the port is freed
		// when the try block closes.
		try (ServerSocket busy = new ServerSocket(2399 - SessionFixture.HUB_ID)) {
			assertFalse(fx.arch.startSession());
		}
		assertTrue(fx.arch.getProgramConfig() == program);
	}

	@Test
	public void singleStepAndRestart() throws Exception {
		assertTrue(fx.arch.startSession());
		debugger().singleStepExec();
		// Each step advances the PC by one four-byte instruction.
		assertEquals(4, pc());
		debugger().singleStepExec();
		assertEquals(8, pc());
		debugger().restartExec();
		assertEquals(0, pc());
		// After the restart, the register set and a direct register read must agree.
		assertEquals(0, debugger().readRegisterValue(NRegisters.PC).longValue());
	}

	@Test
	public void continueSkipsAFalseConditionAndStopsAtTheBreakpoint() throws Exception {
		assertTrue(fx.arch.startSession());
		final Breakpoints bps = debugger().getBreakpoints();
		// r2 == 1 is false when the PC reaches 4, so this breakpoint is passed without a stop.
		bps.add(new Breakpoint(0, BigInteger.valueOf(4), debugger().getExpressionEvaluator().parse("r2 == 1")));
		bps.add(new Breakpoint(0, BigInteger.valueOf(0x10), debugger().getExpressionEvaluator().parse("pc == 0x10 && mem[0x10] == 0x3FFF06")));
		debugger().continueExec(); // runs past 4 to the break instruction at 0xC
		assertEquals(0xC, pc());
		// Nothing was logged for address 4, so the false condition really was skipped.
		assertFalse(logged("@ 0x00000004"));
		debugger().continueExec();
		assertEquals(0x10, pc());
		assertTrue(logged("BREAK: Program break @ 0x00000010 (Condition 'pc == 0x10 && mem[0x10] == 0x3FFF06' met.)"));
		assertFalse(debugger().areDebugActionsInProgress());
	}

	@Test
	public void stopEndsAContinue() throws Exception {
		assertTrue(fx.arch.startSession());
		final Thread run = startEndlessContinue();
		debugger().stopExec();
		run.join(10000);
		assertFalse(run.isAlive());
		assertTrue(logged("Program stopped @ "));
		// After the stop, the debugger is back in the Paused status.
		assertEquals("Paused", debugger().getStatus());
	}

	@Test
	public void resetDuringAContinueRestartsTheServerAndKeepsTheSession() throws Exception {
		assertTrue(fx.arch.startSession());
		// An empty condition gives an unconditional breakpoint, and the reset must set it on the
		// server again.
		debugger().getBreakpoints().add(new Breakpoint(0, BigInteger.valueOf(8), debugger().getExpressionEvaluator().parse("")));
		final Thread run = startEndlessContinue();
		// Cleared so that the checks below see only what the reset logs.
		log.clear();
		assertTrue(fx.arch.resetSystem());
		run.join(10000);
		assertTrue(logged("Downloaded"));
		assertTrue(logged("System reset complete."));
		// The breakpoint at 8 is resent to the restarted server as a GDB hardware-breakpoint
		// packet.
		assertTrue(logged("$Z1,00000008,4#"));
		assertTrue(debugger().isInSession());
		assertEquals(0, pc());
		debugger().singleStepExec();
		// A step after the reset finishes without a forced halt.
		assertFalse(logged("forced halt"));
	}

	@Test
	public void resetWithTheProgramGoneFailsAndClearsTheSession() throws Exception {
		final File srec = fx.writeSrec("gone.srec", SessionFixture.PROGRAM, false);
		fx.arch.setProgramConfig(SessionFixture.srecProgram(srec));
		assertTrue(fx.arch.startSession());
		// The SREC is removed after a successful start, so only the reset's download can fail.
		assertTrue(srec.delete());
		assertFalse(fx.arch.resetSystem());
		assertEquals(null, fx.arch.getDebugger());
	}
}
