/*
 * Sorts a HART unit code into a measurement kind by fixed code ranges, checked in the order
 * pressure, temperature, level, flow.
 */
package cn.ixbenix.instrument.hart.device;

/**
 * What the primary variable measures, told by its HART unit code.
 */
public enum HartLevel {
    FLOW, LEVEL, PRESSURE, TEMPERATURE, OTHER;

    public static HartLevel of(int unit) {
        if (unit >= 1 && unit <= 14 || unit == 237 || unit == 238) {
            return PRESSURE;
        } else if (unit >= 32 && unit <= 35) {
            return TEMPERATURE;
        } else if (unit >= 44 && unit <= 49) {
            return LEVEL;
        } else if (unit >= 15 && unit <= 31 || unit >= 70 && unit <= 80 || unit >= 121 && unit <= 138
                || unit == 240) {
            return FLOW;
        }
        // Every other code gives OTHER, including the -1 that knownUnit returns for codes 250 and
        // up.
        return OTHER;
    }
}
