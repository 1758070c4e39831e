/*
 * queue.c - stand-in target image for tests and the example.
 * Modelled on the kernel data the plug-in reads (queues and the queue
 * registry); not real kernel source.
 */
#include "kernel.h"

xQueueRegistryItem xQueueRegistry[ 4 ];

/* Queues and their storage live in one section, in this order, followed by
   padding so a reader may look well past the end of any queue. */
#define queueDATA	__attribute__( ( section( ".data.kqueues" ), used ) )

xQUEUE xCmdQueue queueDATA;
xQUEUE xDataQueue queueDATA;
xQUEUE xPrivateQueue queueDATA;
static signed char cCmdStorage[ 8 * 4 ] queueDATA;
static signed char cDataStorage[ 4 * 16 ] queueDATA;
static signed char cPrivateStorage[ 2 * 8 ] queueDATA;
static portTickType ulQueuePadding[ 32 ] queueDATA = { 1 };

static void prvSetItems( xQUEUE *pxQueue, unsigned portBASE_TYPE uxItems )
{
	pxQueue->uxItemsWaiting = uxItems;
	pxQueue->pcWriteTo = pxQueue->pcHead + uxItems * pxQueue->uxItemSize;
	if( pxQueue->pcWriteTo >= pxQueue->pcTail )
	{
		pxQueue->pcWriteTo = pxQueue->pcHead;
	}
	pxQueue->uxHeadMirror = ~( portTickType ) pxQueue->pcHead;
}

static void prvInitQueue( xQUEUE *pxQueue, signed char *pcStorage,
		unsigned portBASE_TYPE uxMax, unsigned portBASE_TYPE uxSize,
		unsigned portBASE_TYPE uxItems )
{
	pxQueue->pcHead = pcStorage;
	pxQueue->pcTail = pcStorage + uxMax * uxSize;
	pxQueue->pcReadFrom = pcStorage;
	pxQueue->uxMaxNumberOfItems = uxMax;
	pxQueue->uxItemSize = uxSize;
	vListInitialise( &pxQueue->xTasksWaitingToSend );
	vListInitialise( &pxQueue->xTasksWaitingToReceive );
	prvSetItems( pxQueue, uxItems );
}

void vQueueInit( void )
{
	unsigned portBASE_TYPE ux;

	for( ux = 0; ux < 4; ux++ )
	{
		xQueueRegistry[ ux ].pcQueueName = kernelNULL;
		xQueueRegistry[ ux ].xHandle = kernelNULL;
	}
	prvInitQueue( &xCmdQueue, cCmdStorage, 8, 4, 0 );
	prvInitQueue( &xDataQueue, cDataStorage, 4, 16, 4 );
	prvInitQueue( &xPrivateQueue, cPrivateStorage, 2, 8, 0 );
	xQueueRegistry[ 0 ].pcQueueName = "CmdQueue";
	xQueueRegistry[ 0 ].xHandle = &xCmdQueue;
	xQueueRegistry[ 2 ].pcQueueName = "DataQueue";
	xQueueRegistry[ 2 ].xHandle = &xDataQueue;
	ulQueuePadding[ 0 ]++;
}

/* Called between two stops; uxAdvance counts from 1. */
void vQueueAdvance( unsigned portBASE_TYPE uxAdvance )
{
	prvSetItems( &xCmdQueue, uxAdvance & 7 );
}
