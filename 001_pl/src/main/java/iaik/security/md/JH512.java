/*
 * Hands superclass a an engine set up with 64, 64 and a fixed 128-byte table. That table is filled
 * once in the static initializer, which finishes before any constructor runs, and every
 * constructor then calls createEngine, taking class n when the inherited static field a equals 32
 * and class o otherwise. Each engine receives the same array object, so all instances share the
 * table.
 */
package iaik.security.md;

public final class JH512
extends a {
    /**
     * A single array for every instance; final protects only the reference, so writing into it
     * through any engine would alter the starting data of all later instances.
     */
    private static final byte[] initialState;

    public JH512() {
        super(createEngine());
    }

    /**
     * Checks static field a on each call, so the chosen class tracks its value when the object is
     * made; here the output setting and the second argument are both 64, followed by the shared
     * table.
     */
    private static m createEngine() {
        if (a == 32) {
            return new n(64, 64, initialState);
        }
        return new o(64, 64, initialState);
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
        // Entries go in index order, but index 5 is never assigned and keeps the zero Java gives
        // new byte array elements; writing a value there would change the table every engine uses.
        byte[] state = new byte[128];
        state[0] = 111;
        state[1] = -47;
        state[2] = 75;
        state[3] = -106;
        state[4] = 62;
        state[6] = -86;
        state[7] = 23;
        state[8] = 99;
        state[9] = 106;
        state[10] = 46;
        state[11] = 5;
        state[12] = 122;
        state[13] = 21;
        state[14] = -43;
        state[15] = 67;
        state[16] = -118;
        state[17] = 34;
        state[18] = 94;
        state[19] = -115;
        state[20] = 12;
        state[21] = -105;
        state[22] = -17;
        state[23] = 11;
        state[24] = -23;
        state[25] = 52;
        state[26] = 18;
        state[27] = 89;
        state[28] = -14;
        state[29] = -77;
        state[30] = -61;
        state[31] = 97;
        state[32] = -119;
        state[33] = 29;
        state[34] = -96;
        state[35] = -63;
        state[36] = 83;
        state[37] = 111;
        state[38] = -128;
        state[39] = 30;
        state[40] = 42;
        state[41] = -87;
        state[42] = 5;
        state[43] = 107;
        state[44] = -22;
        state[45] = 43;
        state[46] = 109;
        state[47] = -128;
        state[48] = 88;
        state[49] = -114;
        state[50] = -52;
        state[51] = -37;
        state[52] = 32;
        state[53] = 117;
        state[54] = -70;
        state[55] = -90;
        state[56] = -87;
        state[57] = 15;
        state[58] = 58;
        state[59] = 118;
        state[60] = -70;
        state[61] = -8;
        state[62] = 59;
        state[63] = -9;
        state[64] = 1;
        state[65] = 105;
        state[66] = -26;
        state[67] = 5;
        state[68] = 65;
        state[69] = -29;
        state[70] = 74;
        state[71] = 105;
        state[72] = 70;
        state[73] = -75;
        state[74] = -118;
        state[75] = -114;
        state[76] = 46;
        state[77] = 111;
        state[78] = -26;
        state[79] = 90;
        state[80] = 16;
        state[81] = 71;
        state[82] = -89;
        state[83] = -48;
        state[84] = -63;
        state[85] = -124;
        state[86] = 60;
        state[87] = 36;
        state[88] = 59;
        state[89] = 110;
        state[90] = 113;
        state[91] = -79;
        state[92] = 45;
        state[93] = 90;
        state[94] = -63;
        state[95] = -103;
        state[96] = -49;
        state[97] = 87;
        state[98] = -10;
        state[99] = -20;
        state[100] = -99;
        state[101] = -79;
        state[102] = -8;
        state[103] = 86;
        state[104] = -89;
        state[105] = 6;
        state[106] = -120;
        state[107] = 124;
        state[108] = 87;
        state[109] = 22;
        state[110] = -79;
        state[111] = 86;
        state[112] = -29;
        state[113] = -62;
        state[114] = -4;
        state[115] = -33;
        state[116] = -26;
        state[117] = -123;
        state[118] = 23;
        state[119] = -5;
        state[120] = 84;
        state[121] = 90;
        state[122] = 70;
        state[123] = 120;
        state[124] = -52;
        state[125] = -116;
        state[126] = -35;
        state[127] = 75;
        // Set only after the table is complete, so createEngine, running later from a constructor,
        // cannot see it half filled.
        initialState = state;
    }
}
