/*
 * Fixed list of icon kinds, from project nodes down to contacts, coils and TON_BOX.
 */
package com.ralrano.sim.ui

enum class TreeIconType {
    PROJECT, CPU, BLOCKS, BLOCK, TABLE, CHART, DB, XREF, COMM, TOOLS, BOOK,
    CONTACT_NO, CONTACT_NC, COIL, COIL_S, COIL_R, TON_BOX,
}
