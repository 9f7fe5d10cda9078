/*
 * Identifies one PLC element by area, byte and bit, renders it as text and parses text back,
 * clamping or rejecting out-of-range addresses.
 */
package com.ralrano.sim.sim

/** 一个 PLC 软元件。 */
data class Operand(val area: Area, val byte: Int, val bit: Int = 0) {
    enum class Area(val prefix: String, val desc: String) {
        I("I", "输入"), Q("Q", "输出"), M("M", "中间继电器"),
        SM("SM", "系统位"), T("T", "定时器"), C("C", "计数器"),
        VW("VW", "变量字");

        companion object {
            fun fromPrefix(p: String): Area? = values().firstOrNull { it.prefix == p }
        }
    }
    /**
     * T, C and VW omit the bit, so parse reads their text back with bit 0.
     */
    val text: String
        get() = when (area) {
            Area.T -> "T$byte"
            Area.C -> "C$byte"
            Area.VW -> "VW$byte"
            // SM 与 I/Q/M 一样显式带位号（位号 0 也显示）
            Area.SM -> "SM$byte.$bit"
            else -> "${area.prefix}$byte.$bit"
        }

    companion object {
        fun parse(s: String): Operand? {
            // Input is trimmed and upper-cased, and the bit suffix is optional, so " i0.3" gives
            // I0.3 and "T5" gives bit 0.
            val m = Regex("""^(SM|I|Q|M|T|C|VW)(\d+)(?:\.(\d+))?$""").find(s.trim().uppercase()) ?: return null
            val area = Area.fromPrefix(m.groupValues[1]) ?: return null
            val byte = m.groupValues[2].toIntOrNull() ?: return null
            val bit = m.groupValues[3].toIntOrNull() ?: 0
            return when (area) {
                // Timer and counter numbers are clamped rather than rejected: "T40" becomes T31,
                // within Plc's 32 slots.
                Area.T, Area.C -> Operand(area, byte.coerceIn(0, 31))
                Area.VW -> Operand(area, byte.coerceIn(0, 99))
                // Only SM0.0 and SM0.1 parse; any other SM address returns null.
                Area.SM -> if (byte == 0 && bit in 0..1) Operand(area, byte, bit) else null
                else -> if (byte in 0..15 && bit in 0..7) Operand(area, byte, bit) else null
            }
        }
    }
}
