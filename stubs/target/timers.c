/*
 * timers.c - stand-in target image for tests and the example.
 * Modelled on the kernel data the plug-in reads (software timers and
 * active timer lists); not real kernel source.
 */
#include "kernel.h"

static xList xActiveTimerList1;
static xList xActiveTimerList2;

static xTIMER xHeartbeatTimer;
static xTIMER xTimeoutTimer;

static void vHeartbeatCallback( xTIMER *pxTimer )
{
	( void ) pxTimer;
}

static void vTimeoutCallback( xTIMER *pxTimer )
{
	( void ) pxTimer;
}

static void prvInitTimer( xTIMER *pxTimer, const char *pcName, portTickType xPeriod,
		unsigned portBASE_TYPE xAutoReload, void *pvID,
		void ( *pxCallback )( xTIMER * ), xList *pxList )
{
	pxTimer->pcTimerName = pcName;
	pxTimer->xTimerPeriodInTicks = xPeriod;
	pxTimer->xAutoReload = xAutoReload;
	pxTimer->xTimerID = pvID;
	pxTimer->pxCallbackFunction = pxCallback;
	vListInitialiseItem( &pxTimer->xTimerListItem, pxTimer );
	pxTimer->xTimerListItem.xItemValue = xPeriod;
	vListInsertEnd( pxList, &pxTimer->xTimerListItem );
}

void vTimersInit( void )
{
	vListInitialise( &xActiveTimerList1 );
	vListInitialise( &xActiveTimerList2 );
	prvInitTimer( &xHeartbeatTimer, "Heartbeat", 100, 1, ( void * ) 1,
			vHeartbeatCallback, &xActiveTimerList1 );
	prvInitTimer( &xTimeoutTimer, "Timeout", 500, 0, ( void * ) 2,
			vTimeoutCallback, &xActiveTimerList2 );
}

/* The one-shot timer expires on odd advances and is started again on even ones. */
void vTimersAdvance( unsigned portBASE_TYPE uxAdvance )
{
	if( uxAdvance & 1 )
	{
		vListRemove( &xTimeoutTimer.xTimerListItem );
	}
	else
	{
		vListInsertEnd( &xActiveTimerList2, &xTimeoutTimer.xTimerListItem );
	}
}
