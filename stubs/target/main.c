/*
 * main.c - stand-in target image for tests and the example.
 * Entry point and breakpoint hook of the sample "board"; the kernel data
 * is modelled on what the plug-in reads, not real kernel source.
 */
#include "kernel.h"

volatile unsigned portBASE_TYPE uxStopCount = 0;

/* The debugger stops here: breakpoint vBreakpointHook, N-th hit = stop N. */
void __attribute__( ( noinline ) ) vBreakpointHook( void )
{
	uxStopCount++;
}

static void vAdvanceKernel( void )
{
	unsigned portBASE_TYPE uxAdvance = uxStopCount;

	vTaskAdvance( uxAdvance );
	vQueueAdvance( uxAdvance );
	vTimersAdvance( uxAdvance );
}

void _start( void )
{
	vQueueInit();
	vTaskInit();
	vTimersInit();
	vRunTimeStatsInit( 2000 );

	for( ;; )
	{
		vBreakpointHook();
		vAdvanceKernel();
	}
}
