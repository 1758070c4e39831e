/*
 * runtimestats.c - stand-in target image for tests and the example.
 * Modelled on the kernel data the plug-in reads (total run-time
 * counters); not real kernel source.
 */
#include "kernel.h"

static portTickType ulTotalRunTimeCounter1;
static portTickType ulTotalRunTimeCounter2;

void vRunTimeStatsInit( portTickType ulStart )
{
	ulTotalRunTimeCounter1 = ulStart;
	ulTotalRunTimeCounter2 = 0;
}

void vRunTimeStatsAdd( portTickType ulDelta )
{
	ulTotalRunTimeCounter1 += ulDelta;
}
