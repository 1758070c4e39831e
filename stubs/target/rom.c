/*
 * rom.c - stand-in target image for tests and the example (kernel in ROM).
 * Modelled on the kernel data the plug-in reads; not real kernel source.
 * The "ROM kernel" data is written at fixed addresses in .romram.
 */
#include "rom.h"

#define romSTACK_WORDS	96
#define romTASKS	5

/* version pointer at 0x02000000 */
const char * const pcRomVersion __attribute__( ( section( ".romheader" ), used ) ) = "SafeRTOS V1";

/* kernel RAM area at 0x20000000 */
volatile unsigned char ucRomRam[ 0x800 ] __attribute__( ( section( ".romram" ), used ) ) = { 0 };

xQueueRegistryItem xQueueRegistry[ 4 ];

static unsigned portBASE_TYPE ulRomStacks[ romTASKS ][ romSTACK_WORDS ];
volatile unsigned portBASE_TYPE uxStopCount = 0;

static void prvListInit( unsigned portBASE_TYPE ulList )
{
	unsigned portBASE_TYPE ulEnd = ulList + romLIST_END;

	romWORD( ulList + romLIST_COUNT ) = 0;
	romWORD( ulList + romLIST_INDEX ) = ulEnd;
	romWORD( ulEnd + romITEM_VALUE ) = 0xFFFFFFFFUL;
	romWORD( ulEnd + romITEM_NEXT ) = ulEnd;
	romWORD( ulEnd + romITEM_PREVIOUS ) = ulEnd;
	romWORD( ulEnd + romITEM_OWNER ) = 0;
	romWORD( ulEnd + romITEM_CONTAINER ) = 0;
}

static void prvListInsertEnd( unsigned portBASE_TYPE ulList, unsigned portBASE_TYPE ulItem )
{
	unsigned portBASE_TYPE ulEnd = ulList + romLIST_END;
	unsigned portBASE_TYPE ulLast = romWORD( ulEnd + romITEM_PREVIOUS );

	romWORD( ulItem + romITEM_NEXT ) = ulEnd;
	romWORD( ulItem + romITEM_PREVIOUS ) = ulLast;
	romWORD( ulLast + romITEM_NEXT ) = ulItem;
	romWORD( ulEnd + romITEM_PREVIOUS ) = ulItem;
	romWORD( ulItem + romITEM_CONTAINER ) = ulList;
	romWORD( ulList + romLIST_COUNT ) += 1;
}

static void prvItemInit( unsigned portBASE_TYPE ulItem, unsigned portBASE_TYPE ulOwner )
{
	romWORD( ulItem + romITEM_VALUE ) = 0;
	romWORD( ulItem + romITEM_NEXT ) = 0;
	romWORD( ulItem + romITEM_PREVIOUS ) = 0;
	romWORD( ulItem + romITEM_OWNER ) = ulOwner;
	romWORD( ulItem + romITEM_CONTAINER ) = 0;
}

static unsigned portBASE_TYPE prvInitTask( unsigned portBASE_TYPE uxIndex, const char *pcName,
		unsigned portBASE_TYPE uxPriority, unsigned portBASE_TYPE ulStateList,
		unsigned portBASE_TYPE ulEventList )
{
	unsigned portBASE_TYPE ulTCB = romTCB_AREA + uxIndex * romTCB_SIZE;
	unsigned portBASE_TYPE *pulStack = ulRomStacks[ uxIndex ];
	unsigned portBASE_TYPE ux;
	volatile char *pcDest = ( volatile char * ) ( ulTCB + romTCB_NAME );

	for( ux = 0; ux < romSTACK_WORDS; ux++ )
	{
		pulStack[ ux ] = ( ux < 64 ) ? 0 : 0xA5A5A5A5UL;
	}
	romWORD( ulTCB + romTCB_TOP ) = ( unsigned portBASE_TYPE ) &pulStack[ 80 ];
	romWORD( ulTCB + romTCB_LIMIT ) = ( unsigned portBASE_TYPE ) &pulStack[ 0 ];
	romWORD( ulTCB + romTCB_PRIORITY ) = uxPriority;
	for( ux = 0; ux < romTCB_NAME_LEN; ux++ )
	{
		pcDest[ ux ] = *pcName;
		if( *pcName != '\0' )
		{
			pcName++;
		}
	}
	prvItemInit( ulTCB + romTCB_STATE_ITEM, ulTCB );
	prvItemInit( ulTCB + romTCB_EVENT_ITEM, ulTCB );
	prvListInsertEnd( ulStateList, ulTCB + romTCB_STATE_ITEM );
	if( ulEventList != 0 )
	{
		prvListInsertEnd( ulEventList, ulTCB + romTCB_EVENT_ITEM );
	}
	return ulTCB;
}

static void prvSetQueueItems( unsigned portBASE_TYPE ulQueue, unsigned portBASE_TYPE uxItems )
{
	romWORD( ulQueue + romQUEUE_WAITING ) = uxItems;
	romWORD( ulQueue + romQUEUE_WRITE ) = romWORD( ulQueue + romQUEUE_HEAD ) + ( uxItems << 2 );
	romWORD( ulQueue + romQUEUE_MIRROR ) = ~romWORD( ulQueue + romQUEUE_HEAD );
}

static void prvRomInit( void )
{
	unsigned portBASE_TYPE ux;
	unsigned portBASE_TYPE ulQueue = romQUEUE_AREA;

	for( ux = 0; ux < sizeof( ucRomRam ); ux++ )
	{
		ucRomRam[ ux ] = 0;
	}
	for( ux = 0; ux < 11; ux++ )
	{
		prvListInit( romREADY_LIST( ux ) );
	}
	prvListInit( romPENDING_LIST );
	prvListInit( romSUSPENDED_LIST );
	prvListInit( romDELAYED_LIST1 );
	prvListInit( romDELAYED_LIST2 );

	/* RomQueue: 5 items of 4 bytes */
	romWORD( ulQueue + romQUEUE_HEAD ) = romQUEUE_STORAGE;
	romWORD( ulQueue + romQUEUE_TAIL ) = romQUEUE_STORAGE + 5 * 4;
	romWORD( ulQueue + romQUEUE_READ ) = romQUEUE_STORAGE;
	romWORD( ulQueue + romQUEUE_MAX ) = 5;
	romWORD( ulQueue + romQUEUE_ITEM_SIZE ) = 4;
	prvListInit( ulQueue + romQUEUE_SEND_LIST );
	prvListInit( ulQueue + romQUEUE_RECV_LIST );
	prvSetQueueItems( ulQueue, 1 );
	xQueueRegistry[ 0 ].pcQueueName = "RomQueue";
	xQueueRegistry[ 0 ].xHandle = ( void * ) ulQueue;

	prvInitTask( 0, "RomIdle", 0, romREADY_LIST( 0 ), 0 );
	romWORD( romCURRENT_TCB ) = prvInitTask( 1, "RomMain", 2, romREADY_LIST( 2 ), 0 );
	prvInitTask( 2, "RomWait", 1, romDELAYED_LIST1, ulQueue + romQUEUE_RECV_LIST );
	prvInitTask( 3, "RomSleep", 1, romDELAYED_LIST2, 0 );
	prvInitTask( 4, "RomStop", 3, romSUSPENDED_LIST, 0 );
}

/* The debugger stops here: breakpoint vBreakpointHook, N-th hit = stop N. */
void __attribute__( ( noinline ) ) vBreakpointHook( void )
{
	uxStopCount++;
}

void _start( void )
{
	prvRomInit();

	for( ;; )
	{
		vBreakpointHook();
		/* stop N: RomQueue holds ( ( N - 1 ) & 3 ) + 1 items */
		prvSetQueueItems( romQUEUE_AREA, ( uxStopCount & 3 ) + 1 );
	}
}
