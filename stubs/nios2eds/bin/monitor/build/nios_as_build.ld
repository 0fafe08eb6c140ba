/*
 * nios_as_build.ld: linker script for assembly programs built by the Monitor Program.
 * The program gives the start of .text and .data on the command line
 * (--defsym nasys_program_mem=ADDR, --defsym nasys_data_mem=ADDR), and the processor's reset
 * and exception addresses with --section-start .reset=ADDR and .exceptions=ADDR.
 */
SECTIONS
{
	.reset : { KEEP (*(.reset)) }
	.exceptions : { KEEP (*(.exceptions)) }

	. = nasys_program_mem;
	.text : { *(.text .text.*) }

	. = nasys_data_mem;
	.data : { *(.data .data.*) *(.rodata .rodata.*) }
	.bss : { *(.bss .bss.*) *(COMMON) }
}
