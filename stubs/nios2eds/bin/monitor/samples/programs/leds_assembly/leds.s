/* Counts in binary on the LEDs of the basic sample system, one step per delay loop. */
	.include "nios_macros.s"
	.include "address_map_nios2.s"

	.equ	DELAY, 500000

	.text
	.global	_start
_start:
	movia	r2, LEDS_BASE		/* r2: the LEDs' data register */
	mov	r3, r0			/* r3: the count shown */

SHOW:
	stwio	r3, 0(r2)
	addi	r3, r3, 1
	movia	r4, DELAY
WAIT:
	subi	r4, r4, 1
	bne	r4, r0, WAIT
	br	SHOW

	.end
