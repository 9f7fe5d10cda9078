/*
 * Enumerates the ten kinds a Contact's type can hold, including edge and compare kinds.
 */
package com.ralrano.sim.sim

enum class ContactType { NO, NC, PEDGE, NEDGE, EQ, NE, GT, LT, GE, LE }
