/*
 * kernel.h - stand-in target image for tests and the example.
 * Modelled on the kernel data the plug-in reads; this is not real kernel
 * source, only enough data structures for a debugger to look at.
 */
#ifndef KERNEL_H
#define KERNEL_H

#define portBASE_TYPE	long

typedef unsigned portBASE_TYPE portTickType;

#define kernelNULL	( ( void * ) 0 )
#define kernelSTACK_WORDS	96
#define kernelSTACK_TOP	80
#define kernelFILL_WORD	0xA5A5A5A5UL

typedef struct xLIST_ITEM
{
	portTickType xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
	void *pvOwner;
	void *pvContainer;
} xListItem;

typedef struct xMINI_LIST_ITEM
{
	portTickType xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
} xMiniListItem;

typedef struct xLIST
{
	unsigned portBASE_TYPE uxNumberOfItems;
	xListItem *pxIndex;
	xMiniListItem xListEnd;
} xList;

typedef struct tskTaskControlBlock
{
	portTickType *pxTopOfStack;
	xListItem xStateListItem;
	xListItem xEventListItem;
	unsigned portBASE_TYPE uxPriority;
	portTickType *pxStackLimit;
	const char *pcNameOfTask;
	struct
	{
		portTickType ulRunTimeCounter1;
		portTickType ulRunTimeCounter2;
	} xRunTimeStats;
} tskTCB;

typedef struct xQUEUE
{
	signed char *pcHead;
	signed char *pcTail;
	signed char *pcWriteTo;
	signed char *pcReadFrom;
	xList xTasksWaitingToSend;
	xList xTasksWaitingToReceive;
	unsigned portBASE_TYPE uxItemsWaiting;
	unsigned portBASE_TYPE uxMaxNumberOfItems;
	unsigned portBASE_TYPE uxItemSize;
	portTickType uxHeadMirror;	/* always ~( portTickType ) pcHead */
} xQUEUE;

typedef struct QUEUE_REGISTRY_ITEM
{
	const char *pcQueueName;
	xQUEUE *xHandle;
} xQueueRegistryItem;

typedef struct xTIMER
{
	const char *pcTimerName;
	xListItem xTimerListItem;
	portTickType xTimerPeriodInTicks;
	unsigned portBASE_TYPE xAutoReload;
	void *xTimerID;
	void ( *pxCallbackFunction )( struct xTIMER * );
} xTIMER;

/* list helpers (task.c) */
void vListInitialise( xList *pxList );
void vListInitialiseItem( xListItem *pxItem, void *pvOwner );
void vListInsertEnd( xList *pxList, xListItem *pxItem );
void vListRemove( xListItem *pxItem );

/* queue.c */
extern xQueueRegistryItem xQueueRegistry[ 4 ];
extern xQUEUE xCmdQueue;
extern xQUEUE xDataQueue;
extern xQUEUE xPrivateQueue;
void vQueueInit( void );
void vQueueAdvance( unsigned portBASE_TYPE uxAdvance );

/* task.c */
extern tskTCB * volatile pxCurrentTCB;
void vTaskInit( void );
void vTaskAdvance( unsigned portBASE_TYPE uxAdvance );

/* timers.c */
void vTimersInit( void );
void vTimersAdvance( unsigned portBASE_TYPE uxAdvance );

/* runtimestats.c */
void vRunTimeStatsInit( portTickType ulStart );
void vRunTimeStatsAdd( portTickType ulDelta );

#endif /* KERNEL_H */
