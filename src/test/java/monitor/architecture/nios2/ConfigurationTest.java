/*
 * Tests Nios2 configuration handling against the sample system file found under the SOPC_KIT_NIOS2
 * environment variable. It covers listing cables and memory devices, and saving a full system and
 * program configuration and reloading it after its folder moves. It also covers rejecting a
 * malformed PTF and invalid configuration files. Each test gets a fresh, initialised Nios2 that is
 * also set as Globals.gArch. sampleSystem is public so that RecentFilesTest can build the same
 * system with a chosen .text offset.
 */
package monitor.architecture.nios2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.config.PTFFile;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SystemConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The system and program configurations as Nios2 reads, saves and loads them.
 */
public class ConfigurationTest {
	/**
	 * When SOPC_KIT_NIOS2 is unset, getenv returns null and the File constructor treats the child
	 * path as relative.
	 */
	public static final File SAMPLE_PTF = new File(System.getenv("SOPC_KIT_NIOS2"), "bin/monitor/samples/systems/basic/nios_system.ptf");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Nios2 nios2;

	@Before
	public void setUp() {
		nios2 = new Nios2();
		// Set before init so that the global and the instance under test are the same object for
		// the whole test.
		Globals.gArch = nios2;
		nios2.init(new String[0]);
	}

	/** The system configuration the sample PTF allows, with the given .text offset. */
	public static SystemConfig sampleSystem(String ptfFile, long textOffset) throws Exception {
		// The device names match the sample PTF: its first MODULE is cpu, and its two memory ports
		// are used for .text and data.
		SystemConfig sys = new SystemConfig();
		sys.setSystemPTF(new PTFFile(ptfFile));
		sys.setCable("USB-Blaster [USB-0]");
		sys.setCPUDevice("cpu");
		sys.setTextMemoryDevice("onchip_memory/s1");
		sys.setTextMemoryStartOffset(textOffset);
		sys.setDataMemoryDevice("sdram/s1");
		sys.setDataMemoryStartOffset(0x1000);
		sys.setTerminalDevice("jtag_uart");
		sys.setTerminalDeviceID(1);
		return sys;
	}

	@Test
	public void cablesAndTheSamplePtfGiveTheMemoriesAndDevices() throws Exception {
		// Exactly one cable is expected, the one sampleSystem names.
		assertArrayEquals(new String[] { "USB-Blaster [USB-0]" }, nios2.getCableStrings().getCableStrings());

		List<Nios2.MemoryDevice> memories = nios2.extractMemoryDevices("cpu", new PTFFile(SAMPLE_PTF.getPath()));
		// Two memories are extracted, each shown with an inclusive hex range: on-chip memory from
		// 0 to 7FFF, and SDRAM from 800000 to FFFFFF.
		assertEquals(2, memories.size());
		assertEquals("onchip_memory/s1 (0h - 7FFFh)", memories.get(0).toString());
		assertEquals("sdram/s1 (800000h - FFFFFFh)", memories.get(1).toString());
		// The range end is inclusive: 0x7FFF is in on-chip memory, while 0x8000 is past it and
		// below the SDRAM.
		assertTrue(nios2.isMemoryDevice(BigInteger.valueOf(0x7FFF)));
		assertFalse(nios2.isMemoryDevice(BigInteger.valueOf(0x8000)));
		// The JTAG UART, sysid and PIO, but not the memories, are I/O devices
		assertTrue(nios2.isNonMemoryDevice(BigInteger.valueOf(0x101000)));
		// 0x101000 is the JTAG UART base that Nios2CompileTest also sees, and 0x10101C lies in
		// another device.
		assertTrue(nios2.isNonMemoryDevice(BigInteger.valueOf(0x10101C)));
		// 0x800000 is the SDRAM base, so it is memory and not a non-memory device.
		assertFalse(nios2.isNonMemoryDevice(BigInteger.valueOf(0x800000)));
	}

	@Test
	public void savedConfigurationLoadsBackWithPathsRelativeToItsFile() throws Exception {
		// The PTF and the configuration are placed under one parent folder, so renaming that
		// folder moves both together.
		File work = tmp.newFolder("work");
		new File(work, "system").mkdir();
		new File(work, "config").mkdir();
		File ptf = new File(work, "system/nios_system.ptf");
		Files.copy(SAMPLE_PTF.toPath(), ptf.toPath());
		// The canonical form makes the expected paths compare equal to the loaded ones, even when
		// the temporary folder lies under a link.
		String base = work.getCanonicalPath();

		ProgramConfig prog = new ProgramConfig();
		prog.setProgramType(ProgramType.C);
		prog.setSourceFiles(new String[] { base + "/src/main.c", base + "/src/util.c" });
		prog.setELFFileName(base + "/src/main.elf");
		prog.setSRECFileName(base + "/src/main.srec");
		prog.setCompilerFlags("-O2 -Wall");
		prog.setUseSmallCLibrary(true);
		prog.setUseDeviceDrivers(true);
		nios2.setSystemConfig(sampleSystem(ptf.getPath(), 0x40));
		nios2.setProgramConfig(prog);
		nios2.saveConfig(base + "/config/test.ncf");
		// Saving clears the changed flag that the setters above raised.
		assertFalse(nios2.hasConfigChanged());

		// Moved as a whole, the paths follow the configuration file
		File moved = new File(tmp.getRoot(), "moved");
		// The assertions only mean something if the rename succeeds; the loader must then find
		// everything under moved.
		assertTrue(work.renameTo(moved));
		base = moved.getCanonicalPath();
		// newConfig drops the current configuration, so the checks below can pass only from what
		// loadConfig reads.
		nios2.newConfig();
		nios2.loadConfig(base + "/config/test.ncf");
		assertFalse(nios2.hasConfigChanged());

		SystemConfig sys = nios2.getSystemConfig();
		assertEquals(base + "/system/nios_system.ptf", sys.getSystemPTF().getFileName());
		// The PTF is parsed again on load, and its first MODULE node must be the CPU.
		assertEquals("cpu", sys.getSystemPTF().getSystemNode().value.getChildNodesOfType("MODULE").get(0).value.getName());
		assertEquals("USB-Blaster [USB-0]", sys.getCable());
		assertEquals("cpu", sys.getCPUDevice());
		assertEquals("onchip_memory/s1", sys.getTextMemoryDevice());
		assertEquals(0x40, sys.getTextMemoryStartOffset());
		assertEquals("sdram/s1", sys.getDataMemoryDevice());
		assertEquals(0x1000, sys.getDataMemoryStartOffset());
		assertEquals("jtag_uart", sys.getTerminalDevice());
		assertEquals(1, sys.getTerminalDeviceID());

		prog = nios2.getProgramConfig();
		assertEquals(ProgramType.C, prog.getProgramType());
		assertArrayEquals(new String[] { base + "/src/main.c", base + "/src/util.c" }, prog.getSourceFiles());
		assertEquals(base + "/src/main.elf", prog.getELFFileName());
		assertEquals(base + "/src/main.srec", prog.getSRECFileName());
		assertEquals("-O2 -Wall", prog.getCompilerFlags());
		assertTrue(prog.getUseSmallCLibrary());
		// The emulate option is never set before saving, so it must come back false.
		assertFalse(prog.getEmulateUnimplInstructions());
		assertTrue(prog.getUseDeviceDrivers());
	}

	@Test
	public void malformedPtfAndInvalidConfigurationFilesAreRejected() throws Exception {
		File ptf = tmp.newFile("bad.ptf");
		// The class attribute lacks its closing ';', and the PTF parser must throw ParseException
		// for that.
		Files.write(ptf.toPath(), "SYSTEM s\n{\n   MODULE cpu\n   {\n      class = \"altera_nios2\"\n   }\n}\n".getBytes());
		try {
			new PTFFile(ptf.getPath());
			fail("missing ';' accepted");
		} catch (PTFFile.ParseException e) {
			// expected
		}

		String[] files = {
			// No nios2_config element
			"<config><system/></config>",
			// A PTF file that does not parse
			"<nios2_config><system><ptf_file filepath=\"true\">bad.ptf</ptf_file></system></nios2_config>",
			// No .text memory device
			"<nios2_config><system><ptf_file>" + SAMPLE_PTF + "</ptf_file><cpu_device>cpu</cpu_device></system></nios2_config>" };
		for (String text : files) {
			// Every case overwrites the same file, so each load sees only its own text.
			File file = new File(tmp.getRoot(), "test.ncf");
			Files.write(file.toPath(), text.getBytes());
			try {
				nios2.loadConfig(file.getCanonicalPath());
				fail("loaded " + text);
			} catch (Architecture.ConfigurationSerializeException e) {
				// A failed load must leave no system configuration at all, not a partial one.
				assertNull(nios2.getSystemConfig());
			}
		}
	}
}
