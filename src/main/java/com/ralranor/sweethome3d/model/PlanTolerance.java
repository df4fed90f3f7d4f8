package com.ralranor.sweethome3d.model;

/** Dimensional tolerances used by plan geometry checks. */
public final class PlanTolerance {
    /** Contact tolerance in centimetres. */
    public static final double CONTACT_CM = 0.001;

    /** Curve flatness in centimetres. */
    public static final double CURVE_FLATNESS_CM = 0.05;

    private PlanTolerance() {
    }

    /** Float representation step at the given coordinate magnitude, never below the step at 1. */
    public static double representation(double coordinateCm) {
        // Example: 1000 cm falls in [512, 1024), so the step is 2^-14, about 0.000061 cm.
        return Math.ulp((float) Math.max(1d, Math.abs(coordinateCm)));
    }
}
