/*
 * Holds mutable timer state: an integer acc starting at zero and a done flag starting false.
 */
package com.ralrano.sim.sim

class TimerState { var acc = 0; var done = false }
