/* Counts in binary on the LEDs of the basic sample system, one step per delay loop. */
#include "address_map_nios2.h"

#define DELAY 500000

int main(void)
{
	volatile int *leds = (int *) LEDS_BASE;
	int count = 0;
	volatile int delay;

	while (1)
	{
		*leds = count;
		count = count + 1;
		for (delay = DELAY; delay != 0; delay = delay - 1)
			;
	}
	return 0;
}
