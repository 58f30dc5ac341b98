/*
 * Gives superclass a an engine configured with 32, 64 and a fixed 128-byte table. The table is
 * filled once by the static initializer, which completes before any constructor runs; each
 * constructor then calls createEngine, choosing class n when the inherited static field a equals
 * 32 and class o otherwise. Every engine receives the very same array object, so the table is
 * effectively state shared across all instances of this class.
 */
package iaik.security.md;

public final class JH256
extends a {
    /**
     * One array for the whole class; being final keeps the reference fixed but not its contents,
     * so any write to it through an engine would change what every later instance starts from.
     */
    private static final byte[] initialState;

    public JH256() {
        super(createEngine());
    }

    /**
     * Evaluates static field a anew for each construction, so the engine class can differ between
     * instances if a differs; the arguments are the same on both branches, 32 then 64 then the
     * shared table.
     */
    private static m createEngine() {
        if (a == 32) {
            return new n(32, 64, initialState);
        }
        return new o(32, 64, initialState);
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
        // Entries are set in index order, but index 25 receives no assignment and so keeps the
        // zero that Java gives every new byte array element; adding a line for it would change the
        // table.
        byte[] state = new byte[128];
        state[0] = -21;
        state[1] = -104;
        state[2] = -93;
        state[3] = 65;
        state[4] = 44;
        state[5] = 32;
        state[6] = -45;
        state[7] = -21;
        state[8] = -110;
        state[9] = -51;
        state[10] = -66;
        state[11] = 123;
        state[12] = -100;
        state[13] = -78;
        state[14] = 69;
        state[15] = -63;
        state[16] = 28;
        state[17] = -109;
        state[18] = 81;
        state[19] = -111;
        state[20] = 96;
        state[21] = -44;
        state[22] = -57;
        state[23] = -6;
        state[24] = 38;
        state[26] = -126;
        state[27] = -42;
        state[28] = 126;
        state[29] = 80;
        state[30] = -118;
        state[31] = 3;
        state[32] = -92;
        state[33] = 35;
        state[34] = -98;
        state[35] = 38;
        state[36] = 119;
        state[37] = 38;
        state[38] = -71;
        state[39] = 69;
        state[40] = -32;
        state[41] = -5;
        state[42] = 26;
        state[43] = 72;
        state[44] = -44;
        state[45] = 26;
        state[46] = -108;
        state[47] = 119;
        state[48] = -51;
        state[49] = -75;
        state[50] = -85;
        state[51] = 38;
        state[52] = 2;
        state[53] = 107;
        state[54] = 23;
        state[55] = 122;
        state[56] = 86;
        state[57] = -16;
        state[58] = 36;
        state[59] = 66;
        state[60] = 15;
        state[61] = -1;
        state[62] = 47;
        state[63] = -88;
        state[64] = 113;
        state[65] = -93;
        state[66] = -106;
        state[67] = -119;
        state[68] = 127;
        state[69] = 46;
        state[70] = 77;
        state[71] = 117;
        state[72] = 29;
        state[73] = 20;
        state[74] = 73;
        state[75] = 8;
        state[76] = -9;
        state[77] = 125;
        state[78] = -30;
        state[79] = 98;
        state[80] = 39;
        state[81] = 118;
        state[82] = -107;
        state[83] = -9;
        state[84] = 118;
        state[85] = 36;
        state[86] = -113;
        state[87] = -108;
        state[88] = -121;
        state[89] = -43;
        state[90] = -74;
        state[91] = 87;
        state[92] = 71;
        state[93] = -128;
        state[94] = 41;
        state[95] = 108;
        state[96] = 92;
        state[97] = 94;
        state[98] = 39;
        state[99] = 45;
        state[100] = -84;
        state[101] = -114;
        state[102] = 13;
        state[103] = 108;
        state[104] = 81;
        state[105] = -124;
        state[106] = 80;
        state[107] = -58;
        state[108] = 87;
        state[109] = 5;
        state[110] = 122;
        state[111] = 15;
        state[112] = 123;
        state[113] = -28;
        state[114] = -45;
        state[115] = 103;
        state[116] = 112;
        state[117] = 36;
        state[118] = 18;
        state[119] = -22;
        state[120] = -119;
        state[121] = -29;
        state[122] = -85;
        state[123] = 19;
        state[124] = -45;
        state[125] = 28;
        state[126] = -41;
        state[127] = 105;
        // Assigned only after the whole table is built, so by the time createEngine runs from a
        // constructor the array is complete.
        initialState = state;
    }
}
