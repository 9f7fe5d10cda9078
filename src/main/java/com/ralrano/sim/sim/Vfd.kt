package com.ralrano.sim.sim

import org.json.JSONObject

/** VFD model: parameter set, start/direction control and a ramped output frequency. */
class Vfd {
    var p9902 = 1
    var p1001 = 2      // 1 = DI2 (reverse) ignored
    var p1103 = 0      // 0 = refFreq is the reference, otherwise a fixed 25 Hz
    var p2001 = 0f     // minimum frequency (Hz)
    var p2002 = 50f    // maximum frequency (Hz)
    var p2202 = 5f     // accel time (s)
    var p2203 = 5f     // decel time (s)
    /** Frequency reference (Hz) used when p1103 == 0. */
    var refFreq = 25f
    /** LOC/REMOTE key state. False = REMOTE (control on terminals). */
    var locMode = false
    /** Start command given on the panel (LOC mode). */
    var panelStart = false

    // Run-time outputs
    var outFreq = 0f
    var accelerating = false
    var current = 0f

    val maxFreq: Float get() = p2002.coerceIn(1f, 120f)

    /** p2001 clamped to maxFreq, so the range stays valid even when p2001 exceeds p2002. */
    val minFreq: Float get() = p2001.coerceIn(0f, maxFreq)

    /**
     * Advances the drive by dtSec seconds. In LOC mode the panel start runs it forward only;
     * otherwise DI1 starts it.
     */
    fun tick(dtSec: Float, di1: Boolean, di2: Boolean) {
        val run: Boolean
        val rev: Boolean
        if (locMode) {
            run = panelStart
            rev = false
        } else {
            run = di1
            rev = if (p1001 == 1) false else di2
        }
        running = run
        dirRev = rev

        val fMax = maxFreq
        val ref0 = givenRef
        var target = ref0.coerceIn(minFreq, fMax)
        // A stop ramps to 0 Hz, below the minimum frequency.
        if (!run) target = 0f

        // Times are for a full 0-to-fMax ramp, so 50 Hz over 5 s gives 10 Hz/s. The lower bound
        // avoids dividing by zero.
        val accRate = fMax / p2202.coerceIn(0.1f, 600f)
        val decRate = fMax / p2203.coerceIn(0.1f, 600f)

        if (outFreq < target) {
            outFreq = (outFreq + accRate * dtSec).coerceAtMost(target)
            // Within 0.01 Hz of the target the flag is already cleared.
            accelerating = outFreq < target - 0.01f
        } else if (outFreq > target) {
            outFreq = (outFreq - decRate * dtSec).coerceAtLeast(target)
            accelerating = outFreq > target + 0.01f
        } else {
            accelerating = false
        }
        // Runs from 2.2 at 0 Hz to 8.7 at fMax, multiplied by 1.35 while ramping.
        current = if (outFreq > 0.05f || (run && outFreq > 0f))
            (2.2f + (outFreq / fMax) * 6.5f) * (if (accelerating) 1.35f else 1.0f)
        else 0f
    }

    var running = false
    var dirRev = false

    fun roRun(): Boolean = running && outFreq > 0.05f
    fun roReady(): Boolean = true

    /** Motor speed in RPM for a four-pole machine. */
    val rpm: Int get() = (outFreq * 30f).toInt()

    /** Reference frequency: refFreq when p1103 == 0, otherwise a fixed 25 Hz. */
    val givenRef: Float get() = if (p1103 == 0) refFreq else 25f

    /** 回出厂值 Reset the parameters to their factory defaults. */
    fun restoreFactory() {
        p9902 = 1; p1001 = 2; p1103 = 0; p2001 = 0f; p2002 = 50f
        p2202 = 5f; p2203 = 5f; refFreq = 25f
        locMode = false; panelStart = false; outFreq = 0f
    }

    fun toJson(): String = JSONObject()
        .put("p9902", p9902).put("p1001", p1001).put("p1103", p1103)
        .put("p2001", p2001).put("p2002", p2002).put("p2202", p2202)
        .put("p2203", p2203).put("ref", refFreq).put("loc", locMode)
        .toString()

    /**
     * Null or unparsable input keeps the current values. Missing keys take the factory defaults,
     * and values are not range-checked here.
     */
    fun fromJson(s: String?) {
        if (s == null) return
        try {
            val o = JSONObject(s)
            p9902 = o.optInt("p9902", 1); p1001 = o.optInt("p1001", 2)
            p1103 = o.optInt("p1103", 0)
            p2001 = o.optDouble("p2001", 0.0).toFloat()
            p2002 = o.optDouble("p2002", 50.0).toFloat()
            p2202 = o.optDouble("p2202", 5.0).toFloat()
            p2203 = o.optDouble("p2203", 5.0).toFloat()
            refFreq = o.optDouble("ref", 25.0).toFloat()
            locMode = o.optBoolean("loc", false)
        } catch (_: Exception) {}
    }
}
