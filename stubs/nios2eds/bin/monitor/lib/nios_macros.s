# nios_macros.s: assembler macros for Nios II programs of the Monitor Program, for loading
# 32-bit values and addresses into a register. A program includes it with
#     .include "nios_macros.s"
# The Monitor Program copies this file beside the program's first source file when the Nios II
# kit has none of its own.

# MOVIA reg, address: loads a 32-bit address into reg (%hiadj makes up for the sign of %lo)
	.macro MOVIA reg, addr
	movhi	\reg, %hiadj(\addr)
	addi	\reg, \reg, %lo(\addr)
	.endm

# MOVI32 reg, value: loads any 32-bit value into reg
	.macro MOVI32 reg, val
	movhi	\reg, %hi(\val)
	ori	\reg, \reg, %lo(\val)
	.endm

# MOVUI32 reg, value: loads an unsigned 32-bit value; one instruction when it fits in 16 bits
	.macro MOVUI32 reg, val
	.if (\val) & 0xffff0000
	MOVI32	\reg, \val
	.else
	movui	\reg, \val
	.endif
	.endm
