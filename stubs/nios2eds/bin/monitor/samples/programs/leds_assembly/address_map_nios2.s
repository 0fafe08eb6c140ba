/* Addresses of the I/O devices of the basic sample system (nios_system.ptf). */
	.equ	LEDS_BASE, 0x00101010
	.equ	JTAG_UART_BASE, 0x00101000
	.equ	SYSID_BASE, 0x00101008
