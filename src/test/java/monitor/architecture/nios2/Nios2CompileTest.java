/*
 * Runs Nios2.compileProgram on assembly, C, C++, device-driver C and ELF programs, each in a
 * per-test temporary folder that holds a copy of the sample system. It checks each build through
 * the messages Logger passes into one list. A single Nios2 serves the whole class: every test gets
 * a fresh system configuration from sampleSystem and a program from program(). Messages are
 * matched by colour and substring: grey for commands, red for errors, orange for warnings and
 * black for information. The outputs, such as SREC files, are read back from disk, so the tool
 * chain must run.
 */
package monitor.architecture.nios2;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Globals;
import monitor.Logger;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;

/**
 * Compiles each kind of program through Nios2.compileProgram with the tool-chain stand-ins, on a
 * copy of the sample system, and reads the build messages as Info &amp; Errors gets them.
 */
public class Nios2CompileTest {
	/**
	 * Aliases for the colours Nios2 gives each kind of build output; count compares against them
	 * with equals.
	 */
	private static final Color GREY = Nios2.BUILD_COMMAND_COLOR, RED = Nios2.BUILD_ERROR_COLOR,
			ORANGE = Nios2.BUILD_WARNING_COLOR, BLACK = Nios2.BUILD_MESSAGE_COLOR;
	/**
	 * MAIN_S calls delay, so it links only together with DELAY_S; MAIN_S is five lines long, which
	 * fixes where an appended line lands.
	 */
	private static final String MAIN_S = "\t.include \"nios_macros.s\"\n\t.global _start\n"
			+ "_start:\tMOVIA r2, 0x101010\n\tcall delay\nEND:\tbr END\n";
	private static final String DELAY_S = "\t.global delay\ndelay:\tsubi r3, r3, 1\n\tret\n";
	private static final String HELLO_C = "int main(void)\n{\n\tputchar('H');\n\treturn 0;\n}\n";

	private static Nios2 nios2;
	/**
	 * Static because the Logger output registered once in startArchitecture appends to it across
	 * all tests; program() and the tests clear it before each build they check.
	 */
	private static final List<Object[]> messages = new ArrayList<Object[]>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startArchitecture() {
		nios2 = new Nios2();
		Globals.gArch = nios2;
		nios2.init(new String[0]);
		Logger.Output output = new Logger.Output() {
			public void log(Object msgType, String msg, Color msgCl) {
				messages.add(new Object[] {msg, msgCl});
			}
		};
		// Both message types feed the same output, so messages from either arrive in one list in
		// order, each with the colour passed along with it.
		Logger.registerMessageType(Logger.MSG_INFO, output, BLACK);
		Logger.registerMessageType(Logger.MSG_ERROR, output, RED);
	}

	@Before
	public void sampleSystem() throws Exception {
		messages.clear();
		// The sample files are copied so that each build works on a private copy; the BSP and app
		// folders are created under the same root.
		String samples = System.getenv("SOPC_KIT_NIOS2") + "/bin/monitor/samples/systems/basic/";
		for (String name : new String[] {"nios_system.ptf", "nios_system.sopc"}) {
			Files.copy(Paths.get(samples + name), tmp.getRoot().toPath().resolve(name));
		}
		SystemConfig sys = new SystemConfig();
		sys.setSystemPTF(new PTFFile(file("nios_system.ptf")));
		sys.setCable("USB-Blaster [USB-0]");
		sys.setCPUDevice("cpu");
		sys.setTextMemoryDevice("onchip_memory/s1");
		// These offsets appear in the linker defsyms: .text at 0 + 0x400, and data at SDRAM base
		// 0x800000 + 0x100 = 0x800100.
		sys.setTextMemoryStartOffset(0x400);
		sys.setDataMemoryDevice("sdram/s1");
		sys.setDataMemoryStartOffset(0x100);
		sys.setTerminalDevice("jtag_uart");
		nios2.setSystemConfig(sys);
	}

	@Test
	public void assemblyProgramOfTwoSources() throws Exception {
		ProgramConfig prog = program(ProgramType.ASSEMBLY, "main.s", MAIN_S, "delay.s", DELAY_S);
		assertTrue(nios2.compileProgram());
		// One assembler command runs per source file, two here.
		assertEquals(2, count(GREY, "nios2-elf-as --gstabs"));
		// A single link uses the .text and data addresses from the system configuration, with
		// _start as the entry.
		assertEquals(1, count(GREY, "nios2-elf-ld --defsym nasys_program_mem=0x400 --defsym nasys_data_mem=0x800100"
				+ " --section-start .exceptions=0x20 --section-start .reset=0x0 -e _start"));
		// The ELF and SREC take the first source's name and sit beside it.
		assertEquals(file("main.elf"), prog.getELFFileName());
		assertEquals(file("main.srec"), prog.getSRECFileName());
		assertEquals(1, count(BLACK, "ELF generated at " + file("main.elf") + "."));
		assertEquals(1, count(BLACK, "SREC generated at " + file("main.srec") + "."));
		// the entry record points at _start, at the start of .text
		assertTrue(read("main.srec").contains("\nS9030400"));
	}

	@Test
	public void cAndCppProgramsWithoutDeviceDrivers() throws Exception {
		for (ProgramType type : new ProgramType[] {ProgramType.C, ProgramType.CPP}) {
			String name = (type == ProgramType.C) ? "hello.c" : "hello.cpp";
			ProgramConfig prog = program(type, name, HELLO_C);
			assertTrue(nios2.compileProgram());
			// C++ differs only by -xc++ before the shared flags, so the same source text builds as
			// both.
			assertEquals(1, count(GREY, "nios2-elf-gcc " + (type == ProgramType.C ? "-g" : "-xc++ -g")
					+ " -mno-cache-volatile -mno-hw-mulx -mhw-mul -mno-hw-div"));
			// Without device drivers, the kit's JTAG UART source is compiled in; the stack top
			// 0x1000000 is the SDRAM end 0xFFFFFF plus one.
			assertEquals(1, count(GREY, "-D_JTAG_UART_BASE=0x00101000 -Wl,--defsym -Wl,nasys_stack_top=0x1000000"
					+ " -Wl,--defsym -Wl,nasys_program_mem=0x400", "/bin/monitor/lib/jtag_uart.c"));
			assertEquals(file("hello.srec"), prog.getSRECFileName());
		}
	}

	@Test
	public void cProgramWithDeviceDriversMakesItsBSPOnce() throws Exception {
		ProgramConfig prog = program(ProgramType.C, "hello.c", HELLO_C);
		prog.setUseDeviceDrivers(true);
		assertTrue(nios2.compileProgram());
		// The BSP is generated under proj_software/bsp for the CPU named in the system
		// configuration.
		assertEquals(1, count(GREY, "nios2-bsp HAL " + file("proj_software/bsp"), "--cpu-name cpu"));
		assertEquals(1, count(BLACK, "BSP Make complete."));
		assertEquals(1, count(GREY, "nios2-app-generate-makefile", "--src-files hello.c --elf-name hello.elf"));
		// With device drivers, the ELF goes to proj_software/app and not beside the source.
		assertEquals(file("proj_software/app/hello.elf"), prog.getELFFileName());
		// the BSP puts the program in the largest memory, the SDRAM
		assertTrue(read("proj_software/app/hello.srec").contains("\nS8048000"));

		// A saved configuration is unchanged: the BSP is used as it is
		Field changed = ProgramConfig.class.getDeclaredField("changed");
		changed.setAccessible(true);
		changed.setBoolean(prog, false);
		messages.clear();
		assertTrue(nios2.compileProgram());
		assertEquals(1, count(BLACK, "Use existing BSP."));
		// No command containing nios2-bsp may run on the second build.
		assertEquals(0, count(GREY, "nios2-bsp"));
		assertEquals(file("proj_software/app/hello.srec"), prog.getSRECFileName());
	}

	@Test
	public void elfProgramOnlyGetsItsSREC() throws Exception {
		program(ProgramType.ASSEMBLY, "main.s", MAIN_S, "delay.s", DELAY_S);
		assertTrue(nios2.compileProgram());
		// The SREC is deleted so that the ELF-only build has to make it again.
		new File(file("main.srec")).delete();
		ProgramConfig prog = new ProgramConfig();
		prog.setProgramType(ProgramType.ELF);
		prog.setELFFileName(file("main.elf"));
		nios2.setProgramConfig(prog);
		messages.clear();
		assertTrue(nios2.compileProgram());
		// An empty text matches every grey message, so exactly one command ran, the objcopy below.
		assertEquals(1, count(GREY, ""));
		assertEquals(1, count(GREY, "nios2-elf-objcopy -O srec"));
		assertEquals(file("main.srec"), prog.getSRECFileName());
		assertTrue(new File(file("main.srec")).exists());
	}

	@Test
	public void assemblerAndLinkerWarningsGoOnAndAnErrorStops() throws Exception {
		// no _start: the linker warns and defaults the entry
		program(ProgramType.ASSEMBLY, "w.s", "\t.warning \"check the delay\"\n" + DELAY_S);
		assertTrue(nios2.compileProgram());
		// Warnings are orange, and the build still returns true.
		assertEquals(1, count(ORANGE, file("w.s") + ":1: Warning: check the delay"));
		assertEquals(1, count(ORANGE, "nios2-elf-ld: warning: cannot find entry symbol _start"));
		// An empty text matches every message, so not a single red message appeared.
		assertEquals(0, count(RED, ""));

		ProgramConfig prog = program(ProgramType.ASSEMBLY, "e.s", MAIN_S + "\t.error \"unfinished\"\n", "delay.s",
				DELAY_S);
		assertFalse(nios2.compileProgram());
		// The appended .error is the sixth line of e.s because MAIN_S has five.
		assertEquals(1, count(RED, file("e.s") + ":6: Error: unfinished"));
		assertEquals(1, count(RED, "Compilation stopped."));
		// After the assembler error, the linker never runs.
		assertEquals(0, count(GREY, "nios2-elf-ld"));
		// A failed build leaves the SREC name unset.
		assertNull(prog.getSRECFileName());
	}

	@Test
	public void compilerWarningGoesOnAndAnErrorStops() throws Exception {
		program(ProgramType.C, "w.c", "#warning \"no input yet\"\n" + HELLO_C);
		assertTrue(nios2.compileProgram());
		assertEquals(1, count(ORANGE, file("w.c") + ":1:1: warning: #warning \"no input yet\""));

		ProgramConfig prog = program(ProgramType.C, "e.c", HELLO_C + "#if 1\n  #error unfinished\n#endif\n");
		assertFalse(nios2.compileProgram());
		assertEquals(1, count(RED, file("e.c") + ":7:3: error: #error unfinished"));
		assertEquals(1, count(RED, "Compilation stopped."));
		assertNull(prog.getSRECFileName());
	}

	/** Writes the source files (name, text, ...) and makes them the program. */
	private ProgramConfig program(ProgramType type, String... files) throws Exception {
		// Clearing the messages here makes the counts cover only the build that follows.
		messages.clear();
		// files alternates name and text; a trailing name with no text is dropped by the integer
		// division.
		String[] sources = new String[files.length / 2];
		for (int i = 0; i < sources.length; i++) {
			sources[i] = file(files[2 * i]);
			Files.write(Paths.get(sources[i]), files[2 * i + 1].getBytes("UTF-8"));
		}
		ProgramConfig prog = new ProgramConfig();
		prog.setProgramType(type);
		prog.setSourceFiles(sources);
		nios2.setProgramConfig(prog);
		return prog;
	}

	private String file(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file(name))), "UTF-8");
	}

	/** Counts the messages in the colour that hold every one of the texts. */
	private static int count(Color cl, String... texts) {
		int n = 0;
		// The labelled continue skips a message as soon as one text is missing from it.
		next: for (Object[] m : messages) {
			for (String text : texts) {
				if (!((String) m[0]).contains(text)) {
					continue next;
				}
			}
			// Only messages that hold every text and match the colour add one.
			n += cl.equals(m[1]) ? 1 : 0;
		}
		return n;
	}
}
