/*
 * nokernel.c - stand-in target image for tests and the example.
 * A "board" running no kernel at all: none of the kernel data the plug-in
 * reads is present.
 */

volatile unsigned long ulCounter = 0;

/* The debugger stops here: breakpoint vBreakpointHook, N-th hit = stop N. */
void __attribute__( ( noinline ) ) vBreakpointHook( void )
{
	ulCounter++;
}

void _start( void )
{
	for( ;; )
	{
		vBreakpointHook();
		ulCounter += 0x10;
	}
}
