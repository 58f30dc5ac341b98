/*
 * Hands its superclass a an engine built from three settings: 28, 64 and a fixed 128-byte table.
 * The static initializer fills that table once, before any constructor can run, and each
 * constructor then calls createEngine, which picks class n when the inherited static field a
 * equals 32 and class o otherwise. The same array object is passed to every engine built, so the
 * table is state shared by all instances.
 */
package iaik.security.md;

public final class JH224
extends a {
    /**
     * Shared by every instance; final only fixes the reference, so the 128 bytes themselves could
     * still be changed through any engine that keeps the array, and such a change would reach
     * every later instance too.
     */
    private static final byte[] initialState;

    public JH224() {
        super(createEngine());
    }

    /**
     * Reads the static field a on each call, so the class chosen follows its value at construction
     * time; both branches get identical arguments, 28 first and 64 second, so only the engine
     * class differs between them.
     */
    private static m createEngine() {
        if (a == 32) {
            return new n(28, 64, initialState);
        }
        return new o(28, 64, initialState);
    }

    protected void a() {
        throw new AbstractMethodError();
    }

    protected void a(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void b(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void engineReset() {
        throw new AbstractMethodError();
    }

    static {
        // Fills the table one index at a time in ascending order; every index from 0 to 127 is
        // assigned here, and the values must stay exactly as written because both engine classes
        // receive this array unchanged.
        byte[] state = new byte[128];
        state[0] = 45;
        state[1] = -2;
        state[2] = -35;
        state[3] = 98;
        state[4] = -7;
        state[5] = -102;
        state[6] = -104;
        state[7] = -84;
        state[8] = -82;
        state[9] = 124;
        state[10] = -84;
        state[11] = -42;
        state[12] = 25;
        state[13] = -42;
        state[14] = 52;
        state[15] = -25;
        state[16] = -92;
        state[17] = -125;
        state[18] = 16;
        state[19] = 5;
        state[20] = -68;
        state[21] = 48;
        state[22] = 18;
        state[23] = 22;
        state[24] = -72;
        state[25] = 96;
        state[26] = 56;
        state[27] = -58;
        state[28] = -55;
        state[29] = 102;
        state[30] = 20;
        state[31] = -108;
        state[32] = 102;
        state[33] = -39;
        state[34] = -119;
        state[35] = -97;
        state[36] = 37;
        state[37] = -128;
        state[38] = 112;
        state[39] = 111;
        state[40] = -50;
        state[41] = -98;
        state[42] = -93;
        state[43] = 27;
        state[44] = 29;
        state[45] = -101;
        state[46] = 26;
        state[47] = -36;
        state[48] = 17;
        state[49] = -24;
        state[50] = 50;
        state[51] = 95;
        state[52] = 123;
        state[53] = 54;
        state[54] = 110;
        state[55] = 16;
        state[56] = -7;
        state[57] = -108;
        state[58] = -123;
        state[59] = 127;
        state[60] = 2;
        state[61] = -6;
        state[62] = 6;
        state[63] = -63;
        state[64] = 27;
        state[65] = 79;
        state[66] = 27;
        state[67] = 92;
        state[68] = -40;
        state[69] = -56;
        state[70] = 64;
        state[71] = -77;
        state[72] = -105;
        state[73] = -10;
        state[74] = -95;
        state[75] = 127;
        state[76] = 110;
        state[77] = 115;
        state[78] = -128;
        state[79] = -103;
        state[80] = -36;
        state[81] = -33;
        state[82] = -109;
        state[83] = -91;
        state[84] = -83;
        state[85] = -22;
        state[86] = -93;
        state[87] = -45;
        state[88] = -92;
        state[89] = 49;
        state[90] = -24;
        state[91] = -34;
        state[92] = -55;
        state[93] = 83;
        state[94] = -102;
        state[95] = 104;
        state[96] = 34;
        state[97] = -76;
        state[98] = -87;
        state[99] = -118;
        state[100] = -20;
        state[101] = -122;
        state[102] = -95;
        state[103] = -28;
        state[104] = -43;
        state[105] = 116;
        state[106] = -84;
        state[107] = -107;
        state[108] = -100;
        state[109] = -27;
        state[110] = 108;
        state[111] = -16;
        state[112] = 21;
        state[113] = -106;
        state[114] = 13;
        state[115] = -22;
        state[116] = -75;
        state[117] = -85;
        state[118] = 43;
        state[119] = -65;
        state[120] = -106;
        state[121] = 17;
        state[122] = -36;
        state[123] = -16;
        state[124] = -35;
        state[125] = 100;
        state[126] = -22;
        state[127] = 110;
        // Published only after all 128 entries are set, so createEngine, which runs later from a
        // constructor, never sees a partly filled table.
        initialState = state;
    }
}
