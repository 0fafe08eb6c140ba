/*
 * nios_cpp_build.ld: linker script for C and C++ programs built by the Monitor Program
 * without device drivers. The program gives the start of .text and .data and the top of the
 * stack on the command line (--defsym nasys_program_mem=ADDR, nasys_data_mem=ADDR,
 * nasys_stack_top=ADDR), and the processor's reset and exception addresses with
 * --section-start .reset=ADDR and .exceptions=ADDR.
 */
ENTRY(_start)

SECTIONS
{
	.reset : { KEEP (*(.reset)) }
	.exceptions : { KEEP (*(.exceptions)) }

	. = nasys_program_mem;
	.text :
	{
		*(.text .text.*)
		KEEP (*(.init))
		KEEP (*(.fini))
	}
	.ctors : { KEEP (*(SORT(.ctors.*))) KEEP (*(.ctors)) }
	.dtors : { KEEP (*(SORT(.dtors.*))) KEEP (*(.dtors)) }
	.rodata : { *(.rodata .rodata.*) }

	. = nasys_data_mem;
	.data : { *(.data .data.*) }
	_gp = ABSOLUTE(. + 0x8000);
	.sdata : { *(.sdata .sdata.*) }
	.bss :
	{
		__bss_start = ABSOLUTE(.);
		*(.sbss .sbss.*) *(.bss .bss.*) *(COMMON)
		__bss_end = ABSOLUTE(.);
	}
	end = ABSOLUTE(.);

	__alt_stack_pointer = nasys_stack_top;
}
