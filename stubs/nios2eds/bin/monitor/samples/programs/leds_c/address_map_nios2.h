/* Addresses of the I/O devices of the basic sample system (nios_system.ptf). */
#define LEDS_BASE		0x00101010
#define JTAG_UART_BASE		0x00101000
#define SYSID_BASE		0x00101008
