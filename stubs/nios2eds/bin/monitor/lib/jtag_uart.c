/*
 * jtag_uart.c: terminal input and output for C and C++ programs that the Monitor Program
 * builds without device drivers. It is compiled with the program when the system
 * configuration names a terminal device, with _JTAG_UART_BASE set to that JTAG UART's base
 * address; putchar, getchar and write use its data and control registers directly.
 */

/* Data register: bits 7..0 the character, bit 15 set when a read character is valid */
#define JTAG_UART_DATA      ((volatile unsigned int *) (_JTAG_UART_BASE))
/* Control register: bits 31..16 the free space in the write FIFO */
#define JTAG_UART_CONTROL   ((volatile unsigned int *) ((_JTAG_UART_BASE) + 4))
#define JTAG_UART_RVALID    0x8000
#define JTAG_UART_WSPACE    0xFFFF0000

int putchar(int c)
{
	while ((*JTAG_UART_CONTROL & JTAG_UART_WSPACE) == 0)
		;
	*JTAG_UART_DATA = (unsigned char) c;
	return (unsigned char) c;
}

int getchar(void)
{
	unsigned int data;

	do {
		data = *JTAG_UART_DATA;
	} while ((data & JTAG_UART_RVALID) == 0);
	return (int) (data & 0xFF);
}

int write(int fd, const void *buf, int len)
{
	const char *p = (const char *) buf;
	int i;

	for (i = 0; i < len; i++) {
		if (p[i] == '\n')
			putchar('\r');
		putchar(p[i]);
	}
	return len;
}
