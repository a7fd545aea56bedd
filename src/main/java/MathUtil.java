/*
 * Fixed-point trigonometry in whole degrees, with 256 standing for 1.0. Any angle is taken mod
 * 360, negative ones included, and folded onto the first quadrant of sinTable.
 */
public class MathUtil {
    /** round(256 * sin(k degrees)) for k = 0..90. */
    static final short[] sinTable = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40,
        44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
        88, 92, 96, 100, 104, 108, 112, 116, 120, 124,
        128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
        165, 168, 171, 175, 178, 181, 184, 187, 190, 193,
        196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
        222, 224, 226, 228, 230, 232, 234, 236, 237, 239,
        241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
        252, 253, 254, 254, 255, 255, 255, 256, 256, 256,
        256 };

    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        if (deg <= 90) {
            return sinTable[deg];
        } else if (deg <= 180) {
            return sinTable[180 - deg];
        } else if (deg <= 270) {
            return -sinTable[deg - 180];
        }
        return -sinTable[360 - deg];
    }

    public static int cos(int deg) {
        return sin(deg % 360 + 90);
    }
}
