/*
 * task.c - stand-in target image for tests and the example.
 * Modelled on the kernel data the plug-in reads (task lists, TCBs,
 * pxCurrentTCB); not real kernel source.
 */
#include "kernel.h"

#define taskPRIORITIES	5
#define taskRUN_IDLE	600
#define taskRUN_CONTROL	300
#define taskRUN_LOGGER	100

static xList xReadyTasksLists[ taskPRIORITIES ];
static xList xDelayedTaskList1;
static xList xDelayedTaskList2;
static xList xPendingReadyList;
static xList xSuspendedTaskList;

tskTCB * volatile pxCurrentTCB = kernelNULL;

static tskTCB xIdleTCB, xControlTCB, xLoggerTCB, xReceiverTCB, xSenderTCB;
static tskTCB xSleeperTCB, xPausedTCB, xWaiterTCB, xTempTCB, xSpawnedTCB;
static portTickType xIdleStack[ kernelSTACK_WORDS ];
static portTickType xControlStack[ kernelSTACK_WORDS ];
static portTickType xLoggerStack[ kernelSTACK_WORDS ];
static portTickType xReceiverStack[ kernelSTACK_WORDS ];
static portTickType xSenderStack[ kernelSTACK_WORDS ];
static portTickType xSleeperStack[ kernelSTACK_WORDS ];
static portTickType xPausedStack[ kernelSTACK_WORDS ];
static portTickType xWaiterStack[ kernelSTACK_WORDS ];
static portTickType xTempStack[ kernelSTACK_WORDS ];
static portTickType xSpawnedStack[ kernelSTACK_WORDS ];

void vListInitialise( xList *pxList )
{
	pxList->uxNumberOfItems = 0;
	pxList->pxIndex = ( xListItem * ) &pxList->xListEnd;
	pxList->xListEnd.xItemValue = ( portTickType ) -1;
	pxList->xListEnd.pxNext = ( xListItem * ) &pxList->xListEnd;
	pxList->xListEnd.pxPrevious = ( xListItem * ) &pxList->xListEnd;
}

void vListInitialiseItem( xListItem *pxItem, void *pvOwner )
{
	pxItem->xItemValue = 0;
	pxItem->pxNext = kernelNULL;
	pxItem->pxPrevious = kernelNULL;
	pxItem->pvOwner = pvOwner;
	pxItem->pvContainer = kernelNULL;
}

void vListInsertEnd( xList *pxList, xListItem *pxItem )
{
	xListItem *pxEnd = ( xListItem * ) &pxList->xListEnd;

	pxItem->pxNext = pxEnd;
	pxItem->pxPrevious = pxEnd->pxPrevious;
	pxEnd->pxPrevious->pxNext = pxItem;
	pxEnd->pxPrevious = pxItem;
	pxItem->pvContainer = pxList;
	pxList->uxNumberOfItems++;
}

void vListRemove( xListItem *pxItem )
{
	xList *pxList = ( xList * ) pxItem->pvContainer;

	if( pxList == kernelNULL )
	{
		return;
	}
	pxItem->pxNext->pxPrevious = pxItem->pxPrevious;
	pxItem->pxPrevious->pxNext = pxItem->pxNext;
	if( pxList->pxIndex == pxItem )
	{
		pxList->pxIndex = pxItem->pxPrevious;
	}
	pxItem->pxNext = kernelNULL;
	pxItem->pxPrevious = kernelNULL;
	pxItem->pvContainer = kernelNULL;
	pxList->uxNumberOfItems--;
}

/* Lowest uxZero words of the stack are 0, all others hold the fill pattern. */
static void prvInitTask( tskTCB *pxTCB, portTickType *pxStack, const char *pcName,
		unsigned portBASE_TYPE uxPriority, unsigned portBASE_TYPE uxZero,
		portTickType ulCounter, xList *pxStateList, xList *pxEventList )
{
	unsigned portBASE_TYPE ux;

	for( ux = 0; ux < kernelSTACK_WORDS; ux++ )
	{
		pxStack[ ux ] = ( ux < uxZero ) ? 0 : kernelFILL_WORD;
	}
	pxTCB->pxTopOfStack = &pxStack[ kernelSTACK_TOP ];
	pxTCB->pxStackLimit = &pxStack[ 0 ];
	pxTCB->pcNameOfTask = pcName;
	pxTCB->uxPriority = uxPriority;
	pxTCB->xRunTimeStats.ulRunTimeCounter1 = ulCounter;
	pxTCB->xRunTimeStats.ulRunTimeCounter2 = 0;
	vListInitialiseItem( &pxTCB->xStateListItem, pxTCB );
	vListInitialiseItem( &pxTCB->xEventListItem, pxTCB );
	pxTCB->xEventListItem.xItemValue = 5 - uxPriority;
	if( pxStateList != kernelNULL )
	{
		vListInsertEnd( pxStateList, &pxTCB->xStateListItem );
	}
	if( pxEventList != kernelNULL )
	{
		vListInsertEnd( pxEventList, &pxTCB->xEventListItem );
	}
}

void vTaskInit( void )
{
	unsigned portBASE_TYPE ux;

	for( ux = 0; ux < taskPRIORITIES; ux++ )
	{
		vListInitialise( &xReadyTasksLists[ ux ] );
	}
	vListInitialise( &xDelayedTaskList1 );
	vListInitialise( &xDelayedTaskList2 );
	vListInitialise( &xPendingReadyList );
	vListInitialise( &xSuspendedTaskList );

	prvInitTask( &xIdleTCB, xIdleStack, "IDLE", 0, 20, 1000, &xReadyTasksLists[ 0 ], kernelNULL );
	prvInitTask( &xControlTCB, xControlStack, "Control", 3, 10, 500, &xReadyTasksLists[ 3 ], kernelNULL );
	prvInitTask( &xLoggerTCB, xLoggerStack, "Logger", 2, 64, 250, &xPendingReadyList, kernelNULL );
	prvInitTask( &xReceiverTCB, xReceiverStack, "Receiver", 2, 64, 100, &xDelayedTaskList1,
			&xCmdQueue.xTasksWaitingToReceive );
	prvInitTask( &xSenderTCB, xSenderStack, "Sender", 1, 64, 100, &xDelayedTaskList2,
			&xDataQueue.xTasksWaitingToSend );
	prvInitTask( &xSleeperTCB, xSleeperStack, "Sleeper", 1, 64, 50, &xDelayedTaskList1, kernelNULL );
	prvInitTask( &xPausedTCB, xPausedStack, "Paused", 1, 64, 0, &xSuspendedTaskList, kernelNULL );
	prvInitTask( &xWaiterTCB, xWaiterStack, "Waiter", 1, 64, 0, &xSuspendedTaskList,
			&xPrivateQueue.xTasksWaitingToReceive );
	prvInitTask( &xTempTCB, xTempStack, "Temp", 1, 64, 0, &xReadyTasksLists[ 1 ], kernelNULL );
	/* Not created yet: TCB exists but is in no list. */
	prvInitTask( &xSpawnedTCB, xSpawnedStack, "Spawned", 2, 64, 0, kernelNULL, kernelNULL );

	pxCurrentTCB = &xControlTCB;
}

/* Called between two stops; uxAdvance counts from 1. */
void vTaskAdvance( unsigned portBASE_TYPE uxAdvance )
{
	xIdleTCB.xRunTimeStats.ulRunTimeCounter1 += taskRUN_IDLE;
	xControlTCB.xRunTimeStats.ulRunTimeCounter1 += taskRUN_CONTROL;
	xLoggerTCB.xRunTimeStats.ulRunTimeCounter1 += taskRUN_LOGGER;
	vRunTimeStatsAdd( taskRUN_IDLE + taskRUN_CONTROL + taskRUN_LOGGER );

	if( ( uxAdvance & 1 ) != 0 )
	{
		/* delete "Temp", create "Spawned" */
		vListRemove( &xTempTCB.xStateListItem );
		prvInitTask( &xSpawnedTCB, xSpawnedStack, "Spawned", 2, 64, 0, &xReadyTasksLists[ 2 ], kernelNULL );
	}
	else
	{
		/* delete "Spawned", re-create "Temp" */
		vListRemove( &xSpawnedTCB.xStateListItem );
		prvInitTask( &xTempTCB, xTempStack, "Temp", 1, 64, 0, &xReadyTasksLists[ 1 ], kernelNULL );
	}
	pxCurrentTCB = &xControlTCB;
}
