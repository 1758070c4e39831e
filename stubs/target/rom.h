/*
 * rom.h - stand-in target image for tests and the example (kernel in ROM).
 * Modelled on the kernel data the plug-in reads; not real kernel source.
 * The application only knows the kernel RAM layout by fixed addresses.
 */
#ifndef ROM_H
#define ROM_H

#define portBASE_TYPE	long

typedef struct QUEUE_REGISTRY_ITEM
{
	const char *pcQueueName;
	void *xHandle;
} xQueueRegistryItem;

/* word access at an absolute address */
#define romWORD( ulAddr )	( *( volatile unsigned portBASE_TYPE * ) ( ulAddr ) )

#define romRAM_BASE	0x20000000UL
#define romCURRENT_TCB	( romRAM_BASE + 0x10 )
#define romREADY_LIST( i )	( romRAM_BASE + 0x18 + 28 * ( i ) )
#define romPENDING_LIST	0x2000015CUL
#define romSUSPENDED_LIST	0x2000017CUL
#define romDELAYED_LIST1	0x20000198UL
#define romDELAYED_LIST2	0x200001B4UL

/* list (28 bytes): uxNumberOfItems @0, pxIndex @4, xListEnd (item) @8 */
#define romLIST_COUNT	0
#define romLIST_INDEX	4
#define romLIST_END	8
/* list item (20 bytes) */
#define romITEM_VALUE	0
#define romITEM_NEXT	4
#define romITEM_PREVIOUS	8
#define romITEM_OWNER	12
#define romITEM_CONTAINER	16

/* TCB (76 bytes) */
#define romTCB_SIZE	76
#define romTCB_TOP	0
#define romTCB_LIMIT	4
#define romTCB_PRIORITY	8
#define romTCB_STATE_ITEM	12
#define romTCB_EVENT_ITEM	32
#define romTCB_NAME	52
#define romTCB_NAME_LEN	24

/* queue (96 bytes) */
#define romQUEUE_HEAD	0
#define romQUEUE_TAIL	4
#define romQUEUE_WRITE	8
#define romQUEUE_READ	12
#define romQUEUE_SEND_LIST	16
#define romQUEUE_RECV_LIST	44
#define romQUEUE_WAITING	72
#define romQUEUE_MAX	76
#define romQUEUE_ITEM_SIZE	80
#define romQUEUE_MIRROR	92

/* where this image puts its objects inside the kernel RAM area */
#define romTCB_AREA	0x20000200UL
#define romQUEUE_AREA	0x20000400UL
#define romQUEUE_STORAGE	0x20000480UL

#endif /* ROM_H */
